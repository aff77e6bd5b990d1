/*
 * Abstract base for delete outcomes, holding a success flag and a message while each subclass
 * supplies getId. XmlSeeAlso registers the company and user subclasses with the JAXB context, so a
 * DeleteResult reference can be marshalled as either subclass.
 */
package cz.talretro.net.server.services.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({ CompanyDeleteResult.class, UserDeleteResult.class })
public abstract class DeleteResult {

    private boolean success;
    private String message;
    
    // Package-private, so only this package can use it; success starts false and message starts
    // null.
    DeleteResult() {
        // JAXB
    }

    public DeleteResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    // Each subclass decides which identifier names the deleted item.
    public abstract String getId();
    
    @XmlElement
    public boolean isSuccess() {
        return success;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

}
