/*
 * Drives Sam4sBuilder through each kind of command and compares the exact bytes in its buffer with
 * arrays built by hand. The helpers bytes and concat build the expected arrays, and out reads the
 * buffer. Each test starts from a fresh builder because the buffer only grows. Sam4sImageTest
 * imports the same three helpers.
 */
package com.zenvavia.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The command jobs of Sam4sBuilder, checked byte by byte as a caller sends them.
 */
public class Sam4sBuilderTest {

	/**
	 * Keeps only the low byte of each int, so unsigned values up to 0xFF can be written as they
	 * appear in the command tables; for example 0xB0 becomes (byte) -80.
	 */
	static byte[] bytes (int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	static byte[] concat (byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream ();
		for (byte[] part : parts) {
			all.write (part, 0, part.length);
		}
		return all.toByteArray ();
	}

	/**
	 * Reads through getDataOutputStreamEx rather than getDataOutputStream, because the latter can
	 * append a pad byte to the buffer, as the last test shows.
	 */
	static byte[] out (Sam4sBuilder builder) {
		return builder.getDataOutputStreamEx ().toByteArray ();
	}

	@Test
	public void builderForModelSetsWidthLanguageAndBuffer () throws Exception {
		// The model names GCUBE-102 and Giant-150 give a 576-dot width limit, and any other name
		// gives 512; without a language argument the new buffer starts empty.
		Sam4sBuilder builder = new Sam4sBuilder ("GCUBE-102");
		assertEquals (576, builder.IMAGE_WIDTH_MAX);
		assertEquals (0, out (builder).length);
		builder = new Sam4sBuilder ("Giant-150", Sam4sBuilder.LANG_EN);
		assertEquals (576, builder.IMAGE_WIDTH_MAX);

		builder = new Sam4sBuilder ("other", Sam4sBuilder.LANG_KO);
		assertEquals (512, builder.IMAGE_WIDTH_MAX);
		// With the Korean language, the constructor writes the language command 0x1B 0x52 13 0
		// before anything else.
		assertArrayEquals (bytes (0x1B, 0x52, 13, 0), out (builder));

		// After clearCommandBuffer, an add call throws NullPointerException until
		// createCommandBuffer is called, and the new buffer no longer holds the earlier language
		// bytes.
		builder.clearCommandBuffer ();
		try {
			builder.addInitialize ();
			fail ("a cleared builder needs a new buffer");
		} catch (NullPointerException expected) {
		}
		builder.createCommandBuffer ();
		builder.addInitialize ();
		assertArrayEquals (bytes (0x1B, 0x40), out (builder));
	}

	@Test
	public void printerSetUp () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		builder.addInitialize ();
		builder.addPrinterName ();
		assertArrayEquals (bytes (0x1B, 0x40, 0x1D, 0x49, 0x43), out (builder));
	}

