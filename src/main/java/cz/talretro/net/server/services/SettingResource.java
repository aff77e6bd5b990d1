/*
 * Represents one server setting, a key and its converted value, as a resource that renders either
 * an HTML page or XML/JSON under the element name "settings". Instances are created by
 * SettingsResource, which reads the stored value and converts it before calling the constructor.
 * The resource exposes no WebDAV children.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.DataType;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces({ MediaType.TEXT_HTML })
@XmlRootElement(name = "settings")
public class SettingResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {

	private static final Logger LOG = LoggerFactory.getLogger(SettingResource.class);

	private ServerVariables variable;
	// Holds the value already converted by the variable's getVariableValue; it is serialized
	// as-is.
	private Object value;

	@Override
	public String getName() {
		return variable.getKey();
	}

	@Override
	public String getShortName() {
		return "setting.goBack";
	}

	// The package-private no-argument constructor leaves variable and value null, so getName,
	// getKey and getOwnURI must not be called on such an instance.
	SettingResource() {
	}

	public SettingResource(SecurityContext securityContext, ServerVariables variable, Object value) {
		super(securityContext);
		this.variable = variable;
		this.value = value;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@GET
	@Produces({ MediaType.TEXT_HTML })
	public Response getHtml() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/SettingResource/index", this)).build();
	}

	// A plain GET returns the object itself for marshalling in the formats listed by
	// getSupportedFormats; HTML requests go to the more specific getHtml.
	@GET
	public SettingResource getXML() {
		return this;
	}

	@XmlElement(name = "key")
	public String getKey() {
		return variable.getKey();
	}

	@XmlElement(name = "value")
	public Object getValue() {
		return value;
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// The key is treated as already encoded and is not escaped again, so the URI is /setting/
		// followed by the variable's key.
		return UriBuilder.fromPath("/setting/{0}").buildFromEncoded(getKey());
	}

	@Override
	public Collection<WebDavObj> getWebDavList() {
		return Collections.emptyList();
	}
}
