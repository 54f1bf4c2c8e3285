package com.go.nodns

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DnsVpnService : VpnService() {

    companion object {
        private const val DNS_PRIMARY = "94.140.14.14"
        private const val DNS_SECONDARY = "94.140.15.15"
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var vpnInterface: ParcelFileDescriptor? = null
    private var vpnJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> startVpn()
            "STOP" -> stopVpn()
        }
        // A sticky restart delivers a null intent, which matches neither action and starts
        // nothing.
        return START_STICKY
    }

    private fun startVpn() {
        // A repeated START keeps a single interface and reader loop.
        if (vpnInterface != null) return

        try {
            val builder = Builder()
            builder.setMtu(1500)
            // Configure our local tunnel interface address
            builder.addAddress("10.0.0.2", 32)
            // DNS servers handed to the system for this VPN
            builder.addDnsServer(DNS_PRIMARY)
            builder.addDnsServer(DNS_SECONDARY)
            // Explicitly route the public DNS IPs through the tunnel so they don't bypass it
            builder.addRoute("8.8.8.8", 32)
            builder.addRoute("8.8.4.4", 32)
            builder.setSession("French Stream DNS")
            builder.setBlocking(false)

            val establishedInterface = builder.establish()
            if (establishedInterface != null) {
                vpnJob = serviceScope.launch {
                    runVpn(establishedInterface)
                }
            }
            // If establish() returned null, this stays null, so a later START tries again.
            vpnInterface = establishedInterface
        } catch (e: Exception) {
            e.printStackTrace()
            stopVpn()
        }
    }

    private fun stopVpn() {
        vpnJob?.cancel()
        vpnInterface?.close()
        vpnInterface = null
        stopSelf()
    }

    private suspend fun runVpn(vpnFd: ParcelFileDescriptor) {
        try {
            val input = FileInputStream(vpnFd.fileDescriptor)
            val output = FileOutputStream(vpnFd.fileDescriptor)

            val packet = ByteBuffer.allocate(32767)

            while (coroutineContext.isActive && !Thread.currentThread().isInterrupted) {
                val length = withContext(Dispatchers.IO) {
                    input.read(packet.array())
                }
                
                if (length > 0) {
                    // Capping the limit at the bytes read makes remaining() count only this
                    // packet, so isDnsPacket and the forwarded payload ignore stale bytes.
                    packet.limit(length)

                    // Check whether this is a UDP packet to port 53
                    if (isDnsPacket(packet)) {
                        handleDnsPacket(packet, output)
                    } else {
                        // Non-DNS packets are written back to the tunnel unchanged
                        output.write(packet.array(), 0, length)
                    }
                    // handleDnsPacket moves the position to 28, so clear() resets both position
                    // and limit before the next read reuses the buffer.
                    packet.clear()
                }
                delay(1)
            }
        } catch (e: Exception) {
            // Cancellation from stopVpn ends the loop without logging.
            if (e !is CancellationException) {
                e.printStackTrace()
            }
        }
    }

    private fun isDnsPacket(packet: ByteBuffer): Boolean {
        // Offsets assume an IPv4 header of exactly 20 bytes: byte 9 holds the protocol, where 17
        // means UDP, and bytes 22-23 hold the UDP destination port.
        if (packet.remaining() < 20) return false
        val protocol = packet.get(9).toInt() and 0xFF
        if (protocol != 17) return false // Check if UDP
        val destPort = packet.getShort(22).toInt() and 0xFFFF
        return destPort == 53
    }

    private suspend fun handleDnsPacket(packet: ByteBuffer, output: FileOutputStream) {
        try {
            withContext(Dispatchers.IO) {
                // Forward the DNS payload to the upstream server and write the response back to the
                // tunnel as an IP packet; use() closes the channel even when a step throws
                DatagramChannel.open().use { dnsChannel ->
                    // Only the primary server is queried here; the secondary is only handed to the
                    // system.
                    // The system properties nodns.upstream.host and nodns.upstream.port may replace it.
                    val dnsServer = InetSocketAddress(
                        System.getProperty("nodns.upstream.host", DNS_PRIMARY),
                        Integer.getInteger("nodns.upstream.port", 53)
                    )

                    dnsChannel.connect(dnsServer)
                    // Skip the 20-byte IP header and 8-byte UDP header
                    packet.position(28)
                    // Sends from position 28 up to the limit, so a 60-byte packet forwards a 32-byte
                    // DNS payload.
                    dnsChannel.write(packet)
                    
                    val responseBuffer = ByteBuffer.allocate(32767)
                    // The reply goes after 28 bytes kept for its IP and UDP headers
                    responseBuffer.position(28)
                    // A lost reply gives up after 5 s, and stopVpn's cancel interrupts the wait
                    withTimeout(5000) { runInterruptible { dnsChannel.read(responseBuffer) } }
                    // After flip(), remaining() equals the 28 header bytes plus the reply size, which
                    // sets how many bytes reach the tunnel.
                    responseBuffer.flip()
                    // IPv4 header from the queried server back to the sender: version 4, 20 bytes,
                    // total length, TTL 64, protocol UDP
                    responseBuffer.putShort(0, 0x4500).putShort(2, responseBuffer.remaining().toShort())
                        .putShort(8, 0x4011).putInt(12, packet.getInt(16)).putInt(16, packet.getInt(12))
                    // UDP header with the ports swapped and its length; a checksum of 0 means none
                    responseBuffer.putShort(20, packet.getShort(22)).putShort(22, packet.getShort(20))
                        .putShort(24, (responseBuffer.remaining() - 20).toShort())
                    // Header checksum: the ones' complement of the ones' complement sum of its words
                    var sum = (0 until 20 step 2).sumOf { responseBuffer.getShort(it).toInt() and 0xFFFF }
                    sum = (sum and 0xFFFF) + (sum ushr 16)
                    responseBuffer.putShort(10, (sum + (sum ushr 16)).inv().toShort())
                    
                    output.write(responseBuffer.array(), 0, responseBuffer.remaining())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        serviceScope.cancel()
    }
}
