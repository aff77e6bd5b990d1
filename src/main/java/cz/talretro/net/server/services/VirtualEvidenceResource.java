/*
 * Base for resources backed by a virtual evidence that a VirtualEvidenceType describes; setup must
 * run before any other call, because the type it stores drives getEv, getEvidenceName and
 * getEvidenceType. getEv checks access through the company context on every call and looks the
 * evidence up by the type's path. The request context, name and bundle accessor all go through
 * getEv, so a denial surfaces from each of them as WSAccessDeniedException. The parsing helpers
 * turn request strings into Calendar or Boolean values and report failures as
 * LocalizedParseException, with messages taken from the user's "messages" bundle.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.api.VirtualEvidenceType;
import cz.talretro.net.server.http.Formats;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.ws.rs.core.SecurityContext;

/**
 * Rozhraní pro virtuální evidenci.<br>
 */
public abstract class VirtualEvidenceResource<E extends VirtualEvidence> extends AbstractEvidenceResource
{

	/**
	 * Definice evidence přes metaDatovou třídu.
	 */
	private VirtualEvidenceType virtualEvidenceType;

	/**
	 * Sets up the parent context first, then stores the type that later calls read.
	 */
	public void setup(VirtualEvidenceType virtualEvidenceType, UserContext userContext, SecurityContext securityContext)
	{
		super.setup(userContext, securityContext);
		this.virtualEvidenceType = virtualEvidenceType;
	}

	public final E getEv() throws WSAccessDeniedException
	{
		// Access is checked again on every call; the result is not cached.
		if (! (getCompanyContext().canAccessEvidence(getUserContext(), virtualEvidenceType)))
		{
			throw new WSAccessDeniedException();
		}
		// Looks the evidence up by the same path string that getEvidenceName returns.
		return (E) getCompanyContext().getVirtualEvidence(virtualEvidenceType.getPath());
	}

	/**
	 * {@inheritDoc}
	 */
	public final RequestContext getRequestContext() throws WSAccessDeniedException
	{
		// Builds the request context around the evidence, so it fails the same way getEv does when
		// access is denied.
		return super.getRequestContext(getEv());
	}

	/**
	 * Vraci korektně preveden nazev virtualni agendy.
	 */
	@Override
	public String getName() throws WSAccessDeniedException
	{
		VirtualEvidence e = getEv();
		return "!!!" + e.getName(getRequestContext()); // škoda odstraňovat, ale pokud se objeví, něco není ok.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEvidenceName()
	{
		return virtualEvidenceType.getPath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Calendar parseDate(Formats formats, String calendarStr) throws LocalizedParseException
	{
		// Null or blank input yields null instead of an error, so an absent date parameter passes
		// through.
		if (calendarStr == null || calendarStr.trim().isEmpty())
		{
			return null;
		}
		Calendar cal = Calendar.getInstance();
		try
		{
			// The parse uses the date format from the supplied Formats, and a ParseException
			// becomes a localized "invalidDate" error carrying the raw string.
			Date datum = formats.date().parse(calendarStr);
			cal.setTime(datum);
			return cal;
		}
		catch (ParseException pe)
		{
			String errMsg = getCompanyContext().getLang(getUserContext(), "messages", "invalidDate");
			throw new LocalizedParseException(errMsg, calendarStr);
		}
	}

	protected Boolean parseBoolean(String booleanStr) throws LocalizedParseException
	{
		// A null from WSUtils.parseBoolean means the string was not recognized and becomes an
		// error, so this method never returns null.
		Boolean aBoolean = WSUtils.parseBoolean(booleanStr);
		if (aBoolean == null)
		{
			String errMsg = getCompanyContext().getLang(getUserContext(), "messages", "invalidBoolean");
			throw new LocalizedParseException(errMsg, booleanStr);
		}
		else
		{
			return aBoolean;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EvidenceTypeContract getEvidenceType()
	{
		return virtualEvidenceType;
	}

	/**
	 * Translacni texty.
	 */
	protected BundleAccessor getBundleAccessor() throws WSAccessDeniedException
	{
		// The bundle follows the user's language code and needs evidence access, because it goes
		// through getEv.
		return getEv().getBundleAccesor(getUserContext().getLangCode(), getRequestContext());
	}


	protected void assertNotNull(Object value, String paramName) throws WSBusinessException
	{
		if (value == null)
		{
			// The message is looked up under "parametrPovinny" with the given fallback text, and
			// the parameter name is passed as its argument.
			throw new WSBusinessException(getBundleAccessor().getMessage("parametrPovinny", "Parametr %p je povinný.", new Object[]{paramName}));
		}
	}

	/**
	 * Zkusi parsovat jednu z variant pro datum: bez casu, s offsetem, nebo s casem a offsetem.
	 */
	protected Calendar parseShortUrlDate(String dateStr) throws LocalizedParseException
	{
		// Tries three ISO forms in order: a plain date (yyyy-MM-dd), a date with offset
		// (yyyy-MM-dd+hh:mm), then a full date-time with offset. Each failure falls through to the
		// next form.
		if (dateStr == null || dateStr.trim().isEmpty())
		{
			return null;
		}

		String trimmed = dateStr.trim();
		try
		{
			// A plain date becomes midnight in the server's default zone, so the resulting instant
			// depends on the server's time zone.
			return GregorianCalendar.from(LocalDate.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(ZoneId.systemDefault()));
		}
		catch (DateTimeException dte)
		{
			// DateTimeParseException is a DateTimeException, so a string that does not parse here
			// moves on to the offset form.
			return parseShortUrlDateWithOffset(trimmed);
		}
	}

	private Calendar parseShortUrlDateWithOffset(String dateStr) throws LocalizedParseException
	{
		try
		{
			TemporalAccessor parsed = DateTimeFormatter.ISO_OFFSET_DATE.parse(dateStr);
			// An offset date has no time of day, so it is pinned to midnight at its own offset
			// rather than the server zone.
			return GregorianCalendar.from(OffsetDateTime.of(LocalDate.from(parsed), LocalTime.MIDNIGHT, ZoneOffset.from(parsed)).toZonedDateTime());
		}
		catch (DateTimeException dte)
		{
			return parseShortUrlDateTimeWithOffset(dateStr);
		}
	}

	private Calendar parseShortUrlDateTimeWithOffset(String dateStr) throws LocalizedParseException
	{
		try
		{
			// A full offset date-time keeps both its time and its offset.
			return GregorianCalendar.from(OffsetDateTime.parse(dateStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toZonedDateTime());
		}
		catch (DateTimeException dte)
		{
			// Only after all three forms fail is the same "invalidDate" message as in parseDate
			// raised.
			String errMsg = getCompanyContext().getLang(getUserContext(), "messages", "invalidDate");
			throw new LocalizedParseException(errMsg, dateStr);
		}
	}
}
