/*
 * Returns company settings valid at a given moment. exec turns its optional argument into a
 * Calendar and asks the company context for the settings at that date, wrapping business errors as
 * template errors.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.UserContext;
import cz.talretro.service.WSBusinessException;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsMethod implements TemplateMethodModelEx {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsMethod.class);
    CompanyContext company;
    UserContext userContext;

    public SettingsMethod(UserContext userContext, CompanyContext company) {
        this.company = company;
        this.userContext = userContext;
    }

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
        Calendar cal = null;
        if (arguments.size() < 1) {
            // With no argument, the settings for the current time are returned.
            cal = Calendar.getInstance();
        } else {
            Object dt = DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(0));
            if (dt instanceof Date) {
                // A Date is converted into a Calendar in the default time zone and locale.
                cal = Calendar.getInstance();
                cal.setTime((Date) dt);
            } else if (dt instanceof Calendar) {
                // A Calendar is passed on as the same instance and is not copied.
                cal = (Calendar) dt;
            } else {
                LOG.error("Expected Date or Calendar, but got [" + dt + "]");
                // Anything else, including null, is logged and rejected with an unchecked
                // exception rather than a TemplateModelException.
                throw new IllegalArgumentException("Expected Date or Calendar, but got [" + dt + "]");
            }
        }
        try {
            return company.getSettingsForDate(userContext, cal);
        } catch (WSBusinessException e) {
            throw new TemplateModelException(e);
        }
    }

}
