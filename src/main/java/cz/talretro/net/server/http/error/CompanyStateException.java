/*
 * Exception for a company whose database state blocks the request. It overrides neither status nor
 * template, so both are inherited from ServiceUnavailableException. getMessage builds an English
 * text from the id and state. The localized text uses the key error.company_in_wrong_state, with
 * that English text as fallback and the id and state as parameters.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;
import cz.talretro.vo.DatabaseInfo;

/**
 * Exception thrown if the company is in a wrong state.
 */
public class CompanyStateException extends ServiceUnavailableException {

    private static final long serialVersionUID = 8178833492827866997L;

    private final String companyId;
    private final DatabaseInfo.DB_STAV state;

    public CompanyStateException(String companyId, DatabaseInfo.DB_STAV state) {
        this.companyId = companyId;
        this.state = state;
    }

    public String getCompanyId() {
        return companyId;
    }

    public DatabaseInfo.DB_STAV getState() {
        return state;
    }

    @Override
    public String getMessage() {
		return String.format("Company '%s' is in '%s' state.", getCompanyId(), getState());
	}

    @Override
    public String getLocalizedMessage(BundleAccessor bundleAccessor) {
        return bundleAccessor.getMessage("error.company_in_wrong_state", getMessage(),
                new Object[] { getCompanyId(), getState() });
    }
}
