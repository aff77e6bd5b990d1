package cz.talretro.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables of SQL script resources. A script refers to a variable as %name%; running the script
 * replaces every occurrence with the value, which is ready-made SQL text (a quoted identifier, a
 * quoted literal, a number or a script fragment).
 */
public class SqlReplacementSet {

	/** Schema version of a restored dump, a number. */
	static final String RESTORED_DB_VERSION = "restoredDbVersion";

	private final Map<String, String> values = new LinkedHashMap<>();

	SqlReplacementSet() {
	}

	/**
	 * Records the schema version of the dump being restored.
	 */
	public void setRestoredDbVersion(int restoredDbVersion) {
		put(RESTORED_DB_VERSION, Integer.toString(restoredDbVersion));
	}

	void put(String name, String sqlText) {
		values.put("%" + name + "%", sqlText);
	}

	/**
	 * Copy of this set extended by the variables of the other set; the other set wins on equal
	 * names.
	 */
	SqlReplacementSet with(SqlReplacementSet other) {
		SqlReplacementSet result = new SqlReplacementSet();
		result.values.putAll(values);
		if (other != null) {
			result.values.putAll(other.values);
		}
		return result;
	}

	String apply(String sql) {
		StringBuilder result = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length()) {
			String key = keyAt(sql, i);
			if (key == null) {
				result.append(sql.charAt(i));
				i++;
			} else {
				result.append(values.get(key));
				i += key.length();
			}
		}
		return result.toString();
	}

	private String keyAt(String sql, int index) {
		for (String key : values.keySet()) {
			if (sql.startsWith(key, index)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * An SQL identifier in double quotes.
	 */
	static String identifier(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/**
	 * An SQL string literal in single quotes.
	 */
	static String literal(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
}
