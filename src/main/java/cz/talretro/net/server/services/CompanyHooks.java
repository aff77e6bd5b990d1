/*
 * Serves REST endpoints for one company's web hooks: it lists all hooks or a single hook as XML or
 * JSON, registers a hook through PUT or POST, retries a hook and deletes it. The list endpoints
 * fill a buffered stream through generateOutput and return its bytes in an XML or JavaScript
 * content wrapper. Registration validates url, format and lastVersion and can test the URL through
 * hookProcessor before storing the hook. When the new hook starts behind the current global
 * version, delivery is triggered either on the local hookProcessor or, in cloud configuration with
 * the local changes watcher stopped, through the proxy brothers. The company id and user context
 * are copied from the company resource when the object is built.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryHolder;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSToXml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * The Companyable and UserContextable getters return values captured once from the company
 * resource in the constructor.
 */
public class CompanyHooks implements Companyable, UserContextable {
	private final String companyId;
	private final UserContext userContext;
	private final ChangesHelper changesHelper;
	private final HooksHelper hooksHelper;
	private final HookProcessor hookProcessor;
	private final DbDataChangesWatcher changesWatcher;
	private final ServerConfiguration serverConfiguration;

	public CompanyHooks(
			final AbstractCompanyResource companyResource,
			final CentralServerDatabase csDatabase,
			final ChangesHelper changesHelper,
			final HooksHelper hooksHelper,
			final HookProcessor hookProcessor,
			final DbDataChangesWatcher changesWatcher,
			final ServerConfiguration serverConfiguration) {
		this.companyId = companyResource.getCompanyId();
		this.userContext = companyResource.getUserContext();
		this.changesHelper = changesHelper;
		this.hooksHelper = hooksHelper;
		this.hookProcessor = hookProcessor;
		this.changesWatcher = changesWatcher;
		this.serverConfiguration = serverConfiguration;
	}

	@Override
	public String getCompanyId() {
		return this.companyId;
	}

	@Override
	public UserContext getUserContext() {
		return this.userContext;
	}

	/**
	 * Writes a root "talretro" object. Writers that report no support for repeated element names
	 * get the hook objects inside a "hooks" array, and other writers get them directly under the
	 * root. An empty list yields a root with no hook entries.
	 */
	private void generateOutput(final DataWriter writer, final List<Hook> hooks) throws IOException {
		writer.startObject("talretro");
		if (!writer.supportsMoreElementsOfTheSameName()) {
			writer.startArray("hooks", "hook");
		}
		for (Hook hook : hooks) {
			writer.startObject("hook");
			writer.value("id", hook.id);
			writer.value("url", hook.url);
			writer.value("dataFormat", hook.dataFormat.name());
			writer.value("lastVersion", hook.getLastVersion());
			writer.value("penalty", hook.getPenalty());
			// lastPenalty is formatted as an XML date string; the other penalty fields are written
			// as returned by the hook.
			writer.value("lastPenalty", WSCalendarUtil.formatToXml(hook.getLastPenalty()));
			writer.value("penaltyTimer", hook.getPenaltyTimer());
			writer.value("secKey", hook.getSecKey());
			writer.endObject();
		}
		if (!writer.supportsMoreElementsOfTheSameName()) {
			writer.endArray();
		}
		writer.endObject();
		// The writer is closed here, and callers read the buffer only after this method returns,
		// so the output is complete when it is wrapped.
		writer.close();
	}

