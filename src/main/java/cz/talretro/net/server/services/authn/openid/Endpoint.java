package cz.talretro.net.server.services.authn.openid;

import java.io.Serializable;
import java.util.Objects;

/**
 * OpenID provider endpoint with the alias of its attribute-exchange extension. It expires after
 * the max age the provider announced; a max age of 0 expires it at once.
 */
public class Endpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String alias;
	private final long expiresAt;

	public Endpoint(String url, String alias, long maxAgeMillis) {
		this.url = url;
		this.alias = alias;
		this.expiresAt = System.currentTimeMillis() + maxAgeMillis;
	}

	public String getUrl() {
		return url;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	/**
	 * Endpoints are cache keys, so only the URL and alias count, not the expiry.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Endpoint)) {
			return false;
		}
		Endpoint other = (Endpoint) obj;
		return Objects.equals(url, other.url) && Objects.equals(alias, other.alias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, alias);
	}

	@Override
	public String toString() {
		return "Endpoint[url=" + url + ", alias=" + alias + "]";
	}
}
