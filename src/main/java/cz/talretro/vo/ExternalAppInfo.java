package cz.talretro.vo;

/**
 * An external application that requests are passed on to.
 */
public interface ExternalAppInfo {

	/** Base URL of the application. */
	String getUrl();
}