	@GET
	@Produces({"application/xml","text/xml"})
	public Object getAllHooksXml() {
		// The stream is closed in the finally block; a failing close is ignored because the data
		// has already been taken or an error is already being thrown.
		final ByteArrayIfExceedFileOutputStream os = new ByteArrayIfExceedFileOutputStream();
		try {
			final DataWriter writer = new XMLDataWriter(WSToXml.createXMLStreamWriter(os), null, null);
			generateOutput(writer, this.hooksHelper.getAll(true));
			return new XmlContentWrapper(os.getData());
		} catch(IOException e) {
			throw new RuntimeException(e);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				os.close();
			} catch(IOException e) {
				// can ignore
			}
		}
	}

	@GET
	@Produces({"application/json","text/javascript"})      
	public Object getAllHooksJson() {
		final ByteArrayIfExceedFileOutputStream os = new ByteArrayIfExceedFileOutputStream();
		try {
			// The JSON output is encoded as UTF-8, matching the explicit UTF_8 charset used in
			// getHookJson.
			final Writer out = new OutputStreamWriter(os, "utf-8");
			final DataWriter writer = new JSONDataWriter(out, null, null);
			generateOutput(writer, this.hooksHelper.getAll(true));
			return new JavaScriptContentWrapper(os.getData());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				os.close();
			} catch(IOException e) {
				// can ignore
			}
		}
	}

	@GET
	@Path("/{id}")      
	@Produces({"application/xml","text/xml"})
	public Object getHookXml(final @PathParam("id") int id, @Context UriInfo uriInfo) {
		final ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
		try {
			final DataWriter writer = new XMLDataWriter(WSToXml.createXMLStreamWriter(out), null, null);
			generateOutput(writer, Collections.singletonList(getHookOrFail(id, uriInfo)));
			return new XmlContentWrapper(out.getData());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch(IOException e) {
				// can ignore
			}
		}
	}

	@GET
	@Path("/{id}")      
	@Produces({"application/json","text/javascript"})
	public Object getHookJson(final @PathParam("id") int id, @Context UriInfo uriInfo) {
		final ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
		try {
			final DataWriter writer = new JSONDataWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), null, null);
			generateOutput(writer, Collections.singletonList(getHookOrFail(id, uriInfo)));
			return new JavaScriptContentWrapper(out.getData());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch(IOException e) {
				// can ignore
			}
		}
	}

	/**
	 * Shared by the single-hook reads, retry and delete, so an unknown id produces the same
	 * NotFoundException carrying the request URI in each of them.
	 */
	private Hook getHookOrFail(int id, UriInfo uriInfo) {
		final Hook hook = this.hooksHelper.get(id, true);
		if (hook == null) {
			throw new NotFoundException(uriInfo.getRequestUri());
		}
		return hook;
	}

	@PUT
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Response registerHook(@QueryParam("url") final String url, @QueryParam("format") final String formatStr,
			@QueryParam("lastVersion") final Long lastVersion, @QueryParam("secKey") final String secKey,
			@QueryParam("skipUrlTest") final Boolean skipUrlTest)
			throws WSBusinessException {
		// Both parameters are required; lastVersion, secKey and skipUrlTest may be omitted.
		if (url == null || formatStr == null) {
			throw new WSBusinessException("Both 'url' and 'format' must be set");
		}
		final HookDataFormat format;
		try {
			// valueOf needs an exact, case-sensitive enum name; on a mismatch the error lists all
			// HookDataFormat values separated by commas.
			format = HookDataFormat.valueOf(formatStr);
		} catch (IllegalArgumentException e) {
			throw new WSBusinessException(String.format("Data format can only be: %s",
					StringUtils.join(HookDataFormat.values(), ", ")));
		}
		try {
			// Only URI syntax is checked here; a relative string or one without a scheme still
			// passes.
			new URI(url);
		} catch (URISyntaxException e) {
			throw new WSBusinessException(String.format("Invalid URL was specified: %s", e.getMessage()));
		}
		final long currentGlobalVersion = this.changesHelper.getCurrentGlobalVersion();
		// With a current global version of 120, the values 0 to 120 are accepted, while -1 and 130
		// are rejected.
		if (lastVersion != null && (lastVersion < 0 || lastVersion > currentGlobalVersion)) {
			throw new WSBusinessException(String.format("Parameter 'lastVersion' (= %d) should be from interval: [%d, %d]",
					lastVersion, 0, currentGlobalVersion));
		}
		// Without lastVersion the hook starts at the current version and gets only later changes;
		// a lastVersion of 100 against 120 starts it behind, which triggers the catch-up below.
		final long initialLastVersion = lastVersion != null ? lastVersion : currentGlobalVersion;
		final Hook hook = new Hook(ApiHelper.isV3(), -1, url, format, initialLastVersion, secKey);

		// The URL test is skipped only when skipUrlTest is explicitly true; null or false runs it.
		if (!Boolean.TRUE.equals(skipUrlTest)) {
			final EnumSet<HookPenalty> penalties;
			try {
				// Any exception from the test becomes a business error that suggests
				// skipUrlTest=true.
				penalties = this.hookProcessor.precreateCheck(hook);
			} catch(Exception e) {
				throw new WSBusinessException(String.format("Web Hook test failed: %s. You may try param \"%s=true\".",
						e.getMessage(), "skipUrlTest"));
			}
			// A single penalty marked isFailure rejects the hook and the message lists all
			// returned penalties; penalties without that mark let registration continue.
			for (HookPenalty p : penalties) {
				if (p.isFailure) {
					throw new WSBusinessException(String.format("Web Hook test failed: %s. You may try param \"%s=true\".",
							StringUtils.join(penalties, ", "), "skipUrlTest"));
				}
			}
		}

		// The hook is stored only after every validation and the optional URL test have passed.
		this.hooksHelper.register(hook);

		// Delivery is triggered only when the hook starts behind the current version; if it starts
		// at the current version there are no older changes to send.
		if (initialLastVersion < currentGlobalVersion) {
			final String instanceId = this.userContext.getCompanyContext().getInstanceId();
			// In cloud configuration with the local changes watcher stopped, the notification goes
			// to the proxy brothers; otherwise the local hookProcessor handles it.
			if (this.serverConfiguration.isCloudConfig() && !this.changesWatcher.isRunning()) {
				BrotherDiscoveryHolder.getInstance().getProxyBrothers().notifyChange(instanceId, this.companyId);
			} else {
				this.hookProcessor.notifyChange(instanceId, this.companyId);
			}
		}

		return Response.ok().build();
	}
	
	@POST
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Response registerHookPost(@QueryParam("url") final String url, @QueryParam("format") final String formatStr,
			@QueryParam("lastVersion") final Long lastVersion, @QueryParam("secKey") final String secKey,
			@QueryParam("skipUrlTest") final Boolean skipUrlTest)
			throws WSBusinessException {
		// The POST variant delegates entirely, so it has the same validations and responses as the
		// PUT.
		return registerHook(url, formatStr, lastVersion, secKey, skipUrlTest);
	}

	@GET
	@Path("/{id}/retry")      
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Response retryHook2(final @PathParam("id") int id, final @Context UriInfo uriInfo) {
		// The GET variant delegates to the PUT retry and so also resets the penalty.
		return retryHook(id, uriInfo);
	}

	@PUT
	@Path("/{id}/retry")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Response retryHook(final @PathParam("id") int id, final @Context UriInfo uriInfo) {
		final Hook hook = getHookOrFail(id, uriInfo);
		// The penalty is reset before the retry is triggered, and the same cloud versus local
		// routing as in registration is used.
		this.hooksHelper.resetPenalty(hook);

		final String instanceId = this.userContext.getCompanyContext().getInstanceId();
		if (this.serverConfiguration.isCloudConfig() && !this.changesWatcher.isRunning()) {
			BrotherDiscoveryHolder.getInstance().getProxyBrothers().retryHook(instanceId, this.companyId, hook.id);
		} else {
			this.hookProcessor.retry(instanceId, this.companyId, hook.id);
		}

		return Response.ok().build();
	}

	@DELETE
	@Path("/{id}")      
	@Produces({"application/xml","text/xml","application/json","text/javascript"})
	public Object deleteHook(final @PathParam("id") int id, final @Context UriInfo uriInfo) {
		// The lookup runs first, so an unknown id returns 404 and deregister is never called
		// without a hook.
		this.hooksHelper.deregister(getHookOrFail(id, uriInfo));
		return Response.ok().build();
	}
}
