/*
 * Launches the manifest's launcher activity under Robolectric, with native graphics so views
 * really paint, then draws its window into a PNG; it asserts nothing.
 */
package com.go.nodns

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Démarre l'application dans Robolectric comme le lanceur et enregistre l'écran dans target/screen.png
 * (`mvn -B test -Dtest=AppStart`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The double bangs fail the test at once if the package declares no launcher activity or
        // the intent names no component.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcherActivity = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcherActivity, launch).setup().get()
        // Runs pending main-thread work so the first frame is laid out before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored; the relative path needs a target
        // folder in the working directory.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
