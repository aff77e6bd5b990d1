/*
 * Marks one user as deleted as a step of an XML batch, and reports the outcome through setResult
 * as FAILED, DELETED or SKIPPED. perform works in a fixed order. It first refuses daemon account
 * names. It then loads the user and checks license-group access. Next it updates the user's entry
 * in each of their companies, and only then marks the user deleted and logs them out.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteUserAction extends AbstractBatchEntityAction {
    private static final Logger LOG = LoggerFactory.getLogger(DeleteUserAction.class);
    private UserLoginManager loginManager;
    private UserInfo userInfo;

    /**
     * No-argument constructor that leaves loginManager and userInfo null, so perform needs an
     * instance built with the other constructor.
     */
    DeleteUserAction() {
    }

    public DeleteUserAction(CentralServerDatabase csDatabase, CompanyManager companyManager, AdminHelper adminHelper, UserLoginManager loginManager, Locale locale, SecurityContext securityContext, UserInfo userInfo) {
        // The username doubles as the identifier of this batch action.
        super(userInfo.getUsername(), csDatabase, companyManager, adminHelper, locale, securityContext);
        this.loginManager = loginManager;
        this.userInfo = userInfo;
    }

    @Override
    protected XmlBatchProcessor.EntityType getEntityType() {
        return XmlBatchProcessor.EntityType.USER;
    }

    @Override
    protected XmlBatchProcessor.ActionType getActionType() {
        return XmlBatchProcessor.ActionType.DELETE;
    }

    @Override
    public void perform() throws BatchActionException {
        // The guard skips building the formatted message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Deleting user '%s'...", userInfo));
        }
        // A name matching a daemon yields FAILED, and neither the database nor any company is
        // touched.
        if (FlexiBeeDaemons.getByName(userInfo.getUsername()) != null) {
            setResult(ActionResult.FAILED, "System user");
            return;
        }

        // The lookup may return null. In that case the license-group check below is skipped, but
        // the null is still passed on for the company lookup.
        UserInfo ui = getCentralServerDatabase().findUser(userInfo.getUsername(), true);

        if (ui != null) {
            checkLicenseGroupAccess(ui.getLicenseGroup());
        }

        List<DatabaseInfo> companies = findUserCompaniesExceptDeleting(ui);

        for (DatabaseInfo di : companies) {
            // The license check for each company runs before that company is changed. If it throws
            // partway through, companies handled earlier in the loop are already updated.
            checkLicenseGroupAccess(di.getLicenseGroup());
            createOrUpdateCompanyUser(di, ui, true);
        }

        // Logout happens only when markUserDeleted reports success. A false result means nothing
        // was marked, so the action is reported as SKIPPED and sessions are left alone.
        if (getCentralServerDatabase().markUserDeleted(userInfo.getUsername())) {
            loginManager.logoutUser(getCentralServerDatabase().getInstanceId(), userInfo.getUsername());
            setResult(ActionResult.DELETED);
        } else {
            setResult(ActionResult.SKIPPED, "User doesn't exist");
        }
    }
}
