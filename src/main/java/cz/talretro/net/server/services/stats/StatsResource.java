package cz.talretro.net.server.services.stats;

import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.AbstractResource;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.carddav.WebDavObjHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.core.SecurityContext;

/**
 * Base class for api and db statistics resources. Provide collection of statistics.
 */
public abstract class StatsResource extends AbstractResource<StatsResource.StatInfoWebDav> {

	/**
	 * Request parameter name, also used in the errors for a missing or malformed date.
	 */
	protected static final String PARAM_DATE = "date";

	/**
	 * Wrapper needed by super for web dav - no sense here
	 */
	public static class StatInfoWebDav extends WebDavObjHelper {
		@Override
		public String getKod() {
			return null;
		}

		@Override
		public String getNazev() {
			return null;
		}
	}

	/**
	 * Name, short name and WebDAV list are empty because statistics have no WebDAV representation.
	 */
	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getShortName() {
		return null;
	}

	@Override
	public Collection<DataType> getSupportedFormats() throws WSBusinessException {
		// Statistics can only be returned as XML or JSON.
		return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public Collection<StatInfoWebDav> getWebDavList() {
		return Collections.emptyList();
	}

	/**
	 * Security context of user, to check proper authorization
	 */
	protected SecurityContext securityContext;

	public StatsResource(SecurityContext securityContext) {
		super(securityContext);
		this.securityContext = securityContext;
	}

	public StatsResource() {
	}

	/**
	 * @return controller for getting statistics
	 */
	protected StatisticsController getController() {
		return FlexiContainer.getMainComponent(StatisticsController.class);
	}

	/**
	 * Throw exception if stats db is not configured
	 *
	 * @throws ConfigurationMissingException if the stats db is not configured
	 */
	protected void checkController() throws ConfigurationMissingException {
		// Call this before using the controller, because its query methods cannot work when the
		// stats db is not configured.
		if (!getController().isConfigured()) {
			throw new ConfigurationMissingException("Database statistics configuration is missing");
		}
	}

	/**
	 * Throw exception if server auth is missing
	 */
	protected void checkServerAuth() {
		// Only requests authenticated at server level may read statistics. The principal is
		// expected to be a TalreTroPrincipal.
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		if (!user.isServerAuth()) {
			throw new UnauthorizedException("Server authorization is required");
		}
	}

	/**
	 * Check date from parameter and parse it.
	 *
	 * @param date String to be parsed
	 * @return LocalDate parsed from String
	 */
	protected static LocalDate validateAndParseDate(final String date) {
		if (date == null) {
			throw new MissingParameterException(PARAM_DATE);
		}
		try {
			// Accepts only the ISO form yyyy-MM-dd. Any other text is reported as an illegal
			// parameter format instead of a server error.
			return LocalDate.parse(date);
		} catch (DateTimeParseException e) {
			throw new IllegalParameterFormatException(PARAM_DATE, "yyyy-MM-dd");
		}
	}
}
