package cz.talretro.api.changes;

import java.util.Calendar;

/**
 * Web hook registered for a company.
 */
public class Hook {

	/** Id of the hook, -1 while not registered. */
	public int id;
	public String url;
	public final HookDataFormat dataFormat;

	private final boolean v3Api;
	private final String secKey;
	private long lastVersion;
	private int penalty;
	private Calendar lastPenalty;
	private int penaltyTimer;

	public Hook(boolean v3Api, int id, String url, HookDataFormat dataFormat, long lastVersion, String secKey) {
		this.v3Api = v3Api;
		this.id = id;
		this.url = url;
		this.dataFormat = dataFormat;
		this.lastVersion = lastVersion;
		this.secKey = secKey;
	}

	public boolean isV3Api() {
		return v3Api;
	}

	public String getSecKey() {
		return secKey;
	}

	/** @return last version delivered to the hook */
	public long getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(long lastVersion) {
		this.lastVersion = lastVersion;
	}

	public int getPenalty() {
		return penalty;
	}

	public void setPenalty(int penalty) {
		this.penalty = penalty;
	}

	public Calendar getLastPenalty() {
		return lastPenalty;
	}

	public void setLastPenalty(Calendar lastPenalty) {
		this.lastPenalty = lastPenalty;
	}

	/** @return delay in seconds before the hook is fired again */
	public int getPenaltyTimer() {
		return penaltyTimer;
	}

	public void setPenaltyTimer(int penaltyTimer) {
		this.penaltyTimer = penaltyTimer;
	}

	@Override
	public String toString() {
		return "Hook[id=" + id + ", url=" + url + ", format=" + dataFormat + "]";
	}
}
