package cz.talretro.vo;

import java.util.Date;

/**
 * An object listed through WebDAV: its code (the path segment), its display name and its last
 * modification time (null when unknown).
 */
public interface WebDavObj {

	String getKod();

	String getNazev();

	Date getLastUpdate();
}
