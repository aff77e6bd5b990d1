/*
 * Extends the generic evidence contract with operations on single records passed as WSIdable.
 * Every method declares WSBusinessException, and all but generateQRImage take RequestArgs. Several
 * methods return contact, e-mail or default-text values as Strings or SimpleValue lists, and other
 * methods such as sendEmail take parameters of the same kinds.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.OutputStream;
import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Evidence DokladEvidence of the company engine.
 */
public interface DokladEvidence extends Evidence<Object> {

	void autoSendEet(WSIdable item, RequestArgs requestArgs) throws WSBusinessException;

	void autoSendEmail(WSIdable item, RequestArgs requestArgs) throws WSBusinessException;

	String emailKontaktu(String kontaktniOsobaId, WSIdable instance, RequestArgs args) throws WSBusinessException;

	String emailUzivatele(RequestArgs args) throws WSBusinessException;

	/**
	 * Has the same signature as emailUzivatele; only the name tells the two apart.
	 */
	String emailUzivateleFailIfNotDefined(RequestArgs args) throws WSBusinessException;

	List<SimpleValue> emailyKontaktu(WSIdable instance, RequestArgs args) throws WSBusinessException;

	List<WSIdable> findAutoSendable(RequestArgs args) throws WSBusinessException;

	List<WSIdable> findEetAutoSendable(RequestArgs args) throws WSBusinessException;

	/**
	 * Writes the image for the url at the given size straight into out instead of returning it,
	 * and it is the only method here that takes no RequestArgs.
	 */
	void generateQRImage(String url, int size, OutputStream out) throws WSBusinessException;

	boolean getCanVazby(RequestArgs args) throws WSBusinessException;

	String getDokladQRCode(WSIdable instance, RequestArgs args, boolean total) throws WSBusinessException;

	/** @return attachments that can be sent with the document */
	List<SimpleValue> getOdesilatelnePrilohy(WSIdable instance, RequestArgs args) throws WSBusinessException;

	/** @return SMTP settings of the company, null when not configured */
	SmtpConf getSmtpConf(RequestArgs args) throws WSBusinessException;

	String nazevPrilohyIsdocx(WSIdable instance, RequestArgs args) throws WSBusinessException;

	String nazevPrilohyPdf(WSIdable instance, RequestArgs args) throws WSBusinessException;

	void prepocitatRealizovatelnost(RequestArgs args, boolean dryRun) throws WSBusinessException;

	/**
	 * The resultType is a MediaType, so a caller can match it to a DataType through
	 * DataType.findByMediaType; the result comes wrapped in an Evidence.ImportResultWrapper.
	 */
	Evidence.ImportResultWrapper sendEet(WSIdable instance, RequestArgs args, MediaType resultType) throws WSBusinessException;

	/**
	 * Takes separate recipient and copy lists; the String results of vychoziPredmet and
	 * vychoziObsah match the predmet and obsah parameters by name and type.
	 */
	void sendEmail(WSIdable instance, List<String> recipients, List<String> ccRecipients, String predmet, String obsah, String sablona, String reportLang, RequestArgs args) throws WSBusinessException;

	String vychoziEmailFirmy(WSIdable instance, RequestArgs args) throws WSBusinessException;

	String vychoziKontakt(WSIdable instance, RequestArgs args) throws WSBusinessException;

	String vychoziObsah(WSIdable instance, RequestArgs args) throws WSBusinessException;

	String vychoziPredmet(WSIdable instance, RequestArgs args) throws WSBusinessException;
}
