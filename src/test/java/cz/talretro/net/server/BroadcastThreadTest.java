/*
 * Drives the server's LAN discovery from a loopback UDP socket against the shared server process:
 * each search is one datagram sent to the server's HTTP port, and each answer is one datagram read
 * back on the same socket. The send and receive helpers encode both directions as UTF-8. While the
 * test expects silence, it shortens the socket timeout to half a second and then restores it, so
 * an ignored datagram costs 500 ms rather than 5 s.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * LAN discovery: a UDP search datagram to the server's port is answered with version, host and
 * port; other datagrams get no answer.
 */
class BroadcastThreadTest {

	@Test
	void aSearchDatagramIsAnsweredWithVersionHostAndPort() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Port 0 lets the system pick a free local port; the answer can only arrive here if the
		// server replies to the datagram's source address and port.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(5000);
			send(socket, server, "FlexiBee.eu serverSearch");
			// The host is this JVM's canonical name for the local machine and the port is the
			// server's TCP port, so the match needs both processes on one machine.
			String expected = "FlexiBee.eu\nVersion: 1.0-SNAPSHOT\nHost: " + InetAddress.getLocalHost().getCanonicalHostName()
					+ "\nPort: " + server.port + "\n";
			assertEquals(expected, receive(socket));

			// anything else is ignored, and the thread goes on answering
			socket.setSoTimeout(500);
			send(socket, server, "FlexiBee.eu hello");
			// With the 500 ms timeout, receive throws SocketTimeoutException when no datagram
			// arrives, which is how no answer is asserted.
			assertThrows(SocketTimeoutException.class, () -> receive(socket));
			socket.setSoTimeout(5000);
			// A search text followed by extra words is still answered, and answering after the
			// ignored datagram shows that the thread keeps running.
			send(socket, server, "FlexiBee.eu serverSearch v2");
			assertEquals(expected, receive(socket));
		}
	}

	private static void send(DatagramSocket socket, ServerProcess server, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), server.port));
	}

	private static String receive(DatagramSocket socket) throws Exception {
		// A 512-byte buffer holds the whole reply; getLength limits the decoding to the bytes
		// actually received, so unused buffer space is not decoded.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}
}
