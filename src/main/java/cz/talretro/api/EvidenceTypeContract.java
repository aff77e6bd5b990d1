package cz.talretro.api;


/**
 * Common contract of the evidence catalogues ({@link EvidenceType}, {@link VirtualEvidenceType}):
 * URL path, alias paths and the server resource class that serves the evidence.
 */
public interface EvidenceTypeContract {

	/**
	 * @return URL path of the evidence in a company (after "/c/{company}/")
	 */
	String getPath();

	/**
	 * @return older or alternative paths; a GET on them is redirected to {@link #getPath()}
	 */
	String[] getAliasPaths();

	/**
	 * @return name of the resource class that serves the evidence
	 */
	String getResourceClass();
}
