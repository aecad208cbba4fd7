/*
 * Compresses a byte array with the zlib Deflater and restores it with the Inflater, moving data
 * through a 1024-byte chunk buffer each way; decode reverses encode.
 */
package com.obreto.core.zip;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Zipper {
	static final int BUFFER = 1024;

	public static byte[] encode(byte[] data) throws Exception {
		int rem = data.length % 16;

		// The capacity is only a starting size; the stream grows as compressed chunks are written.
		ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length + rem);
		byte[] chunk = new byte[BUFFER];
		// 压缩
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// 循环直到压缩输出全部取出
		while (!deflater.finished()) {
			int size = deflater.deflate(chunk);
			compressed.write(chunk, 0, size);
		}
		deflater.end();

		return compressed.toByteArray();
	}

	public static byte[] decode(byte[] data) throws Exception {
		// 解压缩
		byte[] buffer = new byte[BUFFER];
		List<byte[]> bufList = new ArrayList<byte[]>();
		Inflater inflater = new Inflater();
		inflater.setInput(data, 0, data.length);

		int length = 0;
		try {
			// Inflation stops at the first call that yields 0 bytes, which happens once the stream
			// has ended or the input is used up.
			for (int size = inflater.inflate(buffer); size > 0; size = inflater
					.inflate(buffer)) {
				bufList.add(Arrays.copyOf(buffer, size));
				length += size;
			}
		} finally {
			inflater.end();
		}

		byte[] result = new byte[length];
		for (int i = 0; i < bufList.size(); i++) {
			byte[] bs = bufList.get(i);
			// Chunk i is placed at i*1024; for example, chunks of 1024, 1024 and 452 bytes land at
			// offsets 0, 1024 and 2048 of a 2500-byte result.
			System.arraycopy(bs, 0, result, i * BUFFER, bs.length);
		}

		return result;
	}

}
