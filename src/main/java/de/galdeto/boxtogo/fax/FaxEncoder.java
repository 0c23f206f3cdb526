/*
 * Builds a fax data stream from text and pictures and returns it as one Base64 string. The
 * constructor writes a file header. Each addTextPage or addPicture call lays out its content,
 * writes a page header, then renders the page as horizontal strips of pieceHeight rows into one
 * shared strip bitmap: the header line, the first-page cover box and subject, the ad line, and the
 * content shifted up by the strip's top. encode turns each strip row into black and white runs,
 * and codeRun and huffCode pack their codes bit by bit. endOfLine writes each line with a length
 * prefix into byteList, which moves into the Base64 text in 3000-byte chunks. currentPage, the
 * output buffers and the bit-packing fields are shared by all these steps, settings apply to pages
 * added after they are set, and toBase64Code, which appends the footer, comes last.
 */
package de.galdeto.boxtogo.fax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;

import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FaxEncoder {
	/**
	 * Passed as totalPages, this makes addTextPage and addPicture only lay out and advance
	 * currentPage, with nothing drawn or written, so getCurrentPage then gives the page count;
	 * setCurrentPage(0) resets the counter before a real pass.
	 */
	public static final int TOTAL_PAGES_TEST = -1;
	// file header, ends with "(c) AVM "
	private final int header[] = {83, 102, 102, 102,
			                      0x01, 0x00,
			                      0x61, 0x6B,
			                      0x00, 0x00,
			                      0x1C, 0x00, 
			                      0x00, 0x00, 
			                      0x00, 0x00,
			                      0x00, 0x00,
			                      0x00, 0x00,
			                      0x28, 0x63, 0x29, 0x20, 0x41, 0x56, 0x4D, 0x20};

	// page header
	private final int page[] = {0xfe, 0x10,
							    0x01, 0x00,
							    0x00, 0x00,
							    0xC0, 0x06,
							    0x00, 0x00,
							    0x01, 0x00,
							    0x00, 0x00,
							    0x00, 0x00,
							    0x00, 0x00};    
	
	
    /**
     * Each entry is {bit length, code left-aligned in 16 bits}, and huffCode keeps only the top
     * length bits. Indices 0-63 code runs of exactly that length; index 63+k is the make-up code
     * for 64*k pixels, k from 1 to 41, so codeRun handles runs up to 41*64+63 = 2687.
     */
    private final int whiteTable[][] = {
            /*    White run codes      */
        /*    Terminating codes    */
        /*0*/  { 8, 0x3500 },
        /*1*/  { 6, 0x1C00 },
        /*2*/  { 4, 0x7000 },
        /*3*/  { 4, 0x8000 },
        /*4*/  { 4, 0xB000 },
        /*5*/  { 4, 0xC000 },
        /*6*/  { 4, 0xE000 },
        /*7*/  { 4, 0xF000 },
        /*8*/  { 5, 0x9800 },
        /*9*/  { 5, 0xA000 },
        /*10*/ { 5, 0x3800 },
        /*11*/ { 5, 0x4000 },
        /*12*/ { 6, 0x2000 },
        /*13*/ { 6, 0x0C00 },
        /*14*/ { 6, 0xD000 },
        /*15*/ { 6, 0xD400 },
        /*16*/ { 6, 0xA800 },
        /*17*/ { 6, 0xAC00 },
        /*18*/ { 7, 0x4E00 },
        /*19*/ { 7, 0x1800 },
        /*20*/ { 7, 0x1000 },
        /*21*/ { 7, 0x2E00 },
        /*22*/ { 7, 0x0600 },
        /*23*/ { 7, 0x0800 },
        /*24*/ { 7, 0x5000 }, 
        /*25*/ { 7, 0x5600 },
        /*26*/ { 7, 0x2600 },
        /*27*/ { 7, 0x4800 },
        /*28*/ { 7, 0x3000 },
        /*29*/ { 8, 0x0200 },
        /*30*/ { 8, 0x0300 },
        /*31*/ { 8, 0x1A00 },
        /*32*/ { 8, 0x1B00 },
        /*33*/ { 8, 0x1200 },
        /*34*/ { 8, 0x1300 },
        /*35*/ { 8, 0x1400 },
        /*36*/ { 8, 0x1500 },
        /*37*/ { 8, 0x1600 },
        /*38*/ { 8, 0x1700 },
        /*39*/ { 8, 0x2800 },
        /*40*/ { 8, 0x2900 },
        /*41*/ { 8, 0x2A00 },
        /*42*/ { 8, 0x2B00 },
        /*43*/ { 8, 0x2C00 },
        /*44*/ { 8, 0x2D00 },
        /*45*/ { 8, 0x0400 },
        /*46*/ { 8, 0x0500 },
        /*47*/ { 8, 0x0A00 },
        /*48*/ { 8, 0x0B00 },
        /*49*/ { 8, 0x5200 },
        /*50*/ { 8, 0x5300 },
        /*51*/ { 8, 0x5400 },
        /*52*/ { 8, 0x5500 },
        /*53*/ { 8, 0x2400 },
        /*54*/ { 8, 0x2500 },
        /*55*/ { 8, 0x5800 },
        /*56*/ { 8, 0x5900 },
        /*57*/ { 8, 0x5A00 },
        /*58*/ { 8, 0x5B00 },
        /*59*/ { 8, 0x4A00 },
        /*60*/ { 8, 0x4B00 },
        /*61*/ { 8, 0x3200 },
        /*62*/ { 8, 0x3300 },
        /*63*/ { 8, 0x3400 },
        /*    Make-Up codes      */
        /*1*/  { 5, 0xD800 },
        /*2*/  { 5, 0x9000 },
        /*3*/  { 6, 0x5C00 },
        /*4*/  { 7, 0x6E00 },
        /*5*/  { 8, 0x3600 },
        /*6*/  { 8, 0x3700 },
        /*7*/  { 8, 0x6400 },
        /*8*/  { 8, 0x6500 },
        /*9*/  { 8, 0x6800 },
        /*10*/ { 8, 0x6700 },
        /*11*/ { 9, 0x6600 },
        /*12*/ { 9, 0x6680 },
        /*13*/ { 9, 0x6900 },
        /*14*/ { 9, 0x6980 },
        /*15*/ { 9, 0x6A00 },
        /*16*/ { 9, 0x6A80 },
        /*17*/ { 9, 0x6B00 },
        /*18*/ { 9, 0x6B80 },
        /*19*/ { 9, 0x6C00 },
        /*20*/ { 9, 0x6C80 },
        /*21*/ { 9, 0x6D00 },
        /*22*/ { 9, 0x6D80 },
        /*23*/ { 9, 0x4C00 },
        /*24*/ { 9, 0x4C80 },
        /*25*/ { 9, 0x4D00 },
        /*26*/ { 6, 0x6000 },
        /*27*/ { 9, 0x4D80 },
        /*28*/ {11, 0x0100 },
        /*29*/ {11, 0x0180 },
        /*30*/ {11, 0x01A0 },
        /*31*/ {12, 0x0120 },
        /*32*/ {12, 0x0130 },
        /*33*/ {12, 0x0140 },
        /*34*/ {12, 0x0150 },
        /*35*/ {12, 0x0160 },
        /*36*/ {12, 0x0170 },
        /*37*/ {12, 0x01C0 },
        /*38*/ {12, 0x01D0 },
        /*39*/ {12, 0x01E0 },
        /*40*/ {12, 0x01F0 },            
        /*41*/ {12, 0x0010 }

    };
    /**
     * Same layout and indexing as whiteTable, used for black runs.
     */
    private final int blackTable[][] = {
        /*Terminating codes*/
            /*0*/  {10, 0x0DC0},
            /*1*/  {3,0x4000},
            /*2*/  {2, 0xC000},
            /*3*/  {2, 0x8000},
            /*4*/  {3, 0x6000},
            /*5*/  {4, 0x3000},
            /*6*/  {4, 0x2000},
            /*7*/  {5, 0x1800},
            /*8*/  {6, 0x1400},
            /*9*/  {6, 0x1000},
            /*10*/ {7, 0x0800},
            /*11*/ {7, 0x0A00},
            /*12*/ {7, 0x0E00},
            /*13*/ {8, 0x0400},
            /*14*/ {8, 0x0700},
            /*15*/ {9, 0x0C00},
            /*16*/ {10, 0x05C0},
            /*17*/ {10, 0x0600},
            /*18*/ {10, 0x0200},
            /*19*/ {11, 0x0CE0},
            /*20*/ {11, 0x0D00},
            /*21*/ {11, 0x0D80},
            /*22*/ {11, 0x06E0},
            /*23*/ {11, 0x0500},
            /*24*/ {11, 0x02E0},
            /*25*/ {11, 0x0300},
            /*26*/ {12, 0x0CA0},
            /*27*/ {12, 0x0CB0},
            /*28*/ {12, 0x0CC0},
            /*29*/ {12, 0x0CD0},
            /*30*/ {12, 0x0680},
            /*31*/ {12, 0x0690},
            /*32*/ {12, 0x06A0},
            /*33*/ {12, 0x06B0},
            /*34*/ {12, 0x0D20},
            /*35*/ {12, 0x0D30},
            /*36*/ {12, 0x0D40},
            /*37*/ {12, 0x0D50},
            /*38*/ {12, 0x0D60},
            /*39*/ {12, 0x0D70},
            /*40*/ {12, 0x06C0},
            /*41*/ {12, 0x06D0},
            /*42*/ {12, 0x0DA0},
            /*43*/ {12, 0x0DB0},
            /*44*/ {12, 0x0540},
            /*45*/ {12, 0x0550},
            /*46*/ {12, 0x0560},
            /*47*/ {12, 0x0570},
            /*48*/ {12, 0x0640},
            /*49*/ {12, 0x0650},
            /*50*/ {12, 0x0520},
            /*51*/ {12, 0x0530},
            /*52*/ {12, 0x0240},
            /*53*/ {12, 0x0370},
            /*54*/ {12, 0x0380},
            /*55*/ {12, 0x0270},
            /*56*/ {12, 0x0280},
            /*57*/ {12, 0x0580},
            /*58*/ {12, 0x0590},
            /*59*/ {12, 0x02B0},
            /*60*/ {12, 0x02C0},
            /*61*/ {12, 0x05A0},
            /*62*/ {12, 0x0660},
            /*63*/ {12, 0x0670},
        /*"Make up" Codes*/
            /*1*/  {10, 0x03C0},
            /*2*/  {12, 0x0C80},
            /*3*/  {12, 0x0C90},
            /*4*/  {12, 0x05B0},
            /*5*/  {12, 0x0330},
            /*6*/  {12, 0x0340},
            /*7*/  {12, 0x0350},
            /*8*/  {13, 0x0360},
            /*9*/  {13, 0x0368},
            /*10*/ {13, 0x0250},
            /*11*/ {13, 0x0258},
            /*12*/ {13, 0x0260},
            /*13*/ {13, 0x0268},
            /*14*/ {13, 0x0390},
            /*15*/ {13, 0x0398},
            /*16*/ {13, 0x03A0},
            /*17*/ {13, 0x03A8},
            /*18*/ {13, 0x03B0},
            /*19*/ {13, 0x03B8},
            /*20*/ {13, 0x0290},
            /*21*/ {13, 0x0298},
            /*22*/ {13, 0x02A0},
            /*23*/ {13, 0x02A8},
            /*24*/ {13, 0x02D0},
            /*25*/ {13, 0x02D8},
            /*26*/ {13, 0x0320},
            /*27*/ {13, 0x0328},            
            /*28*/  {11 , 0x0100},
            /*29*/  {11 , 0x0180},
            /*30*/  {11 , 0x01A0},
            /*31*/  {12 , 0x0120},
            /*32*/  {12 , 0x0130},
            /*33*/  {12 , 0x0140},
            /*34*/  {12 , 0x0150},
            /*35*/  {12 , 0x0160},
            /*36*/  {12 , 0x0170},
            /*37*/  {12 , 0x01C0},
            /*38*/  {12 , 0x01D0},
            /*39*/  {12 , 0x01E0},
            /*40*/  {12 , 0x01F0},            
            /*41*/  {12 , 0x0010}
             
        };
	
	/**
	 * Used only to format the date in drawHeaderLine; addPicture takes its own context for reading
	 * the picture.
	 */
	private final Context context;
	private final List <FaxProgressListener> listener;
	/**
	 * Page size in pixels; every draw position is computed in these page coordinates and then
	 * shifted by the strip top.
	 */
	private int width = 1728;
	private int height = 2400;
	private int pieces = 60;
	/**
	 * Strip height, 2400 / 60 = 40 rows, used as the step of the strip loops; a page is drawn and
	 * encoded strip by strip, so only a 1728 x 40 bitmap is held at a time.
	 */
	private int pieceHeight = height / pieces;
	/**
	 * Strip bitmap reused for every strip of every page; the canvas draws into it, and encode
	 * reads it back row by row.
	 */
	private final Bitmap image;
	private final Canvas canvas;
	private int textColor = Color.BLACK;
	private int textSize = 2400 / 80;
	private int textSizeCoverBox = 2400 / 60;
	private int textSizeHeaderLine = 2400 / 100;
	private int textSizeAd = 2400 / 80;
	private final int textSizeSubject = 2400 / 50;
	private int coverBoxPadding = 2400 / 40;
	/**
	 * Cover box columns are cut to 480 rows and the subject to 160 rows by drawStringRect.
	 */
	private int maxHeigthCoverBox = height / 5; // 1/5
	private final int maxHeigthSubject = height / 15; // 1/15
	/**
	 * Incremented before each page is laid out; the value 1 selects the cover box and subject.
	 */
	private int currentPage = 0;
	private int marginHeaderFooter = 2400 / 80;
	private String headerLineSep = " \u25CF ";
	/**
	 * Default margins 72, 72, 75 and 75 give a 1584 x 2250 text area.
	 */
	private int marginLeft = 1728 / 24;
	private int marginRight = 1728 / 24;
	private int marginTop = 2400 / 32;
	private int marginBottom = 2400 / 32;
	/**
	 * Gap of 150 rows between the cover box bottom and the subject.
	 */
	private final int marginSubject = 2400 / 16;
	private int maxPages = 99;
	private String fromId;
	private String fromNameShort;
	private String fromName;
	private String fromNumber;
	private String destName;
	private String destNumber;
	private String subject;
	/**
	 * Output bytes not yet moved into base64.
	 */
	private final List<Byte> byteList;
	private final StringBuilder base64;
	/**
	 * Page pixels per unit, set against a picture's EXIF XResolution and YResolution to size it in
	 * page pixels.
	 */
	private final float resolutionX = 209f;
	private final float resolutionY = 205f;
	private boolean coverBox = true;
	private boolean anonymous = false;
	private String adText;
	/**
	 * Last 8 packed bits of the current line; only the low bitPos & 7 of them are still waiting to
	 * be written.
	 */
	private int actByte = 0;
	/**
	 * Completed, bit-reversed bytes (0..255) of the current line, written out by endOfLine.
	 */
	private List <Integer> huffCode;
	/**
	 * Bits coded so far on the current line; its low 3 bits are the count of pending bits held in
	 * actByte.
	 */
	private int bitPos = 0;

	
	public boolean isCoverBox() {
		return coverBox;
	}

	public void setCoverBox(final boolean coverBox) {
		this.coverBox = coverBox;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(final boolean anonymous) {
		this.anonymous = anonymous;
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(final int maxPages) {
		this.maxPages = maxPages;
	}

	public void addProgressListener(final FaxProgressListener listener) {
		this.listener.add(listener);
	}
	
	public void removeProgressListener(final FaxProgressListener listener) {
		this.listener.remove(listener);
	}
	
	public int getTextColor() {
		return this.textColor;
	}
	
	public void setTextColor(final int textColor) {
		this.textColor = textColor;
	}
	
	public int getTextSize() {
		return this.textSize;
	}
	
	public void setTextSize(final int textSize) {
		this.textSize = textSize;
	}
	
	public int getCoverBoxTextSize() {
		return this.textSizeCoverBox;
	}
	
	public void setCoverBoxTextSize(final int textSizeCoverBox) {
		this.textSizeCoverBox = textSizeCoverBox;
	}
	
	public int getHeaderLineTextSize() {
		return this.textSizeHeaderLine;
	}
	
	public void setHeaderLineTextSize(final int textSizeHeaderLine) {
		this.textSizeHeaderLine = textSizeHeaderLine;
	}
	
	public int getCoverBoxAdTextSize() {
		return this.textSizeAd;
	}
	
	public void setCoverBoxAdTextSize(final int textSizeAd) {
		this.textSizeAd = textSizeAd;
	}
	
	public int getCoverBoxLineMaxHeigth() {
		return this.maxHeigthCoverBox;
	}
	
	public void setCoverBoxLineMaxHeigth(final int maxHeigthCoverBox) {
		this.maxHeigthCoverBox = maxHeigthCoverBox;
	}	
	
	public String getAdText() {
		return adText;
	}
	
	public void setAdText(final String adText) {
		this.adText = adText;
	}
	
	
	public int getWidth() {
		return width;
	}

	public FaxEncoder setWidth(final int width) {
		this.width = width;
		return this;
	}

	public int getHeight() {
		return height;
	}

	public FaxEncoder setHeight(final int height) {
		this.height = height;
		return this;
	}

	public int getPieces() {
		return pieces;
	}
	
	/**
	 * Recomputes the strip loop step by integer division, e.g. 2400 / 60 = 40.
	 */
	public void setPieces(final int pieces) {
		this.pieces = pieces;
		this.pieceHeight = height / pieces;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public FaxEncoder setMarginLeft(final int marginLeft) {
		this.marginLeft = marginLeft;
		return this;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public FaxEncoder setMarginRight(final int marginRight) {
		this.marginRight = marginRight;
		return this;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public FaxEncoder setMarginTop(final int marginTop) {
		this.marginTop = marginTop;
		return this;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public FaxEncoder setMarginBottom(final int marginBottom) {
		this.marginBottom = marginBottom;
		return this;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(final String fromId) {
		this.fromId = fromId;
	}

	public String getFromNameShort() {
		return fromNameShort;
	}

	public void setFromNameShort(final String fromNameShort) {
		this.fromNameShort = fromNameShort;
	}

	public String getFromName() {
		return fromName;
	}

	public FaxEncoder setFromName(final String fromName) {
		this.fromName = fromName;
		return this;
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public FaxEncoder setFromNumber(final String fromNumber) {
		this.fromNumber = fromNumber;
		return this;
	}

	public String getDestName() {
		return destName;
	}

	public FaxEncoder setDestName(final String destName) {
		this.destName = destName;
		return this;
	}

	public String getDestNumber() {
		return destNumber;
	}

	public FaxEncoder setDestNumber(final String destNumber) {
		this.destNumber = destNumber;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public FaxEncoder setSubject(final String subject) {
		this.subject = subject;
		return this;
	}

	public int getCoverBoxPadding() {
		return coverBoxPadding;
	}

	public FaxEncoder setCoverBoxPadding(final int coverBoxPadding) {
		this.coverBoxPadding = coverBoxPadding;
		return this;
	}
	
	public int getHeaderLineMargin() {
		return marginHeaderFooter;
	}

	public FaxEncoder setHeaderLineMargin(final int marginHeaderFooter) {
		this.marginHeaderFooter = marginHeaderFooter;
		return this;
	}

	public String getHeaderLineSep() {
		return headerLineSep;
	}

	public FaxEncoder setHeaderLineSep(final String headerLineSep) {
		this.headerLineSep = headerLineSep;
		return this;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Setting 0 makes the next page page 1 again, which brings back the cover box and subject.
	 */
	public void setCurrentPage(final int currentPage) {
		this.currentPage = currentPage;
	}
	
	private byte[] ByteListToByteArray(final List<Byte> byteList) {
		byte[] byteArrayOut = new byte[byteList.size()];
		for (int ix = 0; ix < byteList.size(); ix++) {
			byteArrayOut[ix] = byteList.get(ix).byteValue();	
		}
		return byteArrayOut;
	}

	/**
	 * Flushes byteList only when its size is an exact multiple of 3000. Since 3000 is divisible by
	 * 3 and Base64 maps 3 bytes to 4 characters, each flushed chunk needs no padding, and the
	 * chunks join into one string. A list add that steps over a multiple (2990 + 20 = 3010) skips
	 * the flush, and the buffer grows until its size lands exactly on a later multiple.
	 */
	private void encodeToBase64() {
		if (byteList.size() % 3000 == 0) {
			byte[] byteArray = ByteListToByteArray(this.byteList);
			base64.append(Base64.encodeToString(byteArray, false));
			this.byteList.clear();
		}
	}	
	
	private void add(final Byte b) {
		this.byteList.add(b);
		this.encodeToBase64();
	}	

	/**
	 * byteValue keeps the low 8 bits; huffCode values are already 0..255.
	 */
	private void add(final List <Integer> intList) {
		for (int ix = 0; ix < intList.size(); ix++) {
			this.byteList.add(intList.get(ix).byteValue());
		}
		this.encodeToBase64();
	}

	private void add(final int intMap[]) {
		for (int i : intMap) {
			this.byteList.add((byte) i);
		}
		this.encodeToBase64();
	}
	
	/**
	 * Called once from the constructor, so these bytes open the stream.
	 */
	private void addHeader() {
		this.add(this.header);
	}
	
	/**
	 * Two closing bytes after the last page; toBase64Code calls this.
	 */
	private void addFooter() {
		this.add((byte)0xFE); 
		this.add((byte)0x00);
	}

	/**
	 * Encodes every row of the strip bitmap as one line record. With dithering, each row gets a
	 * new DitherFloydSteinberg set to the picture's average brightness before coding.
	 */
	private void encode(final Bitmap image, final boolean dithering, final long avgBrightness) {
		Log.d("FaxEncoder.encode: width = " + image.getWidth() + ", height = " + image.getHeight());
		final int pixels[] = new int[image.getWidth()]; 
		for (int line = 0; line < image.getHeight(); line++) {
			// Copies one row (y = line, full width) of ARGB pixels into pixels.
			image.getPixels(pixels, 0, image.getWidth(), 0, line, image.getWidth(), 1);
			if (dithering) {
				final DitherFloydSteinberg ditherFS = new DitherFloydSteinberg();
				ditherFS.setavgBrightness(avgBrightness);
				ditherFS.process(pixels, image.getWidth(), 0, 0);
			}
			// Each line is coded on its own and padded to whole bytes, so the bit packer and the
			// line's byte list start empty on every row.
			this.actByte = 0;
			this.bitPos = 0;
			this.huffCode = new ArrayList<Integer>();
			encodeLine(pixels, image.getWidth(), 0);
			// No extra zero bits; pads to a byte boundary and writes the line once with its length
			// prefix.
			endOfLine(0, 1);
		} 
	}
	
	/**
	 * Draws the header line at the top of the page; it lands only in the strips that cover those
	 * rows. Paint keeps its default colour, not textColor.
	 */
	private void drawHeaderLine(final Canvas canvas, final int currentPage, final int totalPages, final int pieceTop) {
		Log.d("FaxEncoder.drawHeaderLine: currentPage = " + currentPage + ", totalPages = " + totalPages);
		final Paint paint = new Paint();
		paint.setTextSize(this.textSizeHeaderLine);
		final String date = DateUtils.formatDateTime(this.context, Calendar.getInstance().getTimeInMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
		Log.d("FaxEncoder.drawHeaderLine: date = " + date);
		// When anonymous, only the date is printed; otherwise the sender id and short name follow,
		// each after headerLineSep.
		final String fromTelInfo = anonymous ? "" : this.headerLineSep + this.fromId + this.headerLineSep + this.fromNameShort; 
		final String s = date + fromTelInfo;
		// The baseline sits marginHeaderFooter rows (30 by default) below the page top, shifted by
		// pieceTop into strip coordinates.
		canvas.drawText(s, this.marginHeaderFooter, this.marginHeaderFooter - pieceTop, paint);
		
		final String pageS = currentPage + "/" + totalPages;
		final float w = paint.measureText(pageS);
		// The page number is right-aligned: its measured width is subtracted from the right margin
		// position.
		canvas.drawText(pageS, (this.width - this.marginHeaderFooter - w), this.marginHeaderFooter - pieceTop, paint);
	}
	
	private void drawAd(final Canvas canvas, final int pieceTop) {
		Log.d("FaxEncoder.drawAd");
		
		final Paint paint = new Paint();
		paint.setTextSize(this.textSizeAd);
		final Rect bounds = new Rect();
		// adText must be set before any page is rendered, because its length() is called
		// unconditionally here.
		paint.getTextBounds(this.adText, 0, this.adText.length(), bounds);
		
		// Centred horizontally, with the baseline one text-bounds height above the page bottom.
		canvas.drawText(adText, (this.width - bounds.width()) / 2, this.height - bounds.height() - pieceTop, paint);
	}

	/**
	 * Returns the subject's layout height in rows, or 0 when the subject is empty. The text wraps
	 * to the text-area width and is cut to maxHeigthSubject.
	 */
	private int drawSubject(final Canvas canvas, final int startY, final int pieceTop) {
		Log.d("FaxEncoder.drawSubject: subject = " + this.subject);
		if (Tools.isEmpty(this.subject)) {
			return 0;
		}
		final TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(this.textSizeSubject);
		textPaint.setColor(this.textColor);
		
		final Layout layout = drawStringRect(canvas, this.marginLeft, startY - pieceTop, this.width - this.marginLeft - this.marginRight, this.maxHeigthSubject, this.subject, textPaint);
		return layout.getHeight();
	}
	
	private int drawCoverBox(final Canvas canvas, final int pieceTop) {
		Log.d("FaxEncoder.drawCoverBox");
		final TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(this.textSizeCoverBox);
		textPaint.setColor(this.textColor);
		final String s1 = this.destName + "\n" + this.destNumber;
		final String s2 = this.fromName;

		// Default width is 1728 - 72 - 72 - 2*60 = 1464, so each column is 732 wide. The left
		// column (destination name and number) starts at x 132 and the right one (sender name) at
		// 864, both at page y 135.
		final int widthBox = this.width - this.marginLeft - this.marginRight - 2 * this.coverBoxPadding;
		final int cW = (widthBox) / 2;
		final Layout layoutLeft = drawStringRect(canvas, this.marginLeft + this.coverBoxPadding, this.marginTop + this.coverBoxPadding - pieceTop, cW, this.maxHeigthCoverBox, s1, textPaint);
		final Layout layoutRight = drawStringRect(canvas, this.marginLeft + this.coverBoxPadding + cW, this.marginTop + this.coverBoxPadding - pieceTop, cW, this.maxHeigthCoverBox, s2, textPaint);
		
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		final int heightLeftRight = Math.max(layoutLeft.getHeight(), layoutRight.getHeight());
		// The frame's height follows the taller column so both fit inside; it uses a 3 px stroke
		// in Paint's default colour.
		canvas.drawRect(new Rect(this.marginLeft, this.marginTop - pieceTop, this.width - this.marginRight, this.marginTop + this.coverBoxPadding + heightLeftRight + this.coverBoxPadding - pieceTop), paint);

		// 2 * CoverBoxPadding: für oben und unten innerhalb der Box
		final int heightCoverBox = this.marginTop + this.coverBoxPadding + heightLeftRight + this.coverBoxPadding;
		
		// Returns the box bottom in page rows including marginTop, e.g. 75 + 60 + 90 + 60 = 285
		// for 90-row columns.
		return heightCoverBox;
	}
	
	/**
	 * Lays out text at the given width, draws it with its top-left corner at (x, y), and returns
	 * the layout so callers can read the drawn height.
	 */
	private Layout drawStringRect(final Canvas canvas, final int x, final int y, final int width, final int height, final String text, final TextPaint textPaint) {
		Log.d("FaxEncoder.drawStringRect: text = " + text + ", left = " + x + ", top = " + y + ", maxWidth = " + width + ", maxHeigth = " + height);
		String textToDraw = text;
		int textLengthToDraw = textToDraw.length();
		
		StaticLayout staticLayout = new StaticLayout(textToDraw, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
		// shorten the text until it fits into the maximum height
		while (staticLayout.getHeight() > height) {
			// Drops characters from the end and lays out again; the loop exits only once the
			// layout height is at most the given height.
			textLengthToDraw = textLengthToDraw - 1;
			textToDraw = textToDraw.substring(0, textLengthToDraw - 1);
			staticLayout = new StaticLayout(textToDraw, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
		}
		
		// save and restore keep the translation from affecting later draws on the shared canvas.
		canvas.save();
		// calculate x and y position where your text will be placed
		canvas.translate(x, y);
		staticLayout.draw(canvas);
		canvas.restore();
		Log.d("FaxEncoder.drawStringRect: layout.heigth = " + staticLayout.getHeight());
		return staticLayout;
	}
	
	// totalPages -1: nur für Berechnungen gedacht
	public void addTextPage(final String s, final int totalPages) {
		// Spreads s over as many pages as needed, one outer pass per page. Each pass fits a prefix
		// of the remaining text into the text area, renders and encodes it unless in test mode,
		// then keeps the rest for the next pass.
		Log.d("FaxEncoder.addTextPage: totalPages = " + totalPages);
		if (Tools.isEmpty(s)) {
			return;
		}
		
		final TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(this.textSize);
		textPaint.setColor(this.textColor);
		
		String textToDraw = s;
		while (textToDraw.length() > 0) {
			this.currentPage = this.currentPage + 1;
			int textLengthToDraw = textToDraw.length();
			int heightCoverBoxAndSubject = 0;
			
			final Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);

			// On page 1 the cover box and subject are drawn once at pieceTop 0 only to measure
			// them; the white fill clears those pixels before any strip is encoded.
			if (this.currentPage == 1) {	// First Page => Decke drucken
				if (this.coverBox) {
					heightCoverBoxAndSubject = this.drawCoverBox(this.canvas, 0);
				}

				// Subject
				if (Tools.isNotEmpty(this.subject)) {
					// Adds the subject height plus marginSubject below the cover box height.
					heightCoverBoxAndSubject = heightCoverBoxAndSubject + this.drawSubject(this.canvas, 0, 0) + this.marginSubject;
				}
			}
			
			// By default the area spans x 72 to 1656 and y 75 to 2325; on page 1 its top moves
			// down by the measured cover box and subject height.
			final Rect textRect = new Rect(this.marginLeft, this.marginTop + heightCoverBoxAndSubject, this.width - this.marginRight, this.height - this.marginBottom);
			StaticLayout layout = new StaticLayout(textToDraw, textPaint, textRect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			
			Log.d("FaxEncoder.addTextPage: textRect.heigth = " + textRect.height() + ", heightCoverBoxAndSubject = " + heightCoverBoxAndSubject + ", layout.height() = " + layout.getHeight() + ", textLength = " + textLengthToDraw);

			if (layout.getHeight() > textRect.height()) {
				// First guess is proportional: 6000 characters laid out 4500 rows tall in a
				// 2250-row area try round(2250 / 4500 * 6000) = 3000 characters.
				textLengthToDraw = (int) Math.round(((float)textRect.height() / layout.getHeight() * textLengthToDraw));

				// cut back to the end of the previous word; the separating whitespace is skipped
				while (textToDraw.substring(0, textLengthToDraw - 1).matches("(?s).*\\s+")) {
					textLengthToDraw = textLengthToDraw - 1;
				}
				textLengthToDraw = textLengthToDraw - 1;
				// The (?s) flag lets . match line breaks, so only the end of a multi-line prefix
				// decides the match. Example: for "ab cd ef" with a guess of 7, the loops end at
				// 3, "ab" is drawn, and the next pass starts at "cd ef".
				while (textToDraw.substring(0, textLengthToDraw - 1).matches("(?s).*\\S+")) {
					textLengthToDraw = textLengthToDraw - 1;
				}
				textLengthToDraw = textLengthToDraw - 1;
				// The drawn text is the prefix up to textLengthToDraw - 1.
				layout = new StaticLayout(textToDraw.substring(0, textLengthToDraw - 1), textPaint, textRect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			}
			
			Log.d("FaxEncoder.addTextPage: textLength = " + textLengthToDraw + ", layout.height() = " + layout.getHeight()); 

			// If the guess still overflows, each pass backs off one more word and lays out again.
			while (layout.getHeight() > textRect.height()) {
				while (textToDraw.substring(0, textLengthToDraw - 1).matches("(?s).*\\s+")) {
					textLengthToDraw = textLengthToDraw - 1;
				}
				textLengthToDraw = textLengthToDraw - 1;
				while (textToDraw.substring(0, textLengthToDraw - 1).matches("(?s).*\\S+")) {
					textLengthToDraw = textLengthToDraw - 1;
				}
				textLengthToDraw = textLengthToDraw - 1;
				
				Log.d("FaxEncoder.addTextPage: length = " + textLengthToDraw);
				layout = new StaticLayout(textToDraw.substring(0, textLengthToDraw - 1), textPaint, textRect.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			}
			
			Log.d("FaxEncoder.addTextPage: textLength = " + textLengthToDraw  + ", layout.height() = " + layout.getHeight()); 
			
			// In test mode the page is only laid out and counted.
			if (totalPages != FaxEncoder.TOTAL_PAGES_TEST) {
				// Each page starts with the page header bytes, then one line record per pixel row.
				this.add(this.page);
				// With the defaults, strips start at page rows 0, 40, ..., 2360, 60 in all. Every
				// item is drawn at its page position minus i, and whatever falls outside the
				// 40-row strip is not on the bitmap.
				for (int i = 0; i < this.height ; i += this.pieceHeight) {
					for (int j = 0; j < this.listener.size(); j++) {
						// Progress is the strip's top as a percentage of page height: row 1200 of
						// 2400 reports 50, and the last strip reports 98.33.
						this.listener.get(j).onChange(this.currentPage, totalPages, (float) i / this.height * 100f);
					}
					Log.d("FaxEncoder.addTextPage: piece = " + i / this.pieceHeight);
				
					Log.d("FaxEncoder.addTextPage: pieceTop = " + i + ", textRect.top - i = " + (textRect.top - i));

					// The fill is needed because the strip bitmap still holds the previous strip
					// and the measuring draws.
					canvas.drawRect(new Rect(0, 0, this.image.getWidth(), this.image.getHeight()), paint);
					
					this.drawHeaderLine(this.canvas, this.currentPage, totalPages, i);
					if (this.currentPage == 1) {
						int heightCoverBox = 0;
						if (this.coverBox) {
							heightCoverBox = this.drawCoverBox(canvas, i);
						}
						
						// Subject
						if (Tools.isNotEmpty(this.subject)) {
							// The subject starts marginSubject rows below the cover box bottom, or
							// at marginSubject when there is no box.
							this.drawSubject(this.canvas, heightCoverBox + this.marginSubject, i);
						}
					}
					this.drawAd(this.canvas, i);
					
					canvas.save();
					// calculate x and y position where your text will be placed
					canvas.translate(textRect.left, textRect.top - i); // also x,y
					layout.draw(canvas);
					canvas.restore();
					
					this.encode(this.image, false, 0);
				}
			}

			// The remainder starts at textLengthToDraw while the drawn prefix ended one character
			// earlier, so that one character is skipped. When everything fit, textLengthToDraw
			// equals the length, the remainder is empty, and the loop ends.
			if (textLengthToDraw <= textToDraw.length()) {
				textToDraw = textToDraw.substring(textLengthToDraw);
			}
		}
	}
	
	/**
	 * Puts one picture, scaled and centred, on its own page; in test mode it only counts the page.
	 * A null uri adds no page.
	 */
	public void addPicture(final Context context, final Uri uri, final int totalPages) throws Exception {
		if (uri == null) { 
			return;
		}
		
		Log.d("FaxEncoder.addPicture: uri = " + uri + ", totalPages = " + totalPages);
		this.currentPage = this.currentPage + 1;
		if (totalPages != FaxEncoder.TOTAL_PAGES_TEST) {
			final Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			
			int heightCoverBoxAndSubject = 0;
			if (this.currentPage == 1) {	// First Page => Decke drucken
				if (this.coverBox) {
					heightCoverBoxAndSubject = this.drawCoverBox(this.canvas, 0);
				}
	
				// Subject
				if (Tools.isNotEmpty(this.subject)) {
					heightCoverBoxAndSubject = heightCoverBoxAndSubject + this.drawSubject(this.canvas, 0, 0) + this.marginSubject; 
				}
			}
			final BitmapFactory.Options opts = new BitmapFactory.Options();
	        // The first decode reads only outWidth and outHeight, without allocating pixels. The
	        // stream is then consumed, so a second stream is opened for the real decode.
	        opts.inJustDecodeBounds = true;
	        opts.inPurgeable =true;
	        opts.inInputShareable =true;
			final InputStream boundsStream = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(boundsStream, null, opts);
			} finally {
				if (boundsStream != null) {
					boundsStream.close();
				}
			}
			final int picWidth = opts.outWidth;
			final int picHeight = opts.outHeight;

			Log.d("FaxEncoder.addPicture: imageWidth = " + this.width + ", imageHeight = " + this.height);
			Log.d("FaxEncoder.addPicture: picWidth = " + picWidth + ", picHeight = " + picHeight);
			final int innerWidth = this.width - this.marginLeft - this.marginRight;
			// innerHeight leaves out the measured cover box and subject, so a first-page picture
			// fits below them.
			final int innerHeight = this.height - heightCoverBoxAndSubject - this.marginTop - this.marginBottom;
			Log.d("FaxEncoder.addPicture: innerWidth = " + innerWidth + ", innerHeight = " + innerHeight);
			
			float picResolutionX = 0f;
			float picResolutionY = 0f;
			float scaleX;
			float scaleY;
			float scale;
			int newPicWidth;
			int newPicHeight;
			
			// EXIF resolution is read only on API 24 and above; below that, both values stay 0 and
			// the fit-to-area branch is taken.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Build.VERSION_CODES.N = 24
				picResolutionX = (float)Tools.getExifInfoDouble(context, uri, "XResolution");
				picResolutionY = (float)Tools.getExifInfoDouble(context, uri, "YResolution");
				
				Log.d("FaxEncoder.addPicture: picResolutionX = " + picResolutionX + ", picResolutionY = " + picResolutionY);
			}
			
			// With a resolution, the size in page pixels is pixels times page resolution over
			// picture resolution. 1000 px at 72 gives 209/72*1000 ≈ 2903, wider than 1584, so it
			// is fitted to the area; at 300 it gives about 697 and is drawn at that size.
			if (picResolutionX > 0f) {
				final float picWidthRes = ((this.resolutionX / picResolutionX) * picWidth);
				final float picHeightRes = ((this.resolutionY / picResolutionY) * picHeight);
				Log.d("FaxEncoder.addPicture.dpi: picWidthRes = " + picWidthRes + ", picHeightRes = " + picHeightRes);
				if ((picWidthRes > innerWidth) || (picHeightRes > innerHeight)) {
					scaleX = picWidth / (float) innerWidth;
					scaleY = picHeight / (float) innerHeight;
					// The larger shrink ratio makes both sides fit and keeps the aspect ratio.
					scale = Math.max(scaleX, scaleY);
					newPicWidth = (int)(picWidth / scale);
					newPicHeight = (int)(picHeight / scale);
					
				} else {
					scaleX = (picWidthRes) / picWidth;
					scaleY = picHeightRes / picHeight;
					// Here scale is the enlargement ratio, e.g. 209/300 ≈ 0.70; it only feeds
					// inSampleSize below.
					scale = Math.max(scaleX, scaleY);
					newPicWidth = Math.round(picWidthRes);
					newPicHeight = Math.round(picHeightRes);
				}
			} else {
				// Example: 4000 x 3000 into 1584 x 2250 gives scaleX 2.525, scaleY 1.333, scale
				// 2.525, and a result of 1584 x 1188.
				scaleX = picWidth / (float) innerWidth;
				scaleY = picHeight / (float) innerHeight;
				scale = Math.max(scaleX, scaleY);
				newPicWidth = (int)(picWidth / scale);
				newPicHeight = (int)(picHeight / scale);
			
			}
			
			Log.d("FaxEncoder.addPicture: scaleX = " + scaleX + ", scaleY = " + scaleY + ", scale = " + scale);
			
			// Bild verkleinern
	        opts.inJustDecodeBounds = false;
	        // Subsamples while decoding to save memory, e.g. round(2.525) = 3; values of 1 or less
	        // decode at full size. The final size is set by drawing into rectDst, not by this.
	        opts.inSampleSize = Math.round(scale);
	        
	        final InputStream pictureStream = context.getContentResolver().openInputStream(uri);
	        final Bitmap bmp;
	        try {
	        	bmp = BitmapFactory.decodeStream(pictureStream, null, opts);
	        } finally {
	        	if (pictureStream != null) {
	        		pictureStream.close();
	        	}
	        }
	        if (bmp == null) {
				final String message = String.format("Error decoding image file \"%s\"", uri.toString());
				throw new BoxToGoException("FaxEncoder.addPicture.decodeImageFile", message);
			}

	        final long avgBrightness = DitherFloydSteinberg.avgBrightness(bmp, 500000);
	        Log.d("FaxEncoder.addPicture: avgBrightness = " + avgBrightness);
	        
	        Log.d("FaxEncoder.addPicture: Nach Sampling picWidth = " + opts.outWidth + ", picHeight = " + opts.outHeight);
			Log.d("FaxEncoder.addPicture: Soll: picWidth = " + newPicWidth + ", picHeight = " + newPicHeight);

			// left, top: Startkoordinaten des Bildes bei eingehaltenen Rändern
			final int left = ((innerWidth - newPicWidth) / 2) + this.marginLeft;
			// Centres the picture in the area: 1584 x 1188 with no cover box gets left 72 and top
			// (2250 - 1188) / 2 + 75 = 606.
			final int top = ((innerHeight - newPicHeight) / 2) + this.marginTop + heightCoverBoxAndSubject;
			
			Log.d("FaxEncoder.addPicture: left = " + left + ", top = " + top + ", picWidth = " + newPicWidth + ", picHeight = " + newPicHeight);
			
			// The whole decoded bitmap is the source, and drawBitmap scales it to rectDst.
			final Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			this.add(this.page);
			for (int i = 0; i < this.height ; i += this.pieceHeight) {
				for (int j = 0; j < this.listener.size(); j++) {
					this.listener.get(j).onChange(this.currentPage, totalPages, (float) i / this.height * 100f);
				}
				Log.d("FaxEncoder.addPicture: piece = " + i / this.pieceHeight);
				
				canvas.drawRect(new Rect(0, 0, this.image.getWidth(), this.image.getHeight()), paint);
				this.drawHeaderLine(this.canvas, this.currentPage, totalPages, i);
				if (this.currentPage == 1) {	// first page: cover box and subject
					int heightCoverBox = 0;
					if (this.coverBox) {
						heightCoverBox = this.drawCoverBox(this.canvas, i);
					}
					
					// Subject
					if (Tools.isNotEmpty(this.subject)) {
						this.drawSubject(this.canvas, heightCoverBox + this.marginSubject, i);
					}
				}

				this.drawAd(this.canvas, i);
				
				// Shifted up by i, so each strip receives only the picture rows that fall inside
				// it.
				final Rect rectDst = new Rect(left, top - i, left + newPicWidth, (top - i) + newPicHeight);
				Log.d("FaxEncoder.addPicture: pieceTop = " + i + ", rectDst = " + rectDst);
				this.canvas.drawBitmap(bmp, rectSrc, rectDst, new Paint());

				// Pictures are encoded with dithering based on the whole picture's average
				// brightness; text pages are encoded without it.
				this.encode(this.image, true, avgBrightness);
			}
			// Called after the last strip; bmp cannot be drawn afterwards.
			bmp.recycle();	// Free the native object associated with this bitmap.
		}		
	}
	
	/**
	 * Appends the footer, encodes whatever is left in byteList (any size, so only this last chunk
	 * may carry padding), and returns the complete text. byteList is not cleared here, so this
	 * call belongs after the last page.
	 */
	public String toBase64Code() {
		this.addFooter();
		final byte[] byteArray = ByteListToByteArray(this.byteList);
		base64.append(Base64.encodeToString(byteArray, false));
		return base64.toString();		
	}

	public FaxEncoder(final Context context) {
		this.context = context;
		this.listener = new ArrayList<FaxProgressListener>(); 
		// Field initialisers run before this body, so the strip bitmap gets the default 1728 x 40.
		// RGB_565 stores colour without alpha.
		this.image = Bitmap.createBitmap(this.width, this.pieceHeight, Bitmap.Config.RGB_565);
		this.canvas = new Canvas(this.image);
		this.byteList = new ArrayList<Byte>();
		this.base64 = new StringBuilder("");
		this.addHeader();
		Log.d("FaxEncoder.Constructor: width = " + this.width 
							+ ", height = " + this.height
							+ ", textSize = " + this.textSize
							+ ", marginLeft = " + this.marginLeft 
							+ ", marginTop = " + this.marginTop);
		Log.d("FaxEncoder.Constructor: maxHeapSize = " + Runtime.getRuntime().maxMemory() / 1024L / 1024L + " MB");
	}
	
	/**
	 * Appends white extra zero bits (16 at a time), pads the line to a byte boundary, then writes
	 * the line record height times.
	 */
	private void endOfLine(int white, int height) {
		for (; white >= 16; white -= 16) {
			huffCode(16, 0);
		}
		if (white > 0) {
			huffCode(white, 0);
		}
		// Pads to the byte boundary: a line whose codes end at bitPos 12 gets 4 zero bits,
		// completing its second byte; at a multiple of 8 nothing is added.
		final int bits = 8 - (this.bitPos & 7);
		if (bits != 8) {
			huffCode(bits, 0);
		}	
		int margin = this.huffCode.size();
		for (int h = 1; h <= height; h++) {
			// Lines over 216 bytes get a 0x00 marker followed by the length as two bytes, low byte
			// first (300 gives 00 2C 01); shorter lines get a single length byte.
			if (margin > 216) {							    /* header information */
				this.add((byte)0x00);
				this.add((byte)(margin & 0x00FF));
				this.add((byte)((margin >> 8) & 0x00FF));
			} else {
				this.add((byte)(margin & 0x00FF));
			}
			this.add(this.huffCode);
		}
	}
	

	/**
	 * Appends the top blen bits of bcode to the line's bit stream. mod is the pending count plus
	 * blen; it reaches at most 23 because blen is at most 16 here, so a call completes at most two
	 * bytes.
	 */
	private void huffCode(final int blen, final int bcode) {
		final int xcode = bcode >> (16 - blen);
		final int acode = (this.actByte << blen) | xcode;
		final int mod = (this.bitPos & 7) + blen;

		if (mod > 15) {
			// Shifts so the oldest pending bit lands on bit 23; bits 23-16 and 15-8 are then the
			// two completed bytes.
			final int obyte = acode << (8 - (mod & 7));
			// revByte reads only the low 8 bits, so already-written bits left above them in acode
			// drop out.
			this.huffCode.add(revByte(obyte >> 16) & 0x00FF);
			this.huffCode.add(revByte(obyte >> 8) & 0x00FF);
		} else if (mod > 7) {
			// Example: 6 pending bits and a 5-bit code give mod 11. acode is shifted left by 8 - 3
			// = 5, its upper byte is emitted, and 3 bits stay pending.
			final int obyte = acode << (8 - (mod & 7));
			this.huffCode.add(revByte(obyte >> 8) & 0x00FF);
		}
		this.bitPos = this.bitPos + blen;
		this.actByte = acode & 0x00FF;
	}
		
	/**
	 * Picks the table by colour. Runs of 64 or more emit a make-up code and then a terminating
	 * code for the remainder: a run of 130 uses entry 63+2 and then entry 2; a white run of 1728
	 * uses entry 90 and then entry 0.
	 */
	private void codeRun(final boolean isWhite, final int xcnt) {
		final int Table[][] = isWhite ? this.whiteTable : this.blackTable;
		final int idx = xcnt;

		if (idx >= 64) {
			final int skip = idx >> 6;
			final int line = Table[skip + 63][0];
			final int code = Table[skip + 63][1];
			huffCode(line, code);
			final int skip1 = idx - (skip << 6);
			final int line1 = Table[skip1][0];
			final int code1 = Table[skip1][1];
			huffCode(line1, code1);
		} else {
			final int line = Table[idx][0];
			final int code = Table[idx][1];
			huffCode(line, code);
		}
	}
	
	/**
	 * Averages the red, green and blue bytes and ignores alpha: 0xFF808080 averages 128 and is
	 * white, while 0xFF7F7F7F averages 127 and is black.
	 */
	private boolean isWhitePixel(final int pixel) {
		int r = 0;
		int g = 0;
		final int b = pixel & 0x000000FF;
		g = (pixel >> 8) & 0x000000FF;
		r = (pixel >> 16) & 0x000000FF;
		final int value = (r + g + b) / 3;
		
		return (value > 127) ? true : false; 
	}

	private void encodeLine(final int pixels[], final int width, final int line) {
		// A line always opens with a white run; if the first pixel is black, a white run of 0 is
		// coded first. Example: W W B B B W codes white 2, black 3, white 1.
		boolean isWhite = true;
		int cnt = 0;
	    for (int i = 0; i < width; i++) {
	    	final int pixel = pixels[line * width + i];
	    	final boolean currentPixelIsWhite = this.isWhitePixel(pixel);
	    	if (isWhite == currentPixelIsWhite) {
		    	cnt = cnt + 1;
	    	} else {
	    		this.codeRun(isWhite, cnt);
	    		cnt = 1;
	    		isWhite = currentPixelIsWhite;
	    	}
	    }
	    // Codes the run still open at the line end; a zero width codes nothing.
	    if (cnt != 0) {
	    	this.codeRun(isWhite, cnt);
	    }
	}

	/**
	 * Mirrors the low 8 bits, e.g. 0x78 (01111000) becomes 0x1E (00011110), so the first coded bit
	 * of each byte ends up in its least significant bit.
	 */
	private int revByte(final int b) {
		int rev = 0;
		if ((b & 0x01) > 0) {
			rev = rev | 0x80;
		}
		if ((b & 0x02) > 0) {
			rev = rev | 0x40;
		}
		if ((b & 0x04) > 0) {
			rev = rev | 0x20;
		}
		if ((b & 0x08) > 0) {
			rev = rev | 0x10;
		}
		if ((b & 0x10) > 0) {
			rev = rev | 0x08;
		}
		if ((b & 0x20) > 0) {
			rev = rev | 0x04;
		}
		if ((b & 0x40) > 0) {
			rev = rev | 0x02;
		}
		if ((b & 0x80) > 0) {
			rev = rev | 0x01;
		}
		return rev;
	}
	
}
