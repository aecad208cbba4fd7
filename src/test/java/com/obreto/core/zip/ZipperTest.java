package com.obreto.core.zip;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class ZipperTest {

	@Test
	public void decodeGivesBackWhatEncodeTook() throws Exception {
		// More than one 1024-byte chunk each way, and data that hardly compresses.
		byte[] data = new byte[5000];
		// A fixed seed gives the same data on every run.
		new Random(7).nextBytes(data);
		assertArrayEquals(data, Zipper.decode(Zipper.encode(data)));
	}
}