	@Test
	public void textLayoutAndStyle () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		builder.addTextAlign (Sam4sBuilder.ALIGN_CENTER);
		// 9 is not a known alignment, so it falls back to 0.
		builder.addTextAlign (9);
		// Only the low byte of 300 is sent: 300 - 256 = 44.
		builder.addTextLineSpace (300);
		builder.addTextRotate (1);
		builder.addTextFont (Sam4sBuilder.FONT_B);
		// Double width alone gives 0x20, and double width with double height gives 0x30.
		builder.addTextDouble (true, false);
		builder.addTextDouble (true, true);
		// A size of 2 by 3 goes out as the single byte 0x12.
		builder.addTextSize (2, 3);
		// Unlike the line spacing, the position keeps both bytes, low byte first: 300 gives 44, 1.
		builder.addTextPosition (300);
		// addTextStyle writes 0x1D 0x42, 0x1B 0x2D and 0x1B 0x45 with its first three flags in
		// that order, then the color command; COLOR_2 sends 0x32 and COLOR_NONE sends 0x30.
		builder.addTextStyle (true, false, true, Sam4sBuilder.COLOR_2);
		builder.addTextStyle (false, true, false, Sam4sBuilder.COLOR_NONE);
		builder.addReverse (true);
		builder.addUpsideDown (true);
		builder.addTextUnderline (true);
		builder.addTextBold (false);
		// The ASCII digit 0x33 is taken as 3, while 7 is out of range and falls back to 0.
		builder.addTextDirection (0x33);
		builder.addTextDirection (7);
		assertArrayEquals (bytes (0x1B, 0x61, 1, 0, 0x1B, 0x61, 0, 0, 0x1B, 0x33, 44, 0,
				0x1B, 0x56, 1, 0, 0x1B, 0x4D, 1, 0, 0x1B, 0x21, 0x20, 0, 0x1B, 0x21, 0x30, 0,
				0x1D, 0x21, 0x12, 0, 0x1B, 0x24, 44, 1, 0,
				0x1D, 0x42, 1, 0, 0x1B, 0x2D, 0, 0, 0x1B, 0x45, 1, 0,
				0x1D, 0x28, 0x4E, 2, 0, 0x30, 0x32, 0,
				0x1D, 0x42, 0, 0, 0x1B, 0x2D, 1, 0, 0x1B, 0x45, 0, 0,
				0x1D, 0x28, 0x4E, 2, 0, 0x30, 0x30, 0,
				0x1D, 0x42, 1, 0, 0x1B, 0x7B, 1, 0, 0x1B, 0x2D, 1, 0, 0x1B, 0x45, 0, 0,
				0x1B, 0x54, 3, 0, 0x1B, 0x54, 0, 0), out (builder));
	}

	@Test
	public void textAndCharacterSet () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Each addText call wraps its encoded bytes in a 0 before and a 0 after.
		builder.addText ("AB");
		builder.addTextLang (Sam4sBuilder.LANG_KO);
		// Once the language is Korean, one Hangul syllable becomes two bytes.
		builder.addText ("\uAC00");
		// An explicit charset overrides the language: é is the single byte 0x82 in CP437.
		builder.addText ("\u00E9", Sam4sBuilder.CHARSET_CP437);
		int size = out (builder).length;
		try {
			// An unknown charset throws UnsupportedEncodingException before anything is written,
			// so the buffer size stays the same.
			builder.addText ("x", "no-such-charset");
			fail ("an unknown charset must throw");
		} catch (UnsupportedEncodingException expected) {
		}
		assertEquals (size, out (builder).length);
		// Code page 300 is cut to its low byte, 44, the same way as the line spacing.
		builder.addTextCodepage (300);
		builder.addCharacterCode (Sam4sBuilder.CHARACTER_CODE_WPC1252);
		assertArrayEquals (bytes (0, 'A', 'B', 0, 0x1B, 0x52, 13, 0, 0, 0xB0, 0xA1, 0,
				0, 0x82, 0, 0x1B, 0x74, 44, 0, 0x1B, 0x74, 16, 0), out (builder));
	}

	@Test
	public void paperFeed () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		builder.addFeedUnit (30);
		builder.addFeedLine (3);
		assertArrayEquals (bytes (0x1B, 0x4A, 30, 0, 0x1B, 0x64, 3, 0), out (builder));
	}

	@Test
	public void storedLogoTakesConstantsDigitsAndFallsBackToNormal () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Each logo command is 0x1C 0x70, the logo number, a mode and 0. LOGO_WIDTH_HEIGHT_DOUBLE
		// sends 3, the digit '1' is read as 1, and 9 falls back to 0.
		builder.addLogo (1, Sam4sBuilder.LOGO_WIDTH_HEIGHT_DOUBLE);
		builder.addLogo (2, '1');
		builder.addLogo (3, 9);
		assertArrayEquals (bytes (0x1C, 0x70, 1, 3, 0, 0x1C, 0x70, 2, 1, 0, 0x1C, 0x70, 3, 0, 0),
				out (builder));
	}

	@Test
	public void barcodeWithUnknownTypeFallingBackToCode128 () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// A barcode sends the HRI position, font, width and height in that order. It then sends
		// 0x1D 0x6B, the type, a one-byte data length, the data and 0. JAN13 maps to 0x43, and the
		// unknown type 42 falls back to 0x49.
		builder.addBarcode ("123", Sam4sBuilder.BARCODE_JAN13, Sam4sBuilder.HRI_BELOW,
				Sam4sBuilder.FONT_A, 2, 100);
		builder.addBarcode ("9", 42, Sam4sBuilder.HRI_NONE, Sam4sBuilder.FONT_B, 3, 50);
		assertArrayEquals (bytes (0x1D, 0x48, 2, 0x1D, 0x66, 0, 0x1D, 0x77, 2, 0x1D, 0x68, 100,
				0x1D, 0x6B, 0x43, 3, '1', '2', '3', 0,
				0x1D, 0x48, 0, 0x1D, 0x66, 1, 0x1D, 0x77, 3, 0x1D, 0x68, 50,
				0x1D, 0x6B, 0x49, 1, '9', 0), out (builder));
	}

	@Test
	public void symbolsStoreLengthLowByteFirst () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// 300 data bytes make a store length of 303 (data plus 3), which needs two bytes low
		// first: 303 = 256 + 47 gives 0x2F, 0x01.
		byte[] longData = new byte[300];
		Arrays.fill (longData, (byte) 'A');
		builder.addSymbol (new String (longData, "US-ASCII"), Sam4sBuilder.SYMBOL_PDF417_STANDARD,
				Sam4sBuilder.LEVEL_2, 3, 4, 0);
		builder.addSymbol ("AB", Sam4sBuilder.SYMBOL_QRCODE_MODEL, Sam4sBuilder.LEVEL_M, 5, 0, 0);
		builder.addSymbol ("AB", Sam4sBuilder.SYMBOL_DATAMATRIX_MODEL, 0, 6, 0, 0);
		int size = out (builder).length;
		// Type 7 is not a known symbol, so nothing is written.
		builder.addSymbol ("AB", 7, 0, 6, 0, 0);
		assertEquals (size, out (builder).length);

		// Each symbol job opens and closes with a 0 byte. The commands between them share 0x1D
		// 0x28 0x6B, a two-byte length and a class byte: 0x30 for PDF417, 0x31 for QR and 0x33 for
		// DataMatrix.
		byte[] pdf417 = concat (bytes (0, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x41, 0,
				0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x42, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x43, 3,
				0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x44, 4, 0x1D, 0x28, 0x6B, 4, 0, 0x30, 0x45, 0x30, 0x32,
				0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x46, 0, 0x1D, 0x28, 0x6B, 0x2F, 0x01, 0x30, 0x50, 0x30),
				longData, bytes (0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x51, 0x30, 0));
		// For "AB" the store length is 5 (2 + 3), and the fourth addSymbol argument, 5, lands in
		// the 0x43 command.
		byte[] qr = bytes (0, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0,
				0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 5, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x0A,
				0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'A', 'B',
				0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0);
		byte[] dataMatrix = bytes (0, 0x1D, 0x28, 0x6B, 3, 0, 0x33, 0x43, 6,
				0x1D, 0x28, 0x6B, 5, 0, 0x33, 0x50, 0x30, 'A', 'B',
				0x1D, 0x28, 0x6B, 3, 0, 0x33, 0x51, 0x30, 0);
		assertArrayEquals (concat (pdf417, qr, dataMatrix), out (builder));
	}

	@Test
	public void cutFeedsFirstOnlyForCutFeed () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// CUT_FEED first writes a 200-unit feed in the addFeedUnit form, while CUT_NO_FEED writes
		// only the cut.
		builder.addCut (Sam4sBuilder.CUT_FEED);
		builder.addCut (Sam4sBuilder.CUT_NO_FEED);
		assertArrayEquals (bytes (0x1B, 0x4A, 200, 0, 0x1D, 0x56, 0x31, 0x0A, 0,
				0x1D, 0x56, 0x31, 0x0A, 0), out (builder));
	}

	@Test
	public void cashDrawerFallsBackToTheFirst () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// A pulse of 300 keeps only its low byte, 44. Drawer 5 is unknown and becomes the first
		// drawer, 0x30.
		builder.addOpenCashDrawer (Sam4sBuilder.DRAWER_2, 300);
		builder.addOpenCashDrawer (5, 10);
		assertArrayEquals (bytes (0x1B, 0x70, 0x31, 44, 0, 0x1B, 0x70, 0x30, 10, 0), out (builder));
	}

	@Test
	public void rawCommandGoesOutVerbatim () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// addCommand adds no wrapping zeros, unlike the text and style commands.
		builder.addCommand (bytes (0x10, 0x04, 1));
		builder.addCommand (bytes (0x1B, 0x40));
		assertArrayEquals (bytes (0x10, 0x04, 1, 0x1B, 0x40), out (builder));
	}

	@Test
	public void pageMode () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		builder.addPageBegin ();
		// Each of the four area values goes out as two bytes, low byte first: 600 = 2 × 256 + 88
		// gives 88, 2; 512 gives 0, 2; 300 gives 44, 1.
		builder.addPageArea (600, 0, 512, 300);
		builder.addPageDirection (Sam4sBuilder.DIRECTION_BOTTOM_TO_TOP);
		// The position values are single bytes here, unlike the area values.
		builder.addPagePosition (10, 20);
		builder.addPageFormFeed ();
		builder.addPageEnd ();
		assertArrayEquals (bytes (0x1B, 0x4C, 0, 0x1B, 0x57, 88, 2, 0, 0, 0, 2, 44, 1, 0,
				0x1B, 0x54, 1, 0, 0x1B, 0x5C, 10, 20, 0, 0x1B, 0x0C, 0, 0x0C, 0), out (builder));
	}

	@Test
	public void dataOutputStreamPadsUnlessMultipleOf64 () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// An empty buffer stays at 0 bytes, since zero counts as a multiple of 64.
		assertEquals (0, builder.getDataOutputStream ().size ());
		builder.addCommand (new byte[130]);
		// getDataOutputStream pads the builder's own stream in place and returns it. 130 is not a
		// multiple of 64, so one byte is added, giving 131.
		assertSame (builder.getDataOutputStreamEx (), builder.getDataOutputStream ());
		assertEquals (131, builder.getDataOutputStreamEx ().size ());

		builder = new Sam4sBuilder ("other");
		// 128 = 2 × 64, so no pad is added. getDataOutputStreamEx does not pad, so after the two
		// initialize bytes the size is 130.
		builder.addCommand (new byte[128]);
		assertEquals (128, builder.getDataOutputStream ().size ());
		builder.addInitialize ();
		assertEquals (130, builder.getDataOutputStreamEx ().size ());
	}
}
