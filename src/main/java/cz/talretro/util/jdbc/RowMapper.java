package cz.talretro.util.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a ResultSet to an object; it must not move the cursor.
 */
@FunctionalInterface
public interface RowMapper<T> {

	T mapRow(ResultSet rs) throws SQLException;
}
