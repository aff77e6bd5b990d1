/*
 * Holds the companies one user can reach, written by JAXB from the field as repeated company
 * elements; callers append with add and test isEmpty.
 */
package cz.talretro.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The companies a user can access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserCompanyAccessList implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Final and created empty, so it is never null; add keeps order and duplicates.
	 */
	@XmlElement(name = "company")
	private final List<AccessCompanyInfo> companies = new ArrayList<>();

	public UserCompanyAccessList() {
	}

	public void add(AccessCompanyInfo company) {
		companies.add(company);
	}

	public boolean isEmpty() {
		return companies.isEmpty();
	}
}
