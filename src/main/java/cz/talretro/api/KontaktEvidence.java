/*
 * Declares two authentication calls that return a VysledekAutentikace, the second bound to a
 * WSIdable instance.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.ArrayList;
import java.util.List;

/**
 * Evidence KontaktEvidence of the company engine.
 */
public interface KontaktEvidence extends Evidence<Object> {

	/** Result of authenticating a contact. */
	class VysledekAutentikace {

		private final List<String> chyby = new ArrayList<>();
		/**
		 * Starts true. setNeniAutentikovan only clears it, and no method sets it back.
		 */
		private boolean autentikovan = true;

		public VysledekAutentikace() {
		}

		/** @return the error messages; modifiable */
		public List<String> getChyby() {
			return chyby;
		}

		/**
		 * The result counts as authenticated only while the flag is still true and no error has
		 * been added to chyby, so adding an error is enough to fail it.
		 */
		public boolean jeAutentikovan() {
			return autentikovan && chyby.isEmpty();
		}

		public void setNeniAutentikovan() {
			this.autentikovan = false;
		}
	}


	KontaktEvidence.VysledekAutentikace autentikujKontakt(String username, String password, RequestArgs args) throws WSBusinessException;

	KontaktEvidence.VysledekAutentikace autentikujKontakt(WSIdable instance, String username, String password, RequestArgs args) throws WSBusinessException;
}
