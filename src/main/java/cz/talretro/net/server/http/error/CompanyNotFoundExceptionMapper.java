/*
 * Turns CompanyNotFoundException into a 404 response with the "404" template. Its message comes
 * from the key firmaNeexistuje, with the company name filling %p, in the locale taken from the
 * lang cookie or the request.
 */
package cz.talretro.net.server.http.error;

import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CompanyNotFoundExceptionMapper extends AbstractErrorMapper<CompanyNotFoundException> {

    @Override
    public int getStatusCode(CompanyNotFoundException exception, Throwable real, boolean propazeniChyby) {
        return Response.Status.NOT_FOUND.getStatusCode();
    }
    
    @Override
    public String getMessage(CompanyNotFoundException ex, Throwable real, Locale locale) {
        return getBundle(locale).getMessage("firmaNeexistuje", "Firma %p neexistuje.", new Object[] { ex.getCompanyName() });
    }
	
    @Override
    public String getTemplate(CompanyNotFoundException exception, Throwable real) {
        return "404";
    }

}
