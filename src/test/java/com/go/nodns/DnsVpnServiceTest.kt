/*
 * Drives the VPN service through Robolectric with the shadowed builder, so the test writes
 * hand-built IPv4/UDP packets into `tunnel` and reads back what the service writes. Each test
 * starts the service twice beforehand and destroys it afterwards. The tests check the tunnel
 * settings, a DNS round trip through a real dnsmasq, unchanged echo of other packets, and that
 * STOP ends the reading job even while an upstream reply is outstanding.
 */
package com.go.nodns

import android.content.Intent
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowVpnServiceBuilder
import stubs.ShadowVpnServiceBuilder.Companion.tunnel

@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {

    private val service = Robolectric.buildService(DnsVpnService::class.java, Intent("START"))

    @Before
    fun startTwice() {
        // The recorded calls live in a companion object shared by every test, so they are cleared
        // before each start.
        ShadowVpnServiceBuilder.reset()
        // Two start commands, ids 1 and 2, let startSetsUpTheTunnelOnce show that a second START
        // builds no second tunnel.
        service.create().startCommand(0, 1).startCommand(0, 2)
    }

    @After
    fun destroy() {
        service.destroy()
    }

    /** An IPv4/UDP packet from 10.0.0.2:40000 to 8.8.8.8:[port] carrying [payload]. */
    private fun udpPacket(port: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(28 + payload.size)
            .put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0).put(64).put(17).putShort(0)
            .put(byteArrayOf(10, 0, 0, 2)).put(byteArrayOf(8, 8, 8, 8))
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + payload.size).toShort()).putShort(0)
            .put(payload).array()

    /**
     * Reads the service's private vpnJob by reflection so tests can join the coroutine that reads
     * the tunnel.
     */
    private fun vpnJob() =
        DnsVpnService::class.java.getDeclaredField("vpnJob").apply { isAccessible = true }.get(service.get()) as Job

    private fun exchange(packet: ByteArray): ByteArray {
        tunnel.write(ByteBuffer.wrap(packet))
        val reply = DatagramPacket(ByteArray(1500), 1500)
        // The 10-second timeout turns a missing reply into a SocketTimeoutException instead of a
        // hung test; the 1500-byte buffer matches the MTU of 1500.
        tunnel.socket().apply { soTimeout = 10000 }.receive(reply)
        return reply.data.copyOf(reply.length)
    }

    @Test
    fun startSetsUpTheTunnelOnce() {
        assertEquals(
            listOf(
                "setMtu 1500", "addAddress 10.0.0.2/32", "addDnsServer 94.140.14.14", "addDnsServer 94.140.15.15",
                "addRoute 8.8.8.8/32", "addRoute 8.8.4.4/32", "setSession French Stream DNS", "setBlocking false",
                "establish"
            ),
            ShadowVpnServiceBuilder.calls
        )
    }

    @Test
    fun dnsQueryIsAnsweredByTheUpstream() {
        val hosts = File.createTempFile("hosts", "").apply { writeText("10.1.2.3 site.nodns.test\n") }
        val dnsmasq = ProcessBuilder(
            "/usr/sbin/dnsmasq", "--no-daemon", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
            "--addn-hosts=$hosts", "--listen-address=127.0.0.1", "--bind-interfaces", "--log-facility=-",
            "--port=" + System.getProperty("nodns.upstream.port")
        ).start()
        try {
            dnsmasq.errorStream.bufferedReader().readLine() // "started" once it listens
            // A standard DNS query: id 0x1234, flags 0x0100 asking for recursion, one question,
            // the name as labels 4 site 5 nodns 4 test ending in a zero byte, then type A and
            // class IN.
            val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
                byteArrayOf(4) + "site".toByteArray() + byteArrayOf(5) + "nodns".toByteArray() +
                byteArrayOf(4) + "test".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
            val reply = exchange(udpPacket(53, query))
            // The reply comes back as an IPv4/UDP packet from 8.8.8.8:53 to 10.0.0.2:40000
            val header = ByteBuffer.wrap(reply)
            val field = { offset: Int -> header.getShort(offset).toInt() and 0xFFFF }
            // Offsets 0, 2 and 8 hold version and header length with zero TOS, total length, and
            // TTL 64 with protocol 17; the UDP header at 20 holds ports 53 and 40000 and a length
            // equal to the total minus the 20-byte IP header.
            assertEquals(listOf(0x4500, reply.size, 0x4011, 53, 40000, reply.size - 20), listOf(0, 2, 8, 20, 22, 24).map(field))
            assertArrayEquals(byteArrayOf(8, 8, 8, 8, 10, 0, 0, 2), reply.copyOfRange(12, 20))
            // The header's 16-bit words, checksum included, add up to 0xFFFF in ones' complement
            val sum = (0 until 20 step 2).sumOf(field)
            // Folding the carry once is enough for ten words: a sum of 0x2FFFD folds to 0xFFFD + 2
            // = 0xFFFF.
            assertEquals(0xFFFF, (sum and 0xFFFF) + (sum ushr 16))
            // Bytes 28 and 29 open the DNS payload, whose id must echo the query's; the reply's
            // last four bytes are the A record from the hosts file.
            assertArrayEquals(byteArrayOf(0x12, 0x34), reply.copyOfRange(28, 30))
            assertArrayEquals(InetAddress.getByName("10.1.2.3").address, reply.copyOfRange(reply.size - 4, reply.size))
        } finally {
            dnsmasq.destroy()
            hosts.delete()
        }
    }

    @Test
    fun aLostUpstreamReplyNeitherStallsTheLoopNorHoldsUpStop() {
        val silent = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        // setProperty returns the old port, restored in the finally block; the bound but silent
        // socket queues the query and never answers.
        val port = System.setProperty("nodns.upstream.port", silent.socket().localPort.toString())
        try {
            // The upstream reads the query and never answers; the loop must still echo the next packet
            val query = udpPacket(53, ByteArray(12))
            tunnel.write(ByteBuffer.wrap(query))
            val other = udpPacket(80, "pas du DNS".toByteArray())
            assertArrayEquals(other, exchange(other))
            // STOP while the loop waits for a second reply ends it at once
            tunnel.write(ByteBuffer.wrap(query))
            // The pause lets the loop forward the second query and start waiting for its reply
            // before STOP arrives; the join must then finish within one second.
            Thread.sleep(500)
            service.get().onStartCommand(Intent("STOP"), 0, 3)
            runBlocking { withTimeout(1000) { vpnJob().join() } }
        } finally {
            System.setProperty("nodns.upstream.port", port)
            silent.close()
        }
    }

    @Test
    fun otherPacketsComeBackUnchangedUntilStopClosesTheTunnelAndEndsTheReadingLoop() {
        val other = udpPacket(80, "pas du DNS".toByteArray())
        assertArrayEquals(other, exchange(other))
        val job = vpnJob()
        service.get().onStartCommand(Intent("STOP"), 0, 3)
        // The stub records close when the tunnel's descriptor is closed, so the tunnel must be
        // shut by the time onStartCommand returns.
        assertEquals("close", ShadowVpnServiceBuilder.calls.last())
        runBlocking { withTimeout(10000) { job.join() } }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
