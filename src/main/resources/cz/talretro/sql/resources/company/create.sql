-- The part of a company database that the server itself reads and writes, at version 1. The
-- company engine keeps its own schema next to it.

CREATE TABLE dbversion (
	dbversion integer PRIMARY KEY,
	appversion text,
	applied timestamp NOT NULL DEFAULT now()
);

-- users of the company; kod is the login, dbusername the database role of the user
CREATE SEQUENCE seq_wuzivatel;
CREATE TABLE wuzivatel (
	iduzivatel integer PRIMARY KEY DEFAULT nextval('seq_wuzivatel'),
	kod text NOT NULL,
	dbusername text,
	deleted boolean NOT NULL DEFAULT false
);

-- journal of user activity
CREATE SEQUENCE seq_wzurnal;
CREATE TABLE wzurnal (
	idzurnal bigint PRIMARY KEY DEFAULT nextval('seq_wzurnal'),
	datcas timestamp NOT NULL DEFAULT now(),
	uziv text
);

CREATE FUNCTION istableexist(text) RETURNS boolean AS $fn$
	SELECT EXISTS (SELECT 1 FROM pg_tables WHERE schemaname = 'public' AND tablename = $1)
$fn$ LANGUAGE sql STABLE;

%include:lob-permissions%

GRANT ALL ON ALL TABLES IN SCHEMA public TO %firmaRole%;
GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO %firmaRole%;

INSERT INTO dbversion (dbversion, appversion) VALUES (1, %appVersion%);
