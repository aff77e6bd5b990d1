/*
 * Immutable entry of a pager: the label shown, its target URL, whether it can be followed and
 * whether it marks the page being viewed.
 */
package cz.talretro.net.server.action;

public final class Pagina {
	private final String url;
	private final String symbol;
	private final boolean isActive;
	private final boolean isCurrent;

	public Pagina(String symbol, String url, boolean isActive, boolean isCurrent) {
		this.symbol = symbol;
		this.url = url;
		this.isActive = isActive;
		this.isCurrent = isCurrent;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getUrl() {
		return url;
	}

	public boolean getIsActive() {
		return isActive;
	}

	public boolean getIsCurrent() {
		return isCurrent;
	}
}
