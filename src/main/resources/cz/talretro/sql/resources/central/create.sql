-- Schema of the centralServer database at version 1: license groups, companies, users, their
-- access to companies, server settings, integrations, the TLS certificate and pre-created
-- companies. Ids come from the seq_* sequences.

CREATE TABLE dbversion (
	dbversion integer PRIMARY KEY,
	appversion text,
	applied timestamp NOT NULL DEFAULT now()
);

CREATE SEQUENCE seq_cssetting;
CREATE SEQUENCE seq_cslicense;
CREATE SEQUENCE seq_csskupina;
CREATE SEQUENCE seq_csfirma;
CREATE SEQUENCE seq_csuzivatel;
CREATE SEQUENCE seq_cspristup;
CREATE SEQUENCE seq_csprefirma;

-- klic is the key of a server variable
CREATE TABLE cssetting (
	idsetting integer PRIMARY KEY DEFAULT nextval('seq_cssetting'),
	klic text NOT NULL,
	hodnota text
);

CREATE TABLE csintegration (
	service text PRIMARY KEY,
	instanceref text,
	privatekey text,
	publickey text,
	registeredat timestamp
);

-- a single row with the server's TLS key store
CREATE TABLE cscert (
	certificate bytea
);

-- license is a large object
CREATE TABLE cslicense (
	idcslicense bigint PRIMARY KEY DEFAULT nextval('seq_cslicense'),
	license oid
);

CREATE TABLE csskupina (
	idcsskupina integer PRIMARY KEY DEFAULT nextval('seq_csskupina'),
	nazev text NOT NULL,
	is_default boolean NOT NULL DEFAULT false,
	idcslicense bigint REFERENCES cslicense
);

-- stav holds a DatabaseInfo.DB_STAV name
CREATE TABLE csfirma (
	idcsfirma integer PRIMARY KEY DEFAULT nextval('seq_csfirma'),
	dbhost text,
	dbnazev text NOT NULL UNIQUE,
	nazev text,
	show boolean NOT NULL DEFAULT true,
	create_dt timestamp NOT NULL DEFAULT now(),
	last_dt timestamp NOT NULL DEFAULT now(),
	autostart boolean NOT NULL DEFAULT false,
	idcsskupina integer REFERENCES csskupina,
	stav text NOT NULL DEFAULT 'ESTABLISHED',
	watching_changes boolean NOT NULL DEFAULT false
);

-- heslo, dbpassword, otpsecret, otpprefix, reset_token and refresh_token are secrets;
-- user_type holds a NamedUserType name
CREATE TABLE csuzivatel (
	idcsuzivatel integer PRIMARY KEY DEFAULT nextval('seq_csuzivatel'),
	jmeno text NOT NULL UNIQUE,
	heslo text,
	create_company boolean NOT NULL DEFAULT false,
	manage_all boolean NOT NULL DEFAULT false,
	create_user boolean NOT NULL DEFAULT false,
	change_password boolean NOT NULL DEFAULT false,
	delete_company boolean NOT NULL DEFAULT false,
	grant_permission boolean NOT NULL DEFAULT false,
	license_mgmt boolean NOT NULL DEFAULT false,
	blocked boolean NOT NULL DEFAULT false,
	blocked_text text,
	create_dt timestamp NOT NULL DEFAULT now(),
	last_dt timestamp NOT NULL DEFAULT now(),
	last_login_date date,
	last_api_date date,
	idcsskupina integer REFERENCES csskupina,
	sso_identifier text,
	dbusername text,
	default_role text,
	override_role boolean NOT NULL DEFAULT false,
	given_name text,
	family_name text,
	email text,
	mobile text,
	"system_user" boolean NOT NULL DEFAULT false,
	user_type text,
	api_access_enabled boolean NOT NULL DEFAULT false,
	deleted boolean NOT NULL DEFAULT false,
	dbpassword text,
	otpsecret text,
	otpprefix text,
	reset_token text,
	reset_token_valid_to timestamp,
	uuid text UNIQUE,
	refresh_token text,
	refresh_token_valid_to timestamp
);

-- connectiontype holds a ConnectionType name
CREATE TABLE cspristup (
	idcspristup integer PRIMARY KEY DEFAULT nextval('seq_cspristup'),
	idcsfirma integer NOT NULL REFERENCES csfirma,
	idcsuzivatel integer NOT NULL REFERENCES csuzivatel,
	isadmin boolean NOT NULL DEFAULT false,
	connectiontype text NOT NULL DEFAULT 'RW'
);

-- stav holds a PrecreateHelper.PrefirmaState name
CREATE TABLE csprefirma (
	idcsprefirma integer PRIMARY KEY DEFAULT nextval('seq_csprefirma'),
	legislativa text,
	dbnazev text,
	dbversion integer,
	stav text,
	lastmodify timestamp
);

INSERT INTO dbversion (dbversion, appversion) VALUES (1, %appVersion%);
