package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

/**
 * Evidence PrikazEvidence of the company engine.
 */
public interface PrikazEvidence extends Evidence<Object> {

	/** @return the payment order file */
	FileResult getPrikaz(WSIdable instance, Boolean datSplatZHlavicky, RequestArgs args) throws WSBusinessException;

	void sendPrikazFio(WSIdable instance, Boolean datSplatZHlavicky, RequestArgs args) throws WSBusinessException;

	void zrusitOdeslani(WSIdable instance, RequestArgs args) throws WSBusinessException;
}
