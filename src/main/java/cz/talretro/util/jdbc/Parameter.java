package cz.talretro.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One value bound to a '?' of a PreparedStatement. Instances come from Parameters.
 */
@FunctionalInterface
public interface Parameter {

	/**
	 * Binds the value at the given 1-based index.
	 */
	void bind(PreparedStatement statement, int index) throws SQLException;
}
