/*
 * Copies bytes from one stream to another on a daemon thread, forming one direction of a relay
 * whose other direction is a paired instance. Each read takes up to 8192 bytes and writes them
 * out. When the loop ends for any reason, closeall removes the connection from the registry,
 * closes both streams and then closes the pair; the pool monitor sees the thread acquired at start
 * and released at the end.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relay thread for binary JDBC connection.
 */
public class RelayIntoOut extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(RelayIntoOut.class);

	private InputStream in;
	private OutputStream out;
	private final CompanySessionId companySessionId;
	private final String licenseId;
	private final ServerThreadPoolMonitor poolMonitor;
	private RelayIntoOut pair;

	public RelayIntoOut(CompanySessionId companySessionId, String licenseId, InputStream in, OutputStream out, String name,
			ServerThreadPoolMonitor poolMonitor) {
		this.poolMonitor = poolMonitor;

		this.in = in;
		this.out = out;
		this.companySessionId = companySessionId;
		this.licenseId = licenseId;
		this.setName("jdbcRelayThread-" + name.toUpperCase() + "-" + getId());
		this.setDaemon(true);
	}

	public void setPair(RelayIntoOut p) {
		pair = p;
	}

	@Override
	public void run() {
		poolMonitor.threadAcquired(ServerThreadPoolMonitor.ThreadType.JDBC);
		byte b[] = new byte[8192];
		int n;
		try {
			for (;;) {
				// read data from input stream
				try {
					n = in.read(b);
				} catch (SocketTimeoutException e) {
					// A read timeout counts as zero bytes, so the loop simply reads again instead
					// of ending the relay.
					n = 0;
				}
				if (n > 0) {
					// if read data, then write them to output stream
					out.write(b, 0, n);
					// Flushing only once no more input is waiting batches back-to-back chunks into
					// one flush.
					if (in.available() == 0)
						out.flush();
				} else if (n == -1) {
					out.close();
					// Nulled so that closeall does not close this stream a second time.
					out = null;
					return;
				}
			}
		} catch (IOException e) {

		} catch (Exception e) {
			LOG.debug("Error", e);
		} finally {
			closeall();
			poolMonitor.threadReleased();
		}
	}

	private void closeall() {
		boolean didClose = false;
		synchronized (this) {
			// remove connection from connection registry
			ConnectionRegistryHolder.getInstance().delConnection(companySessionId, licenseId);
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {

				}
				in = null;
				didClose = true;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e2) {

				}
				out = null;
				didClose = true;
			}
		}
		// The pair's call finds this instance's streams already null, so didClose is false there
		// and the mutual calls stop after one round.
		if (pair != null && didClose)
			pair.closeall();
	}
}
