/*
 * Generic evidence resource, without a type argument, whose implicit views produce HTML.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.server.services.EvidenceResource;

import javax.ws.rs.core.MediaType;

@ImplicitProduces(MediaType.TEXT_HTML)
public class SimpleEvidence extends EvidenceResource {

}
