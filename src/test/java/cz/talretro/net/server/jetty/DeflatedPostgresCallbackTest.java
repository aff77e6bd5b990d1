package cz.talretro.net.server.jetty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.util.CompressedBlockInputStream;
import cz.talretro.util.CompressedBlockOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;

import org.eclipse.jetty.io.ByteArrayEndPoint;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.BufferUtil;
import org.junit.jupiter.api.Test;

/**
 * The deflated tunnel speaks the block format of the client's CompressedBlock streams in both
 * directions.
 */
class DeflatedPostgresCallbackTest {

	@Test
	void whatTheTunnelWritesIsReadByTheClientsBlockStream() throws Exception {
		ByteArrayEndPoint endPoint = new ByteArrayEndPoint();
		DeflatedPostgresCallback callback = callback(endPoint);

		// the 9 bytes of AuthenticationOk, and 10000 bytes that deflate does not shrink (3 blocks)
		byte[] authOk = { 'R', 0, 0, 0, 8, 0, 0, 0, 0 };
		byte[] random = new byte[10000];
		new Random(4).nextBytes(random);
		callback.writeOutputData(ByteBuffer.wrap(authOk), ByteBuffer.wrap(random));

		try (CompressedBlockInputStream in = new CompressedBlockInputStream(new ByteArrayInputStream(BufferUtil.toArray(endPoint.takeOutput())))) {
			assertArrayEquals(authOk, in.readNBytes(authOk.length));
			assertArrayEquals(random, in.readNBytes(random.length));
			assertEquals(-1, in.read());
		}
	}

	@Test
	void whatTheClientsBlockStreamWritesIsInflatedBlockByBlock() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		CompressedBlockOutputStream out = new CompressedBlockOutputStream(sent, 4096);
		// two messages of the same length, then 5000 bytes that make two blocks
		byte[] first = "SELECT 1SELECT 2".getBytes("US-ASCII");
		byte[] second = new byte[5000];
		new Random(5).nextBytes(second);
		out.write(first, 0, 8);
		out.flush();
		out.write(first, 8, 8);
		out.flush();
		out.write(second);
		out.flush();

		// all four blocks arrive in one read of the socket, the last one split in two reads
		byte[] wire = sent.toByteArray();
		ByteArrayEndPoint endPoint = new ByteArrayEndPoint();
		DeflatedPostgresCallback callback = callback(endPoint);
		endPoint.addInput(ByteBuffer.wrap(wire, 0, wire.length - 10));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int filled; (filled = callback.acquireInputData(callback.getInputBuffer())) > 0;) {
			assertEquals(filled, callback.getInputBuffer().remaining());
			// what the tunnel passes on drains the buffer
			plain.write(BufferUtil.toArray(callback.getInputBuffer()));
			callback.getInputBuffer().position(callback.getInputBuffer().limit());
		}
		assertEquals(first.length + 4096, plain.size());

		endPoint.addInput(ByteBuffer.wrap(wire, wire.length - 10, 10));
		assertEquals(5000 - 4096, callback.acquireInputData(callback.getInputBuffer()));
		plain.write(BufferUtil.toArray(callback.getInputBuffer()));
		byte[] expected = new byte[first.length + second.length];
		System.arraycopy(first, 0, expected, 0, first.length);
		System.arraycopy(second, 0, expected, first.length, second.length);
		assertArrayEquals(expected, plain.toByteArray());

		// the client's end of stream ends the tunnel
		endPoint.addInputEOF();
		assertEquals(-1, callback.acquireInputData(callback.getInputBuffer()));
	}

	/**
	 * A callback as the deflated connection factory makes it, with the input buffer size that the
	 * connector gives its connections.
	 */
	private static DeflatedPostgresCallback callback(ByteArrayEndPoint endPoint) {
		endPoint.setGrowOutput(true);
		ServerConnector connector = new ServerConnector(new Server());
		PlainPostgresConnection connection = new PlainPostgresConnection(endPoint, connector, null);
		connection.setInputBufferSize(8192);
		return new DeflatedPostgresCallback(connection, null, endPoint);
	}
}
