/*
 * Extends the generic evidence contract with a search of dashboard panels for a user id and an id
 * lookup through getIdForExtId.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence DashboardPanelEvidence of the company engine.
 */
public interface DashboardPanelEvidence extends Evidence<Object> {

	void findDashboardPanels(String userId, RequestArgs args) throws WSBusinessException;

	/**
	 * Maps a String id to a boxed Integer id.
	 */
	Integer getIdForExtId(RequestArgs args, String id) throws WSBusinessException;
}
