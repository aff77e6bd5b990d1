package cz.talretro.service;

/**
 * The user is authenticated but lacks the right named by the message (e.g. "createCompany").
 */
public class WSNotAuthorizedOperationException extends WSNotAuthorizedException {

	private static final long serialVersionUID = -2087390140911416873L;

	public WSNotAuthorizedOperationException(String operation) {
		super(operation);
	}
}
