package de.galdeto.boxtogo.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code symbol: a square grid of dark and light modules. The encoding is done by the ZXing
 * core library.
 */
public class QrCode {

	/**
	 * Error correction level of a symbol.
	 */
	public enum Ecc {
		LOW(ErrorCorrectionLevel.L);

		private final ErrorCorrectionLevel level;

		Ecc(ErrorCorrectionLevel level) {
			this.level = level;
		}
	}

	private final ByteMatrix modules;

	private QrCode(ByteMatrix modules) {
		this.modules = modules;
	}

	/**
	 * Encodes the text in the smallest symbol that holds it at the given level. Text that
	 * ISO-8859-1 can't hold is encoded as UTF-8.
	 *
	 * @throws IllegalArgumentException if the text is too long for any symbol
	 */
	public static QrCode encodeText(String text, Ecc ecl) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
			hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
		}
		try {
			return new QrCode(Encoder.encode(text, ecl.level, hints).getMatrix());
		} catch (WriterException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Draws the symbol black on white, each module as a square of scale pixels, with a light
	 * margin of border modules on each side.
	 */
	public Bitmap toImage(int scale, int border) {
		int size = (modules.getWidth() + border * 2) * scale;
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = isDark(x / scale - border, y / scale - border) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		return bitmap;
	}

	private boolean isDark(int x, int y) {
		return x >= 0 && y >= 0 && x < modules.getWidth() && y < modules.getHeight() && modules.get(x, y) == 1;
	}
}
