/*
 * Immutable parameter object filled through the nested Builder. Callers chain setters on builder()
 * and finish with build(), which copies every builder field into final fields. Object fields that
 * were never set stay null and flags stay false; build() checks nothing, so every combination is
 * accepted. The three lists are stored by reference rather than copied, so later changes to a list
 * passed in show through the getters.
 */
package cz.talretro.api;

import java.util.List;

/**
 * Parameters of generating the monthly employer report (JMHZ) XML. Built with {@link #builder()}.
 */
public final class JmhzRequest {

	private final Integer rok;
	private final Integer mesic;
	private final String typPodani;
	private final List<String> pracPomRadne;
	private final List<String> pracPomOpravne;
	private final List<String> pracPomStorno;
	private final Integer hlavPodaniId;
	private final boolean skipValidations;
	private final boolean skipSpChecks;
	private final boolean skipXsd;
	private final boolean ulozit;

	/**
	 * Only Builder.build calls this, which makes the builder the single way to get an instance.
	 */
	private JmhzRequest(Builder b) {
		this.rok = b.rok;
		this.mesic = b.mesic;
		this.typPodani = b.typPodani;
		this.pracPomRadne = b.pracPomRadne;
		this.pracPomOpravne = b.pracPomOpravne;
		this.pracPomStorno = b.pracPomStorno;
		this.hlavPodaniId = b.hlavPodaniId;
		this.skipValidations = b.skipValidations;
		this.skipSpChecks = b.skipSpChecks;
		this.skipXsd = b.skipXsd;
		this.ulozit = b.ulozit;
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

	public String getTypPodani() {
		return typPodani;
	}

	public List<String> getPracPomRadne() {
		return pracPomRadne;
	}

	public List<String> getPracPomOpravne() {
		return pracPomOpravne;
	}

	public List<String> getPracPomStorno() {
		return pracPomStorno;
	}

	public Integer getHlavPodaniId() {
		return hlavPodaniId;
	}

	public boolean isSkipValidations() {
		return skipValidations;
	}

	public boolean isSkipSpChecks() {
		return skipSpChecks;
	}

	public boolean isSkipXsd() {
		return skipXsd;
	}

	public boolean isUlozit() {
		return ulozit;
	}

	/**
	 * Each build() call copies the builder's current values, so one builder can produce several
	 * requests that differ by the setter calls made in between.
	 */
	public static final class Builder {

		private Integer rok;
		private Integer mesic;
		private String typPodani;
		private List<String> pracPomRadne;
		private List<String> pracPomOpravne;
		private List<String> pracPomStorno;
		private Integer hlavPodaniId;
		private boolean skipValidations;
		private boolean skipSpChecks;
		private boolean skipXsd;
		private boolean ulozit;

		/**
		 * Private, so builder() is the only way to obtain a Builder.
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

		public Builder typPodani(String typPodani) {
			this.typPodani = typPodani;
			return this;
		}

		public Builder pracPomRadne(List<String> pracPomRadne) {
			this.pracPomRadne = pracPomRadne;
			return this;
		}

		public Builder pracPomOpravne(List<String> pracPomOpravne) {
			this.pracPomOpravne = pracPomOpravne;
			return this;
		}

		public Builder pracPomStorno(List<String> pracPomStorno) {
			this.pracPomStorno = pracPomStorno;
			return this;
		}

		public Builder hlavPodaniId(Integer hlavPodaniId) {
			this.hlavPodaniId = hlavPodaniId;
			return this;
		}

		/**
		 * The four boolean flags are false when their setters are never called.
		 */
		public Builder skipValidations(boolean skipValidations) {
			this.skipValidations = skipValidations;
			return this;
		}

		public Builder skipSpChecks(boolean skipSpChecks) {
			this.skipSpChecks = skipSpChecks;
			return this;
		}

		public Builder skipXsd(boolean skipXsd) {
			this.skipXsd = skipXsd;
			return this;
		}

		public Builder ulozit(boolean ulozit) {
			this.ulozit = ulozit;
			return this;
		}

		/**
		 * Performs no checks, so rok, mesic, typPodani and hlavPodaniId may still be null in the
		 * result.
		 */
		public JmhzRequest build() {
			return new JmhzRequest(this);
		}
	}
}
