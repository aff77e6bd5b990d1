/*
 * Wraps a StAX reader so that closing it also closes the input stream, which a StAX reader's own
 * close leaves open. One shared factory, set up once with DTD and external entity support turned
 * off, creates every reader.
 */
package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Streaming XML reader over an input stream that also closes the stream, for try-with-resources.
 * External entities and DTDs are not processed.
 */
public class XMLStreamReaderWrapperImpl extends StreamReaderDelegate implements AutoCloseable {

	private static final XMLInputFactory FACTORY = createFactory();

	private final InputStream in;

	public XMLStreamReaderWrapperImpl(InputStream in) throws XMLStreamException {
		super(FACTORY.createXMLStreamReader(in));
		this.in = in;
	}

	private static XMLInputFactory createFactory() {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	@Override
	public void close() throws XMLStreamException {
		try {
			// The finally block closes the stream even when the reader's close throws; an
			// IOException from the stream becomes an XMLStreamException.
			super.close();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
		}
	}
}
