package cz.talretro.api;

import java.io.InputStream;

/**
 * Already serialized JSON/JavaScript document; written as it is.
 */
public class JavaScriptContentWrapper {

	private final InputStream content;

	public JavaScriptContentWrapper(InputStream content) {
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}
}
