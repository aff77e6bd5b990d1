package cz.talretro.net.server.cloud;

import cz.talretro.service.WSBusinessException;

/**
 * Signals that deletion of the company is in progress.
 */
final class CompanyDeletionInProgressException extends WSBusinessException {

	private static final long serialVersionUID = 6403118945382711270L;

	/**
	 * Thrown when pools are created or updated for a company marked as deleting.
	 */
	CompanyDeletionInProgressException() {
		super("Company deletion is in progress");
	}

}
