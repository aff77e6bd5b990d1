/*
 * Template method that returns the application license obtained through CsLicenseHelper for the
 * request's security context; it ignores its arguments.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.service.CsLicenseHelper;
import cz.talretro.verificator.VerificatorException;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentLicenseMethod implements TemplateMethodModel {

	private final SecurityContext securityContext;

	private static final Logger LOG = LoggerFactory.getLogger(CurrentLicenseMethod.class);
	
	public CurrentLicenseMethod(SecurityContext securityContext) {
		super();
		this.securityContext = securityContext;
	}

	public Object exec(List arguments) throws TemplateModelException {
		try {
			return CsLicenseHelper.instance(securityContext)
					.getApplicationLicense();
		} catch (VerificatorException e) {
			LOG.error("Could not get the application license.", e);
			return null;
		}
	}

}
