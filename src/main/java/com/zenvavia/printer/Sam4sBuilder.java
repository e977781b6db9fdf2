/*
 * Collects printer command bytes in one in-memory stream. Each add method appends a fixed command
 * sequence with its parameter bytes and any payload, and getDataOutputStream hands that stream to
 * the caller to send. addText(String) picks its charset from the last language set.
 * addImage(Bitmap, int, int), addImageParcel and addImageDeflate share one pipeline: choose a
 * target width that is a multiple of 32 and at most IMAGE_WIDTH_MAX, optionally sharpen, resize
 * bicubically, adjust contrast, dither to black and white, then pack the bits as one raster block,
 * as 192-row bands, or as bands coded through Sam4sDeflate.Lz77_Coding. The dither brightness,
 * sharpen and contrast settings are instance fields, so each setting applies to every later call
 * of those three methods on the same builder.
 */
package com.zenvavia.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Log;

import com.zenvavia.deflate.Lz77Data;
import com.zenvavia.deflate.Sam4sDeflate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Every add method appends to mCommandData at once, so the order of calls is the order of the
 * bytes in the stream; nothing is held back or reordered.
 */
public class Sam4sBuilder {
    /* Booleans */

    /**
     * {@latin.ja "真" を表す。}
     */
    public static final int TRUE = 1;

    /**
     * {@latin.ja "偽" を表す。}
     */
    public static final int FALSE = 0;

    /* Parameters */

    /**
     * {@latin.ja パラメーターの未指定であることを指し示す}
     */
    public static final int PARAM_UNSPECIFIED = -1;

    /**
     * {@latin.ja パラメーターの既定値を表す}
     */
    public static final int PARAM_DEFAULT = -2;

    /* Model */

    /**
     * {@latin.ja 英数モード}
     */
    public static final int MODEL_ANK = 0;

    /**
     * {@latin.ja 漢字モード}
     */
    public static final int MODEL_JAPANESE = 1;

    /* Alignment */

    /**
     * {@latin.ja 左揃え}
     */
    public static final int ALIGN_LEFT = 0;

    /**
     * {@latin.ja 中央揃え}
     */
    public static final int ALIGN_CENTER = 1;

    /**
     * {@latin.ja 右揃え}
     */
    public static final int ALIGN_RIGHT = 2;

    /* Language */
    public static final int LANG_EN = 0;
    public static final int LANG_FR = 1;
    public static final int LANG_DE = 2;
    public static final int LANG_UK = 3;
    public static final int LANG_DK = 4;
    public static final int LANG_SE = 5;
    public static final int LANG_IT = 6;
    public static final int LANG_ES = 7;
    public static final int LANG_JP = 8;
    public static final int LANG_NO = 9;
    public static final int LANG_DK2 = 10;
    public static final int LANG_SE2 = 11;
    public static final int LANG_LAT = 12;
    public static final int LANG_KO = 13;

    /* Character code */
    public static final int CHARACTER_CODE_PC437 = 0;
    /**
     * Page numbers for addCharacterCode and addTextCodepage, each sent as one byte. The numbering
     * has gaps, and only these values are named.
     */
    public static final int CHARACTER_CODE_KATAKANA = 1;
    public static final int CHARACTER_CODE_PC850 = 2;
    public static final int CHARACTER_CODE_PC860 = 3;
    public static final int CHARACTER_CODE_PC863 = 4;
    public static final int CHARACTER_CODE_PC865 = 5;
    public static final int CHARACTER_CODE_PC737 = 14;
    public static final int CHARACTER_CODE_WPC1252 = 16;
    public static final int CHARACTER_CODE_PC866 = 17;
    public static final int CHARACTER_CODE_PC852 = 18;
    public static final int CHARACTER_CODE_PC858 = 19;
    public static final int CHARACTER_CODE_THAI11 = 21;
    public static final int CHARACTER_CODE_THAI18 = 26;
    public static final int CHARACTER_CODE_PC775 = 33;
    public static final int CHARACTER_CODE_PC855 = 34;
    public static final int CHARACTER_CODE_PC862 = 36;
    public static final int CHARACTER_CODE_PC864 = 37;
    public static final int CHARACTER_CODE_FARSI = 27;
    
    public static final int CHARACTER_CODE_WPC1250 = 45;
    public static final int CHARACTER_CODE_WPC1251 = 46;
    public static final int CHARACTER_CODE_WPC1253 = 47;
    public static final int CHARACTER_CODE_WPC1255 = 49;
    public static final int CHARACTER_CODE_WPC1256 = 50;
    public static final int CHARACTER_CODE_WPC1257 = 51;
    public static final int CHARACTER_CODE_THAI_STANDARD_620 = 95;
    public static final int CHARACTER_CODE_THAI42 = 96;
    public static final int CHARACTER_CODE_THAI14 = 97;
    public static final int CHARACTER_CODE_THAI16 = 98;
    public static final int CHARACTER_CODE_SYSTEM_IRAN_CODE = 99;
    
    /**
     * Java charset names for addText(data, charsetName). Support for each name depends on the
     * runtime, and an unsupported name makes getBytes throw before anything is written.
     */
    public static final String CHARSET_WPC1250  = "windows-1250";
    public static final String CHARSET_WPC1251  = "windows-1251";
    public static final String CHARSET_WPC1252  = "windows-1252";
    public static final String CHARSET_WPC1253  = "windows-1253";
    public static final String CHARSET_WPC1255  = "windows-1255";
    public static final String CHARSET_WPC1256  = "windows-1256";
    public static final String CHARSET_WPC1257  = "windows-1257";
    
    public static final String CHARSET_CP437  = "Cp437";
    public static final String CHARSET_CP737  = "Cp737";
    public static final String CHARSET_CP775  = "Cp775";
    public static final String CHARSET_CP850  = "Cp850";
    public static final String CHARSET_CP852  = "Cp852";
    public static final String CHARSET_CP855  = "Cp855";
    public static final String CHARSET_CP858  = "Cp858";
    public static final String CHARSET_CP860  = "Cp860";
    public static final String CHARSET_CP862  = "Cp862";
    public static final String CHARSET_CP863  = "Cp863";
    public static final String CHARSET_CP864  = "Cp864";
    public static final String CHARSET_CP865  = "Cp865";
    public static final String CHARSET_CP866  = "Cp866";
    
    /**
     * The same charset name that addText(String) uses for every language except LANG_EN.
     */
    public static final String CHARSET_Korean  = "MS949";

    /* Font */
    public static final int FONT_A = 0;
    /**
     * Fonts for addTextFont, sent as 0 and 1.
     */
    public static final int FONT_B = 1;

    /* Color */
    public static final int COLOR_NONE = 0;
    /**
     * Colours for addTextStyle; COLOR_1 and any unknown value select the same parameter byte.
     */
    public static final int COLOR_1 = 1;
    public static final int COLOR_2 = 2;

    /* Barcode Type */
    public static final int BARCODE_UPC_A = 0;
    /**
     * Types for addBarcode; the EAN and JAN variants of the same length share one type byte.
     */
    public static final int BARCODE_UPC_E = 1;
    public static final int BARCODE_EAN13 = 2;
    public static final int BARCODE_JAN13 = 3;
    public static final int BARCODE_EAN8 = 4;
    public static final int BARCODE_JAN8 = 5;
    public static final int BARCODE_CODE39 = 6;
    public static final int BARCODE_ITF = 7;
    public static final int BARCODE_CODABAR = 8;
    public static final int BARCODE_CODE93 = 9;
    public static final int BARCODE_CODE128 = 10;
    
    /* Barcode HRI*/
    public static final int HRI_NONE = 0;
    /**
     * HRI positions for addBarcode, sent unchanged as the parameter of the first command in its
     * header.
     */
    public static final int HRI_ABOVE = 1;
    public static final int HRI_BELOW = 2;
    public static final int HRI_BOTH = 3;
    
    /* Symbol Type */
    public static final int SYMBOL_PDF417_STANDARD = 0;
    /**
     * Symbol types for the switch in addSymbol; any other type adds nothing to the stream.
     */
    public static final int SYMBOL_QRCODE_MODEL = 1;
    public static final int SYMBOL_DATAMATRIX_MODEL = 2;
  
    /* Ecc level for PDF417*/
    public static final int LEVEL_0 = 0x30;
    /**
     * PDF417 levels are passed as addSymbol's level argument and written unchanged as the ECC
     * byte.
     */
    public static final int LEVEL_1 = 0x31;
    public static final int LEVEL_2 = 0x32;
    public static final int LEVEL_3 = 0x33;
    public static final int LEVEL_4 = 0x34;
    public static final int LEVEL_5 = 0x35;
    public static final int LEVEL_6 = 0x36;
    public static final int LEVEL_7 = 0x37;
    public static final int LEVEL_8 = 0x38;

    /* Error Correction for QR Code */
    public static final int LEVEL_DEFAULT = 0x0D;
    public static final int LEVEL_L = 0x09;
    public static final int LEVEL_M = 0x0A;
    public static final int LEVEL_Q = 0x0B;
    public static final int LEVEL_H = 0x0C;

    /* Line */
    public static final int LINE_THIN = 0;
    public static final int LINE_MEDIUM = 1;
    public static final int LINE_THICK = 2;
    public static final int LINE_THIN_DOUBLE = 3;
    public static final int LINE_MEDIUM_DOUBLE = 4;
    public static final int LINE_THICK_DOUBLE = 5;

    /* Direction */
    public static final int DIRECTION_LEFT_TO_RIGHT = 0;
    /**
     * Direction values for addTextDirection and addPageDirection; addTextDirection also accepts
     * 0x30 to 0x33 in their place.
     */
    public static final int DIRECTION_BOTTOM_TO_TOP = 1;
    public static final int DIRECTION_RIGHT_TO_LEFT = 2;
    public static final int DIRECTION_TOP_TO_BOTTOM = 3;

    /* Logo */
    public static final int LOGO_NORMAL = 0;
    /**
     * Logo modes for addLogo, which maps both these values and their 0x30-based forms to 0 to 3.
     */
    public static final int LOGO_WIDTH_DOUBLE = 1;
    public static final int LOGO_HEIGHT_DOUBLE = 2;
    public static final int LOGO_WIDTH_HEIGHT_DOUBLE = 3;

    /* Cut Type */
    public static final int CUT_NO_FEED = 0;
    /**
     * Cut types for addCut; only CUT_FEED adds a feed before the cut command.
     */
    public static final int CUT_FEED = 1;
    public static final int CUT_RESERVE = 2;

    /* Drawer No */
    public static final int DRAWER_1 = 0;
    /**
     * Drawer numbers for addOpenCashDrawer, which turns them into the parameter bytes 0x30 and
     * 0x31.
     */
    public static final int DRAWER_2 = 1;

    /* Pattern */
    public static final int PATTERN_A = 0x01;
    public static final int PATTERN_B = 0x02;
    public static final int PATTERN_C = 0x03;
    public static final int PATTERN_D = 0x04;    
    public static final int PATTERN_E = 0x05;
    public static final int PATTERN_ERROR = 0x06;
    public static final int PATTERN_PAPER_END = 0x07;

    /**
     * The one stream that every add method writes to. The constructors create it through
     * createCommandBuffer. clearCommandBuffer sets it to null, and after that any add call or
     * getDataOutputStream throws NullPointerException until createCommandBuffer runs again.
     */
    ByteArrayOutputStream mCommandData = null;

	/**
	 * Each builder's own image width, set by its constructor from the model.
	 */
	public int IMAGE_WIDTH_MAX = 512;

	/**
	 * Dither brightness read by convertArgbToGrayscale and convertArgbToGrayLevel. At 128 luma
	 * passes unchanged, smaller values lighten the image, and larger values scale the luma and
	 * then lower it. SetDitherBrightness limits it to -255..255.
	 */
	public int m_divPorint = 128;
	/**
	 * When true, the width-based image methods run createSharpenedImage before resizing.
	 * mSharpenMode 2 selects the 1 -2 1 kernel; any other value selects the neighbour-sum kernel.
	 */
	public boolean bSharpenEnable = true;
	public int mSharpenMode = 1;
	/**
	 * Contrast step that the image pipeline applies through AdjustContrast, where 0 skips the
	 * step. SetContrast keeps it within -255..255, so any nonzero value indexes entry 1 to 255 of
	 * one of the two factor tables.
	 */
	private int  m_contrast = 0;
    private String mPrinterModel;
    /**
     * Read by addText(String): LANG_EN encodes with the platform default charset and any other
     * value with MS949. Set by the two-argument constructor and by addTextLang.
     */
    private int mLang = LANG_EN;
  	private int      mCodepage = 0;

	/*
	 * Contrast factors in 10-bit fixed point (1024 = 1.0), indexed by contrast 0 ~ 255
	 */
	private static int[] contrast_factor_table = new int[] {
		1024, 1032, 1040, 1048, 1056, 1065, 1073, 1081, 1090, 1098, 1107, 1116, 1124, 1133, 1142,
		1151, 1160, 1169, 1178, 1187, 1197, 1206, 1216, 1225, 1235, 1245, 1254, 1264, 1274, 1284,
		1294, 1305, 1315, 1325, 1336, 1347, 1357, 1368, 1379, 1390, 1401, 1412, 1423, 1435, 1446,
		1458, 1470, 1482, 1494, 1506, 1518, 1530, 1543, 1555, 1568, 1580, 1593, 1606, 1620, 1633,
		1646, 1660, 1674, 1687, 1701, 1716, 1730, 1744, 1759, 1774, 1788, 1804, 1819, 1834, 1850,
		1865, 1881, 1897, 1913, 1930, 1946, 1963, 1980, 1997, 2015, 2032, 2050, 2068, 2086, 2105,
		2123, 2142, 2161, 2180, 2200, 2220, 2240, 2260, 2280, 2301, 2322, 2343, 2365, 2387, 2409,
		2431, 2454, 2477, 2500, 2524, 2548, 2572, 2597, 2622, 2647, 2672, 2698, 2725, 2751, 2778,
		2806, 2834, 2862, 2891, 2920, 2949, 2979, 3010, 3041, 3072, 3104, 3136, 3169, 3203, 3237,
		3271, 3306, 3342, 3378, 3415, 3452, 3490, 3529, 3568, 3609, 3649, 3691, 3733, 3776, 3820,
		3864, 3910, 3956, 4003, 4051, 4100, 4150, 4201, 4253, 4306, 4360, 4415, 4471, 4529, 4587,
		4647, 4708, 4771, 4835, 4900, 4967, 5035, 5105, 5176, 5249, 5324, 5401, 5479, 5560, 5642,
		5727, 5814, 5903, 5994, 6088, 6184, 6283, 6385, 6489, 6597, 6708, 6822, 6939, 7060, 7184,
		7313, 7446, 7582, 7724, 7870, 8021, 8177, 8339, 8506, 8680, 8860, 9047, 9241, 9442, 9652,
		9870, 10097, 10334, 10582, 10840, 11110, 11392, 11688, 11999, 12325, 12667, 13028, 13408,
		13810, 14234, 14683, 15160, 15666, 16205, 16780, 17394, 18053, 18760, 19521, 20344, 21235,
		22203, 23260, 24417, 25690, 27096, 28660, 30407, 32372, 34599, 37145, 40082, 43509, 47559,
		52419, 58359, 65784, 75330, 88059, 105878, 130048
	};

