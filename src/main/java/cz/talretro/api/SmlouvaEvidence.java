package cz.talretro.api;

import cz.talretro.api.actions.ValorizujSmlouvy;
import cz.talretro.service.WSBusinessException;

import java.time.LocalDate;
import java.util.List;

/**
 * Evidence SmlouvaEvidence of the company engine.
 */
public interface SmlouvaEvidence extends Evidence<Object> {

	/** Result of generating invoices from contracts. */
	interface GenerovaniFakturResult {

		/** @return ids of the generated invoices */
		List<Integer> getVygenerovanoIds();

		int getVygenerovanoPocet();

		/** @return the success message, or null when nothing was generated */
		String getOk();

		/** @return the error messages, or null when there were none */
		List<String> getErrors();
	}


	SmlouvaEvidence.GenerovaniFakturResult generujFaktury(int smlouvaId, LocalDate datumGenerovani, RequestArgs args) throws WSBusinessException;

	SmlouvaEvidence.GenerovaniFakturResult generujFakturyProVsechnySmlouvy(LocalDate datumGenerovani, RequestArgs args) throws WSBusinessException;

	/** @return number of revalued contracts */
	int valorizujSmlouvy(ValorizujSmlouvy actionProps, RequestContext requestContext) throws WSBusinessException;
}
