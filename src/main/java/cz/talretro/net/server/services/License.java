/*
 * A JAXB root element whose text content is the license string; the no-argument constructor lets
 * JAXB instantiate it.
 */
package cz.talretro.net.server.services;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement
public class License implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@XmlValue
	public String license;
	
	public License(String data){
		license=data;
    }
  public License(){
	
  }
	
}
