package cz.talretro.api;


/**
 * Posting state filter of accounting lists.
 */
public enum StavZauctovani {
	ALL("vse"),
	POSTED("zauctovano"),
	UNPOSTED("nezauctovano");

	private final String czechName;

	StavZauctovani(String czechName) {
		this.czechName = czechName;
	}

	/**
	 * Parses the value of the "postingState" parameter: the English name ("all", "posted", "unposted") or the
	 * Czech one ("vse", "zauctovano", "nezauctovano"), ignoring case. A blank value means {@link #ALL}.
	 *
	 * @param ba texts for the error message
	 * @throws IllegalArgumentException for an unknown value
	 */
	public static StavZauctovani parse(String value, BundleAccessor ba) {
		if (value == null || value.trim().isEmpty()) {
			return ALL;
		}
		String v = value.trim();
		for (StavZauctovani stav : values()) {
			if (stav.name().equalsIgnoreCase(v) || stav.czechName.equalsIgnoreCase(v)) {
				return stav;
			}
		}
		String msg = "Neplatný stav zaúčtování '%p', povolené hodnoty: all, posted, unposted.";
		throw new IllegalArgumentException(ba != null ? ba.getMessage("stavZauctovaniNeplatny", msg, v) : msg.replace("%p", v));
	}
}
