/*
 * Issues and checks signed, time-limited tokens of the form "username|expiry|hash", where the hash
 * is a SHA-1 hex digest of the user name and expiry wrapped in three fixed strings. generateToken
 * reads the current user from PreferredAuthenticator. verifyToken returns that user name only when
 * the hash matches and the expiry is still in the future; otherwise it returns null.
 */
package cz.talretro.net.server.services.external;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

public final class ExternalAppAuth {

    private final static String SECRET1 = "SECRET1_PLACEHOLDER";
    private final static String SECRET2 = "SECRET2_PLACEHOLDER";
    private final static String SECRET3 = "SECRET3_PLACEHOLDER";

    private final static long TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private final static long TIMEOUT_IN_MILLIS_LONG = TimeUnit.MINUTES.toMillis(20);

    private ExternalAppAuth() {
    }

    /**
     * The digest input interleaves the secrets with the user name and the timestamp string exactly
     * as they appear in the token, so verification must rebuild it from the unparsed timestamp
     * text.
     */
    static String generateHash(String username, String timestamp) {
        String base = SECRET1 + username + SECRET2 + timestamp + SECRET3;
        return DigestUtils.shaHex(base);
    }

    public static String generateToken(boolean longTimeout) {
        Authenticator authenticator = PreferredAuthenticator.get();
        if (authenticator == null) {
            throw new IllegalStateException("PreferredAuthenticator is not set");
        }
        long timeout = TIMEOUT_IN_MILLIS;
        if (longTimeout) {
            timeout = TIMEOUT_IN_MILLIS_LONG;
        }

        String username = authenticator.getUser();
        // The timestamp is an absolute expiry in epoch milliseconds, e.g. now 1,000,000 with the
        // short timeout gives 1,300,000.
        String timestamp = "" + (System.currentTimeMillis() + timeout);
        String hash = generateHash(username, timestamp);
        return username + '|' + timestamp + '|' + hash;
    }

    public static String verifyToken(String token) {
        if (token == null) {
            return null;
        }
        // A user name containing '|' splits into more than three parts, so such a token never
        // verifies.
        String[] parts = token.trim().split("\\|");
        if (parts.length != 3) {
            return null;
        }

        String username = parts[0];
        String timestamp = parts[1];
        String hash = parts[2];

        String expectedHash = generateHash(username, timestamp);
        // The lowercase comparison accepts hex digits in either case, and MessageDigest.isEqual
        // compares the byte arrays without stopping at the first difference.
        if (!MessageDigest.isEqual(expectedHash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }

        long timestampNum;
        try {
            // Parsing happens only after the hash has matched, so a bad number here means the
            // fixed strings were combined with a non-numeric timestamp.
            timestampNum = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return null;
        }

        if (timestampNum < System.currentTimeMillis()) {
            return null;
        }
        // the timestamp is an expiry time, it may lie at most the longest timeout ahead
        if (timestampNum > System.currentTimeMillis() + TIMEOUT_IN_MILLIS_LONG) {
            return null;
        }

        return username;
    }

}
