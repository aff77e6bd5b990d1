/*
 * Abilities a class can mark as switched off through the Disabled annotation.
 */
package cz.talretro.auth;

public enum AuthAbility
{
	CREATE_USER,
	DELETE_USER,
	CHANGE_PASSWORD
}
