package cz.talretro.api;

import cz.talretro.api.doplnek.AddonBrokenRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Evidence BankovniUcetEvidence of the company engine.
 */
public interface BankovniUcetEvidence extends Evidence<Object> {

	/** Result of reading one bank statement. */
	interface IVypisInfo {

		String getCode();

		String getMsg();

		/** @return whether the message is an error (not just information) */
		boolean isActualError();

		List<IVypisPolozkaInfo> getPolozkyInfos();
	}

	/** Result of reading one item of a bank statement. */
	interface IVypisPolozkaInfo {

		String getMsg();

		boolean isActualError();

		/** @return whether a record was created for the item */
		boolean isCreated();
	}

	/** Results of reading bank statements. */
	interface NacteniVypisuInfos {

		List<IVypisInfo> getInfos();

		boolean hasActualErrors();
	}


	String aktivacniUrl(WSIdable instance, RequestContext requestContext, String callbackUrl, String scope) throws WSBusinessException;

	void deaktivovatFinbricks(WSIdable instance, RequestContext requestContext, String scope) throws WSBusinessException;

	boolean getCanNacistVypisyOnline(RequestArgs args) throws WSBusinessException;

	/** @return null when the statement can be read, otherwise the reason */
	String lzeNacistVypis(WSIdable instance, RequestArgs args) throws WSBusinessException;

	BankovniUcetEvidence.NacteniVypisuInfos nactiVypis(WSIdable instance, File file, RequestArgs args) throws WSBusinessException;

	BankovniUcetEvidence.NacteniVypisuInfos nactiVypisyOnline(RequestArgs args) throws WSBusinessException;

	void platnostFinbricks(WSIdable instance, RequestContext requestContext, String scope) throws WSBusinessException;

	/** @return the response entity, or null */
	Object processDativery(WSIdable instance, RequestContext requestContext, String action, String serverUrl, AddonBrokenRequest addonBrokenRequest) throws WSBusinessException;

	WSIdable vytvorPrikaz(WSIdable instance, boolean jenNeuhrazene, Calendar splatnost, Calendar datVystOd, Calendar datVystDo, RequestContext requestContext) throws WSBusinessException;
}
