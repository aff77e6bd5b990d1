package cz.talretro.api;

import java.io.Serializable;

/**
 * Web UI settings of the server ("web.theme").
 */
public class WebConf implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String theme;

	public WebConf(String theme) {
		this.theme = (theme == null || theme.trim().isEmpty()) ? null : theme.trim();
	}

	/**
	 * @return theme name, null for the default look
	 */
	public String getTheme() {
		return theme;
	}
}
