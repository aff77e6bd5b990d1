package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Summary of an address book entry, computed by the company engine.
 */
public class SouhrnInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Response holding one summary.
	 */
	@XmlRootElement(name = "summary")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SouhrnInfoWrapper {

		@XmlElement(name = "info")
		private SouhrnInfo info;

		public SouhrnInfoWrapper() {
		}

		public void setInfo(SouhrnInfo info) {
			this.info = info;
		}
	}
}
