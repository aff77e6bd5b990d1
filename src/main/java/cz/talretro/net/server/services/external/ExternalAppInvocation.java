/*
 * Holds the outcome of one external-app call: status, copied headers, buffered body, an HTML flag,
 * an error text and a timeout flag, all filled by ExternalAppClient's callbacks through package
 * access. isOk is true only without error and without timeout. writeToFreeMarker copies the
 * buffered body into the output of the current FreeMarker template.
 */
package cz.talretro.net.server.services.external;

import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.services.writers.MyOutputStreamWriter;

import freemarker.core.Environment;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ExternalAppInvocation {

    boolean html;
    boolean timeout;
    String error;
    int status;
    HttpHeaders headers;
    ByteArrayIfExceedFileOutputStream body;

    public boolean isOk() {
        return error == null && !timeout;
    }

    public String getError() {
        return error;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void writeToFreeMarker() throws IOException {
        InputStream in = body.getData();
        try {
            Environment env = Environment.getCurrentEnvironment();
            // Outside template processing there is no environment, so nothing is written, but the
            // body stream is still closed.
            if (env != null) {
                // The cast requires the template writer to be a MyOutputStreamWriter. Flushing it
                // first puts earlier template text ahead of the raw bytes.
                MyOutputStreamWriter freemarkerWriter = (MyOutputStreamWriter) env.getOut();
                freemarkerWriter.flush();
                OutputStream out = freemarkerWriter.outputStream;

                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } finally {
            in.close();
        }
    }

}
