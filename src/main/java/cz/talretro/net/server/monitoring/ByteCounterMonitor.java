/*
 * Counts the bytes read and written on one connection and in total over all connections, and keeps
 * the time of the last packet along with descriptive connection fields. Creating an instance adds
 * one to a static connection count. Each byte report updates this instance's counters, the static
 * totals and, once setBackendCounter has been called, the counters of a BytesCounter that other
 * instances can share.
 */
package cz.talretro.net.server.monitoring;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ByteCounterMonitor {
	/**
	 * Static totals shared by every instance; this class only adds to them and never lowers the
	 * connection count.
	 */
	private final static AtomicLong globalConnCounter = new AtomicLong();
	private final static AtomicLong globalReadCounter = new AtomicLong();
	private final static AtomicLong globalWriteCounter = new AtomicLong();
	
	private final AtomicLong readCounter = new AtomicLong();
	private final AtomicLong writeCounter = new AtomicLong();
	
	/**
	 * Null until setBackendCounter, after which they are the same AtomicLong objects as the
	 * attached BytesCounter's fields.
	 */
	private AtomicLong backendReadCounter;
	private AtomicLong backendWriteCounter;
	
	private String version;
	private String clientId;
	private String domain;
	private String port;
	private String username;
	private String companyId;
	private String instanceId;

	/**
	 * Milliseconds since the epoch; they stay zero until the first bytes are reported.
	 */
	private long lastPacket;
	private long lastPacketRead;
	private long lastPacketWritten;
	
	private String backend;
	
	public ByteCounterMonitor() {
		globalConnCounter.addAndGet(1L);
	}

	public void bytesRead(long bytes) {
		readCounter.addAndGet(bytes);
		globalReadCounter.addAndGet(bytes);
		// One clock reading feeds both lastPacket and lastPacketRead, so the two always match
		// after a read.
		lastPacket = lastPacketRead = System.currentTimeMillis();
		if (backendReadCounter != null) backendReadCounter.addAndGet(bytes);
	}

	public void bytesWritten(long bytes) {
		writeCounter.addAndGet(bytes);
		globalWriteCounter.addAndGet(bytes);
		lastPacket = lastPacketWritten = System.currentTimeMillis();
		if (backendWriteCounter != null) backendWriteCounter.addAndGet(bytes);
	}
	
	/**
	 * Adds the bytes counted so far to the backend totals, so traffic seen before attaching is not
	 * lost. For example, if 100 bytes were read earlier, bc.read grows by 100 now and by each
	 * later read. Each call also adds one to bc.connections.
	 */
	public void setBackendCounter(BytesCounter bc) {
		this.backendReadCounter = bc.read;
		this.backendWriteCounter = bc.written;
		bc.read.addAndGet(this.readCounter.get());
		bc.written.addAndGet(this.writeCounter.get());
		bc.connections.addAndGet(1L);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBackend() {
		return backend;
	}

	public void setBackend(String backend) {
		this.backend = backend;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	/**
	 * With no packet yet, lastPacket is 0, so this returns the epoch instant.
	 */
	public Date getLastPacket() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lastPacket);
		return c.getTime();
	}

	public long getConnRead() {
		return readCounter.get();
	}
	
	public long getConnWritten() {
		return writeCounter.get();
	}
	
	public static long getGlobalConnCounter() {
		return globalConnCounter.get();
	}
	
	/**
	 * Reads the field once into a local and returns 0 while no backend is attached; otherwise it
	 * returns the backend's total, which includes bytes from every connection attached to it.
	 */
	public long getBackendRead() {
		AtomicLong counter = backendReadCounter;
		return counter == null ? 0L : counter.get();
	}
	
	public long getBackendWritten() {
		AtomicLong counter = backendWriteCounter;
		return counter == null ? 0L : counter.get();
	}
	
	public static long getGlobalRead() {
		return globalReadCounter.get();
	}
	
	public static long getGlobalWritten() {
		return globalWriteCounter.get();
	}
}
