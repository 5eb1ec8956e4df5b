/*
 * Stand-in for the screenshot helper library that no registry serves (the app also calls it as
 * lib.screenshot.util.ScreenshotHelper, screenshot.capture.util.ScreenshotHelper and the obfuscated
 * a.a.a.a_2; all callers now use this class). Only the members the app calls: draws a View into a
 * Bitmap and saves a Bitmap as a PNG file.
 */
package lib.screenshot.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotHelper {

	private static final ScreenshotHelper INSTANCE = new ScreenshotHelper();

	public static ScreenshotHelper getInstance() {
		return INSTANCE;
	}

	/** Draws the view, at its laid-out size, into a new bitmap. */
	public Bitmap capture(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves the bitmap as the PNG file prefix_time.png in the app's pictures folder (its files
	 * folder when there is none) and returns the file.
	 */
	public File saveBitmap(Context context, Bitmap bitmap, String prefix) throws IOException {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
			dir = context.getFilesDir();
		File file = new File(dir, prefix + "_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException("PNG compression failed");
		}
		return file;
	}
}
