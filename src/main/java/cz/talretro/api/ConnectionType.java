package cz.talretro.api;


/**
 * Kind of access to a company: read-only, read-write, or any.
 */
public enum ConnectionType {
	RO,
	RW,
	ALL
}
