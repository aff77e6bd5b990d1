package cz.talretro.vo.license;

import java.io.Serializable;

/**
 * A licence as stored: the signed licence file's bytes (cslicense.license).
 */
public class LicenseData implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] license;

	public LicenseData() {
	}

	public byte[] getLicense() {
		return license;
	}

	public void setLicense(byte[] license) {
		this.license = license;
	}
}
