-- public.fix_lob_permissions() grants the company role read and write access to every large
-- object whose owner the calling role may act for; it returns the number of large objects.
CREATE OR REPLACE FUNCTION public.fix_lob_permissions() RETURNS integer AS $fn$
DECLARE
	lob oid;
	n integer := 0;
BEGIN
	FOR lob IN SELECT m.oid FROM pg_largeobject_metadata m WHERE pg_has_role(m.lomowner, 'USAGE') LOOP
		EXECUTE format('GRANT SELECT, UPDATE ON LARGE OBJECT %s TO %I', lob, %firmaRoleName%);
		n := n + 1;
	END LOOP;
	RETURN n;
END;
$fn$ LANGUAGE plpgsql;
