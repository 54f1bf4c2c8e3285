// Stand-in for the tun device, which Robolectric lacks: a shadow of VpnService.Builder that records how the
// tunnel is configured and whose establish() hands out one end of two connected loopback UDP sockets. One read
// is one packet; the other end, `tunnel`, injects IPv4 packets and receives what the service writes back.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.CloseGuard
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    companion object {
        /** The calls, in order, as "setMtu 1500", "addAddress 10.0.0.2/32", ..., "establish", then "close" of the tunnel. */
        val calls = mutableListOf<String>()

        /** The far end of the last tunnel handed out. */
        lateinit var tunnel: DatagramChannel

        private val fdField = Class.forName("sun.nio.ch.DatagramChannelImpl")
            .getDeclaredField("fd").apply { isAccessible = true }
        private val shutdown = Class.forName("sun.nio.ch.Net")
            .getDeclaredMethod("shutdown", FileDescriptor::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        private val closeGuard = ParcelFileDescriptor::class.java.getDeclaredField("mGuard").apply { isAccessible = true }

        /** Robolectric does not call a resetter here: tests call this. */
        fun reset() = calls.clear()
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    private fun record(call: String): VpnService.Builder {
        calls += call
        return builder
    }

    @Implementation
    protected fun setMtu(mtu: Int) = record("setMtu $mtu")

    /**
     * No argument is checked here, where Android's builder throws IllegalArgumentException for an
     * invalid address or prefix length.
     */
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = record("addAddress $address/$prefixLength")

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = record("addRoute $address/$prefixLength")

    @Implementation
    protected fun addDnsServer(address: String) = record("addDnsServer $address")

    @Implementation
    protected fun setSession(session: String) = record("setSession $session")

    // The fd stays blocking: on the JVM a read of a non-blocking fd with no data throws, where Android returns 0.
    @Implementation
    protected fun setBlocking(blocking: Boolean) = record("setBlocking $blocking")

    /**
     * Unlike Android's establish, which returns null when the application is not prepared, this
     * one never returns null and opens no real interface.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val device = DatagramChannel.open().bind(loopback)
        tunnel = DatagramChannel.open().bind(loopback).connect(device.localAddress)
        device.connect(tunnel.localAddress)
        calls += "establish"
        val fd = fdField.get(device) as FileDescriptor
        return object : ParcelFileDescriptor(fd) {
            override fun getFileDescriptor() = fd

            // Shutting the socket down first ends a read that is waiting on it.
            override fun close() {
                calls += "close"
                shutdown.invoke(null, fd, 2)
                device.close()
                (closeGuard.get(this) as CloseGuard).close()
            }
        }
    }
}
