package cz.talretro.util.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Base of row mappers that serve queries with differing column sets.
 */
public abstract class AbstractRowMapper<T> implements RowMapper<T> {

	@Override
	public abstract T mapRow(ResultSet rs) throws SQLException;

	/**
	 * True when the result has a column with this label, compared case-insensitively.
	 */
	protected static boolean resultContains(ResultSet rs, String column) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (column.equalsIgnoreCase(meta.getColumnLabel(i))) {
				return true;
			}
		}
		return false;
	}
}
