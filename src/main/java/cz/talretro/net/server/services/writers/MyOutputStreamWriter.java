/*
 * An OutputStreamWriter that keeps the stream it writes to in a public field, so code holding the
 * writer can also reach the underlying byte stream. Each constructor passes its arguments to the
 * matching OutputStreamWriter constructor and stores the stream.
 */
package cz.talretro.net.server.services.writers;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class MyOutputStreamWriter extends OutputStreamWriter {

    public final OutputStream outputStream;

    public MyOutputStreamWriter(OutputStream out, String charsetName)
            throws UnsupportedEncodingException {
        super(out, charsetName);
        this.outputStream = out;
    }

    public MyOutputStreamWriter(OutputStream out) {
        super(out);
        this.outputStream = out;
    }

    public MyOutputStreamWriter(OutputStream out, Charset cs) {
        super(out, cs);
        this.outputStream = out;
    }

    public MyOutputStreamWriter(OutputStream out, CharsetEncoder enc) {
        super(out, enc);
        this.outputStream = out;
    }

}
