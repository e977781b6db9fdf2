/*
 * Builds bitmaps in memory, runs them through Sam4sBuilder's image jobs and filters, and checks
 * the bytes and pixel values that come out. The checks cover the raster header, width and height
 * scaling, band splits, DEFLATE bands and each filter's effect. The helpers build the 8-byte
 * raster header, fill arrays, cut slices, and inflate a coded band to confirm it decodes to
 * exactly the expected size. Robolectric supplies Bitmap and Color, so the tests run without a
 * device.
 */
package com.zenvavia.printer;

import static com.zenvavia.printer.Sam4sBuilderTest.bytes;
import static com.zenvavia.printer.Sam4sBuilderTest.concat;
import static com.zenvavia.printer.Sam4sBuilderTest.out;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image jobs of Sam4sBuilder, on bitmaps made here, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class Sam4sImageTest {
	/**
	 * Both are opaque ARGB ints; the tests show black pixels printing as 1 bits and white pixels
	 * as 0.
	 */
	static final int BLACK = 0xFF000000;
	static final int WHITE = 0xFFFFFFFF;

	static Bitmap bitmap (int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor (color);
		return bitmap;
	}

	static byte[] filled (int length, int value) {
		byte[] result = new byte[length];
		Arrays.fill (result, (byte) value);
		return result;
	}

	static byte[] header (int type, int widthBytes, int rows) {
		// The % 256 and / 256 split each count low byte first; for example, 300 rows give 44, 1.
		return bytes (0x1D, 0x76, type, 0, widthBytes % 256, widthBytes / 256, rows % 256, rows / 256);
	}

	static byte[] range (byte[] data, int from, int length) {
		return Arrays.copyOfRange (data, from, from + length);
	}

	@Test
	public void anyBitmapPrintsHeaderRowsAndZeroByte () throws Exception {
		// sharpening is on by default, and its border pixels must stay black
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// 64 black columns give 8 bytes per row, all 0xFF, for 4 rows, and one 0 byte closes the
		// image.
		builder.addImage (bitmap (64, 4, BLACK), 64, 4);
		builder.addImage (bitmap (32, 2, WHITE), 32, 2);
		assertArrayEquals (concat (header (0x30, 8, 4), filled (32, 0xFF), bytes (0),
				header (0x30, 4, 2), filled (8, 0), bytes (0)), out (builder));
	}

	@Test
	public void imageWidthIsClampedOrRoundedTo32AndHeightScaled () throws Exception {
		// A width above the model limit is cut to that limit, and other widths go to the nearest
		// multiple of 32. The height scales by the same ratio and drops any fraction. At 512, 600
		// gives 100 × 512 / 600 = 85.3, so 85 rows. 210 rounds to 224 (28 bytes) with height 106.7
		// → 106, 200 rounds to 192, and 20 rounds up to 32, doubling 10 rows to 16.
		int[][] cases = {
			// model width, asked width, height, printed bytes per row, printed height
			{ 512, 600, 100, 64, 85 }, { 576, 600, 100, 72, 96 }, { 512, 200, 100, 24, 96 },
			{ 512, 210, 100, 28, 106 }, { 512, 20, 10, 4, 16 },
		};
		for (int[] c : cases) {
			Sam4sBuilder builder = new Sam4sBuilder (c[0] == 576 ? "gcube-102" : "other");
			// a builder for the other model, made later, must not change this one's width
			new Sam4sBuilder (c[0] == 576 ? "other" : "gcube-102");
			builder.addImage (bitmap (c[1], c[2], BLACK), c[1], c[2]);
			byte[] data = out (builder);
			assertArrayEquals (header (0x30, c[3], c[4]), range (data, 0, 8));
			// The length is the 8-byte header, then width bytes × rows of raster, then the closing
			// 0.
			assertEquals (8 + c[3] * c[4] + 1, data.length);
		}
	}

	@Test
	public void tallBitmapGoesOutInBandsOf192Rows () throws Exception {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		builder.SetSharpenEnable (false, 1);
		// 200 rows split into 192 + 8, and each band gets its own header and closing 0.
		builder.addImageParcel (bitmap (32, 200, BLACK), 32, 200);
		assertArrayEquals (concat (header (0x30, 4, 192), filled (4 * 192, 0xFF), bytes (0),
				header (0x30, 4, 8), filled (32, 0xFF), bytes (0)), out (builder));
	}

	static byte[] inflate (byte[] data, int offset, int length, int size) throws Exception {
		Inflater inflater = new Inflater (true);
		inflater.setInput (data, offset, length);
		// Leaving one byte of room past size means an over-long stream shows as a count of size +
		// 1 and fails the comparison.
		byte[] result = new byte[size + 1];
		int count = inflater.inflate (result);
		// finished confirms the stream ended within the bytes given.
		assertTrue (inflater.finished ());
		inflater.end ();
		return Arrays.copyOf (result, count);
	}

	@Test
	public void compressedBandsInflateToTheParcelRows () throws Exception {
		// The black block covers columns 10-39 and rows 50-249, so both bands carry long runs that
		// DEFLATE can shrink.
		Bitmap image = bitmap (64, 300, WHITE);
		for (int y = 50; y < 250; y++) {
			for (int x = 10; x < 40; x++) {
				image.setPixel (x, y, BLACK);
			}
		}
		Sam4sBuilder parcel = new Sam4sBuilder ("other");
		parcel.addImageParcel (image, 64, 300);
		byte[] plain = out (parcel);
		Sam4sBuilder deflate = new Sam4sBuilder ("other");
		deflate.addImageDeflate (image, 64, 300);
		byte[] coded = out (deflate);

		int plainAt = 0;
		int codedAt = 0;
		// 300 rows split into bands of 192 and 108.
		for (int rows : new int[] { 192, 108 }) {
			assertArrayEquals (header (0x30, 8, rows), range (plain, plainAt, 8));
			// A coded band uses type 127 and puts a two-byte coded length, low byte first, right
			// after the header.
			assertArrayEquals (header (127, 8, rows), range (coded, codedAt, 8));
			int length = (coded[codedAt + 8] & 0xFF) | (coded[codedAt + 9] & 0xFF) << 8;
			assertTrue (length < rows * 8);
			// The coded bytes must inflate to exactly the rows the plain path sends for the same
			// band and settings.
			assertArrayEquals (range (plain, plainAt + 8, rows * 8),
					inflate (coded, codedAt + 10, length, rows * 8));
			assertEquals (0, coded[codedAt + 10 + length]);
			// A plain band takes 8 header bytes + rows × 8 + a closing 0; a coded band takes 10 +
			// length + a closing 0.
			plainAt += 8 + rows * 8 + 1;
			codedAt += 10 + length + 1;
		}
		assertEquals (plain.length, plainAt);
		assertEquals (coded.length, codedAt);
	}

	@Test
	public void bandThatCannotShrinkGoesOutPlain () throws Exception {
		Bitmap image = bitmap (64, 16, WHITE);
		byte[] rows = new byte[8 * 16];
		// Seed 7 fixes the random bits, and the test expects these 128 bytes to go out uncoded,
		// the path taken when Lz77_Coding returns null.
		Random random = new Random (7);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 64; x++) {
				if (random.nextBoolean ()) {
					image.setPixel (x, y, BLACK);
					// Bit 0x80 is the leftmost pixel of each byte, so x = 9 in row 0 sets 0x40 in
					// byte 1.
					rows[y * 8 + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Sharpening is off, so the expected bits come straight from the pixels set here.
		builder.SetSharpenEnable (false, 1);
		builder.addImageDeflate (image, 64, 16);
		// 48 is the same 0x30 type the plain path uses.
		assertArrayEquals (concat (header (48, 8, 16), rows, bytes (0)), out (builder));
	}

	@Test
	public void blackAndWhiteBitmapAsRasterOrColumns () throws Exception {
		Bitmap image = bitmap (10, 10, WHITE);
		image.setPixel (0, 0, BLACK);
		image.setPixel (9, 0, BLACK);
		image.setPixel (3, 9, BLACK);
		// only exact opaque black prints
		image.setPixel (1, 0, 0xFF010101);

		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// This form writes width in bytes and height, two bytes each low first (2, 0, 10, 0), then
		// 10 rows of 2 bytes. (0,0) sets byte 0 bit 0x80, (9,0) sets byte 1 bit 0x40, and (3,9)
		// sets byte 18 bit 0x10.
		builder.addImage (image, true);
		byte[] raster = new byte[20];
		raster[0] = (byte) 0x80;
		raster[1] = 0x40;
		raster[18] = 0x10;
		assertArrayEquals (concat (bytes (2, 0, 10, 0), raster), out (builder));

		builder = new Sam4sBuilder ("other");
		// This form writes a 2, 0, 2, 0 prefix and 32 data bytes; the expected array pins where
		// each of the three black pixels lands.
		builder.addImage (image, false, false);
		byte[] columns = new byte[32];
		columns[0] = (byte) 0x80;
		columns[7] = 0x40;
		columns[18] = (byte) 0x80;
		assertArrayEquals (concat (bytes (2, 0, 2, 0), columns), out (builder));
	}

	@Test
	public void grayLevelBitmapAsFourBitsAPixel () throws Exception {
		Bitmap image = bitmap (3, 1, WHITE);
		image.setPixel (0, 0, BLACK);
		image.setPixel (2, 0, Color.rgb (100, 100, 100));
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Gray 100 comes back as 102 (0x66), which is 6 × 17 on a scale of sixteen levels 17
		// apart; -10066330 is 0xFF666666.
		int[] levels = builder.convertArgbToGrayLevel (image, 3, 1);
		assertArrayEquals (new int[] { BLACK, WHITE, -10066330 }, levels);
		// The gray levels then go out at four bits a pixel, behind a 1, 0xA0, 1, 0 prefix.
		builder.addImage (Bitmap.createBitmap (levels, 3, 1, Bitmap.Config.ARGB_8888), true, true);
		byte[] rows = new byte[32];
		rows[0] = 0x50;
		rows[1] = 0x30;
		assertArrayEquals (concat (bytes (1, 0xA0, 1, 0), rows), out (builder));
	}

	@Test
	public void rotateMapsPixelsAndKeepsOtherOrientations () {
		int[] source = { 1, 2, 3, 4, 5, 6 };
		for (int i = 0; i < 6; i++) {
			// OR with BLACK makes each pixel opaque, so the values 1 to 6 survive in the low byte
			// and read back with & 0xFF.
			source[i] |= BLACK;
		}
		Bitmap image = Bitmap.createBitmap (source, 3, 2, Bitmap.Config.ARGB_8888);
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// The source rows are 1 2 3 / 4 5 6. Orientation 6 gives a quarter turn clockwise (4 1 / 5
		// 2 / 6 3), 3 gives a half turn, and 8 gives a quarter turn counterclockwise. Width and
		// height swap for 6 and 8.
		int[][] expected = {
			// orientation, width, height, then the source values in the result's order
			{ 6, 2, 3, 4, 1, 5, 2, 6, 3 }, { 3, 3, 2, 6, 5, 4, 3, 2, 1 }, { 8, 2, 3, 3, 6, 2, 5, 1, 4 },
		};
		for (int[] e : expected) {
			Bitmap rotated = builder.rotate (image, e[0]);
			assertEquals (e[1], rotated.getWidth ());
			assertEquals (e[2], rotated.getHeight ());
			int[] pixels = new int[6];
			rotated.getPixels (pixels, 0, e[1], 0, 0, e[1], e[2]);
			for (int i = 0; i < 6; i++) {
				assertEquals (e[3 + i], pixels[i] & 0xFF);
			}
		}
		// Orientation 1 returns the input object itself.
		assertSame (image, builder.rotate (image, 1));
	}

	@Test
	public void bicubicResizeCopiesUnscaledSamplesAndReadsZeroAsWhite () throws Exception {
		int red = Color.rgb (200, 10, 10);
		int blue = Color.rgb (10, 10, 200);
		Bitmap image = Bitmap.createBitmap (new int[] { red, 0, blue }, 3, 1,
				Bitmap.Config.ARGB_8888);
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Doubling the width puts the source pixels unchanged at the even columns. Column 0 gets
		// red, column 2 gets the transparent 0, read as white, and column 4 gets blue.
		Bitmap resized = builder.createBicubicResized (image, 6, 1);
		assertEquals (6, resized.getWidth ());
		assertEquals (1, resized.getHeight ());
		assertEquals (red, resized.getPixel (0, 0));
		assertEquals (WHITE, resized.getPixel (2, 0));
		assertEquals (blue, resized.getPixel (4, 0));

		// This form yields 2 pixels taken from the source's second and third samples.
		Bitmap region = builder.createBicubicResized (image, 1, 0, 5, 1, 2, 1);
		assertEquals (2, region.getWidth ());
		assertEquals (WHITE, region.getPixel (0, 0));
		assertEquals (blue, region.getPixel (1, 0));
		// Here the input Bitmap itself comes back.
		assertSame (image, builder.createBicubicResized (image, 3, 0, 2, 1, 4, 1));
	}

	@Test
	public void sharpenKeepsEveryBorderPixel () {
		// A uniform black image must come out all black in mode 1, border pixels included.
		Bitmap sharpened = new Sam4sBuilder ("other").createSharpenedImage (bitmap (4, 5, BLACK), 1);
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 4; x++) {
				assertEquals ("pixel " + x + "," + y, BLACK, sharpened.getPixel (x, y));
			}
		}
	}

	@Test
	public void sharpenFiltersInnerPixelsInBothModes () {
		Bitmap image = bitmap (3, 3, Color.rgb (80, 80, 80));
		image.setPixel (1, 1, Color.rgb (100, 100, 100));
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// A centre of 100 among 80s rises to 132 in mode 1 and to 120 in mode 2, and mode 2 leaves
		// the edge pixel at 80.
		assertEquals (Color.rgb (132, 132, 132), builder.createSharpenedImage (image, 1).getPixel (1, 1));
		Bitmap kernel = builder.createSharpenedImage (image, 2);
		assertEquals (Color.rgb (120, 120, 120), kernel.getPixel (1, 1));
		assertEquals (Color.rgb (80, 80, 80), kernel.getPixel (0, 1));
	}

	@Test
	public void contrastScalesAroundMiddleGrayAndKeepsAlpha () {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		Bitmap image = Bitmap.createBitmap (new int[] { 0xFFC83219, WHITE }, 2, 1,
				Bitmap.Config.ARGB_8888);
		// Each channel moves away from 128: 200 → 205, 50 → 43, 25 → 16. Alpha stays 0xFF, and
		// white stays white because it is already at the top.
		Bitmap contrasted = builder.AdjustContrast (image, 10);
		assertEquals (0xFFCD2B10, contrasted.getPixel (0, 0));
		assertEquals (WHITE, contrasted.getPixel (1, 0));
		// Contrast values of 0 and 256 hand back the same Bitmap.
		assertSame (image, builder.AdjustContrast (image, 0));
		assertSame (image, builder.AdjustContrast (image, 256));

		int[] pixels = { 0xFFC83219, 0x40C83219 };
		// The array form changes the pixels in place, and 300 is out of range, so it leaves them
		// as they were.
		builder.AdjustContrast (pixels, 2, 1, 300);
		assertArrayEquals (new int[] { 0xFFC83219, 0x40C83219 }, pixels);
		// -255 pulls every channel to 0x80 and keeps each alpha, 0xFF and 0x40.
		builder.AdjustContrast (pixels, 2, 1, -255);
		assertArrayEquals (new int[] { 0xFF808080, 0x40808080 }, pixels);
	}

	@Test
	public void grayscaleThresholdBlendsTransparencyWithWhite () {
		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// The threshold is 128 after blending with white. Black at alpha 128 gives 255 − 128 =
		// 127, so it prints black. At alpha 127 it gives 128, so it stays white, and fully
		// transparent is white.
		int[][] cases = {
			{ Color.rgb (127, 127, 127), BLACK }, { Color.rgb (128, 128, 128), WHITE },
			{ 0x80000000, BLACK }, { 0x7F000000, WHITE }, { 0, WHITE },
		};
		for (int[] c : cases) {
			Bitmap pixel = bitmap (1, 1, c[0]);
			assertEquals (c[1], builder.convertArgbToGrayscale (pixel, 1, 1)[0]);
		}
	}

	static byte[] printed (Sam4sBuilder builder, Bitmap image) throws Exception {
		builder.addImage (image, image.getWidth (), image.getHeight ());
		// Skips the 8-byte header; the widths used here are multiples of 32, so each row is
		// exactly width / 8 bytes.
		return range (out (builder), 8, image.getWidth () * image.getHeight () / 8);
	}

	@Test
	public void imageSettingsChangeWhatIsPrinted () throws Exception {
		Bitmap gray = bitmap (32, 4, Color.rgb (120, 120, 120));
		byte[] plain = printed (new Sam4sBuilder ("other"), gray);
		// Gray 120 under the default settings does not print as solid black.
		assertFalse (Arrays.equals (filled (16, 0xFF), plain));

		Sam4sBuilder builder = new Sam4sBuilder ("other");
		// Contrast 255 pushes the gray to full black, while 300 is ignored, so its output equals
		// the default.
		builder.SetContrast (255);
		assertArrayEquals (filled (16, 0xFF), printed (builder, gray));
		builder = new Sam4sBuilder ("other");
		builder.SetContrast (300);
		assertArrayEquals (plain, printed (builder, gray));

		builder = new Sam4sBuilder ("other");
		// SetDitherBrightness returns whether it took the value. -256 is refused and leaves 250 in
		// force, so the gray prints black.
		assertTrue (builder.SetDitherBrightness (250));
		assertFalse (builder.SetDitherBrightness (-256));
		assertArrayEquals (filled (16, 0xFF), printed (builder, gray));
		builder = new Sam4sBuilder ("other");
		assertTrue (builder.SetDitherBrightness (0));
		// Brightness 0 turns the same gray all white.
		assertArrayEquals (filled (16, 0), printed (builder, gray));

		Bitmap dot = bitmap (32, 3, WHITE);
		// Pixel (8,1) lands in byte 5 (row 1 × 4 bytes + 8 / 8) at bit 0x80. With default
		// sharpening, the 140 gray next to white prints; without sharpening it stays white.
		dot.setPixel (8, 1, Color.rgb (140, 140, 140));
		assertEquals (0x80, printed (new Sam4sBuilder ("other"), dot)[5] & 0xFF);
		builder = new Sam4sBuilder ("other");
		builder.SetSharpenEnable (false, 1);
		assertEquals (0, printed (builder, dot)[5]);
	}
}
