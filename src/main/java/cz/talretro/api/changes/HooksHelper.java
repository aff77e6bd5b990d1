package cz.talretro.api.changes;

import java.util.EnumSet;
import java.util.List;

/**
 * Web hooks of the current company (company given by the current instance/company keys).
 */
public interface HooksHelper {

	/**
	 * @param forApi true when the hooks are read for the REST API, false for the hook processor
	 */
	List<Hook> getAll(boolean forApi);

	/**
	 * @return the hook or null when it does not exist
	 */
	Hook get(int id, boolean forApi);

	int hooksCount(boolean forApi);

	void register(Hook hook);

	void deregister(Hook hook);

	void resetPenalty(Hook hook);

	void updateUrl(Hook hook, String newUrl);

	/**
	 * Records the result of firing the hook.
	 *
	 * @return delay in seconds before the next firing, or null when the hook need not be scheduled again
	 */
	Integer hookFired(int hookId, long lastVersion, EnumSet<HookPenalty> penalties);
}
