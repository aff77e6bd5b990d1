/*
 * Answers UDP broadcast discovery requests on the server's port from a low-priority daemon thread.
 * start spawns the thread, and run opens the socket and loops receiving datagrams. Datagrams that
 * begin with a fixed marker get a reply with the version, canonical host name and port. stop
 * closes the shared socket, which makes the blocked receive throw and ends the loop.
 */
package cz.talretro.net.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastThread implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(BroadcastThread.class);
	
	private final DatabaseManager databaseManager;
	private final String talreTroVersion;
	/**
	 * volatile because run stores it on the worker thread while stop reads it from another thread.
	 */
	private volatile DatagramSocket socket;
	

	public BroadcastThread(DatabaseManager databaseManager, String talreTroVersion) {
		LOG.debug("BroadcastThread(databaseManager={}, talreTroVersion={})", databaseManager, talreTroVersion);
		this.databaseManager = databaseManager;
		this.talreTroVersion = talreTroVersion;
	}
	
	public void start() {
		LOG.debug("start()");
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.setName("Broadcast Search Response Thread");
		t.start();
	}
	
	/**
	 * Has no effect when called before run has stored the socket.
	 */
	public void stop() {
		if (this.socket != null) {
			this.socket.close();
		}
	}

	
	/**
	 * The socket is created unbound so that broadcast and address reuse can be set before binding.
	 * It binds on all interfaces when the manager listens publicly and on loopback otherwise. A
	 * failure closes the partly built socket and becomes an IllegalStateException, which ends run
	 * before the loop starts.
	 */
	private DatagramSocket initSocket() {
		LOG.debug("initSocket()");
		
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket((SocketAddress) null);
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			
			if (this.databaseManager.getListenPublic()) {
				socket.bind(new InetSocketAddress(this.databaseManager.getPort()));
			} else {
				socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), this.databaseManager.getPort()));
			}
			
			return socket;
		} catch (SocketException|UnknownHostException e) {
			LOG.error("Could not initialize the datagram socket.", e);
			if (socket != null) {
				socket.close();
			}

			throw new IllegalStateException("Could not initialize the datagram socket.", e);
		}
	}
	
	@Override
	public void run() {
		try (DatagramSocket socket = this.initSocket()) {
			// kept so that stop() can close it
			this.socket = socket;

			LOG.info("Socket initialized on port: {}", socket.getLocalPort());

			for (;;) {
				try {
					// Datagrams longer than 256 bytes are truncated. The decoded string keeps the
					// buffer's trailing zero characters, which does not affect the prefix check.
					byte[] buf = new byte[256];
	
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					
					// we break when socket.receive throws. socket.close will cause it to throw.
					socket.receive(packet);
					
					String received = new String(packet.getData(), StandardCharsets.UTF_8);
					if (received.startsWith("FlexiBee.eu serverSearch")) {
						LOG.debug("Get broadcast search request from {}", packet.getAddress().getHostAddress());
						String response = "FlexiBee.eu\nVersion: " + this.talreTroVersion + "\nHost: " +
							InetAddress.getLocalHost().getCanonicalHostName() + "\nPort: " + this.databaseManager.getPort() + "\n";
						byte[] bdata = response.getBytes(StandardCharsets.UTF_8);
						DatagramPacket responsePacket = new DatagramPacket(bdata, bdata.length, packet.getAddress(), packet.getPort());
						socket.send(responsePacket);
					}
				} catch (Throwable exc) {
					if (socket.isClosed()) {
						return;
					}
					LOG.error("BroadcastThread iteration failed.", exc);
					// go on and wait for another datagram.
				}
			}
		}
	}

}
