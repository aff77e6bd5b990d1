package cz.talretro.net.server.database;

import java.text.Normalizer;

public abstract class AbstractDbNameMangling implements DbNameMangling {
    private static final int NAME_HASH_LENGTH = 8;
    private static final String SCHEMA_OWNER_ROLE = "flexi_schema_owner";
    private static final String UPGRADE_ROLE_PREFIX = "flexi_upgrade_";

    /**
     * Rozdeli URL pripojeni na prefix pripojeni, nazev databaze a query cast.
     * Pokud parsovani selze, vraci jedno-prvkove pole s originalni URL.
     */
    public static String[] splitConnectionUrl(String url) {
        String urlServer = url;
        String urlQuery = "";
        // The query is split off first, so a '/' inside it never counts as the database separator.
        int pos = url.indexOf('?');
        if (pos != -1) {
            urlServer = url.substring(0, pos);
            urlQuery = url.substring(pos);
        }
        //databaze je uvedena za poslednim lomitkem, pripadne za dvojteckou
        pos = urlServer.lastIndexOf('/');
        if (pos == -1) {
            // Example: "jdbc:postgresql:db" gives "jdbc:postgresql:", "db" and "".
            pos = urlServer.lastIndexOf(':');
        }
        if (pos == -1) {
            //no idea what to do with this
            return new String[]{url};
        }
        // The prefix keeps its separator, so the parts concatenate back into the URL.
        String prefix = urlServer.substring(0, pos + 1);
        String db = urlServer.substring(pos + 1);
        return new String[]{prefix, db, urlQuery};
    }

    // --------------------------------------------------------------------------------------------
    // Implementace
    // --------------------------------------------------------------------------------------------

    @Override
    public String mangleConnectionUrl(String url) {
        String[] parts = splitConnectionUrl(url);
        if (parts.length == 1) {
            //nepodarilo se parsovat URL, vratime ji beze zmeny
            return parts[0];
        }
        String prefix = parts[0];
        String db = parts[1];
        String urlQuery = parts[2];
        return prefix + mangleDbName(db) + urlQuery;
    }

    /**
     * {@inheritDoc}
     *
     * Default implementation: "<companyId>role" mangled
     */
    @Override
    public String createCompanyRoleName(final String companyId) {
        return mangleRoleName(companyId + "role");
    }

    /**
     * {@inheritDoc}
     *
     * Default implementation: "flexi_schema_owner" mangled
     */
    @Override
    public String createSchemaOwnerRoleName() {
        return mangleRoleName(SCHEMA_OWNER_ROLE);
    }

    /**
     * {@inheritDoc}
     *
     * Default implementation: "flexi_upgrade_<uniqueSuffix>" mangled
     */
    @Override
    public String createUpgradeRoleName(String uniqueSuffix) {
        return mangleRoleName(UPGRADE_ROLE_PREFIX + uniqueSuffix);
    }

    @Override
    public String mangleUnmangleDbName(String name) {
        // Round trip through mangling, so the result is the name as it reads back after storage.
        return unmangle(mangleDbName(name));
    }

    /**
     * Normalizuje nazvy pridelovanych roli (preklad utf8 na ascii, vynechavani znaku)
     *
     * Odstrani diakritiku. Dalsi znaky, ktere nejsou povolene, nahradi znakem "_".
     * Nakonec vsechno prevede na male pismo.
     */
    protected String normalizeRoleName(String original) {
        // Example: "Účetní role$" becomes "ucetni_role_". \p{Graph} covers ASCII only here, so
        // spaces and remaining non-ASCII characters also become "_".
        return Normalizer.normalize(original, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}", "") // odstrani diakritiku
                .replaceAll("[^\\p{Graph}]|[$]", "_") // nahradi zbytek neascii a znak $ podtrzitkem
                .toLowerCase(); // prevede na male pismo
    }

    /**
     * Kdyz preteka maxLength, pouzije v posledni casti hodnotu hashe.
     */
    protected String hashRoleNameIfTooLong(String original, int maxLength) {
        // jestli se preteklo tak udela hash
        if (original.length() <= maxLength) {
            return original;
        }
        // maxLength must be at least 9. Example: with 63, the first 54 characters are kept, then
        // "_" and 8 hex digits of hashCode(), 63 in total. A negative hash still prints as 8
        // digits.
        return String.format("%." + (maxLength - NAME_HASH_LENGTH - 1) + "s_%08x",
                //nazev zkracujeme na maxSize-8-1 (-8 kvuli hash, -1 kvuli podtrzitku)
                original, original.hashCode());
    }

    /**
     * Zkrati nazev na maximalne 63 znaku.
     */
    protected String limitDbObjectNameLength(String original) {
        // Plain truncation with no hash, unlike hashRoleNameIfTooLong().
        if (original.length() > 63) {
            return original.substring(0, 63);
        }
        return original;
    }

    /**
     * Spoji dodany nazev dbName a suffix tak, aby se jeste vesly do available length.
     */
    @Override
    public String dbNameWithSuffix(String dbName, String suffix) {
        if (suffix.length() > 63) {
            throw new IllegalArgumentException(
                    String.format("Given suffix '%s' is too long (> %d chars)", suffix, 63));
        }
        // Example: with 63 available and suffix "_tmp", dbName is cut to 59 characters so the
        // suffix stays whole.
        int remainingLengthForDbName = getAvailableObjectNameLength() - suffix.length();
        if (dbName.length() > remainingLengthForDbName) {
            dbName = dbName.substring(0, remainingLengthForDbName);
        }
        return dbName + suffix;
    }

}
