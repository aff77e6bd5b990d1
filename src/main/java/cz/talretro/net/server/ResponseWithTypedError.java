/*
 * Wraps a servlet response so that sendError writes the error body itself instead of passing it to
 * the wrapped response. The body is UTF-8 plain text by default, or an XML or JSON document when
 * the URI extension or the Accept header asks for it. The MessageCode is parsed from the detailed
 * message given at construction when present, else from the sendError argument. Each body is
 * buffered so its Content-Length is set before it is written.
 */
package cz.talretro.net.server;

import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.MessageCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wrapper, který posílá chybové odpovědi jako prostý text, XML nebo JSON
 * podle přípony URL a hlavičky Accept.
 */
public final class ResponseWithTypedError extends HttpServletResponseWrapper {

    private final HttpServletRequest request;
    private final String detailedErrorMsg;

    public ResponseWithTypedError(HttpServletRequest request, HttpServletResponse response, final String detailedErrorMsg) {
        super(response);
        this.request = request;
        this.detailedErrorMsg = detailedErrorMsg;
    }

    /**
     * Delegates with a null message, so only the constructor's detailed message can supply text.
     */
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    public void sendError(int sc, String msg) throws IOException {
        final MessageCode messageCode = WSUtils.parseMessageCode(detailedErrorMsg != null ? detailedErrorMsg : msg);
        if (!xmlOutput() && !jsonOutput()) {
            setStatus(sc);

            setContentType("text/plain; charset=utf-8");
            // Buffering lets the exact byte length be set before anything is written to the real
            // output stream.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(2 * 1024);
            OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            writer.write(messageCode.getMsg());
            writer.flush();
            setContentLength(stream.size());
            stream.writeTo(getOutputStream());
            writer.close();

        } else {
            setStatus(sc);
            // XML wins when both formats qualify, e.g. Accept "application/xml, application/json".
            setContentType(xmlOutput() ? "application/xml" : "application/json");
            ByteArrayOutputStream stream = new ByteArrayOutputStream(2 * 1024);
            DataWriter data = null;
            if (xmlOutput()) {
                try {
                    XMLStreamWriter xmlStreamWriter = WSToXml.createXMLStreamWriter(stream);
                    data = new XMLDataWriter(xmlStreamWriter, null);
                } catch (XMLStreamException e) {
                    throw new IOException(e);
                }
            } else {
                OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
                data = new JSONDataWriter(writer, null);
            }
            data.startObject("talretro");
            data.writeAttribute("version", "1.0");
            data.value("success", "false");

            // The messageCode attribute is added only when the parsed code is non-null.
            WSUtils.WSMap<String, Object> attrs = messageCode.getCode() != null
                    ? WSUtils.WSMap.of("messageCode", messageCode.getCode())
                    : null;
            data.valueWithAttribute("message", messageCode.getMsg(), attrs);

            data.endObject();
            data.close();
            setContentLength(stream.size());
            stream.writeTo(getOutputStream());
        }
    }

    /**
     * A ".xml" suffix wins; otherwise Accept must mention an XML type and not text/html. A browser
     * Accept of "text/html,application/xml;q=0.9" therefore yields plain text.
     */
    private boolean xmlOutput() {
        return requestUriEndsWith(".xml")
                || !acceptHeaderContains("text/html") &&
                (acceptHeaderContains("application/xml") || acceptHeaderContains("text/xml"));
    }

    private boolean jsonOutput() {
        return requestUriEndsWith(".json")
                || !acceptHeaderContains("text/html") &&
                (acceptHeaderContains("application/json") || acceptHeaderContains("text/javascript"));
    }

    private boolean requestUriEndsWith(String suffix) {
        return request.getRequestURI().endsWith(suffix);
    }

    /**
     * Case-sensitive substring test on the raw header value, so parameters and quality values do
     * not affect it.
     */
    private boolean acceptHeaderContains(String text) {
        return request.getHeader("Accept") != null && request.getHeader("Accept").contains(text);
    }
}
