/*
 * Grants instance administrators full access regardless of license group. The constructor passes
 * the user's license group to CsLicenseHelper and then throws IllegalStateException unless
 * instanceAdministration holds. Once constructed, write, REST API, web and mobile access all
 * report enabled.
 */
package cz.talretro.service.cloud;

import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.CsLicenseHelper;

import javax.servlet.http.HttpServletRequest;

public class CsCloudLicenseHelper extends CsLicenseHelper {

    public static boolean instanceAdministration(TalreTroPrincipal currentUser) {
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // Only the header's presence is checked, not its value; with no current request the result
        // is false.
        return currentUser.isServerAuth() && request != null && request.getHeader("X-FlexiBee-InstanceAdmin") != null;
    }

    public CsCloudLicenseHelper(TalreTroPrincipal userPrincipal) {
        super(userPrincipal.getUserInfo().getLicenseGroup());

        // The check runs after super, so the parent constructor has already run when the exception
        // is thrown.
        if ( !instanceAdministration(userPrincipal)) {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean getWriteEnabled() {
        return true;
    }

    @Override
    public boolean getRestApiEnabled() {
        return true;
    }

    @Override
    public boolean getWebEnabled() {
        return true;
    }

    @Override
    public boolean getMobileEnabled() {
        return true;
    }
}
