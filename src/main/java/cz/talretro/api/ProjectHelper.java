package cz.talretro.api;


/**
 * Project (accounting setup) of the company as seen by a user.
 */
public interface ProjectHelper {

	/** @return whether the company keeps a tax record (daňová evidence) */
	boolean isDanEvid();

	/** @return whether the company keeps double-entry accounting (podvojné účetnictví) */
	boolean isPodvojUcto();

	/** Drops the cached project data; called at the end of every request. */
	void invalidateCache();
}
