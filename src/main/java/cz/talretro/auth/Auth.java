package cz.talretro.auth;

import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.vo.UserInfo;

public interface Auth
{

    /**
     * Autentizuje uživatele. <br/>
     * Vstupem pro autenitfikaci je instance třídy {@link UserAuthenticationFacade} která poskytuje chráněný přístup k databázi
     * s údaji o uživateli. Pak samotné heslo a časový kód generovaný TOTP, který slouží jako druhý faktor pro zabezpečení.
     * @param connection instance třída implementující rozhraní {@link UserAuthenticationFacade}
     * @param password heslo v podobě, v jaké bylo příjmuto ze strany klienta.
     * @param otpCode kód pro dvoufaktorové ověřování
     * @return příznak zda je uživatel ok či nikoliv.
     */
    public boolean authenticate(UserAuthenticationFacade connection, String password, String otpCode) throws WSNotAuthorizedException, WSBlockedException;
    /**
     * Autentizuje uživatele včetně aktuálního času uživatele. <br/>
     * Vstupem pro autenitfikaci je instance třídy {@link UserAuthenticationFacade}, která poskytuje chráněný přístup k databázi
     * s údaji o uživateli. Pak samotné heslo a časový kód generovaný TOTP, který slouží jako druhý faktor pro zabezpečení, a aktuální 
     * čas me stanu uživatele.
     * @param connection instance třídy implementující rozhraní {@link UserAuthenticationFacade}
     * @param password heslo v podobě, v jaké bylo přijato ze strany klienta.
     * @param otpCode kód pro dvoufaktorové ověřování
     * @param userTimestamp aktuální čas uživatele
     * @return příznak, zda je uživatel ok či nikoliv.
     */
    public default boolean authenticate(UserAuthenticationFacade connection, String password, String otpCode, long userTimestamp) throws WSNotAuthorizedException {
        return authenticate(connection, password, otpCode);
    }
    
    /**
     * Pro autentizaci je možne použít refresh token.
     * Implementace by měla vždy ověřit platnost refresh tokenu.
     * 
     * @param connection objekt reprezentující spojení s DB
     * @param validTill čas platnosti refresh tokenu
     * @return true v případě, že uživatel je správně autentizovaný, jinak false 
     */
    public boolean authenticateRefresh(UserAuthenticationFacade connection, long validTill) throws WSNotAuthorizedException, WSBlockedException;
    /**
     * Pokud je uživatel přidán do databáze, je možné tuto autentizační třída použít pro doplnění nebo úpravu údajů o uživateli před uložením.
     * @param userInfo informace o uživateli, které klient poslal.
     * @return informace o uživateli, které budou zpatrovány do databáze
     */
    public UserInfo initNewUserInfo(UserInfo userInfo);
    public String encryptPassword(String plainTextPassword);
    
	/**
	 * Pokud uživatel je přimaný zvenčí (AD, nebo OpenID), pak změna hesla uvnitř 
	 * Winstromu je naprosto zbytečná. Tato metoda musí vrátit false v případě, 
	 * že nemá cenu, aby si uživatel měnil heslo interně. Naopak 
	 * v případě, že další zvenčí neupravuje heslo (ani změnou hesla), tak 
	 * je potřebné, aby vrátilo true, protože uživatel by měl mít možnost 
	 * si heslo změnit.
	 * 
	 * @param username Jméno uživatele, pro jednoho by mohla být změna hesla 
	 * nemožná a ostatní by mohli používat stadnardní.
	 * @return true v případě, že si uživatel může heslo změnit (pro SQL 
	 * autentizaci), false naopak.
	 */
    public boolean canChangePassword(String username);
    
    /**
	 * Metoda informuje zda je pro daného uživatele nastaveno dvoufaktorové ověřování.
	 * 
	 * @param connection spojení s databázovým serverem
	 * @param username jméno uživatele
	 * @return informace, zda je nastaveno dvoufáktorové ověřování pro daného uživatele
	 */
    public boolean isTwoPhaseAuthEnabled(UserAuthenticationFacade connection, String username);
}
