package cz.talretro.api;

import java.io.InputStream;

/**
 * Already serialized XML document; written as it is (or converted to another format).
 */
public class XmlContentWrapper {

	private final InputStream content;

	public XmlContentWrapper(InputStream content) {
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}
}
