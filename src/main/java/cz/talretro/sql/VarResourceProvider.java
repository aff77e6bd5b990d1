package cz.talretro.sql;

/**
 * Variables for the SQL script resources of the central and the company databases.
 * <ul>
 * <li>%admin%: the database login of the server (identifier)</li>
 * <li>%appVersion%: the server version (literal)</li>
 * <li>%firmaDbName%: the company database (identifier)</li>
 * <li>%firmaRole%, %firmaRoleName%: the company role (identifier, literal)</li>
 * <li>%ownerRole%, %ownerRoleName%: the schema owner role (identifier, literal)</li>
 * </ul>
 */
public class VarResourceProvider {

	public static SqlReplacementSet getCentralServerReplacements(String dbUser, String version) {
		SqlReplacementSet set = new SqlReplacementSet();
		set.put("admin", SqlReplacementSet.identifier(dbUser));
		set.put("appVersion", SqlReplacementSet.literal(version));
		return set;
	}

	public SqlReplacementSet getReplacements(String dbName, String companyRole, String ownerRole, String version) {
		SqlReplacementSet set = new SqlReplacementSet();
		set.put("firmaDbName", SqlReplacementSet.identifier(dbName));
		set.put("firmaRole", SqlReplacementSet.identifier(companyRole));
		set.put("firmaRoleName", SqlReplacementSet.literal(companyRole));
		set.put("ownerRole", SqlReplacementSet.identifier(ownerRole));
		set.put("ownerRoleName", SqlReplacementSet.literal(ownerRole));
		set.put("appVersion", SqlReplacementSet.literal(version));
		return set;
	}
}
