/*
 * WebDavObj built from two constructor strings, returning kod and nazev as stored. The fields are
 * public and can be reassigned.
 */
package cz.talretro.net.server.services.carddav;

public class WebDavObjSimple extends WebDavObjHelper {

	public String kod;
	public String nazev;

	public WebDavObjSimple(String kod, String nazev) {
		this.kod = kod;
		this.nazev = nazev;
	}

	@Override
	public String getKod() {
		return kod;
	}

	@Override
	public String getNazev() {
		return nazev;
	}
}
