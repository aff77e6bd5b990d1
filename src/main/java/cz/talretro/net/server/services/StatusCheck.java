/*
 * Runs its probes in a fixed order and stops at the first failure: the direct database connection,
 * then the central server, then the initialization flag. Each failed probe is logged and answered
 * with false rather than an exception, so callers receive only a boolean.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.util.WSServerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the server is up and running, this involves checking the database connection, the central server and the
 * server initialization.
 */
public final class StatusCheck {

	private static final Logger LOG = LoggerFactory.getLogger(StatusCheck.class);
	public static final String SERVICE_PATH = "/status-check";

	private final ServerConfiguration config;
	private final CentralServerDatabase csDatabase;

	public StatusCheck(ServerConfiguration config, CentralServerDatabase csDatabase) {
		this.config = config;
		this.csDatabase = csDatabase;
	}

	public boolean isServerAvailable() {
		try {
			try {
				// In multi-instance mode the direct connection test is skipped, and availability
				// rests on the central server and initialization checks.
				if (!config.isMultiInstance()) {
					csDatabase.testDirectConnection();
				}
			} catch (Exception e) {
				LOG.warn("DB connection test FAILED, returning 'unavailable'", e);
				return false;
			}
			try {
				// The version is requested only as a round trip to the central server; the result
				// is discarded.
				csDatabase.getVersion();
			} catch (Exception e) {
				LOG.warn("Central server connection test FAILED, returning 'unavailable'", e);
				return false;
			}
		} catch (Exception e) {
			LOG.error("Got exception, returning 'unavailable'", e);
			return false;
		}
		// Once both connection checks pass, the initialization state alone decides the answer.
		return WSServerUtil.isServerInitialized();
	}

}
