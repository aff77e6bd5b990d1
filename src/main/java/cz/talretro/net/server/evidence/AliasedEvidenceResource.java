/*
 * Sub-resource that answers the aliased object itself, and any path beneath it, with one fixed
 * PermanentlyMoved.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.net.server.services.data.PermanentlyMoved;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Resource for object in other evidence.
 */
public class AliasedEvidenceResource {
	private final PermanentlyMoved permanentlyMoved;


	public AliasedEvidenceResource(final PermanentlyMoved permanentlyMoved) {
		this.permanentlyMoved = permanentlyMoved;
	}


	@GET
	public PermanentlyMoved get() {
		return permanentlyMoved;
	}


	/**
	 * Having no HTTP method annotation makes this a sub-resource locator; the .+ pattern also
	 * matches slashes, so any deeper path is handed to the PermanentlyMoved object.
	 */
	@Path("/{subPath: .+}")
	public PermanentlyMoved getSubPath() {
		return permanentlyMoved;
	}
}
