/*
 * Runs the inherited database precreation after flagging the current thread on the multiplexing
 * central server database.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.service.PrecreateHelper;
import cz.talretro.sql.SqlSchemaUpdateException;

public final class CloudPrecreateHelper extends PrecreateHelper {
	
	/**
	 * Kept with its concrete multiplexing type so that markCurrentThreadAsPrecreate can be called;
	 * the same object is also handed to super.
	 */
	private final MultiplexingCentralServerDatabase csDatabase;

	public CloudPrecreateHelper(ServerConfiguration serverConfig, DbConnConfig dbConnConfig, ServerDbConnManager dbConnManager, MultiplexingCentralServerDatabase csDatabase, CompanyDatabase companyDatabase) {
		super(serverConfig, dbConnConfig, dbConnManager, csDatabase, companyDatabase);
		this.csDatabase = csDatabase;
	}

	@Override
	public void precreateDatabases() throws SqlSchemaUpdateException {
		// The mark is made before delegating so it is already in place for everything
		// super.precreateDatabases() does on this thread.
		csDatabase.markCurrentThreadAsPrecreate();
		super.precreateDatabases();
	}

}
