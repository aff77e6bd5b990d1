package cz.talretro.api;


/**
 * Inventory items were not inserted because some stock cards lie outside the accounting period.
 */
public class PolozkyMimoUcetniObdobiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int pocetKaret;

	public PolozkyMimoUcetniObdobiException(String message, int pocetKaret) {
		super(message);
		this.pocetKaret = pocetKaret;
	}

	/**
	 * @return number of stock cards outside the accounting period
	 */
	public int getPocetKaret() {
		return pocetKaret;
	}
}
