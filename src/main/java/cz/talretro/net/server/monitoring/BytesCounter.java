/*
 * Holds read, written and connection totals that connection monitors add into.
 */
package cz.talretro.net.server.monitoring;

import java.util.concurrent.atomic.AtomicLong;

public class BytesCounter {

	public final AtomicLong read = new AtomicLong();
	public final AtomicLong written = new AtomicLong();
	public final AtomicLong connections = new AtomicLong();

}