	/*
	 * Contrast factors in 10-bit fixed point (1024 = 1.0), indexed by -contrast 0 ~ 255
	 */
	private static int[] decontrast_factor_table = new int[] {
		1024, 1016, 1008, 1000,  993,  985,  977,  970,  962,  955,  947,  940,  933,  925,  918,
		911,  904,  897,  890,  883,  876,  869,  862,  856,  849,  842,  836,  829,  823,  816,
		810,  803,  797,  791,  784,  778,  772,  766,  760,  754,  748,  742,  736,  730,  724,
		718,  713,  707,  701,  696,  690,  684,  679,  673,  668,  662,  657,  652,  646,  641,
		636,  631,  625,  620,  615,  610,  605,  600,  595,  590,  585,  580,  575,  570,  565,
		561,  556,  551,  546,  542,  537,  532,  528,  523,  519,  514,  509,  505,  501,  496,
		492,  487,  483,  479,  474,  470,  466,  462,  457,  453,  449,  445,  441,  437,  433,
		429,  425,  421,  417,  413,  409,  405,  401,  397,  393,  389,  386,  382,  378,  374,
		370,  367,  363,  359,  356,  352,  348,  345,  341,  338,  334,  331,  327,  324,  320,
		317,  313,  310,  307,  303,  300,  296,  293,  290,  286,  283,  280,  277,  273,  270,
		267,  264,  261,  257,  254,  251,  248,  245,  242,  239,  236,  233,  230,  227,  224,
		221,  218,  215,  212,  209,  206,  203,  200,  197,  195,  192,  189,  186,  183,  180,
		178,  175,  172,  169,  167,  164,  161,  159,  156,  153,  151,  148,  145,  143,  140,
		137,  135,  132,  130,  127,  125,  122,  120,  117,  115,  112,  110,  107,  105,  102,
		100,   97,   95,   93,   90,   88,   85,   83,   81,   78,   76,   74,   71,   69,   67,
		64,   62,   60,   58,   55,   53,   51,   49,   47,   44,   42,   40,   38,   36,   33,
		31,   29,   27,   25,   23,   21,   19,   16,   14,   12,   10,    8,    6,    4,    2,
		0
	};

	/**
	 * Chooses the raster width limit from the model name. The name is compared after lower-casing,
	 * so "GCUBE-102" also gets 576, and every other name gets 512. A null model throws
	 * NullPointerException before any buffer exists.
	 */
	public Sam4sBuilder (String printerModel) {
		mPrinterModel = printerModel;
		if( printerModel.toLowerCase().equals ("gcube-102") ) {
			IMAGE_WIDTH_MAX = 576;
		} 
		else if( printerModel.toLowerCase().equals ("giant-150") ) {
			IMAGE_WIDTH_MAX = 576;
		} 
		else {
			IMAGE_WIDTH_MAX = 512;
		}
		// Only the buffer is created; no initialize command is written, so the stream starts
		// empty.
		createCommandBuffer ();
	}

	/**
	 * Uses the same width rule as the one-argument constructor, then starts the stream with the
	 * language command. addTextLang both records lang for addText and writes its four bytes.
	 */
	public Sam4sBuilder (String printerModel, int lang) {
		if( printerModel.toLowerCase().equals ("gcube-102") ) {
			IMAGE_WIDTH_MAX = 576;
		} 
		else if( printerModel.toLowerCase().equals ("giant-150") ) {
			IMAGE_WIDTH_MAX = 576;
		} 
		else {
			IMAGE_WIDTH_MAX = 512;
		}
		mPrinterModel = printerModel;
		mLang = lang;
		createCommandBuffer ();
		// Must come after createCommandBuffer, because addTextLang writes to mCommandData and
		// would otherwise hit the null field.
		addTextLang (mLang);
	}
	
	/**
	 * Replaces the stream with a new empty one, so any bytes added before are dropped. Always
	 * returns 0.
	 */
	public int createCommandBuffer () {
		mCommandData = new ByteArrayOutputStream ();
		return 0;
	}

	/**
	 * reset empties the stream and the field then becomes null. Calling this twice does nothing
	 * the second time because of the null check.
	 */
	public void clearCommandBuffer () {
        if (mCommandData != null) {
            mCommandData.reset();
            mCommandData = null;
        }
	}

