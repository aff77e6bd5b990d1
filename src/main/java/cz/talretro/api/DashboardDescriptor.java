package cz.talretro.api;


/**
 * A dashboard of the company.
 */
public interface DashboardDescriptor {

	int getId();

	String getName();

	/** @return form id used for the access rights of the dashboard */
	int getFormId();

	boolean isStandard();
}
