package cz.talretro.sql;

/**
 * Script fragments that SQL script resources pull in as %include:name%; each comes from the
 * resource include/name.sql.
 */
public class IncludeResourceProvider {

	private static final String[] INCLUDES = {"lob-permissions"};

	public SqlReplacementSet getReplacements() {
		SqlReplacementSet set = new SqlReplacementSet();
		for (String name : INCLUDES) {
			String path = "include/" + name + ".sql";
			try {
				set.put("include:" + name, SqlScripts.load(path));
			} catch (SqlScriptException e) {
				throw new IllegalStateException("SQL include " + path + " could not be loaded", e);
			}
		}
		return set;
	}
}
