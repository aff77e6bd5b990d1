package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A password in a batch request: the plain text, or with a hash type (and an optional salt) the
 * hash as stored.
 */
@XmlRootElement(name = "password")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserPasswordInfo {

	@XmlAttribute
	private String hashType;
	@XmlAttribute
	private String salt;
	@XmlValue
	private String value;

	public UserPasswordInfo() {
	}

	public String getHashType() {
		return hashType;
	}

	public String getSalt() {
		return salt;
	}

	public String getValue() {
		return value;
	}
}
