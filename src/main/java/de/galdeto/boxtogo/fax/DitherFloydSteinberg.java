/*
 * Turns an ARGB pixel array into pure black and white with Floyd-Steinberg error diffusion,
 * scanning rows in alternating directions. process walks the rows. DitherDirection quantizes one
 * row against the brightness threshold and spreads each pixel's error into a current-row buffer
 * and a next-row buffer, which are swapped after each row. avgBrightness samples random pixels of
 * a bitmap to estimate that threshold.
 */
package de.galdeto.boxtogo.fax;

import android.graphics.Bitmap;

import java.util.Random;

public class DitherFloydSteinberg {
	private long avgBrightness = 128;

	public long getavgBrightness() {
		return this.avgBrightness;
	}

	public void setavgBrightness(long threshold) {
		this.avgBrightness = threshold;
	}

	private int QuantizeColor(int color)
	{
		// Clamps to 0..255 first because carried error can push a value out of byte range; with
		// threshold 128, 200 becomes 255 and 128 becomes 0.
		int qc = Math.min(Math.max(color, 0), 255) > avgBrightness ? 255 : 0;

		return qc;
	}

	private void DitherDirection(int[] pixels, int y, int imgWidth, int[] error_nw, int[] error_ne, int dir)
	{
		// set next row to 0
		for (int i=0; i < imgWidth; i++) error_ne[i] = 0;

		int x;
		int end;
		if (dir > 0) {
			x = 0;
			end = imgWidth;
		} else {
			x = imgWidth - 1;
			end = -1;
		}

		for (; x != end ; x += dir)
		{
			int pixel = (y * imgWidth) + x;
			int rgb = pixels[pixel];
			int color = decode(rgb) + error_nw[x];
			int quant = QuantizeColor(color);
			pixels[pixel] = encode(quant);

			int err = color - quant;

			// Weights are 5/16 below, 7/16 ahead, 1/16 below-ahead and 3/16 below-behind; compound
			// assignment truncates to int, so an error of -55 adds -24 ahead.
			error_ne[x] += 0.3125 * err;

			if (( x + dir >= 0 ) && (x + dir < imgWidth))
			{
				error_nw[x + dir] += 0.4375 * err;
				error_ne[x + dir] += 0.0625 * err;
			}

			if (( x - dir >= 0 ) && (x - dir < imgWidth))
			{
				error_ne[x - dir] += 0.1875 * err;
			}
		}
	}

	public static long avgBrightness(Bitmap bitmap, int pixels)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Random r = new Random();
		long sum = 0;

		for (int i=0; i < pixels; i++) {
			int x = r.nextInt(width);
			int y = r.nextInt(height);
			int color = bitmap.getPixel(x, y);

			sum += decode(color);
		}

		long average = sum / pixels;

		return average;
	}

	public void process(int[] pixels, int imgWidth, int start, int end)
	{
		int dir = 1;
		int[] error_nw = new int[imgWidth];
		int[] error_ne = new int[imgWidth];

		for (int i=0; i < imgWidth; i++)
		{
			error_ne[i] = error_nw[i] = 0;
		}

		// end is inclusive, and pixels are row-major with imgWidth pixels per row.
		for (int row = start; row <= end; row++)
		{
			DitherDirection(pixels, row, imgWidth, error_nw, error_ne, dir);

			dir = dir > 0 ? -1 : 1;//switch the direction

			// swap the error buffers
			int[] temp = error_nw;
			error_nw = error_ne;
			error_ne = temp;
		}
	}

	/**
	 * Gray level is the plain mean of red, green and blue, ignoring alpha; 0xFF102030 gives
	 * (16+32+48)/3 = 32.
	 */
	public static int decode(int color)
	{
		float r = (color >> 16) & 0xFF;
		float g = (color >> 8) & 0xFF;
		float b = (color) & 0xFF;

		return (int)((r + g + b) / 3.0f);
	}

	int encode(int v)
	{
		return 0xFF << 24 | (v << 16) | (v << 8) | v;
	}
}
