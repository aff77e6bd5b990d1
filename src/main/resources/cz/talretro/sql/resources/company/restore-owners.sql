-- After a restore the objects of the public schema belong to the company role. They are handed
-- to the schema owner role, and the company role keeps full access to them.
DO $do$
DECLARE
	stmt text;
BEGIN
	FOR stmt IN
		SELECT format('ALTER %s %I.%I OWNER TO %I',
				CASE c.relkind WHEN 'S' THEN 'SEQUENCE' WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'MATERIALIZED VIEW'
					WHEN 'f' THEN 'FOREIGN TABLE' ELSE 'TABLE' END,
				n.nspname, c.relname, %ownerRoleName%)
		FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
		WHERE n.nspname = 'public' AND c.relkind IN ('r', 'p', 'S', 'v', 'm', 'f')
			AND pg_get_userbyid(c.relowner) = %firmaRoleName%
			-- sequences owned by a serial column follow their table
			AND NOT (c.relkind = 'S' AND EXISTS (SELECT 1 FROM pg_depend d
				WHERE d.classid = 'pg_class'::regclass AND d.objid = c.oid AND d.deptype IN ('a', 'i')))
			AND NOT EXISTS (SELECT 1 FROM pg_depend d
				WHERE d.classid = 'pg_class'::regclass AND d.objid = c.oid AND d.deptype = 'e')
	LOOP
		EXECUTE stmt;
	END LOOP;

	FOR stmt IN
		SELECT format('ALTER ROUTINE %I.%I(%s) OWNER TO %I', n.nspname, p.proname,
				oidvectortypes(p.proargtypes), %ownerRoleName%)
		FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace JOIN pg_language l ON l.oid = p.prolang
		WHERE n.nspname = 'public' AND pg_get_userbyid(p.proowner) = %firmaRoleName%
			AND l.lanname NOT IN ('internal', 'c')
			AND NOT EXISTS (SELECT 1 FROM pg_aggregate a WHERE a.aggfnoid = p.oid)
			AND NOT EXISTS (SELECT 1 FROM pg_depend d
				WHERE d.classid = 'pg_proc'::regclass AND d.objid = p.oid AND d.deptype = 'e')
	LOOP
		EXECUTE stmt;
	END LOOP;
END
$do$;

GRANT ALL ON ALL TABLES IN SCHEMA public TO %firmaRole%;
GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO %firmaRole%;
GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA public TO %firmaRole%;
