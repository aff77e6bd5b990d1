package cz.talretro.util.jdbc;

/**
 * Mappers of the first column; SQL NULL maps to null.
 */
public final class RowMappers {

	public static final RowMapper<Integer> INTEGER_ROW_MAPPER = rs -> {
		int value = rs.getInt(1);
		return rs.wasNull() ? null : Integer.valueOf(value);
	};

	public static final RowMapper<Long> LONG_ROW_MAPPER = rs -> {
		long value = rs.getLong(1);
		return rs.wasNull() ? null : Long.valueOf(value);
	};

	public static final RowMapper<String> STRING_ROW_MAPPER = rs -> rs.getString(1);

	private RowMappers() {
	}
}
