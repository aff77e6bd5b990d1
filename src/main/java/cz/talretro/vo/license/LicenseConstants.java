package cz.talretro.vo.license;

import java.util.Optional;

/**
 * Constants of the licence content.
 */
public final class LicenseConstants {

	private LicenseConstants() {
	}

	/**
	 * Stage of a licence in its life cycle, as written in the licence (Czech code) and reported
	 * to English speaking services.
	 */
	public enum Workflow {
		ZKUSEBNI("zkusebni", "trial", true),
		AKTIVNI("aktivni", "active", false),
		POZASTAVENA("pozastavena", "suspended", false),
		UKONCENA("ukoncena", "terminated", false);

		private final String code;
		private final String enCode;
		private final boolean trial;

		Workflow(String code, String enCode, boolean trial) {
			this.code = code;
			this.enCode = enCode;
			this.trial = trial;
		}

		/** The stage with the given code (case ignored); empty for null or an unknown code. */
		public static Optional<Workflow> fromCode(String code) {
			if (code != null) {
				for (Workflow w : values()) {
					if (w.code.equalsIgnoreCase(code.trim())) {
						return Optional.of(w);
					}
				}
			}
			return Optional.empty();
		}


		public String getEnCode() {
			return enCode;
		}

		public boolean isTrial() {
			return trial;
		}
	}
}
