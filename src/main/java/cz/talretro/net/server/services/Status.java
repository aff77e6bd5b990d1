/*
 * A status snapshot that StatusService fills field by field and JAX-RS marshals as a root element.
 * memoryUsed is derived from memoryHeap.
 */
package cz.talretro.net.server.services;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Status implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String version;
	
	public String licenseName;
	public Date startupTime;
	public int loggedUser;
	public long bytesRead;
	public long bytesWritten;
	
	public long memoryHeap;
	public long memoryUsed;
	
}
