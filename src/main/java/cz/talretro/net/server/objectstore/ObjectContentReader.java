/*
 * Callback that turns an object's content stream into a result of type R.
 */
package cz.talretro.net.server.objectstore;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface ObjectContentReader<R> {
    R read(InputStream input) throws IOException;
}
