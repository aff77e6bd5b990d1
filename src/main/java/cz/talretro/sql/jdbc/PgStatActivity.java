package cz.talretro.sql.jdbc;

import java.sql.Timestamp;

/**
 * One row of pg_stat_activity: who runs which query since when.
 */
public class PgStatActivity {

	public final int pid;
	public final String database;
	public final String user;
	public final String applicationName;
	public final String state;
	/** start of the current query, null when there is none */
	public final Timestamp started;
	public final String query;

	public PgStatActivity(int pid, String database, String user, String applicationName, String state,
			Timestamp started, String query) {
		this.pid = pid;
		this.database = database;
		this.user = user;
		this.applicationName = applicationName;
		this.state = state;
		this.started = started;
		this.query = query;
	}

	@Override
	public String toString() {
		return "pid " + pid + ", db " + database + ", user " + user + ", application " + applicationName
				+ ", state " + state + ", since " + started + ", query " + query;
	}
}
