package cz.talretro.util;

/**
 * The requested function is not enabled by the licence; answered with HTTP 402.
 */
public class PaymentRequiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PaymentRequiredException() {
		super();
	}

	public PaymentRequiredException(String message) {
		super(message);
	}
}
