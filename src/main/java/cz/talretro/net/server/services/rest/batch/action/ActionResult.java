package cz.talretro.net.server.services.rest.batch.action;

/**
 * Typ výsledku akce.
 */
public enum ActionResult {
	/** An entity was created with a success. */
	CREATED,
	
	/** An entity was updated with a success. */
	UPDATED,
	
	/** An entity was deleted with a success. */
	DELETED,
	
	/** An entity was skipped. */
	SKIPPED,
	
	/** An entity update failed. Look to a result info message for details. */
	FAILED,
}
