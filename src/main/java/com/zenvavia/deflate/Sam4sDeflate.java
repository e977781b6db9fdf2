/*
 * Feeds one slice of bytes to a raw-mode Deflater and drains its output in 4096-byte chunks. It
 * gives up as soon as the output reaches the input length, so a band that will not shrink costs no
 * more work than that.
 */
package com.zenvavia.deflate;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Codes raster bytes as a raw DEFLATE stream (RFC 1951) through java.util.zip.Deflater, with no
 * zlib header or checksum. Sam4sBuilder makes one for each band of an image.
 */
public class Sam4sDeflate {

	/**
	 * Codes data[offset .. offset + length). Returns null when the coded form would not be
	 * shorter than the input, so that the caller sends the rows plain.
	 */
	public Lz77Data Lz77_Coding (byte[] data, int offset, int length) {
		// The true flag selects raw mode, which the tests read back with Inflater(true).
		Deflater mDeflater = new Deflater (Deflater.BEST_COMPRESSION, true);
		mDeflater.setInput (data, offset, length);
		// finish must come before the loop, or finished() would not turn true and the loop would
		// not end.
		mDeflater.finish ();

		ByteArrayOutputStream mCoded = new ByteArrayOutputStream ();
		byte[] mBuffer = new byte[4096];
		while (!mDeflater.finished ()) {
			int count = mDeflater.deflate (mBuffer);
			mCoded.write (mBuffer, 0, count);
			// stop as soon as the coded form is no longer shorter than the input
			if (mCoded.size () >= length) {
				// end releases the Deflater's native resources, so it is called on both the early
				// and the normal exit.
				mDeflater.end ();
				return null;
			}
		}
		mDeflater.end ();
		return new Lz77Data (mCoded.toByteArray ());
	}
}
