package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * Evidence SestavaEvidence of the company engine.
 */
public interface SestavaEvidence extends Evidence<Object> {

	/** Kind of report form data; {@link #ALL} stands for all kinds. */
	enum SestavaType {
		ALL("all");

		private final String urlPart;

		SestavaType(String urlPart) {
			this.urlPart = urlPart;
		}

		public String getUrlPart() {
			return urlPart;
		}

		/** @return the type with the URL part (ignoring case), or null */
		public static SestavaType fromUrlPart(String urlPart) {
			for (SestavaType t : values()) {
				if (t.urlPart.equalsIgnoreCase(urlPart)) {
					return t;
				}
			}
			return null;
		}

		/** @return URL parts of the single types (without {@link #ALL}) */
		public static List<String> possibleValues() {
			List<String> result = new ArrayList<>();
			for (SestavaType t : values()) {
				if (t != ALL) {
					result.add(t.urlPart);
				}
			}
			return result;
		}
	}


	SestavaFormData sestavaFormData(RequestContext requestContext, SestavaEvidence.SestavaType st, Integer rok) throws WSBusinessException;
}
