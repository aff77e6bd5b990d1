package cz.talretro.api;


/**
 * Invalid query of an evidence (filter, order, detail); answered with 400.
 */
public class QueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueryException(String message) {
		super(message);
	}

	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
