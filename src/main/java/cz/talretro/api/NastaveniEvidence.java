/*
 * Extends Evidence with create, delete and lookup calls for logo and podraz files on a record
 * given by an int nastaveniId, SMTP configuration read, written and deleted, and several lookups
 * that all take RequestArgs.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.File;

/**
 * Evidence NastaveniEvidence of the company engine.
 */
public interface NastaveniEvidence extends Evidence<Object> {

	/**
	 * createLogo and createPodraz take the file and a separate fileName and return an int. logoId
	 * and podrazId return an Integer that may be null.
	 */
	int createLogo(int nastaveniId, File logoFile, String fileName, RequestArgs args) throws WSBusinessException;

	int createPodraz(int nastaveniId, File podrazFile, String fileName, RequestArgs args) throws WSBusinessException;

	void deleteLogo(int nastaveniId, RequestArgs args) throws WSBusinessException;

	void deletePodraz(int nastaveniId, RequestArgs args) throws WSBusinessException;

	void deleteSmtpConf(RequestArgs args) throws WSBusinessException;

	WSIdable getAktualniNastaveni(RequestArgs args) throws WSBusinessException;

	/**
	 * testMail is passed along with the read of the SMTP configuration.
	 */
	SmtpNastaveni getSmtpConf(String testMail, RequestArgs args) throws WSBusinessException;

	String getStatLegislativyCode(RequestArgs args) throws WSBusinessException;

	Integer logoId(int nastaveniId, RequestArgs args) throws WSBusinessException;

	Integer podrazId(int nastaveniId, RequestArgs args) throws WSBusinessException;

	/**
	 * getIc and getContactEmail are the only methods here that declare no WSBusinessException.
	 */
	String getIc(RequestArgs args);

	String getContactEmail(RequestArgs args);

	void setSmtpConf(SmtpNastaveni conf, RequestArgs args) throws WSBusinessException;
}
