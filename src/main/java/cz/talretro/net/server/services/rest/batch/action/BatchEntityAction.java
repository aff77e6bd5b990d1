package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.net.server.services.rest.batch.BatchActionException;

/**
 * Akce pro jednu entitu nebo karmu dat.
 * 
 */
public interface BatchEntityAction {
	
	/** 
	 * Provede akci a poznačí výsledek na sebe. 
	 * 
	 * @throws BatchActionException pokud se nepodařilo akci provést
	 */
	void perform() throws BatchActionException;

	String getId();

	/**
	 * Null until perform or setFailed records a result.
	 */
	ActionResultInfo getResult();

	/**
	 * Nastaví výsledek akce na chybový.
	 * 
	 * @param e chyba, jejíž zprávy se uloží do výsledku
	 */
	void setFailed(Exception e);

}
