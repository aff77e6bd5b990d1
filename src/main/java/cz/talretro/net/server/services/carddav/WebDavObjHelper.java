/*
 * Base WebDavObj whose last-update date is null unless a subclass overrides it.
 */
package cz.talretro.net.server.services.carddav;

import cz.talretro.vo.WebDavObj;

import java.util.Date;

public abstract class WebDavObjHelper implements WebDavObj {

	@Override
	public Date getLastUpdate() {
		return null;
	}
}
