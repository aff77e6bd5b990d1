package cz.talretro.net.server.action;

import cz.talretro.api.DataType;
import cz.talretro.service.WSBusinessException;

import java.util.Collection;

/**
 * Describes an action by its name, short name and the data formats it supports.
 */
public interface Documentable {

	/**
	 * Vrati jmeno akce.
	 */
	public String 	getName();

	/**
	 * Vrati kratke jmeno akce.
	 */
	public String 	getShortName();


	/**
	 * Vrati kolekci podporovanych datovych formatu.
	 *
	 * @throws WSBusinessException
	 */
	public Collection<DataType> getSupportedFormats() throws WSBusinessException;
}
