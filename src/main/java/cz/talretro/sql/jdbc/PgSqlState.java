package cz.talretro.sql.jdbc;

/**
 * PostgreSQL SQLSTATE codes the server reacts to.
 */
public enum PgSqlState {

	/** 3D000 invalid_catalog_name: the database does not exist. */
	INVALID_CATALOG_NAME("3D000"),
	/** 42710 duplicate_object */
	DUPLICATE_OBJECT("42710"),
	/** 42809 wrong_object_type */
	WRONG_OBJECT_TYPE("42809"),
	/** 55006 object_in_use, e.g. a database with other sessions cannot be dropped. */
	OBJECT_IN_USE("55006");

	private final String code;

	PgSqlState(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
