/*
 * Static helpers for running external commands and handling requests: in-place placeholder
 * substitution in a command array, rendering a command and its console output as text, stripping
 * non-ASCII characters for file names, detecting write requests, and checking whether the server's
 * Initializer component exists.
 */
package cz.talretro.util;

import cz.talretro.api.ApiHelper;
import cz.talretro.net.server.Initializer;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class contains methods used by the Server.
 */
public final class WSServerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(WSServerUtil.class);

    private WSServerUtil() {
	}

    /**
     * Replaces every occurrence in every element of the array itself, e.g. ":port" to "5432" turns
     * "--port=:port" into "--port=5432".
     */
    public static void setParameter(String[] command, String from, String to) {
        for (int i = 0; i < command.length; i++) {
            if (command[i].contains(from)) {
                command[i] = command[i].replace(from, to);
            }
        }
	}

    /** joins the command parts into one string */
    public static String getCommandAsString(String[] command) {
        StringBuilder buff = new StringBuilder();
        for (String str : command) {
            // Each part is followed by a space, so the result ends with a trailing space.
            buff.append(str).append(" ");
        }
        return buff.toString();
    }

    /** get standard console output */
    public static String getOutputConsoleString(Process proc) {
        return getConsoleString(proc.getInputStream());
    }

    /** get error console output */
    public static String getErrorConsoleString(Process proc) {
        return getConsoleString(proc.getErrorStream());
    }

    /**
     * Blocks until the stream ends, turns each byte into one char without charset decoding, and
     * closes the stream; on a read error it returns a fixed message instead.
     */
    private static String getConsoleString(InputStream procOut) {
        StringBuilder buff = new StringBuilder();
        try {
            int c = 0;
            while ((c = procOut.read()) != -1) {
                buff.append((char) c);
            }
            procOut.close();
        } catch (IOException exc) {
            LOG.error("Could not read the console output.", exc);
            return "Chyba pri cteni vystupu programu";
        }
        return buff.toString();
    }

    public static String usableAsFileName(String str) {
        // NFD splits accented letters into a base letter and a combining mark, and the mark is
        // then removed, so "č" becomes "c".
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Detekuje požadavek na zápis.
     *
     * @return true pokud je požadavek zapisovací
     */
    public static boolean isWriteReq(HttpServletRequest request) {
        String method = request.getMethod();
        String path = request.getPathInfo();
        // Only POST, PUT and DELETE can count as writes, and then only if
        // ApiHelper.isNotApprovedPath accepts the path against the /query, /logout, /call and $sum
        // entries.
        return (("POST".equals(method))
                || ("PUT".equals(method))
                || ("DELETE".equals(method)))
                && ApiHelper.isNotApprovedPath(path, new String[] { "/query", "/logout", "/call", "$sum" });
    }

    public static boolean isServerInitialized() {
        return FlexiContainer.existsMainComponent(Initializer.class);
    }
}
