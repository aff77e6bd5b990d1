package cz.talretro.net.server.database;

import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.vo.UserInfo;

/**
 * Facade pro autorizaci uživatele.
 */
public interface UserAuthenticationFacade {

    /**
     * Vrátí uživatelské jméno použité při přihlašování. Pokud uživatelské jméno nebylo poskytnuto, vrací {@code null}.
     * Tato metoda (na rozdíl od metody {@link #init()}) nikdy nevyhazuje výjimku.
     *
     * @return uživatelské jméno zadané při přihlášení nebo {@code null}
     */
    String getUsername();

    /**
     * Vrací {@code true} pouze v případě, kdy dle výsledků ověřování zadaných uživatelských údajů uživatel
     * skutečně existuje.
     *
     * @return existence uživatele
     */
    boolean userExists();

    /**
     * Vrací standardní uživatelské údaje (kromě hesla).
     *
     * @return uživatelské údaje
     */
    UserInfo getUserInfo();

    /**
     * Provádí ověření hesla.
     *
     * @param password heslo
     * @return {@code true}, pokud je heslo ok
     */
    boolean verifyPassword(String password);

    /**
     * Provádí ověření jednorázového hesla (OTP).
     *
     * @param otp OTP
     * @return {@code true}, pokud je heslo ok
     */
    boolean verifyOtp(String otp);

    /**
     * Zjišťuje, zda je účet uživatele otevřen.
     *
     * @return stav účtu
     * @throws WSBlockedException pokud je účet zamčen
     */
    boolean isUserAvailable() throws WSBlockedException;

    /**
     * Zkontroluj zda je možné použít refresh token pro autorizaci.
     *
     * @return true, pokud je možné použít refresh token
     */
    boolean isRefreshTokenValid();

    /**
     * Provádí inicializaci objektu tak, aby provedl veškeré kontroly autorizace. V případě, kdy se nepodařilo přihlášení
     * uživatele, vyhazuje {@link WSNotAuthorizedException}.
     *
     * @throws WSNotAuthorizedException pokud nebylo možné uživatele přihlásit
     */
    void init() throws WSNotAuthorizedException;
}
