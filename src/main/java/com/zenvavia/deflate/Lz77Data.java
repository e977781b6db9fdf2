/*
 * Carries one byte array from the constructor to getData unchanged; the same array reference comes
 * back, with no copy.
 */
package com.zenvavia.deflate;

/**
 * Holds the bytes that Sam4sDeflate.Lz77_Coding made from one band of raster rows: a raw DEFLATE
 * stream (RFC 1951, LZ77 with Huffman codes), sent to the printer as it is.
 */
public class Lz77Data {
	private byte[] mData;

	public Lz77Data (byte[] data) {
		mData = data;
	}

	public byte[] getData () {
		return mData;
	}
}
