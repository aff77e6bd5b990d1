package cz.talretro.util.jdbc;

import java.sql.Connection;

/**
 * Opens a new JDBC connection; whoever calls createConnection closes the connection.
 */
@FunctionalInterface
public interface ConnectionSource {

	Connection createConnection();
}
