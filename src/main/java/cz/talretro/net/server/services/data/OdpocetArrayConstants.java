package cz.talretro.net.server.services.data;

/**
 * Positions in the array of amounts of a deduction of an advance or a tax document (odpočet
 * zálohy / ZDD): celkZakl, celkSniz, osv, celkSniz2. A single-amount deduction uses index 0 only.
 */
public interface OdpocetArrayConstants {

	int ODPOCET_CELK_ZAKL = 0;

	int ODPOCET_CELK_SNIZ = 1;

	int ODPOCET_OSV = 2;

	int ODPOCET_CELK_SNIZ2 = 3;
}
