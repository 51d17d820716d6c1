/*
 * Bitmap helpers: a two-pass box blur drawn at an offset, a brightness shift in HSV space, and
 * scaling of a drawable to a given width with its aspect ratio kept.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

public class GraphicsHelper {

	/**
	 * Scales the source to width x height, box-blurs it with the given radius and draws it at
	 * (x, y) on a transparent bitmap of width + x by height + y.
	 */
	public static Bitmap blur(Context context, Bitmap source, int radius, int width, int height, int x, int y) {
		// The blur runs on the scaled copy, so its cost depends on width × height, not on the
		// source size.
		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		// The first pass blurs each row: it walks along with step 1, and each row starts width
		// pixels after the one before. The second call swaps the roles, so each column is walked
		// with step width, and the columns start 1 apart. A horizontal pass followed by a vertical
		// one gives a square box blur.
		boxBlur(pixels, width, height, radius, 1, width);
		boxBlur(pixels, height, width, radius, width, 1);
		// The new ARGB_8888 bitmap starts fully transparent, so the x columns on the left and the
		// y rows at the top stay transparent.
		Bitmap result = Bitmap.createBitmap(width + x, height + y, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, x, y, width, height);
		return result;
	}

	/**
	 * One pass along each line: step walks a line, lineStep moves to the next one.
	 */
	private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
		// The line is copied out first, so each average uses the original pixels and not values
		// this pass has already blurred.
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				line[i] = pixels[l * lineStep + i * step];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped to the line. For example, with radius 2, pixel 0 averages
				// pixels 0..2 (n = 3), while an inner pixel averages 5. n is never 0, because the
				// window always contains pixel i.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
					a += Color.alpha(line[k]);
					r += Color.red(line[k]);
					g += Color.green(line[k]);
					b += Color.blue(line[k]);
				}
				// Alpha, red, green and blue are averaged separately, with integer division. For
				// example, alphas 255, 255 and 0 average to 170.
				pixels[l * lineStep + i * step] = Color.argb(a / n, r / n, g / n, b / n);
			}
		}
	}

	/**
	 * Shifts the colour's brightness (HSV value) by change, kept within 0..1; alpha stays.
	 */
	public static int getHsvChange(int color, float change) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// For example, value 0.9 with change 0.2 is clamped to 1, and value 0.1 with change -0.3
		// is clamped to 0. Hue and saturation are kept.
		hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + change));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/**
	 * The drawable resource as a bitmap of the given width, its aspect ratio kept.
	 */
	public static Bitmap getScaledBitmap(int resId, int width) {
		Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), resId);
		// Multiplying before dividing keeps precision. For example, a 200×100 resource at width 50
		// gives height 25. A 1000×1 resource at width 10 would give 0, so the height is raised to
		// 1.
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
