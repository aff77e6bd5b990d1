/*
 * Empty abstract base that takes all its behaviour from AuthBaseV1.
 */
package cz.talretro.auth;

public abstract class AuthBase extends AuthBaseV1
{

}
