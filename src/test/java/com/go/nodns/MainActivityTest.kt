/*
 * Tests the main screen's Compose toggle: the activate and deactivate labels, the on/off state
 * text, and which action, START or STOP, each tap sends to DnsVpnService, with and without the VPN
 * consent prompt.
 */
package com.go.nodns

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(label: String) = rule.onNodeWithText(label).performClick()

    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    /**
     * Pops the next service intent the app started, null if none, after checking that it targets
     * DnsVpnService.
     */
    private fun nextServiceAction() = shadowOf(rule.activity.application).nextStartedService?.let {
        assertEquals(DnsVpnService::class.java.name, it.component?.className)
        it.action
    }

    /** Answers the VPN consent that the last tap asked for. */
    private fun answerConsent(resultCode: Int) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Delivers resultCode for the intent the activity started for a result, as the system
        // consent screen would.
        shadowOf(rule.activity).receiveResult(request.intent, resultCode, null)
    }

    @Test
    fun launchShowsOffAndTheActivateButton() {
        shows("DÉSACTIVÉ")
        shows("🟢 ACTIVER BROUILLEUR")
    }

    @Test
    fun tapWithConsentGivenStartsTheServiceAndTapAgainStopsIt() {
        // A null prepare result means consent is already given, so the tap starts the service with
        // no prompt.
        ShadowVpnService.setPrepareResult(null)
        tap("🟢 ACTIVER BROUILLEUR")
        shows("ACTIVÉ")
        assertEquals("START", nextServiceAction())
        tap("🔴 DÉSACTIVER BROUILLEUR")
        shows("DÉSACTIVÉ")
        assertEquals("STOP", nextServiceAction())
    }

    @Test
    fun consentRefusedStartsNothingAndConsentGrantedStartsTheService() {
        tap("🟢 ACTIVER BROUILLEUR")
        answerConsent(Activity.RESULT_CANCELED)
        shows("DÉSACTIVÉ")
        // A refused consent must start no service at all.
        assertNull(nextServiceAction())
        tap("🟢 ACTIVER BROUILLEUR")
        answerConsent(Activity.RESULT_OK)
        shows("ACTIVÉ")
        assertEquals("START", nextServiceAction())
    }
}
