/*
 * Unchecked exception with no message or fields of its own.
 */
package cz.talretro.net.server.http.error;

public class ActionNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 571761785429488316L;
	
}
