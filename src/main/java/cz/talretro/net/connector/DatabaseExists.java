package cz.talretro.net.connector;

/**
 * Answer of existsDatabase: whether the company database exists, and if not, whether the client
 * may delete the company's record.
 */
public enum DatabaseExists {
	YES,
	NO_CAN_DELETE,
	NO_CANNOT_DELETE
}
