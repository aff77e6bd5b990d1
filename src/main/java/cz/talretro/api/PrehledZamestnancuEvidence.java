package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence PrehledZamestnancuEvidence of the company engine.
 */
public interface PrehledZamestnancuEvidence extends Evidence<Object> {

	/** Supported values of the month parameters. */
	String[] MESICE_SUPPORTED = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };


	int getDefaultMesicOd();

	int getDefaultMesicDo();

	void init(int mesicOd, int mesicDo, RequestContext requestContext) throws WSBusinessException;
}
