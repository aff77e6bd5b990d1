/*
 * Holds the parameters passed to RegzecEvidence.generateRegzecXml. A Builder collects them through
 * chained setters, and build() copies each value into a new instance whose fields are final.
 * Anything not set stays null (rok, mesic, akce, pracPom, a4Datum) or false (doregistrace,
 * skipValidations, skipXsd).
 */
package cz.talretro.api;

import java.util.Calendar;
import java.util.List;

/**
 * Parameters of generating the employee registration (REGZEC) XML. Built with {@link #builder()}.
 */
public final class RegzecRequest {

	private final Integer rok;
	private final Integer mesic;
	private final String akce;
	private final List<Integer> pracPom;
	private final boolean doregistrace;
	private final Calendar a4Datum;
	private final boolean skipValidations;
	private final boolean skipXsd;

	/**
	 * Copies references only: the pracPom list and the a4Datum Calendar are the objects the caller
	 * gave the builder. Changing them after build() therefore also changes this request.
	 */
	private RegzecRequest(Builder b) {
		this.rok = b.rok;
		this.mesic = b.mesic;
		this.akce = b.akce;
		this.pracPom = b.pracPom;
		this.doregistrace = b.doregistrace;
		this.a4Datum = b.a4Datum;
		this.skipValidations = b.skipValidations;
		this.skipXsd = b.skipXsd;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Integer getRok() {
		return rok;
	}

	public Integer getMesic() {
		return mesic;
	}

	public String getAkce() {
		return akce;
	}

	public List<Integer> getPracPom() {
		return pracPom;
	}

	public boolean isDoregistrace() {
		return doregistrace;
	}

	public Calendar getA4Datum() {
		return a4Datum;
	}

	public boolean isSkipValidations() {
		return skipValidations;
	}

	public boolean isSkipXsd() {
		return skipXsd;
	}

	public static final class Builder {

		private Integer rok;
		private Integer mesic;
		private String akce;
		private List<Integer> pracPom;
		private boolean doregistrace;
		private Calendar a4Datum;
		private boolean skipValidations;
		private boolean skipXsd;

		/**
		 * Private, so a builder can be obtained only through builder().
		 */
		private Builder() {
		}

		public Builder rok(Integer rok) {
			this.rok = rok;
			return this;
		}

		public Builder mesic(Integer mesic) {
			this.mesic = mesic;
			return this;
		}

		public Builder akce(String akce) {
			this.akce = akce;
			return this;
		}

		public Builder pracPom(List<Integer> pracPom) {
			this.pracPom = pracPom;
			return this;
		}

		public Builder doregistrace(boolean doregistrace) {
			this.doregistrace = doregistrace;
			return this;
		}

		public Builder a4Datum(Calendar a4Datum) {
			this.a4Datum = a4Datum;
			return this;
		}

		public Builder skipValidations(boolean skipValidations) {
			this.skipValidations = skipValidations;
			return this;
		}

		public Builder skipXsd(boolean skipXsd) {
			this.skipXsd = skipXsd;
			return this;
		}

		/**
		 * May be called more than once; each call makes a new request from the builder's current
		 * values. No field is checked, so builder().build() gives null objects and false flags.
		 */
		public RegzecRequest build() {
			return new RegzecRequest(this);
		}
	}
}