	/**
	 * Writes the two bytes ESC '@' with no parameter and no trailing zero.
	 */
	public void addInitialize () throws IOException {
		byte[] mInitialize = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x40)};
		mCommandData.write (mInitialize);
	}

	/**
	 * Only queues the three request bytes; nothing in this class reads a response.
	 */
	public void addPrinterName () throws IOException {
		byte[] mPrinterName = { /* 0 */(byte) (0x1D), (byte) (0x49), (byte) (0x43)};
		mCommandData.write (mPrinterName);
	}

	public void addTextAlign (int align) throws Exception {
		byte[] mTextAlign = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x61), // [ESC a n] : Justification
								    		   // n
								    		   // (0<=n<=2,
								    		   // 48<=n<=50)
		        ((byte) 0), ((byte) 0)};

		// An align value other than the three ALIGN constants keeps parameter 0, the same byte
		// ALIGN_LEFT sends. The array is four bytes long, so a zero byte follows the parameter in
		// the stream.
		switch (align) {
		case ALIGN_LEFT:
			mTextAlign[2] = (byte) 0; // 0,48
			break;
		case ALIGN_CENTER:
			mTextAlign[2] = (byte) 1; // 1,49
			break;
		case ALIGN_RIGHT:
			mTextAlign[2] = (byte) 2; // 2,50
			break;
		}
		mCommandData.write (mTextAlign);
	}
	
	/**
	 * linespc is cast to a byte, so only its low 8 bits are sent: 256 arrives as 0 and 300 as 44.
	 */
	public void addTextLineSpace (int linespc) throws Exception {
		byte[] mTextLineSpace = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x33), // [ESC 3] : Line feed spacing 
								    		   // (0 ~255)
		        ((byte) linespc), ((byte) 0)};
		mCommandData.write (mTextLineSpace);
	}
	/**
	 * rotate is sent as its low 8 bits without mapping; the caller supplies the raw parameter
	 * value.
	 */
	public void addTextRotate (int rotate) throws Exception {
		byte[] mTextRotate = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x56), // [ESC V n] : Rotate
		        ((byte) rotate), ((byte) 0)};
		mCommandData.write (mTextRotate);
	}
	
	/**
	 * The text is wrapped in a zero byte on each side and no line feed is appended, so a line ends
	 * only where the string contains one or a feed command follows.
	 */
	public void addText (String data) throws Exception {
        byte[] mText;
        byte mNoData = 0;
        
	    // Only LANG_EN uses the platform default charset, which is UTF-8 on Android. Every other
	    // language, LANG_JP included, is encoded as MS949.
	    if (mLang == LANG_EN) {
	        mText = data.getBytes();
	    }
	    else {	
	    	mText = data.getBytes("MS949");
        }
	    
        mCommandData.write (mNoData);
        mCommandData.write (mText);
        mCommandData.write (mNoData);
	}

    /**
     * Ignores mLang and encodes with the named charset, such as one of the CHARSET_ constants. An
     * unknown name throws UnsupportedEncodingException from getBytes before any byte is written,
     * so the stream is left unchanged.
     */
    public void addText(String data, String charsetName) throws Exception {
        byte[] mText = data.getBytes(charsetName);
        byte mNoData = 0;
        
        mCommandData.write(mNoData);
        mCommandData.write(mText);
        mCommandData.write(mNoData);
    }

    /**
     * mLang is updated before the write, so later addText(String) calls change charset even if the
     * write fails. The IOException is caught and printed, so the method declares no checked
     * exception and the two-argument constructor can call it.
     */
    public void addTextLang(int lang) {
        mLang = lang;
        byte[] mTextLang = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x52), // [ESC R n] : International
                                                              // Character Set
                ((byte) lang), ((byte) 0)
	    };
        // lang & 0xff gives the same byte as the cast in the initializer; values above 255 wrap,
        // so 256 becomes 0.
        mTextLang[2] = (byte) (lang & 0xff);
        try {
            mCommandData.write(mTextLang);
        } catch (IOException e) {
            e.printStackTrace(); 
        }
    }
    
    /**
     * Stores page in mCodepage and sends ESC 't' with its low 8 bits. addText(String) does not
     * read mCodepage, so text still uses the charset chosen by mLang; addText(data, charsetName)
     * is the way to encode text to match the selected page.
     */
    public void addTextCodepage (int page) throws Exception {
        mCodepage = page;
        byte[] mTextCodepage = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x74), // [ESC t n] : select page n
                ((byte) page), ((byte) 0)
        };
        mTextCodepage[2] = (byte) (page & 0xff);
        mCommandData.write(mTextCodepage);        
    }
    
    /**
     * Sends the same command bytes as addTextCodepage but leaves mCodepage unchanged. Pass one of
     * the CHARACTER_CODE_ values; anything above 255 keeps only its low 8 bits.
     */
    public void addCharacterCode (int characterCode) throws Exception {
        byte[] mCharacterCode = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x74), 
         (byte) characterCode, ((byte) 0)
        };
        mCharacterCode[2] = (byte) (characterCode & 0xff);
        mCommandData.write(mCharacterCode);        
    }

	/**
	 * An unknown font value keeps 0, the byte FONT_A sends.
	 */
	public void addTextFont (int font) throws Exception {
		byte[] mTextFont = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x4D), // [ESC M n] : select font n
								    		   // (n= 0 or 1, 48 or 49)
		        (byte) (0), ((byte) 0)};

		switch (font) {
		case FONT_A:
			mTextFont[2] = (byte) 0; // 0,48
			break;
		case FONT_B:
			mTextFont[2] = (byte) 1; // 1,49
			break;
		}
		mCommandData.write (mTextFont);
	}

	/**
	 * Packs both flags into one byte: width alone sets 0x20, height alone 0x10, both 0x30, and
	 * neither sends 0.
	 */
	public void addTextDouble (boolean dW, boolean dH) throws Exception {
		byte[] mTextDouble = { /* 0 */(byte) (0x1B),
		        /* 1 */(byte) (0x21), // [ESC ! n] : Magnification 0 ~ 0x33
		        (byte) (0), ((byte) 0)};

		if (dW && dH)
			mTextDouble[2] = (byte) 0x30;
		else if (dW)
			mTextDouble[2] = (byte) 0x20;
		else if (dH)
			mTextDouble[2] = (byte) 0x10;

		mCommandData.write (mTextDouble);
	}
	/**
	 * width and height are magnification factors starting at 1. The byte is (width-1)*16 +
	 * (height-1), so width 2 and height 3 give 0x12. Each factor must be 1 to 16 to stay inside
	 * its own nibble.
	 */
	public void addTextSize (int width, int height) throws Exception {
		byte[] mTextSize = { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x21), // [GS ! n] : Magnification 
		        ((byte) ((width - 1) * 0x10 + (height - 1))), ((byte) 0)};
		mCommandData.write (mTextSize);
	}
	/**
	 * x is split into a low byte and a high byte, low first, so 300 gives 44 then 1. Positions up
	 * to 65535 fit.
	 */
	public void addTextPosition (int x) throws Exception {
		byte[] mTextPosition = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x24), // [ESC $ nL nH] : Print position
		        ((byte) (x % 256)), ((byte) (x / 256)), ((byte) 0)};
		mCommandData.write (mTextPosition);
	}
	/**
	 * Writes four commands in a fixed order, reverse, underline, bold and then colour, so one call
	 * sets all four states together.
	 */
	public void addTextStyle (boolean reverse, boolean ul, boolean em, int color) throws Exception {
		byte[] mReverse = { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x42), // [GS B n] : Reverse
								    		   // (n=0 or 1)
		        (byte) (0), ((byte) 0)};

		if (reverse)
			mReverse[2] = (byte) 1; // 0 or 1
		else
			mReverse[2] = (byte) 0; // 0 or 1
		byte[] mTextUnderline = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x2D), // [ESC - n] : Underline
								    			   // n
								    			   // (n:0,1,2 or
								    			   // 48,49,50)
		        (byte) (0), ((byte) 0)};
		if (ul)
			mTextUnderline[2] = (byte) 1; // 0 or 1
		else
			mTextUnderline[2] = (byte) 0; // 0 or 1
		byte[] mTextBold = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x45), // [ESC E n] : Bold
								    		   // n (n: 0 or 1)
		        (byte) (0), ((byte) 0)};
		if (em)
			mTextBold[2] = (byte) 1; // 0 or 1
		else
			mTextBold[2] = (byte) 0; // 0 or 1
		byte[] mTextStyleColor = { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x28), // [GS ( N pL pH fn m d] :
								    		   // Style Color (n = 02)
		        (byte) (0x4E), (byte) (0x02), (byte) (0x00), (byte) (0x30), (byte) (0x31),
		        (byte) (0x00),};

		// COLOR_NONE sends 0x30 and COLOR_2 sends 0x32; COLOR_1 and any unknown value fall through
		// to 0x31.
		if (color == COLOR_NONE) {
			mTextStyleColor[6] = (byte) 0x30; // Set color
		} else if (color == COLOR_2) {
			mTextStyleColor[6] = (byte) 0x32; // Set color
		} else {
			mTextStyleColor[6] = (byte) 0x31; // Set color
		}

		mCommandData.write (mReverse);
		mCommandData.write (mTextUnderline);
		mCommandData.write (mTextBold);
		mCommandData.write (mTextStyleColor);
	}
	/**
	 * Sends the same GS 'B' command that addTextStyle sends first, with 1 for on and 0 for off.
	 */
	public void addReverse (boolean isOn) throws Exception {
		byte[] mReverse = { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x42), // [GS B n] : set Reverse ON
								    		   // (n=0 or 1)
		        (byte) (0), ((byte) 0)};

		if (isOn)
			mReverse[2] = (byte) 1; // 0 or 1
		else
			mReverse[2] = (byte) 0; // 0 or 1

		mCommandData.write (mReverse);
	}
	public void addUpsideDown (boolean isOn) throws Exception {
		byte[] mUpsideDown = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x7B), // [ESC { n] : Upside down
							    				   // n
							    				   // (0 or 1)
		        (byte) (0), ((byte) 0)};

		if (isOn)
			mUpsideDown[2] = (byte) 1; // 0 or 1
		else
			mUpsideDown[2] = (byte) 0; // 0 or 1
		mCommandData.write (mUpsideDown);
	}
	/**
	 * Sends the same ESC '-' command as addTextStyle, so whichever of the two is added last sets
	 * underline for the text that follows.
	 */
	public void addTextUnderline (boolean isOn) throws Exception {
		byte[] mTextUnderline = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x2D), // [ESC - n] : Underline
								    			   // n (n:0,1
								    			   // or 48,49,)
		        (byte) (0), ((byte) 0)};

		if (isOn)
			mTextUnderline[2] = (byte) 1; // 0 or 1
		else
			mTextUnderline[2] = (byte) 0; // 0 or 1

		mCommandData.write (mTextUnderline);
	}
	/**
	 * Sends the same ESC 'E' command as addTextStyle, with 1 for on and 0 for off.
	 */
	public void addTextBold (boolean isOn) throws Exception {
		byte[] mTextBold = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x45), // [ESC E n] : Bold
							    		   // (n= 0 or 1)
		        (byte) (0), ((byte) 0)};

		if (isOn)
			mTextBold[2] = (byte) 1; // 0 or 1
		else
			mTextBold[2] = (byte) 0; // 0 or 1

		mCommandData.write (mTextBold);
	}
	/**
	 * Accepts both the DIRECTION_ constants 0 to 3 and their ASCII forms 0x30 to 0x33, and sends
	 * the 0 to 3 form in both cases. Any other value sends 0, the same as left to right.
	 */
	public void addTextDirection (int direction) throws Exception {
		byte[] mTextDirection = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x54), // [ESC T n] : Print
								    			   // direction n
								    			   // (n=0~3,
		        // 48~51)
		        (byte) (0), ((byte) 0)};

		switch (direction) {
		case DIRECTION_LEFT_TO_RIGHT:
		case 0x30:
			mTextDirection[2] = (byte) 0;
			break;
		case DIRECTION_BOTTOM_TO_TOP:
		case 0x31:
			mTextDirection[2] = (byte) 1;
			break;
		case DIRECTION_RIGHT_TO_LEFT:
		case 0x32:
			mTextDirection[2] = (byte) 2;
			break;
		case DIRECTION_TOP_TO_BOTTOM:
		case 0x33:
			mTextDirection[2] = (byte) 3;
			break;
		}
		mCommandData.write (mTextDirection);
	}
	/**
	 * unit is cast to a byte, so 0 to 255 are sent as given and larger values wrap. addCut passes
	 * 200 through this method.
	 */
	public void addFeedUnit (int unit) throws Exception {
		byte[] mFeedUnit = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x4A), // [ESC J n] : Feed unit n
								    		   // (n= 0~255)
		        (byte) (unit), ((byte) 0)};
		mCommandData.write (mFeedUnit);
	}
	/**
	 * line is sent as its low 8 bits, so only 0 to 255 arrive unchanged.
	 */
	public void addFeedLine (int line) throws Exception {
		byte[] mFeedLine = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x64), // [ESC d n] : Feed line n
								    		   // (n= 0~255)
		        (byte) (line), ((byte) 0)};
		mCommandData.write (mFeedLine);
	}
	/**
	 * imageNo is sent as a raw byte. logoMode is mapped like a direction: 0 to 3 or 0x30 to 0x33
	 * become 0 to 3, and any other value becomes 0. The fifth array byte stays zero and is written
	 * as well.
	 */
	public void addLogo (int imageNo, int logoMode) throws Exception {
		byte[] mLogo = { /* 0 */(byte) (0x1C), /* 1 */(byte) (0x70), // [FS p n m] : Logo 
		        ((byte) imageNo), ((byte) 0), ((byte) 0)};

		switch (logoMode) {
		case LOGO_NORMAL:
		case 0x30:
			mLogo[3] = (byte) 0;
			break;
		case LOGO_WIDTH_DOUBLE:
		case 0x31:
			mLogo[3] = (byte) 1;
			break;
		case LOGO_HEIGHT_DOUBLE:
		case 0x32:
			mLogo[3] = (byte) 2;
			break;
		case LOGO_WIDTH_HEIGHT_DOUBLE:
		case 0x33:
			mLogo[3] = (byte) 3;
			break;
		}
		mCommandData.write (mLogo);
	}
	/**
	 * Builds a 16-byte header of five commands: HRI position, HRI font, module width, bar height,
	 * and the barcode command with its type and length. The data bytes and one zero byte follow
	 * it. getBytes uses the platform default charset, so the length byte counts encoded bytes
	 * rather than characters, and only counts up to 255 fit in it.
	 */
	public void addBarcode (String data, int type, int hri, int font, int width, int height)
	        throws Exception {
		int mBarPrefixLength = 16;
		int mBarDataLength = data.getBytes().length;
		byte[] mBarcode = new byte[mBarPrefixLength];
		mBarcode[0] = /* 0 */(byte) (0x1D); // [GS H n] : HRI Position
		mBarcode[1] = /* 1 */(byte) (0x48);
		mBarcode[2] = /* 2 */(byte) (0);
		mBarcode[3] = /* 3 */(byte) (0x1D); // [GS f n] : Barcode Font
		mBarcode[4] = /* 4 */(byte) (0x66);
		mBarcode[5] = /* 5 */(byte) (0);
		mBarcode[6] = /* 6 */(byte) (0x1D); // [GS w n] : Barcode width
		mBarcode[7] = /* 7 */(byte) (0x77);
		mBarcode[8] = /* 8 */(byte) (0);
		mBarcode[9] = /* 9 */(byte) (0x1D); // [GS h n] : Barcode height
		mBarcode[10] = /* 10 */(byte) (0x68);
		mBarcode[11] = /* 11 */(byte) (0);
		mBarcode[12] = /* 12 */(byte) (0x1D); // [GS k m n ] : Barcode data length
		mBarcode[13] = /* 13 */(byte) (0x6B);
		mBarcode[14] = /* 14 */(byte) (0);
		

		// These overwrite the zero placeholders at indices 2, 5, 8 and 11; each parameter is
		// truncated to one byte.
		mBarcode[2] = (byte) hri; // HRI 0 ~ 3
		mBarcode[5] = (byte) font; // Font
		mBarcode[8] = (byte) width; // Width
		mBarcode[11] = (byte) height; // Height

		// EAN13 and JAN13 share 0x43, and EAN8 and JAN8 share 0x44. Any unknown type is sent with
		// the CODE128 byte 0x49.
		switch (type) {
		case BARCODE_UPC_A:
			mBarcode[14] = (byte) 0x41;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_UPC_E:
			mBarcode[14] = (byte) 0x42;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_EAN13:
		case BARCODE_JAN13:
			mBarcode[14] = (byte) 0x43;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_EAN8:
		case BARCODE_JAN8:
			mBarcode[14] = (byte) 0x44;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_CODE39:
			mBarcode[14] = (byte) 0x45;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_ITF:
			mBarcode[14] = (byte) 0x46;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_CODABAR:
			mBarcode[14] = (byte) 0x47;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_CODE93:
			mBarcode[14] = (byte) 0x48;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		case BARCODE_CODE128:
			mBarcode[14] = (byte) 0x49;
			mBarcode[15] = (byte) mBarDataLength;
			break;
		default:
			mBarcode[14] = (byte) 0x49;
			mBarcode[15] = (byte) mBarDataLength;
		}
		mCommandData.write (mBarcode);
		mCommandData.write (data.getBytes ());
		mCommandData.write (0);
	}
	/**
	 * Each symbol is wrapped in a zero byte before and after. The store command's length covers
	 * the data plus the three parameter bytes and is written low byte first: "ABC" gives 6 and 0,
	 * and 300 data bytes give 303, sent as 47 and 1.
	 */
	public void addSymbol (String data, int type, int level, int width, int height, int size)
	        throws Exception {
		// stored length = data bytes + 3 (cn, fn, m)
		int mDataLength = data.getBytes ().length + 3;

		switch (type) {
		case SYMBOL_PDF417_STANDARD: // PDF417
			// PDF417 uses width as the module width, height as the row height and level as the ECC
			// byte, each cast to one byte at the position its inline marker shows.
			byte[] tPDFPrefix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00), (byte) (0x30),
			        (byte) (0x41), (byte) (0x00), (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00), (byte) (0x30),
			        (byte) (0x42), (byte) (0x00), (byte) (0x1D),
			        (byte) (0x28), (byte) (0x6B), (byte) (0x03), (byte) (0x00), (byte) (0x30),
			        (byte) (0x43), /* module width */(byte) (width), (byte) (0x1D),
			        (byte) (0x28), (byte) (0x6B), (byte) (0x03), (byte) (0x00), (byte) (0x30),
			        (byte) (0x44), /* row height */(byte) (height),
			        (byte) (0x1D), (byte) (0x28), (byte) (0x6B), (byte) (0x04),
			        (byte) (0x00), (byte) (0x30), (byte) (0x45), (byte) (0x30),
			        /* Ecc Level */(byte) (level),
			        (byte) (0x1D), (byte) (0x28), (byte) (0x6B), (byte) (0x03), (byte) (0x00),
			        (byte) (0x30),
			        (byte) (0x46), (byte) (0x00), (byte) (0x1D),
			        (byte) (0x28), (byte) (0x6B), 
			        /* Data Length */(byte) (mDataLength % 256), 
			        (byte) (mDataLength / 256), (byte) (0x30),
			        (byte) (0x50), /* store printing data */(byte) (0x30),};
			byte[] tPDFSuffix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00),
			        /* Print PDF417*/(byte) (0x30), (byte) (0x51),
			        (byte) (0x30),};
			mCommandData.write (0);
			mCommandData.write (tPDFPrefix);
			mCommandData.write (data.getBytes ());
			mCommandData.write (tPDFSuffix);
			mCommandData.write (0);
			break;

		// QR takes width as the cell size and level as the error correction byte, for example
		// LEVEL_L to LEVEL_H.
		case SYMBOL_QRCODE_MODEL: // QR Code
			byte[] tQRPrefix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x04), // param length
			        (byte) (0x00), (byte) (0x31), (byte) (0x41),
			        (byte) (0x32), (byte) (0x00),
			        (byte) (0x1D), (byte) (0x28), (byte) (0x6B), 
			        /* param length*/(byte) (0x03), (byte) (0x00), (byte) (0x31),
			        (byte) (0x43), /* cell size */(byte) (width),
			        (byte) (0x1D), (byte) (0x28), (byte) (0x6B), (byte) (0x03), 
			        (byte) (0x00),
			        (byte) (0x31), (byte) (0x45), /* Ecc Level */(byte) (level),
			        /* store printing data */(byte) (0x1D), (byte) (0x28), (byte) (0x6B), 
			        (byte) (mDataLength % 256), (byte) (mDataLength / 256), (byte) (0x31),
			        (byte) (0x50), (byte) (0x30),};
			byte[] tQRSuffix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00),
			        /* Print QR*/(byte) (0x31), (byte) (0x51),
			        (byte) (0x30),};

			mCommandData.write (0);
			mCommandData.write (tQRPrefix);
			mCommandData.write (data.getBytes ());
			mCommandData.write (tQRSuffix);
			mCommandData.write (0);
			break;

		// Data Matrix sets only the cell size, from width, before storing the data; level is not
		// sent in this branch.
		case SYMBOL_DATAMATRIX_MODEL: // Data Matrix
			byte[] tDMPrefix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00), (byte) (0x33),
			        (byte) (0x43), /* cell size */(byte) (width),
			        (byte) (0x1D), (byte) (0x28), (byte) (0x6B), 
			        /* store printing data */ 
			        (byte) (mDataLength % 256), (byte) (mDataLength / 256), (byte) (0x33),
			        (byte) (0x50), (byte) (0x30),};
			byte[] tDMSuffix = { (byte) (0x1D), (byte) (0x28),
			        (byte) (0x6B), (byte) (0x03), (byte) (0x00),
			        /* Print Datamatrix*/(byte) (0x33), (byte) (0x51),
			        (byte) (0x30),};
			mCommandData.write (0);
			mCommandData.write (tDMPrefix);
			mCommandData.write (data.getBytes ());
			mCommandData.write (tDMSuffix);
			mCommandData.write (0);
			break;
		}
	}
	/**
	 * CUT_FEED first appends a 200-unit feed through addFeedUnit, so the feed bytes come before
	 * the cut. CUT_NO_FEED, CUT_RESERVE and any other value add no feed.
	 */
	public void addCut (int type) throws Exception {
		switch (type) {
        case CUT_NO_FEED:  
            break;
		case CUT_FEED:
			addFeedUnit (200);
			break;
		default:
		    break;
		}
		// The cut command is the same five bytes for every type, trailing zero included.
		byte[] mCut = { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x56), // [GS V :] 
		        (byte) (0x31), (byte) (0x0A), (byte) (0x0)};
		mCommandData.write (mCut);
	}

	/**
	 * DRAWER_2 sends parameter 0x31; DRAWER_1 and any other value send 0x30. time is sent as one
	 * byte, so only 0 to 255 arrive unchanged.
	 */
	public void addOpenCashDrawer (int drawerNo, int time) throws Exception {
		byte[] mOpenCashDrawer = new byte[5];
		mOpenCashDrawer[0] = /* 0 */(byte) (0x1B); // [ESC p m t] :
								    		   // CashDrawer
		mOpenCashDrawer[1] = /* 1 */(byte) (0x70);
		
		switch(drawerNo) {
		case DRAWER_1: 
			mOpenCashDrawer[2] = /* 2 */(byte) (0x30);
			break;
		case DRAWER_2: 
			mOpenCashDrawer[2] = /* 2 */(byte) (0x31);
			break;
		default:
			mOpenCashDrawer[2] = /* 2 */(byte) (0x30);
			break;
		}
		mOpenCashDrawer[3] = /* 3 */(byte) (time);
		mOpenCashDrawer[4] = /* 4 */(byte) (0);
		mCommandData.write (mOpenCashDrawer);
	}

	/**
	 * Appends the raw bytes unchecked, for commands this class has no method for. A null array
	 * throws NullPointerException.
	 */
	public void addCommand (byte[] data) throws Exception {
		mCommandData.write (data);
	}

	/*
	 * Commands for PageMode
	 */
	public void addPageBegin () throws Exception {
		// Page-mode commands. By their labels, addPageBegin starts a page, the area, direction and
		// position calls set it up, and addPageEnd or addPageFormFeed finish it; the class does
		// not check this order.
		byte[] mPageBegin = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x4C), // [ESC L] : Page Begin
		        (byte) (0),};

		mCommandData.write (mPageBegin);
	}

	public void addPageEnd () throws Exception {
		byte[] mPageEnd = { /* 0 */(byte) (0x0C), // [FF] Page End
		        (byte) (0),};

		mCommandData.write (mPageEnd);
	}

	/**
	 * x, y, width and height are each split into a low and a high byte, so width 576 gives 64 then
	 * 2.
	 */
	public void addPageArea (int x, int y, int width, int height) throws Exception {
		byte[] mPageArea = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x57), // [ESC W x_1 x_2 y_1
								    		   // y_2 dx dy] :
								    		   // Page Area
								    		   // x_1 + (x_2 * 256)
								    		   // : Upper left x
		        ((byte) (x % 256)), ((byte) (x / 256)), // y_1 + (y_2 * 256) : Upper
									    // left y
		        ((byte) (y % 256)), ((byte) (y / 256)), // dx + (dy * 256) : Width x Height
		        ((byte) (width % 256)), ((byte) (width / 256)), ((byte) (height % 256)),
		        ((byte) (height / 256)), (byte) (0),};

		mCommandData.write (mPageArea);
	}

	/**
	 * Sends the same ESC 'T' bytes as addTextDirection, but dir goes out raw, without mapping the
	 * ASCII forms.
	 */
	public void addPageDirection (int dir) throws Exception {
		byte[] mPageDirection = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x54), // [ESC T n] : Direction
		        (byte) (dir), (byte) (0),};

		mCommandData.write (mPageDirection);
	}

	/**
	 * x and y are sent as one byte each, so values above 255 wrap.
	 */
	public void addPagePosition (int x, int y) throws Exception {
		byte[] mPagePosition = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x5C),// [ESC \ x y] :
										  // Position
		        (byte) (x), (byte) (y), (byte) (0),};

		mCommandData.write (mPagePosition);
	}

	/**
	 * ESC followed by FF and then the trailing zero, three bytes in all.
	 */
	public void addPageFormFeed () throws Exception {
		byte[] mPageFormFeed = { /* 0 */(byte) (0x1B), /* 1 */(byte) (0x0C), // [ESC FF] : FormFeed
		        (byte) (0),};
		mCommandData.write (mPageFormFeed);
	}
	
	/**
	 * Prints the image as one raster block: a single GS 'v' '0' header for the whole image, then
	 * the packed bits and a zero byte. Intermediate bitmaps created here are recycled, while the
	 * caller's bitmap is never recycled.
	 */
	public void addImage (Bitmap data, int width, int height) throws Exception {
		byte[] mImage;
		int imageWidth = width;		

		// Target width: clamp to IMAGE_WIDTH_MAX; otherwise round to the nearest multiple of 32,
		// with ties going up and a minimum of 32. For 100, 96 and 128 are 4 and 28 away, giving
		// 96. For 48 both are 16 away, giving 64, and 20 becomes 32. The limits 512 and 576 are
		// themselves multiples of 32.
		if (imageWidth > IMAGE_WIDTH_MAX) {
			imageWidth = IMAGE_WIDTH_MAX;
		}
		else if ( (imageWidth % 32) != 0 ) {
			if (imageWidth < 32) {
				imageWidth = 32;	
			}
			else {
				int lowerWidth = imageWidth / 32;
				int upperWidth = lowerWidth + 1;
				lowerWidth = 32 * lowerWidth;
				upperWidth = 32 * upperWidth;
				
				System.out.println ("원래넓이"+imageWidth+" 첫째=>"+lowerWidth +"둘째=>"+upperWidth);
				if ( (imageWidth - lowerWidth) < (upperWidth - imageWidth)) {
					imageWidth = lowerWidth;    // 이전 32의 배수로 버림.
				}
				else {
					imageWidth = upperWidth;    // 다음 32의 배수로 올림.
				}					
			}		
		}

		// Height keeps the aspect ratio and is truncated: width 100 and height 50, with the width
		// rounded to 96, give (int)(0.96 * 50) = 48.
		int imageHeight = (int) ((double) imageWidth / width * height);
		System.out.println("original printImage w=>"+width +" h=>"+height);
		System.out.println("printImage w=>"+imageWidth+" h=>"+imageHeight);
		// Bytes per raster row, exact because imageWidth is a multiple of 32; for example 96 / 8 =
		// 12.
		int mWidth = imageWidth / 8;
		
		// The header holds GS 'v' '0', mode 0, then the row byte count and the row count, each low
		// byte first. It is written before any pixel is computed, so each branch below must
		// produce exactly mWidth * imageHeight bytes, which holds because every branch dithers a
		// bitmap of exactly imageWidth by imageHeight.
		mImage = new byte[] { /* 0 */(byte) (0x1D), /* 1 */(byte) (0x76), /* 2 */(byte) (0x30),/* 3 */
		       (byte) (0x00), 
		       /* 4 Raster graphics width in bytes */ (byte) (mWidth % 256),/* 5 */
		       (byte) (mWidth / 256), /* 6 Raster graphics height */ (byte) (imageHeight % 256),
		       /* 7 */(byte) (imageHeight / 256),};

		mCommandData.write (mImage);

        // Sharpen
        if (bSharpenEnable) {
            // createSharpenedImage returns a new bitmap the same size as data, so the size test
            // below compares the source's own size with the target.
            Bitmap mSharpened = createSharpenedImage (data,mSharpenMode);

            // Resizing is skipped only when the source already has the target size; that bitmap
            // then goes straight to contrast and dithering.
            if(mSharpened.getWidth() == imageWidth && mSharpened.getHeight() == imageHeight){
            	Bitmap mResized = mSharpened;            	
            	// With contrast 0 the sharpened bitmap itself is dithered and then recycled.
            	if ( m_contrast == 0 ) {
            		Bitmap mContrasted = mResized;
		            byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted,
		                    mContrasted.getWidth (), mContrasted.getHeight ()),
		                    mContrasted.getWidth (), mContrasted.getHeight ());
		            mCommandData.write (mImageBuf);
		            mContrasted.recycle();	
            	}
            	else {
	            	// For a nonzero contrast AdjustContrast returns a new bitmap, so the sharpened
	            	// one can be recycled before dithering.
	            	Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
	                mSharpened.recycle();
	                byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted, mContrasted.getWidth (), mContrasted.getHeight ()), 
	                		mContrasted.getWidth (), mContrasted.getHeight ());
	                mCommandData.write (mImageBuf);
	                mContrasted.recycle();	            	
	            }         		
            }
            else {
            	// The resized bitmap replaces the sharpened one for the rest of this branch.
            	Bitmap mResized = createBicubicResized (mSharpened, imageWidth, imageHeight);
            	if ( m_contrast == 0 ) {
	                Bitmap mContrasted = mResized;            		
	                mSharpened.recycle();
	                byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted,
	                        mContrasted.getWidth (), mContrasted.getHeight ()),
	                        mContrasted.getWidth (), mContrasted.getHeight ());
	                mCommandData.write (mImageBuf);
	                mContrasted.recycle();	            	          		
            	}
            	else {
	                Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
	                mSharpened.recycle();
	                mResized.recycle();
					byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted, mContrasted.getWidth (), mContrasted.getHeight ()),
							mContrasted.getWidth (), mContrasted.getHeight ());
					mCommandData.write (mImageBuf);
	                mContrasted.recycle();	            	
            	}
            }
        }
        else {
            // Without sharpening, the caller's bitmap is used directly when its size matches. It
            // is read here but never recycled.
            if(data.getWidth() == imageWidth && data.getHeight() == imageHeight){
            	Bitmap mResized = data;
            	if ( m_contrast == 0 ) {
            		Bitmap mContrasted = mResized;
		            byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted, mContrasted.getWidth (), mContrasted.getHeight ()), 
		            		mContrasted.getWidth (), mContrasted.getHeight ());
		            mCommandData.write (mImageBuf);
            	}
            	else {
	            	Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
		            byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted, mContrasted.getWidth (), mContrasted.getHeight ()),
		            		mContrasted.getWidth (),    mContrasted.getHeight ());
		            mCommandData.write (mImageBuf);
		            mContrasted.recycle();	            		
            	}            				
            }
            else {
            	Bitmap mResized = createBicubicResized (data, imageWidth, imageHeight);
            	if ( m_contrast == 0 ) {
            		Bitmap mContrasted = mResized;
            		byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted,
                            mContrasted.getWidth (), mContrasted.getHeight ()),
                            mContrasted.getWidth (), mContrasted.getHeight ());
                    mCommandData.write (mImageBuf);
                    mContrasted.recycle();	            		
            	}
            	else {
					Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
					mResized.recycle();
                    byte[] mImageBuf = createRawMonochromeData (convertArgbToGrayscale (mContrasted, mContrasted.getWidth (), mContrasted.getHeight ()),
                    		mContrasted.getWidth (), mContrasted.getHeight ());
                    mCommandData.write (mImageBuf);
                    mContrasted.recycle();
            	}
            }
        }
		// A closing zero byte follows the pixel data.
		mCommandData.write (0);
	}

	/**
	 * Writes four size bytes and the pixel data, but no command bytes of its own. Only pixels
	 * exactly equal to opaque black (Color.BLACK) print. Every other colour, including near-black
	 * and transparent, stays blank, so the bitmap must already be black and white.
	 */
	public void addImage(Bitmap data, boolean bRaster) throws Exception {
		int width = data.getWidth();
		int height = data.getHeight();
		int[] mDataArray = new int[width * height];
		data.getPixels(mDataArray, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());

		if (bRaster) {
			// one bit per pixel, row by row
			int pitch = (width + 7) / 8;
			byte[] mDims = new byte[4];
			mDims[0] = (byte) (pitch & 0xff);
			mDims[1] = (byte) ((pitch >> 8) & 0xff);
			mDims[2] = (byte) (height & 0xff);
			mDims[3] = (byte) ((height >> 8) & 0xff);
			mCommandData.write(mDims);

			byte[] mRawBitmapData = new byte[height * pitch];
			for (int y = 0; y < height; y++) {
				int mDataInt = 0;
				int mMask = 0x80;
				for (int x = 0; x < width; x++) {
					if (mDataArray[x + width * y] == Color.BLACK) {
						mDataInt |= mMask;
					}
					mMask >>= 1;
					// After 8 pixels the finished byte is stored; x is the last pixel of that
					// byte, so x / 8 is its index within the row.
					if (mMask == 0) {
						mRawBitmapData[x / 8 + y * pitch] = (byte) mDataInt;
						mDataInt = 0;
						mMask = 0x80;
					}
				}
				// last partial byte of the row
				if (mMask != 0x80) {
					// For width 10 the mask stops at 0x20 after two pixels of the second byte, so
					// those bits are stored at (10 - 1) / 8 = 1.
					mRawBitmapData[(width - 1) / 8 + y * pitch] = (byte) mDataInt;
				}
			}
			mCommandData.write(mRawBitmapData);
		}
		else {
			// column format: each byte holds 8 vertical pixels
			int pitch = (width + 7) & ~7;
			// Bands of 8 rows, rounded up: height 10 gives 2.
			int rows = (height + 7) / 8;
			byte[] mDims = new byte[4];
			mDims[0] = (byte) ((pitch >> 3) & 0xff);
			mDims[1] = (byte) ((pitch >> 11) & 0xff);
			mDims[2] = (byte) (rows & 0xff);
			mDims[3] = (byte) ((rows >> 8) & 0xff);
			mCommandData.write(mDims);

			int mMask = 0;
			// Sized for pitch columns, so the padded columns that the header announces are present
			// and stay zero.
			byte[] mRawBitmapData = new byte[pitch * rows];
			Arrays.fill(mRawBitmapData, (byte) 0);
			// Column x owns the rows bytes starting at x * rows, and y / 8 picks the band, so each
			// byte holds 8 vertical pixels with the top pixel in the high bit. The mask restarts
			// at 0x80 every 8 rows: for height 10, rows 0 to 7 use 0x80 down to 0x01, and rows 8
			// and 9 use 0x80 and 0x40 in the next byte.
			for (int y = 0; y < height; y++) {
				if (mMask == 0) {
					mMask = 0x80;
				}
				for (int x = 0; x < width; x++) {
					int index = y / 8 + x * rows;
					if (mDataArray[x + width * y] == Color.BLACK) {
						mRawBitmapData[index] |= mMask;
					}
					else {
						mRawBitmapData[index] &= mMask ^ 0xff;
					}
				}
				mMask >>= 1;
			}
			mCommandData.write(mRawBitmapData);
		}
	}

	/**
	 * With bGray false this is exactly addImage(data, bRaster). Otherwise it writes 4 bits per
	 * pixel whatever bRaster is, and only recognises the five colours that convertArgbToGrayLevel
	 * produces.
	 */
	public void addImage(Bitmap data, boolean bRaster, boolean bGray) throws Exception {
		if (!bGray) {
			addImage(data, bRaster);
			return;
		}
		int width = data.getWidth();
		int height = data.getHeight();
		int[] mDataArray = new int[width * height];
		data.getPixels(mDataArray, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());

		int pitch = (width + 7) / 8;
		int rows = (height + 7) / 8;
		byte[] mDims = new byte[4];
		mDims[0] = (byte) (pitch & 0xff);
		// The second byte ORs 0xa0 into the high byte of the width count, which counts 8-pixel
		// units. The height is sent as a count of 8-row bands.
		mDims[1] = (byte) (((pitch >> 8) & 0xff) | 0xa0);
		mDims[2] = (byte) (rows & 0xff);
		mDims[3] = (byte) ((rows >> 8) & 0xff);
		mCommandData.write(mDims);

		int mMask = 0;
		// four bits per pixel
		pitch *= 4;
		// rows * 8 covers the height rounded up to a multiple of 8, and the padding rows stay zero
		// but are written too. Width 5 and height 10 give 16 rows of 4 bytes.
		byte[] mRawBitmapData = new byte[pitch * rows * 8];
		Arrays.fill(mRawBitmapData, (byte) 0);
		for (int y = 0; y < height; y++) {
			int mDataInt = 0;
			mMask = 0xf0;
			for (int x = 0; x < width; x++) {
				// ANDing the mask with 0x11, 0x22 and so on puts level n into whichever nibble the
				// mask selects: black gives 0x50 under 0xf0 and 0x05 under 0x0f. LTGRAY maps to 1,
				// the three fixed values tested next to 2, 3 and 4, and BLACK to 5; any other
				// colour, white included, leaves 0.
				if (mDataArray[x + width * y] == Color.LTGRAY) {
					mDataInt |= mMask & 0x11;
				}
				if (mDataArray[x + width * y] == -6710887) {
					mDataInt |= mMask & 0x22;
				}
				if (mDataArray[x + width * y] == -10066330) {
					mDataInt |= mMask & 0x33;
				}
				if (mDataArray[x + width * y] == -13421773) {
					mDataInt |= mMask & 0x44;
				}
				if (mDataArray[x + width * y] == Color.BLACK) {
					mDataInt |= mMask & 0x55;
				}
				mMask >>= 4;
				// After two pixels the mask reaches 0, and the byte is stored at x / 2 within the
				// row.
				if (mMask == 0) {
					mRawBitmapData[x / 2 + y * pitch] = (byte) mDataInt;
					mDataInt = 0;
					mMask = 0xf0;
				}
			}
			// last half-filled byte of the row
			if (mMask != 0xf0) {
				// An odd width leaves the last pixel in a high nibble; width 5 stores it at (5 -
				// 1) / 2 = 2.
				mRawBitmapData[(width - 1) / 2 + y * pitch] = (byte) mDataInt;
			}
		}
		mCommandData.write(mRawBitmapData);
	}

	/*
	 * Converts to gray and dithers to five gray levels plus white.
	 */
	public int[] convertArgbToGrayLevel(Bitmap srcBmp, int width, int height) {
		// Returns one ARGB colour per pixel in row order. On any exception the message is printed
		// and the array is returned as it stands, which may still hold raw pixels or unfinished
		// gray values.
		int[] mDataArray = new int[width * height];
		try {
			// Reads with the bitmap's own width as the stride but indexes with the width argument,
			// so callers pass the bitmap's own width and height.
			srcBmp.getPixels(mDataArray, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
			int y;
			for (y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int pixel = mDataArray[y * width + x];
					int R = Color.red(pixel);
					int G = Color.green(pixel);
					int B = Color.blue(pixel);
					int Alpha = Color.alpha(pixel);
					// blend transparent pixels with white
					if (Alpha != 255) {
						// Blends non-opaque pixels toward white, so fully transparent areas become
						// 255 and print as paper. With alpha 128, red 0 gives (0 + 255 * 127) /
						// 255 = 127.
						R = (R * Alpha + 255 * (255 - Alpha)) / 255;
						G = (G * Alpha + 255 * (255 - Alpha)) / 255;
						B = (B * Alpha + 255 * (255 - Alpha)) / 255;
					}
					// Luma with the BT.601 weights 0.299, 0.587 and 0.114.
					float luma = 0.299f * R + 0.587f * G + 0.114f * B;
					// Applies m_divPorint: at 128 luma is unchanged; at 64 it is multiplied by
					// 1.5, at 0 by 2 and at -128 by 3. Above 128 it is scaled and then lowered: at
					// 192, luma 200 gives 300 - 128 = 172. The result is clamped to 0..255.
					if (m_divPorint <= 128) {
						G = (int) (luma * (1.0f + (128.0f - m_divPorint) / 128.0f));
					}
					else {
						G = (int) (luma * m_divPorint / 128.0f - 2 * (m_divPorint - 128));
					}
					if (G < 0) {
						G = 0;
					}
					if (G > 255) {
						G = 255;
					}
					mDataArray[y * width + x] = G;
				}
			}
			// Second pass, Sierra three-row error diffusion. Each value is replaced by the nearest
			// of six levels 51 apart, and its error is spread with weights 5,3 / 2,4,5,4,2 / 2,3,2
			// out of 32. Every share goes to a pixel not yet visited, so replacing the current
			// cell with a colour never disturbs a gray value still to be read.
			for (y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int old_v = mDataArray[y * width + x];
					int err;
					// Thresholds lie halfway between the levels: below 26 black, then the 51, 102,
					// 153 and 204 levels up to 229, and white above. A value of 90 becomes the
					// level-102 colour with error -12.
					if (old_v < 26) {
						mDataArray[y * width + x] = Color.BLACK;
						err = old_v;
						if (err < 0) {
							err = 0;
						}
					}
					else if (old_v < 76) {
						mDataArray[y * width + x] = -13421773;
						err = old_v - 51;
					}
					else if (old_v < 128) {
						mDataArray[y * width + x] = -10066330;
						err = old_v - 102;
					}
					else if (old_v < 178) {
						mDataArray[y * width + x] = -6710887;
						err = old_v - 153;
					}
					else if (old_v < 229) {
						mDataArray[y * width + x] = Color.LTGRAY;
						err = old_v - 204;
					}
					else {
						mDataArray[y * width + x] = Color.WHITE;
						err = old_v - 255;
						// Errors are clamped at both ends. A value pushed to 300 by earlier shares
						// becomes white and passes nothing on, and a negative value becomes black
						// and passes nothing on.
						if (err > 0) {
							err = 0;
						}
					}
					// spread the error to the neighbours
					if (x < width - 1) {
						// Adding 16 before the shift rounds each share: error 100 gives (500 + 16)
						// >> 5 = 16 to the right neighbour and (300 + 16) >> 5 = 9 to the pixel
						// after it. The arithmetic shift rounds negative shares down, so -100
						// gives -16.
						mDataArray[y * width + x + 1] += (err * 5 + 16) >> 5;
						if (x < width - 2) {
							mDataArray[y * width + x + 2] += (err * 3 + 16) >> 5;
						}
					}
					// Shares that would fall outside the image are dropped, so pixels near an edge
					// pass on less than their whole error.
					if (y < height - 1) {
						if (x > 0) {
							if (x > 1) {
								mDataArray[(y + 1) * width + x - 2] += (err * 2 + 16) >> 5;
							}
							mDataArray[(y + 1) * width + x - 1] += (err * 4 + 16) >> 5;
						}
						mDataArray[(y + 1) * width + x] += (err * 5 + 16) >> 5;
						if (x < width - 1) {
							mDataArray[(y + 1) * width + x + 1] += (err * 4 + 16) >> 5;
							if (x < width - 2) {
								mDataArray[(y + 1) * width + x + 2] += (err * 2 + 16) >> 5;
							}
						}
						if (y < height - 2) {
							if (x != 0) {
								mDataArray[(y + 2) * width + x - 1] += (err * 2 + 16) >> 5;
							}
							mDataArray[(y + 2) * width + x] += (err * 3 + 16) >> 5;
							if (x < width - 1) {
								mDataArray[(y + 2) * width + x + 1] += (err * 2 + 16) >> 5;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("convertArgbToGrayLevel6 exception : " + e.getLocalizedMessage());
		}
		return mDataArray;
	}

	/*
	 * Converts to gray and dithers to black and white.
	 */
	public int[] convertArgbToGrayscale(Bitmap srcBmp, int width, int height) {
		// Same steps as convertArgbToGrayLevel, but there are only two output colours, Color.WHITE
		// and Color.BLACK. The same size and exception rules apply.
		int[] mDataArray = new int[width * height];
		try {
			// The same width and stride rule as convertArgbToGrayLevel applies here.
			srcBmp.getPixels(mDataArray, 0, srcBmp.getWidth(), 0, 0, srcBmp.getWidth(), srcBmp.getHeight());
			int y;
			for (y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int pixel = mDataArray[y * width + x];
					int R = Color.red(pixel);
					int G = Color.green(pixel);
					int B = Color.blue(pixel);
					int Alpha = Color.alpha(pixel);
					// blend transparent pixels with white
					if (Alpha != 255) {
						R = (R * Alpha + 255 * (255 - Alpha)) / 255;
						G = (G * Alpha + 255 * (255 - Alpha)) / 255;
						B = (B * Alpha + 255 * (255 - Alpha)) / 255;
					}
					float luma = 0.299f * R + 0.587f * G + 0.114f * B;
					if (m_divPorint <= 128) {
						G = (int) (luma * (1.0f + (128.0f - m_divPorint) / 128.0f));
					}
					else {
						G = (int) (luma * m_divPorint / 128.0f - 2 * (m_divPorint - 128));
					}
					if (G < 0) {
						G = 0;
					}
					if (G > 255) {
						G = 255;
					}
					mDataArray[y * width + x] = G;
				}
			}
			for (y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int old_v = mDataArray[y * width + x];
					int err;
					// Threshold at 127: 128 and above become white with error old_v - 255, and 127
					// and below become black with error old_v, so 100 turns black and passes 100
					// on.
					if (old_v > 127) {
						mDataArray[y * width + x] = Color.WHITE;
						err = old_v - 255;
						if (err > 0) {
							err = 0;
						}
					}
					else {
						mDataArray[y * width + x] = Color.BLACK;
						err = old_v;
						if (err < 0) {
							err = 0;
						}
					}
					// spread the error to the neighbours
					if (x < width - 1) {
						mDataArray[y * width + x + 1] += (err * 5 + 16) >> 5;
						if (x < width - 2) {
							mDataArray[y * width + x + 2] += (err * 3 + 16) >> 5;
						}
					}
					if (y < height - 1) {
						if (x > 0) {
							if (x > 1) {
								mDataArray[(y + 1) * width + x - 2] += (err * 2 + 16) >> 5;
							}
							mDataArray[(y + 1) * width + x - 1] += (err * 4 + 16) >> 5;
						}
						mDataArray[(y + 1) * width + x] += (err * 5 + 16) >> 5;
						if (x < width - 1) {
							mDataArray[(y + 1) * width + x + 1] += (err * 4 + 16) >> 5;
							if (x < width - 2) {
								mDataArray[(y + 1) * width + x + 2] += (err * 2 + 16) >> 5;
							}
						}
						if (y < height - 2) {
							if (x != 0) {
								mDataArray[(y + 2) * width + x - 1] += (err * 2 + 16) >> 5;
							}
							mDataArray[(y + 2) * width + x] += (err * 3 + 16) >> 5;
							if (x < width - 1) {
								mDataArray[(y + 2) * width + x + 1] += (err * 2 + 16) >> 5;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("convertArgbToGrayscale exception : " + e.getLocalizedMessage());
		}
		return mDataArray;
	}

	/**
	 * Packs 8 pixels per byte, leftmost pixel in the high bit. A bit is set only for a value of
	 * exactly Color.BLACK, the opaque black that convertArgbToGrayscale writes. width * height must
	 * be a multiple of 8, or the last group reads past the array. The width rounding in addImage
	 * guarantees this and keeps every byte inside one row.
	 */
	private byte[] createRawMonochromeData (int[] mDataArray, int width, int height) {
		int length = width * height;
		int mDataInt = 0;
		int mRawBitmapDataIdx = 0;
		// Output length is width * height / 8; for 96 by 48 it is 576 bytes.
		byte mRawBitmapData[] = new byte[(width * height) / 8];
		int s = 0; 
		
		// s moves through the pixels 8 at a time and mRawBitmapDataIdx through the bytes. With a
		// width divisible by 8, each row fills width / 8 bytes and the next row starts a fresh
		// byte.
		for (s = 0, mRawBitmapDataIdx = 0; s < length; s += 8, mRawBitmapDataIdx++) {
			mDataInt = 0;
			if (mDataArray[s] == Color.BLACK) {
				mDataInt = mDataInt | (128); 
			}
			if (mDataArray[s+1] == Color.BLACK) {
				mDataInt = mDataInt | (64);
			}
			if (mDataArray[s+2] == Color.BLACK) {
				mDataInt = mDataInt | (32);
			}
			if (mDataArray[s+3] == Color.BLACK) {
				mDataInt = mDataInt | (16);
			}
			if (mDataArray[s+4] == Color.BLACK) {
				mDataInt = mDataInt | (8);
			}
			if (mDataArray[s+5] == Color.BLACK) {
				mDataInt = mDataInt | (4);
			}
			if (mDataArray[s+6] == Color.BLACK) {
				mDataInt = mDataInt | (2);
			}
			if (mDataArray[s+7] == Color.BLACK) {
				mDataInt = mDataInt | (1);
			}
			mRawBitmapData[mRawBitmapDataIdx] = (byte) mDataInt;
		}

		return mRawBitmapData;
	}

	/* Prints the image in bands of up to 192 rows, each sent with "GS v 0" */

    public void addImageParcel(Bitmap data, int width, int height) throws Exception {
        // Uses the same target size, sharpening, resizing, contrast and recycling as
        // addImage(Bitmap, int, int). Only the last step differs: createRawParcelData writes its
        // own header for each band, and no header is written here.
        int imageWidth = width;

        if (imageWidth > IMAGE_WIDTH_MAX) {
            imageWidth = IMAGE_WIDTH_MAX;
        } else if ((imageWidth % 32) != 0) {
            if (imageWidth < 32) {
                imageWidth = 32;
            } else {
                int lowerWidth = imageWidth / 32;
                int upperWidth = lowerWidth + 1;
                lowerWidth = 32 * lowerWidth;
                upperWidth = 32 * upperWidth;

                System.out.println("원래넓이" + imageWidth + " 첫째=>" + lowerWidth + "둘째=>" + upperWidth);
                if ((imageWidth - lowerWidth) < (upperWidth - imageWidth)) {
                    imageWidth = lowerWidth; // 이전 32의 배수로 버림.
                } else {
                    imageWidth = upperWidth; // 다음 32의 배수로 올림.
                }
            }
        }

        int imageHeight = (int) ((double) imageWidth / width * height);
        System.out.println("original printImage w=>" + width + " h=>" + height);
        System.out.println("printImage w=>" + imageWidth + " h=>" + imageHeight);

        // As in addImage, the sharpened copy has the source's size, so resizing is skipped only
        // when the source already matches the target.
        if (bSharpenEnable) {
            Bitmap mSharpened = createSharpenedImage(data, mSharpenMode);

            if (mSharpened.getWidth() == imageWidth && mSharpened.getHeight() == imageHeight) {
                Bitmap mResized = mSharpened;
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                } else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mSharpened.recycle();
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                                    mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
            else {
                Bitmap mResized = createBicubicResized(mSharpened, imageWidth, imageHeight);
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    mSharpened.recycle();
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mSharpened.recycle();
                    mResized.recycle();
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
        }
        else {
            // The caller's bitmap is used directly when its size matches and is not recycled.
            if (data.getWidth() == imageWidth && data.getHeight() == imageHeight) {
                Bitmap mResized = data;
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
            else {
                Bitmap mResized = createBicubicResized(data, imageWidth, imageHeight);
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mResized.recycle();
                    createRawParcelData(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
        }
    }

    /**
     * Same pipeline as addImageParcel, logging through Log.d instead of System.out.
     * createRawDeflated passes each band through Lz77_Coding and falls back to a plain raster
     * band.
     */
    public void addImageDeflate(Bitmap data, int width, int height) throws Exception {
        int imageWidth = width;

        if (imageWidth > IMAGE_WIDTH_MAX) {
            imageWidth = IMAGE_WIDTH_MAX;
        } else if ((imageWidth % 32) != 0) {
            if (imageWidth < 32) {
                imageWidth = 32;
            } else {
                int lowerWidth = imageWidth / 32;
                int upperWidth = lowerWidth + 1;
                lowerWidth = 32 * lowerWidth;
                upperWidth = 32 * upperWidth;

                Log.d("addImageDeflate", "원래넓이" + imageWidth + " 첫째=>" + lowerWidth + "둘째=>" + upperWidth);
                if ((imageWidth - lowerWidth) < (upperWidth - imageWidth)) {
                    imageWidth = lowerWidth; // 이전 32의 배수로 버림.
                } else {
                    imageWidth = upperWidth; // 다음 32의 배수로 올림.
                }
            }
        }

        int imageHeight = (int) ((double) imageWidth / width * height);
        Log.d("addImageDeflate", "original printImage w=>" + width + " h=>" + height);
        Log.d("addImageDeflate", "printImage w=>" + imageWidth + " h=>" + imageHeight);

        if (bSharpenEnable) {
            Bitmap mSharpened = createSharpenedImage(data, mSharpenMode);

            if (mSharpened.getWidth() == imageWidth && mSharpened.getHeight() == imageHeight) {
                Bitmap mResized = mSharpened;
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                } else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mSharpened.recycle();
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                                    mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
            else {
                Bitmap mResized = createBicubicResized(mSharpened, imageWidth, imageHeight);
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    mSharpened.recycle();
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mSharpened.recycle();
                    mResized.recycle();
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
        }
        else {
            if (data.getWidth() == imageWidth && data.getHeight() == imageHeight) {
                Bitmap mResized = data;
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
            else {
                Bitmap mResized = createBicubicResized(data, imageWidth, imageHeight);
                if (m_contrast == 0) {
                    Bitmap mContrasted = mResized;
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
                else {
                    Bitmap mContrasted = AdjustContrast(mResized, m_contrast);
                    mResized.recycle();
                    createRawDeflated(
                            convertArgbToGrayscale(mContrasted, mContrasted.getWidth(),
                                    mContrasted.getHeight()), mContrasted.getWidth(),
                            mContrasted.getHeight());
                    mContrasted.recycle();
                }
            }
        }
    }

    /**
     * Splits the dithered image into bands of up to 192 rows. Each band is a complete GS 'v' '0'
     * command followed by its bits and a zero byte, so height 500 gives (500 + 191) / 192 = 3
     * bands of 192, 192 and 116 rows. Each step of k reads 8 pixels, so width must be a multiple
     * of 8, which the target-width rounding guarantees.
     */
    private void createRawParcelData(int[] mDataArray, int width, int height) throws Exception {
        int bands = (height + 191) / 192;
        int mDataInt;
        // One band buffer serves every band. Only the first pHeight * width / 8 bytes are written
        // out, so bytes left over from an earlier, taller band are never sent.
        byte mRawBitmapData[] = new byte[width * 192 / 8];
        for (int i = 0; i < bands; i++) {
            byte[] mImage = new byte[8];
            mImage[0] = /* 0 */(byte) (0x1D);
            mImage[1] = /* 1 */(byte) (0x76);
            mImage[2] = /* 2 */(byte) (0x30);
            mImage[3] = /* 3 */(byte) (0x00);
            // Row bytes width / 8 as two bytes: 576 gives 72 and 0.
            mImage[4] = /* 4 Raster graphics width in bytes */(byte) (width / 8 % 256);
            mImage[5] = /* 5 */(byte) (width / 8 / 256);
            int pHeight = height - i * 192;
            if (pHeight > 192)
                pHeight = 192;
            mImage[6] = /* 6 Raster graphics height */(byte) (pHeight % 256);
            mImage[7] = /* 7 */(byte) (pHeight / 256);

            // create RAW Bitmap data
            mCommandData.write(mImage);
            for (int j = 0; j < pHeight; j++) {
                // src_index starts at the first pixel of image row i * 192 + j. Each inner step
                // consumes 8 pixels for the byte at (j * width + k) / 8 within the band.
                int src_index = (i * 192 + j) * width;
                for (int k = 0; k < width; k += 8) {
                    mDataInt = 0;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0080;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0040;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0020;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0010;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0008;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0004;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0002;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0001;
                    mRawBitmapData[(j * width + k) / 8] = (byte) mDataInt;
                }
            }
            // Writes just this band's bytes and then its closing zero.
            mCommandData.write(mRawBitmapData, 0, pHeight * width / 8);
            mCommandData.write (0);
        }
    }

    /**
     * Bands like createRawParcelData, but each band's packed bits go to Sam4sDeflate.Lz77_Coding.
     * When it returns data, the header carries mode byte 127 and is followed by the coded length,
     * low byte first, and the coded bytes. A null result switches that band to mode byte 48, the
     * same byte createRawParcelData sends, followed by the raw bits, so each band picks its form
     * on its own.
     */
    private void createRawDeflated(int[] mDataArray, int width, int height) throws Exception {
        int bands = (height + 191) / 192;
        int mDataInt;
        // pitch rounds a row up to whole bytes, but the packing loop still reads 8 pixels per
        // step. It therefore relies on width being a multiple of 8, which makes pitch equal width
        // / 8.
        int pitch = (width + 7) / 8;
        byte mRawBitmapData[] = new byte[(width + 7) / 8 * 192];
        Log.d("createRawDeflated", "begin");
        for (int i = 0; i < bands; i++) {
            byte[] mImage = new byte[8];
            mImage[0] = /* 0 */(byte) (0x1D);
            mImage[1] = /* 1 */(byte) (0x76);
            mImage[2] = /* 2 */(byte) 127;
            mImage[3] = /* 3 */(byte) (0x00);
            mImage[4] = /* 4 Raster graphics width in bytes */(byte) (pitch % 256);
            mImage[5] = /* 5 */(byte) (pitch / 256);
            int pHeight = height - i * 192;
            if (pHeight > 192) {
                pHeight = 192;
            }
            mImage[6] = /* 6 Raster graphics height */(byte) (pHeight % 256);
            mImage[7] = /* 7 */(byte) (pHeight / 256);

            // create RAW Bitmap data
            for (int j = 0; j < pHeight; j++) {
                int src_index = (i * 192 + j) * width;
                for (int k = 0; k < width; k += 8) {
                    mDataInt = 0;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0080;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0040;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0020;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0010;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0008;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0004;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0002;
                    if (mDataArray[src_index++] == Color.BLACK)
                        mDataInt |= 0x0001;
                    
                    mRawBitmapData[(j * width + k) / 8] = (byte) mDataInt;                    
                }
            }

            Sam4sDeflate mDeflate = new Sam4sDeflate();
            Log.d("createRawDeflated", "Lz77_Coding begin");
            // Codes only the pitch * pHeight bytes of this band, not the whole reused buffer.
            Lz77Data lz77dat = mDeflate.Lz77_Coding(mRawBitmapData, 0, pitch * pHeight);    
            Log.d("createRawDeflated", "Lz77_Coding end");
            // The header is written only after the coding result is known, because the mode byte
            // depends on it.
            if(lz77dat != null) {
                byte[] lz77buf = lz77dat.getData();
                mCommandData.write(mImage);
                // Coded length as two bytes, low first: 1000 gives 232 and 3. write(int) keeps
                // only the low 8 bits of each value.
                mCommandData.write(lz77buf.length % 256);
                mCommandData.write(lz77buf.length / 256);
                mCommandData.write(lz77buf);
            }
            else {
                // not compressed: plain raster image
                mImage[2] = /* 2 */(byte) 48;
                mImage[3] = /* 3 */(byte) (0x00);
                mCommandData.write(mImage);
                mCommandData.write(mRawBitmapData, 0, pitch * pHeight);
            }

            // Every band, coded or raw, ends with a zero byte.
            mCommandData.write(0);
        }
        Log.d("createRawDeflated", "end");        
    }

	/**
	 * <p>Resizes the bitmap to the given size using bicubic interpolation.</p>
	 */
	public Bitmap createBicubicResized (Bitmap src, int dest_width, int dest_height) throws Exception {

		// Each destination pixel samples the 4 by 4 block around source pixel (x, y) with cubic
		// Lagrange weights on nodes -1, 0, 1 and 2, scaled by 1024 for integer sums. At offset 0
		// the weights are 0, 1, 0, 0, so a pixel landing exactly on a source pixel copies it. At
		// offset 0.5 they are -0.0625, 0.5625, 0.5625, -0.0625.
		int src_width = src.getWidth (); // source image width
		int src_height = src.getHeight (); // source image height

		// Source pixels per destination pixel: shrinking 200 to 100 gives 2.0, enlarging 100 to
		// 200 gives 0.5.
		float tx = src_width / ((float) dest_width);
		float ty = src_height / ((float) dest_height);

		int[] colormatrix = new int[64];
		int[] mInPixels = new int[src_width * src_height];
		int[] mOutPixels = new int[dest_width * dest_height];
		src.getPixels (mInPixels, 0, src.getWidth (), 0, 0, src.getWidth (), src.getHeight ());
		System.out.println ("createBicubicResized :: getPixels");

		for (int i = 0; i < dest_height; i++) {
			for (int j = 0; j < dest_width; j++) {

				// Integer source position and fractional offset. Enlarging 100 to 200, j = 3 gives
				// x = 1 and dx = 0.5. Shrinking 200 to 100 gives x = 2j and dx = 0 every time, so
				// each output copies one source pixel without averaging.
				int x = j * src_width / dest_width;
				int y = i * src_height / dest_height;
				float dx = tx * j - x;
				float Ax = ((3.0f - dx) * dx - 2.0f) * dx / 6.0f;
				float Bx = (((dx - 2.0f) * dx - 1.0f) * dx + 2.0f) / 2.0f;
				float Cx = ((1.0f - dx) * dx + 2.0f) * dx / 2.0f;
				float Dx = (dx * dx - 1.0f) * dx / 6.0f;
				float dy = ty * i - y;
				float Ay = ((3.0f - dy) * dy - 2.0f) * dy / 6.0f;
				float By = (((dy - 2.0f) * dy - 1.0f) * dy + 2.0f) / 2.0f;
				float Cy = ((1.0f - dy) * dy + 2.0f) * dy / 2.0f;
				float Dy = (dy * dy - 1.0f) * dy / 6.0f;
				// Each product pairs a column weight, the first letter, with a row weight, the
				// second letter, in units of 1/1024. At offset 0.5 on both axes the corners get 4,
				// the edges -36 and the centre four 324, which sum to 1024.
				int AA = (int) (Ax * Ay * 1024.0f);
				int AB = (int) (Ax * By * 1024.0f);
				int AC = (int) (Ax * Cy * 1024.0f);
				int AD = (int) (Ax * Dy * 1024.0f);
				int BA = (int) (Bx * Ay * 1024.0f);
				int BB = (int) (Bx * By * 1024.0f);
				int BC = (int) (Bx * Cy * 1024.0f);
				int BD = (int) (Bx * Dy * 1024.0f);
				int CA = (int) (Cx * Ay * 1024.0f);
				int CB = (int) (Cx * By * 1024.0f);
				int CC = (int) (Cx * Cy * 1024.0f);
				int CD = (int) (Cx * Dy * 1024.0f);
				int DA = (int) (Dx * Ay * 1024.0f);
				int DB = (int) (Dx * By * 1024.0f);
				int DC = (int) (Dx * Cy * 1024.0f);
				int DD = (int) (Dx * Dy * 1024.0f);
				// Neighbour indices are clamped to the bitmap, so pixels at an edge reuse the
				// border row or column instead of reading outside the array.
				int xs0 = x < 1 ? 0 : x - 1;
				int xs1 = x;
				int xs2 = (x + 1 < src_width) ? (x + 1) : (src_width - 1);
				int xs3 = (x + 2 < src_width) ? (x + 2) : (src_width - 1);
				int ys0 = y < 1 ? 0 : y - 1;
				int ys1 = y;
				int ys2 = (y + 1 < src_height) ? (y + 1) : (src_height - 1);
				int ys3 = (y + 2 < src_height) ? (y + 2) : (src_height - 1);
				// Sample k, with k = 4 * row + column of the block, is split into blue, green, red
				// and alpha at indices 4k to 4k + 3. Only a pixel that is entirely zero,
				// transparent black, is read as opaque white; other transparent pixels keep their
				// colour.
				int pixel_var = mInPixels[ys0 * src_width + xs0]; //00
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}
				colormatrix[0]  = pixel_var & 0x000000ff;
				colormatrix[1]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[2]  = (pixel_var >> 16) & 0x000000ff;
				colormatrix[3]  = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_width + xs1]; //01
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[4]  = pixel_var & 0x000000ff;
				colormatrix[5]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[6]  = (pixel_var >> 16) & 0x000000ff;
				colormatrix[7]  = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_width + xs2]; //02
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[8]  = pixel_var & 0x000000ff;
				colormatrix[9]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[10] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[11] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_width + xs3]; //03
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[12] = pixel_var & 0x000000ff;
				colormatrix[13] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[14] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[15] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_width + xs0]; //10
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[16] = pixel_var & 0x000000ff;
				colormatrix[17] = (pixel_var >> 8) & 0x000000ff; 		
				colormatrix[18] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[19] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_width + xs1]; //11
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[20] = pixel_var & 0x000000ff;
				colormatrix[21] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[22] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[23] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_width + xs2]; //12
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[24] = pixel_var & 0x000000ff;
				colormatrix[25] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[26] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[27] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_width + xs3]; //13
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[28] = pixel_var & 0x000000ff;
				colormatrix[29] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[30] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[31] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_width + xs0]; //20
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[32] = pixel_var & 0x000000ff;
				colormatrix[33] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[34] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[35] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_width + xs1]; //21
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[36] = pixel_var & 0x000000ff;
				colormatrix[37] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[38] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[39] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_width + xs2]; //22
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[40] = pixel_var & 0x000000ff;
				colormatrix[41] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[42] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[43] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_width + xs3]; //23
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[44] = pixel_var & 0x000000ff;
				colormatrix[45] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[46] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[47] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_width + xs0]; //30
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[48] = pixel_var & 0x000000ff;
				colormatrix[49] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[50] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[51] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_width + xs1]; //31
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[52] = pixel_var & 0x000000ff;
				colormatrix[53] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[54] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[55] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_width + xs2]; //32
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[56] = pixel_var & 0x000000ff;
				colormatrix[57] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[58] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[59] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_width + xs3]; //33
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[60] = pixel_var & 0x000000ff;
				colormatrix[61] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[62] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[63] = (pixel_var >> 24) & 0x000000ff;

				// alpha, red, green, blue in turn
				int dz;
				// The alpha channel comes first. Each channel sum is shifted back by 10 bits and
				// clamped, because the negative outer weights can push a sharp edge below 0 or
				// above 255.
				dz = AA * colormatrix[3] + AB * colormatrix[19] + AC * colormatrix[35]
		        	        		   + AD * colormatrix[51] + BA * colormatrix[7] + BB * colormatrix[23]
		        			   + BC * colormatrix[39] + BD * colormatrix[55] + CA * colormatrix[11]
		        			   + CB * colormatrix[27] + CC * colormatrix[43] + CD * colormatrix[59]
		        			   + DA * colormatrix[15] + DB * colormatrix[31] + DC * colormatrix[47]
		        			   + DD * colormatrix[63];
				dz = dz>>10;				
				if (dz > 255) dz = 255;
				if (dz < 0) {
					dz = 0;
				}
				pixel_var = dz;
				dz = AA * colormatrix[2] + AB * colormatrix[18] + AC * colormatrix[34]
		        	        		   + AD * colormatrix[50] + BA * colormatrix[6] + BB * colormatrix[22]
		        			   + BC * colormatrix[38] + BD * colormatrix[54] + CA * colormatrix[10]
		        			   + CB * colormatrix[26] + CC * colormatrix[42] + CD * colormatrix[58]
		        			   + DA * colormatrix[14] + DB * colormatrix[30] + DC * colormatrix[46]
		        			   + DD * colormatrix[62];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				// Shifting left by 8 before each add builds alpha, red, green and blue into one
				// ARGB int; an alpha of 128 or more lands in the sign bit, as Android colour ints
				// use it.
				pixel_var = (pixel_var<<8)+dz;			
				dz = AA * colormatrix[1] + AB * colormatrix[17] + AC * colormatrix[33]
		        	        		   + AD * colormatrix[49] + BA * colormatrix[5] + BB * colormatrix[21]
		        			   + BC * colormatrix[37] + BD * colormatrix[53] + CA * colormatrix[9]
		        			   + CB * colormatrix[25] + CC * colormatrix[41] + CD * colormatrix[57]
		        			   + DA * colormatrix[13] + DB * colormatrix[29] + DC * colormatrix[45]
		        			   + DD * colormatrix[61];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				pixel_var = (pixel_var<<8)+dz;			
				dz = AA * colormatrix[0] + AB * colormatrix[16] + AC * colormatrix[32]
		        	        		   + AD * colormatrix[48] + BA * colormatrix[4] + BB * colormatrix[20]
		        			   + BC * colormatrix[36] + BD * colormatrix[52] + CA * colormatrix[8]
		        			   + CB * colormatrix[24] + CC * colormatrix[40] + CD * colormatrix[56]
		        			   + DA * colormatrix[12] + DB * colormatrix[28] + DC * colormatrix[44]
		        			   + DD * colormatrix[60];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				pixel_var = (pixel_var<<8)+dz;			

				mOutPixels[i * dest_width + j] = pixel_var;
			} // for
		}// for
		System.out.println ("createBicubicResized :: mOutPixels");

		// Returns a new ARGB_8888 bitmap and leaves the source untouched; the caller owns both.
		return Bitmap.createBitmap (mOutPixels, dest_width, dest_height, Bitmap.Config.ARGB_8888);
	}	
	
	/**
	 * Resizes the region of width by height starting at x_off, y_off, cut short at the bitmap's
	 * right and bottom edges, with the same weights as the other overload. An empty region returns
	 * src itself rather than a copy, so recycling the result would also recycle the source.
	 */
	public Bitmap createBicubicResized (Bitmap src, int x_off, int y_off,int width, int height, int dest_width, int dest_height) throws Exception {
		int src_pitch = src.getWidth (); // source image width
		int src_rows = src.getHeight (); // source image height
		int src_width = (x_off + width > src_pitch) ? (src_pitch - x_off) : width;
		int src_height = (y_off + height > src_rows) ? (src_rows - y_off) : height;

		// Any region that starts at or beyond the bitmap's right or bottom edge ends up here.
		if ( src_width <= 0 || src_height <= 0 ) {
			return src;
		}

		float tx = src_width / ((float) dest_width);
		float ty = src_height / ((float) dest_height);

		int[] colormatrix = new int[64];
		int[] mInPixels = new int[src_pitch * src_rows];
		int[] mOutPixels = new int[dest_width * dest_height];
		src.getPixels (mInPixels, 0, src.getWidth (), 0, 0, src.getWidth (), src.getHeight ());
		System.out.println ("createBicubicResized :: getPixels");

		for (int i = 0; i < dest_height; i++) {
			for (int j = 0; j < dest_width; j++) {

				int x = j * src_width / dest_width;
				int y = i * src_height / dest_height;
				float dx = tx * j - x;
				float Ax = ((3.0f - dx) * dx - 2.0f) * dx / 6.0f;
				float Bx = (((dx - 2.0f) * dx - 1.0f) * dx + 2.0f) / 2.0f;
				float Cx = ((1.0f - dx) * dx + 2.0f) * dx / 2.0f;
				float Dx = (dx * dx - 1.0f) * dx / 6.0f;
				float dy = ty * i - y;
				float Ay = ((3.0f - dy) * dy - 2.0f) * dy / 6.0f;
				float By = (((dy - 2.0f) * dy - 1.0f) * dy + 2.0f) / 2.0f;
				float Cy = ((1.0f - dy) * dy + 2.0f) * dy / 2.0f;
				float Dy = (dy * dy - 1.0f) * dy / 6.0f;
				int AA = (int) (Ax * Ay * 1024.0f);
				int AB = (int) (Ax * By * 1024.0f);
				int AC = (int) (Ax * Cy * 1024.0f);
				int AD = (int) (Ax * Dy * 1024.0f);
				int BA = (int) (Bx * Ay * 1024.0f);
				int BB = (int) (Bx * By * 1024.0f);
				int BC = (int) (Bx * Cy * 1024.0f);
				int BD = (int) (Bx * Dy * 1024.0f);
				int CA = (int) (Cx * Ay * 1024.0f);
				int CB = (int) (Cx * By * 1024.0f);
				int CC = (int) (Cx * Cy * 1024.0f);
				int CD = (int) (Cx * Dy * 1024.0f);
				int DA = (int) (Dx * Ay * 1024.0f);
				int DB = (int) (Dx * By * 1024.0f);
				int DC = (int) (Dx * Cy * 1024.0f);
				int DD = (int) (Dx * Dy * 1024.0f);
				
				// Offsets are added after the weights are computed. Neighbours are clamped to the
				// whole bitmap, not to the region, so samples beside the region's border can come
				// from pixels just outside it.
				x += x_off;
				int xs0 = x < 1 ? 0 : x - 1;
				int xs1 = x;
				int xs2 = (x + 1 < src_pitch) ? (x + 1) : (src_pitch - 1);
				int xs3 = (x + 2 < src_pitch) ? (x + 2) : (src_pitch - 1);
				y += y_off;
				int ys0 = y < 1 ? 0 : y - 1;
				int ys1 = y;
				int ys2 = (y + 1 < src_rows) ? (y + 1) : (src_rows - 1);
				int ys3 = (y + 2 < src_rows) ? (y + 2) : (src_rows - 1);
				int pixel_var = mInPixels[ys0 * src_pitch + xs0]; //00
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}
				colormatrix[0]  = pixel_var & 0x000000ff;
				colormatrix[1]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[2]  = (pixel_var >> 16) & 0x000000ff;
				colormatrix[3]  = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_pitch + xs1]; //01
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[4]  = pixel_var & 0x000000ff;
				colormatrix[5]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[6]  = (pixel_var >> 16) & 0x000000ff;
				colormatrix[7]  = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_pitch + xs2]; //02
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[8]  = pixel_var & 0x000000ff;
				colormatrix[9]  = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[10] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[11] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys0 * src_pitch + xs3]; //03
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[12] = pixel_var & 0x000000ff;
				colormatrix[13] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[14] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[15] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_pitch + xs0]; //10
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[16] = pixel_var & 0x000000ff;
				colormatrix[17] = (pixel_var >> 8) & 0x000000ff; 		
				colormatrix[18] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[19] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_pitch + xs1]; //11
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[20] = pixel_var & 0x000000ff;
				colormatrix[21] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[22] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[23] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_pitch + xs2]; //12
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[24] = pixel_var & 0x000000ff;
				colormatrix[25] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[26] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[27] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys1 * src_pitch + xs3]; //13
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[28] = pixel_var & 0x000000ff;
				colormatrix[29] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[30] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[31] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_pitch + xs0]; //20
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[32] = pixel_var & 0x000000ff;
				colormatrix[33] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[34] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[35] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_pitch + xs1]; //21
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[36] = pixel_var & 0x000000ff;
				colormatrix[37] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[38] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[39] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_pitch + xs2]; //22
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[40] = pixel_var & 0x000000ff;
				colormatrix[41] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[42] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[43] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys2 * src_pitch + xs3]; //23
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[44] = pixel_var & 0x000000ff;
				colormatrix[45] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[46] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[47] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_pitch + xs0]; //30
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[48] = pixel_var & 0x000000ff;
				colormatrix[49] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[50] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[51] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_pitch + xs1]; //31
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[52] = pixel_var & 0x000000ff;
				colormatrix[53] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[54] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[55] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_pitch + xs2]; //32
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[56] = pixel_var & 0x000000ff;
				colormatrix[57] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[58] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[59] = (pixel_var >> 24) & 0x000000ff;
				pixel_var = mInPixels[ys3 * src_pitch + xs3]; //33
				if (pixel_var == 0) {    // transparent -> white
					pixel_var = 0xffffffff;
				}				
				colormatrix[60] = pixel_var & 0x000000ff;
				colormatrix[61] = (pixel_var >> 8) & 0x000000ff;		
				colormatrix[62] = (pixel_var >> 16) & 0x000000ff;
				colormatrix[63] = (pixel_var >> 24) & 0x000000ff;

				// alpha, red, green, blue in turn
				int dz;
				dz = AA * colormatrix[3] + AB * colormatrix[19] + AC * colormatrix[35]
		        	        		   + AD * colormatrix[51] + BA * colormatrix[7] + BB * colormatrix[23]
		        			   + BC * colormatrix[39] + BD * colormatrix[55] + CA * colormatrix[11]
		        			   + CB * colormatrix[27] + CC * colormatrix[43] + CD * colormatrix[59]
		        			   + DA * colormatrix[15] + DB * colormatrix[31] + DC * colormatrix[47]
		        			   + DD * colormatrix[63];
				dz = dz>>10;				
				if (dz > 255) dz = 255;
				if (dz < 0) {
					dz = 0;
				}
				pixel_var = dz;
				dz = AA * colormatrix[2] + AB * colormatrix[18] + AC * colormatrix[34]
		        	        		   + AD * colormatrix[50] + BA * colormatrix[6] + BB * colormatrix[22]
		        			   + BC * colormatrix[38] + BD * colormatrix[54] + CA * colormatrix[10]
		        			   + CB * colormatrix[26] + CC * colormatrix[42] + CD * colormatrix[58]
		        			   + DA * colormatrix[14] + DB * colormatrix[30] + DC * colormatrix[46]
		        			   + DD * colormatrix[62];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				pixel_var = (pixel_var<<8)+dz;			
				dz = AA * colormatrix[1] + AB * colormatrix[17] + AC * colormatrix[33]
		        	        		   + AD * colormatrix[49] + BA * colormatrix[5] + BB * colormatrix[21]
		        			   + BC * colormatrix[37] + BD * colormatrix[53] + CA * colormatrix[9]
		        			   + CB * colormatrix[25] + CC * colormatrix[41] + CD * colormatrix[57]
		        			   + DA * colormatrix[13] + DB * colormatrix[29] + DC * colormatrix[45]
		        			   + DD * colormatrix[61];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				pixel_var = (pixel_var<<8)+dz;			
				dz = AA * colormatrix[0] + AB * colormatrix[16] + AC * colormatrix[32]
		        	        		   + AD * colormatrix[48] + BA * colormatrix[4] + BB * colormatrix[20]
		        			   + BC * colormatrix[36] + BD * colormatrix[52] + CA * colormatrix[8]
		        			   + CB * colormatrix[24] + CC * colormatrix[40] + CD * colormatrix[56]
		        			   + DA * colormatrix[12] + DB * colormatrix[28] + DC * colormatrix[44]
		        			   + DD * colormatrix[60];
				dz = dz>>10;
				if (dz > 255) dz = 255;
				if (dz<0) dz = 0;
				pixel_var = (pixel_var<<8)+dz;			

				mOutPixels[i * dest_width + j] = pixel_var;
			} // for
		}// for
		System.out.println ("createBicubicResized :: mOutPixels");

		return Bitmap.createBitmap (mOutPixels, dest_width, dest_height, Bitmap.Config.ARGB_8888);
	}	
	
	/**
	 * Returns a new bitmap of the same size. Border rows and columns are copied unchanged, and
	 * each inner pixel is filtered per channel from its 3 by 3 block, keeping the centre's alpha.
	 * Both kernels have unit gain, so flat areas keep their value.
	 */
	public Bitmap createSharpenedImage (Bitmap src, int sharpen_mode) {        
      int x, y;        
      int dot_index;
      int src_width = src.getWidth();
      int src_height = src.getHeight();
      int[] mInPixels = new int[src_width * src_height];
      int[] mOutPixels = new int[src_width * src_height];
      src.getPixels(mInPixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
 
      // border pixels are copied unchanged
      for (x=0; x<src_width;x++) {
    	  mOutPixels[x] = mInPixels[x];
    	  mOutPixels[(src_height-1)*src_width + x] = mInPixels[(src_height-1)*src_width + x];
      }
      for (y=1; y<src_height-1;y++) {
    	  mOutPixels[y*src_width] = mInPixels[y*src_width];
    	  mOutPixels[(y+1)*src_width - 1] = mInPixels[(y+1)*src_width - 1];
      }

      for (y=1;y<src_height-1;y++) {
    	  for (x=1;x<src_width-1;x++) { 
    		  // Mode 2: the kernel weights sum to 4 and >> 2 divides by 4. A flat area of 100
    		  // gives 400 >> 2 = 100, and a centre of 120 among 100s gives (960 + 400 - 800) >> 2
    		  // = 140.
    		  if ( sharpen_mode == 2 ) {
	    		  dot_index = (y-1)*src_width + x-1;
	    		  int pixel_var = mInPixels[dot_index++];        
	    		  int pixel_valueB, pixel_valueG, pixel_valueR;
	    		  // kernel:   1 -2  1
	    		  //          -2  8 -2
	    		  //           1 -2  1
	    		  pixel_valueB = (pixel_var&0x000000ff);
	    		  pixel_valueG = (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR = (pixel_var&0x00ff0000)>>16;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB -= ((pixel_var&0x000000ff)) << 1;
	    		  pixel_valueG -= ((pixel_var&0x0000ff00)>>8) << 1;
	    		  pixel_valueR -= ((pixel_var&0x00ff0000)>>16) << 1;
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB += (pixel_var&0x000000ff);
	    		  pixel_valueG += ((pixel_var&0x0000ff00)>>8);
	    		  pixel_valueR += ((pixel_var&0x00ff0000)>>16);		  
	    		  dot_index = (y)*src_width + x-1;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB -= ((pixel_var&0x000000ff)) << 1;
	    		  pixel_valueG -= ((pixel_var&0x0000ff00)>>8) << 1;
	    		  pixel_valueR -= ((pixel_var&0x00ff0000)>>16) << 1;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += ((pixel_var&0x000000ff)) << 3;
	    		  pixel_valueG += ((pixel_var&0x0000ff00)>>8) << 3;
	    		  pixel_valueR += ((pixel_var&0x00ff0000)>>16) << 3;
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB -= ((pixel_var&0x000000ff)) << 1;
	    		  pixel_valueG -= ((pixel_var&0x0000ff00)>>8) << 1;
	    		  pixel_valueR -= ((pixel_var&0x00ff0000)>>16) << 1;
	    		  dot_index = (y+1)*src_width + x-1;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += pixel_var&0x000000ff;
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;    
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB -= ((pixel_var&0x000000ff)) << 1;
	    		  pixel_valueG -= ((pixel_var&0x0000ff00)>>8) << 1;
	    		  pixel_valueR -= ((pixel_var&0x00ff0000)>>16) << 1;
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB += pixel_var&0x000000ff;
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;    

	    		  pixel_var = mInPixels[(y)*src_width + x];
	    		  // The shift rounds a negative sum down before the clamp to 0 takes over.
	    		  pixel_valueB = (pixel_valueB >> 2);
	    		  pixel_valueB = (pixel_valueB < 0)?0:pixel_valueB;
	    		  pixel_valueB = (pixel_valueB > 255)?255:pixel_valueB;
	    		  pixel_valueG = (pixel_valueG >> 2);
	    		  pixel_valueG = (pixel_valueG < 0)?0:pixel_valueG;
	    		  pixel_valueG = (pixel_valueG > 255)?255:pixel_valueG;
	    		  pixel_valueR = (pixel_valueR >> 2);
	    		  pixel_valueR = (pixel_valueR < 0)?0:pixel_valueR;
	    		  pixel_valueR = (pixel_valueR > 255)?255:pixel_valueR;
	    		  // keep the alpha of the centre pixel
	    		  pixel_var = ((pixel_var & 0xff000000) | (pixel_valueR<<16 | pixel_valueG<<8 | pixel_valueB));

	    		  mOutPixels[(y)*src_width + x] = pixel_var;
    		  }
    		  else { 		
    			  // Every mode other than 2 uses this kernel. The sum S is the 8 neighbours minus
    			  // 8 times the centre, and the result is (5c - S) / 5 = (13c - neighbours) / 5. A
    			  // flat 100 gives (1300 - 800) / 5 = 100, and a centre of 120 among 100s gives
    			  // (1560 - 800) / 5 = 152.
    			  int pixel_valueB, pixel_valueG, pixel_valueR;
	    		  // sum of the 8 neighbours minus 8 times the centre
	    		  dot_index = (y-1)*src_width + x-1;
	    		  int pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB = pixel_var&0x000000ff;
	    		  pixel_valueG = (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR = (pixel_var&0x00ff0000)>>16;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += (pixel_var&0x000000ff);
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;    
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB += (pixel_var&0x000000ff);     
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;         
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;        
	    		  dot_index = (y)*src_width + x-1;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += pixel_var&0x000000ff;        
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;    
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB -= (((pixel_var&0x000000ff) << 3));
	    		  pixel_valueG -= ((pixel_var&0x0000ff00)>>8 << 3);
	    		  pixel_valueR -= (((pixel_var&0x00ff0000)>>16) << 3);    
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB += pixel_var&0x000000ff;        
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;    
	    		  dot_index = (y+1)*src_width + x-1;
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += pixel_var&0x000000ff;        
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;        
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;        
	    		  pixel_var = mInPixels[dot_index++];        
	    		  pixel_valueB += pixel_var&0x000000ff;        
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;        
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;        
	    		  pixel_var = mInPixels[dot_index];        
	    		  pixel_valueB += pixel_var&0x000000ff;
	    		  pixel_valueG += (pixel_var&0x0000ff00)>>8;        
	    		  pixel_valueR += (pixel_var&0x00ff0000)>>16;        
	    		  
	    		  pixel_var = mInPixels[(y)*src_width + x];
				  // Integer division truncates toward zero before the clamp to 0..255.
				  pixel_valueB = ((pixel_var&0x000000ff) * 5 - pixel_valueB)/5;
				  pixel_valueB = (pixel_valueB < 0?0:pixel_valueB);
				  pixel_valueB = (pixel_valueB > 255?255:pixel_valueB);
				  pixel_valueG = (((pixel_var&0x0000ff00)>>8) * 5 - pixel_valueG)/5;
				  pixel_valueG = (pixel_valueG < 0?0:pixel_valueG);
				  pixel_valueG = (pixel_valueG > 255?255:pixel_valueG);
	    		  pixel_valueR = (((pixel_var&0x00ff0000)>>16) * 5 - pixel_valueR)/5;
				  pixel_valueR = (pixel_valueR < 0?0:pixel_valueR);
				  pixel_valueR = (pixel_valueR > 255?255:pixel_valueR);
	    		  // keep the alpha of the centre pixel
	    		  pixel_var = ((pixel_var & 0xff000000) | (pixel_valueR<<16 | pixel_valueG<<8 | pixel_valueB));
	    		  mOutPixels[(y)*src_width + x] = pixel_var;
    		  }
       }  
      }
      return Bitmap.createBitmap (mOutPixels, src_width, src_height, Bitmap.Config.ARGB_8888);
	}    
	
	/**
	 * Accepts -255 to 255. Anything else returns false and keeps the previous value. The new value
	 * applies to the next dithering call, not to images already added.
	 */
	public boolean SetDitherBrightness (int divlevel) {
		if ( divlevel >= 256 || divlevel <= -256) 
			return false;
		
		m_divPorint = divlevel;
		return true;
		}

	/**
	 * Stores both settings unchecked; only mode 2 selects the alternative kernel.
	 */
	public void SetSharpenEnable(boolean bEnable, int sharpen_mode) {
		bSharpenEnable = bEnable;
		mSharpenMode = sharpen_mode;
	}

   /**
    * Returns the live stream unpadded; later add calls keep appending to the same object.
    */
   public ByteArrayOutputStream getDataOutputStreamEx () {        
	   return mCommandData;
   }
    /**
     * Pads with a single zero byte, not up to the next multiple of 64: size 100 becomes 101 and
     * size 128 stays 128. The byte goes into the stream itself, so a second call on size 100 ends
     * at 102.
     */
    public ByteArrayOutputStream getDataOutputStream () {
        
        int length = mCommandData.size();
        // pad with one zero byte unless the size is a multiple of 64
        if ( (length& 0x3F) != 0 ) {
       		mCommandData.write(0x00);
        }
        return mCommandData;
    }

    /**
     * Takes an ExifInterface orientation and returns a new bitmap turned by 90, 180 or 270
     * degrees. Any other orientation, the flip values included, returns srcBmp itself.
     */
    public Bitmap rotate (Bitmap srcBmp, int orientation) {
        int width = srcBmp.getWidth (), height = srcBmp.getHeight ();
        int mDataArray[] = new int[width * height];
        int mResult[] = new int[width * height];
        int h, w, org, dx, dy;
        // Each branch sets the destination index of source pixel (0, 0) and how far that index
        // moves per step in x and in y. For 90 degrees, (x, y) lands at x * height + height - 1 -
        // y, which is row x, column height - 1 - y of an image height pixels wide. In a 2 by 3
        // source, (0, 0) goes to index 2, the top-right corner.
        if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 ) {	// rotate 90 degrees clockwise
        	org = height - 1;    // top-right corner
        	dx = height;
        	dy = -1;
        	w = height; // swap for new width and height;
        	h = width; // swap for new width and height;
        } 
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180 ) {	// rotate 180 degrees
        	org = width * height - 1;
        	dx = -1;
        	dy = -width;
        	w = width;
        	h = height;
        } 
        else if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 ) {	// rotate 90 degrees counterclockwise
        	org = (width - 1) * height;
        	dx = -height;
        	dy = 1;
        	w = height; // swap for new width and height;
        	h = width; // swap for new width and height;
        } else {
        	return srcBmp;
        }
        
        try {
            srcBmp.getPixels (mDataArray, 0, srcBmp.getWidth (), 0, 0, srcBmp.getWidth (),
                    srcBmp.getHeight ());
            for (int y=0; y < height; y++) {
            	int ptr = org + dy * y;
	            for (int x = 0; x < width; x++ ) {
	                mResult[ptr] = mDataArray[x + width * y];
	                ptr += dx;
	            }
            }
            return Bitmap.createBitmap (mResult, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
        	e.printStackTrace();
            return srcBmp;
        }
    }


/**
 * Out-of-range values reset contrast to 0 rather than clamping it, so 300 turns contrast off while
 * 255 is kept.
 */
public void SetContrast( int contrast )
{
	if (contrast < -255 || contrast > 255)
		m_contrast = 0;
	else 
		m_contrast = contrast;
	Log.d("SetContrast",":"+m_contrast);
}


/**
 * Returns srcBmp itself for contrast 0 or outside -255..255, and null for a null bitmap or a side
 * above 10000; otherwise it returns a new bitmap. Each colour channel moves away from or toward
 * 128 by factor / 1024, and alpha is kept. With factor 2048, red 150 becomes ((2048 * 22) >> 10) +
 * 128 = 172 and red 100 becomes 72. Contrast -255 uses factor 0 and turns every channel into 128.
 */
public Bitmap AdjustContrast(Bitmap srcBmp, int contrast) 
{
	if(contrast == 0) return srcBmp;
	if(contrast < -255) return srcBmp;
	if(contrast > 255) return srcBmp;
	if(srcBmp==null) return null;
	if(srcBmp.getWidth() < 0 || srcBmp.getWidth() > 10000 || srcBmp.getHeight() < 0 || srcBmp.getHeight() > 10000 ) {
		return null;
	} 
	
	// select adjustment factor
	int factor;
	
	// Positive contrast indexes the increasing table; negative contrast indexes the decreasing one
	// by its absolute value.
	if (contrast > 0) 
		factor = contrast_factor_table[contrast];
	else 
		factor = decontrast_factor_table[-contrast];
	
	// adjustment
	int width = srcBmp.getWidth ();
	int height = srcBmp.getHeight ();
	int mDataArray[] = new int[width * height];

	srcBmp.getPixels(mDataArray, 0, srcBmp.getWidth(), 0, 0, width,height);
	int j;
	int newRed, newBlue, newGreen;
	int pixel;
	for(int i=0; i<height; i++) {
		for(j=0; j<width; j++) {
			pixel = mDataArray[i*width+j];

			// >> 10 divides by 1024 and rounds toward negative infinity, so a channel of 127 with
			// factor 1032 gives -2 before the +128 and ends at 126.
			newRed   =  ((factor * (((pixel>>16)&0xff) - 128)) >> 10)		+128;
			newGreen =  ((factor * (((pixel>>8)&0xff) - 128)) >> 10) 		+128;
			newBlue  =  ((factor * ((pixel&0xff) - 128)) >> 10)  		+128;
			
			if (newRed < 0) newRed = 0;
			else if (newRed > 255) newRed = 255;

			if (newGreen < 0) newGreen = 0;
			else if (newGreen > 255) newGreen = 255;

			if (newBlue < 0) newBlue = 0;
			else if (newBlue > 255) newBlue = 255;
						 
		 	// Alpha is taken from the original pixel unchanged.
		 	mDataArray[i*width+j] = (pixel & 0xff000000) | (newRed<<16) | (newGreen<<8) | newBlue;
		}
	}
	Bitmap mContrasted = Bitmap.createBitmap (mDataArray, width, height, Bitmap.Config.ARGB_8888);
	Log.d ("Sam4sBuilder", "Contrasted("+contrast+")");
	return mContrasted;
}

/**
 * Applies the same factor and formula as the Bitmap overload, but in place on an ARGB array read
 * as rows of width; the array must hold at least width * height entries. Invalid arguments return
 * at once, leaving the array unchanged.
 */
public void AdjustContrast(int [] src, int width, int height, int contrast) 
{
	if(contrast == 0) return;
	if(contrast < -255) return;
	if(contrast > 255) return;
	if(src==null) return;
	if(width < 0 || width > 10000 || height < 0 || height > 10000 ) {
		return ;
	} 
	
	// select adjustment factor
	int factor;
	
	if (contrast > 0) 
		factor = contrast_factor_table[contrast];
	else 
		factor = decontrast_factor_table[-contrast];
	
	// adjustment
	int j;
	int newRed, newBlue, newGreen;
	int pixel;
	for(int i=0; i<height; i++) {
		for(j=0; j<width; j++) {
			pixel = src[i*width+j];

			newRed   =  ((factor * (((pixel>>16)&0xff) - 128)) >> 10)		+128;
			newGreen =  ((factor * (((pixel>>8)&0xff) - 128)) >> 10) 		+128;
			newBlue  =  ((factor * ((pixel&0xff) - 128)) >> 10)  		+128;
			
			if (newRed < 0) newRed = 0;
			else if (newRed > 255) newRed = 255;

			if (newGreen < 0) newGreen = 0;
			else if (newGreen > 255) newGreen = 255;

			if (newBlue < 0) newBlue = 0;
			else if (newBlue > 255) newBlue = 255;
						 
		 	src[i*width+j] = (pixel & 0xff000000) | (newRed<<16) | (newGreen<<8) | newBlue;
		}
	}
}

}
