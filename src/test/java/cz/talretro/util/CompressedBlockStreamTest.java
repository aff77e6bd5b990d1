package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The client side of the deflated tunnel: blocks of at most the block size, each with its
 * compressed and plain length, read back as one stream.
 */
class CompressedBlockStreamTest {

	@Test
	void dataComesBackThroughBlocksOfAtMostTheBlockSize() throws Exception {
		byte[] data = new byte[2500];
		new Random(7).nextBytes(data);
		Arrays.fill(data, 0, 1000, (byte) 'x');
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CompressedBlockOutputStream out = new CompressedBlockOutputStream(wire, 1024);
		out.write(data[0]);
		out.write(data, 1, data.length - 1);
		out.flush();
		// a flush with nothing buffered writes no block
		out.flush();

		// blocks of 1024, 1024 and 452 plain bytes; the first (all 'x') shrinks
		DataInputStream blocks = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		int[] plainLengths = new int[3];
		for (int i = 0; i < 3; i++) {
			int compressed = blocks.readInt();
			plainLengths[i] = blocks.readInt();
			assertEquals(i == 0, compressed < 100, "block " + i + ": " + compressed);
			blocks.skipBytes(compressed);
		}
		assertArrayEquals(new int[] { 1024, 1024, 452 }, plainLengths);
		assertEquals(-1, blocks.read());

		try (CompressedBlockInputStream in = new CompressedBlockInputStream(new ByteArrayInputStream(wire.toByteArray()))) {
			assertEquals('x', in.read());
			assertArrayEquals(Arrays.copyOfRange(data, 1, data.length), in.readAllBytes());
			assertEquals(-1, in.read());
		}

		// a block cut short is an error, not an end of stream
		byte[] cut = Arrays.copyOf(wire.toByteArray(), wire.size() - 5);
		try (CompressedBlockInputStream in = new CompressedBlockInputStream(new ByteArrayInputStream(cut))) {
			assertThrows(IOException.class, in::readAllBytes);
		}
	}
}
