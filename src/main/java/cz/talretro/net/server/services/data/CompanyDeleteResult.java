/*
 * Delete result for a company: it adds the company id and a CompanyZurnal of usage to the success
 * flag and message kept by DeleteResult. getId satisfies the abstract id by returning the company
 * id. XmlType names the type "company", and DeleteResult lists this class in XmlSeeAlso so that
 * JAXB knows it.
 */
package cz.talretro.net.server.services.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "company")
public class CompanyDeleteResult extends DeleteResult {

    private String companyId;
    private CompanyZurnal used;

    /**
     * Package-private, so only JAXB and this package create empty instances.
     */
    CompanyDeleteResult() {
        // jaxb
    }

    public CompanyDeleteResult(boolean success, String message, String companyId, CompanyZurnal used) {
        super(success, message);
        this.companyId = companyId;
        this.used = used;
    }

    public String getId() {
        return getCompanyId();
    }
    
    @XmlElement
    public String getCompanyId() {
        return companyId;
    }

    @XmlElement
    public CompanyZurnal getUsed() {
        return used;
    }

}
