/*
 * Captures an activity's whole window into PNG tile files and rebuilds one bitmap from them. take
 * draws the root view tile by tile into a single reused bitmap, saving each tile to a temp file,
 * and shrinks tiles on out-of-memory; get decodes them back in the same order, and clear deletes
 * them.
 */
package com.garbero.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Screenshot implements Serializable {

	private static final long serialVersionUID = -5715713639640167236L;
	
	/**
	 * Tile files in row-major order; get relies on this order to place each one.
	 */
	List<File> files = new ArrayList<File>();
	
	int width, height;
	
	private Screenshot() { }
	
	public static Screenshot take(Activity activity, File directory) throws IOException {
		View v = activity.getWindow().getDecorView().getRootView();
		int cropWidth  = v.getWidth();
		int cropHeight = v.getHeight();
		
		Screenshot screenshot = new Screenshot();
		screenshot.width = v.getWidth();
		screenshot.height = v.getHeight();
				
		// on out of memory, retry with smaller tiles
		while (true) {
			try {
				// Removes tiles written by an attempt that ran out of memory before retrying.
				for (File f : screenshot.files) f.delete();
				screenshot.files.clear();
				Bitmap b = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				
				// Tile counts round up so edge pixels are covered, and files are stored row by row.
				// For example, a 480x800 view with 240x400 tiles gives four files.
				for (int i = 0; i < (v.getHeight() + cropHeight - 1) / cropHeight; i++) {
					for (int j = 0; j < (v.getWidth() + cropWidth - 1) / cropWidth; j++) {
						
						c.save();
						c.translate(-j * cropWidth, -i * cropHeight);
						v.draw(c);
						c.restore();
						
						File file = File.createTempFile("scr", null, directory);
						FileOutputStream out = new FileOutputStream(file);
						try {
							b.compress(Bitmap.CompressFormat.PNG, 100, out);
						} finally {
							out.close();
						}
						
						screenshot.files.add(file);
					}
				}
				
				b.recycle();
				
				return screenshot;
			}
			catch (OutOfMemoryError e) {
				// Gives up once a tile is under 16 pixels, else halves the longer side: a failing
				// 480x800 tile becomes 480x400, then 240x400.
				if (cropWidth * cropHeight < 16) throw e;
				if (cropWidth > cropHeight) cropWidth /= 2;
				else cropHeight /= 2;
			}			
		}		
	}
	
	public Bitmap get() {
		// Tile size is not stored, so it is read back from the first file's dimensions.
		Bitmap b = BitmapFactory.decodeFile(files.get(0).getAbsolutePath());
		int cropWidth  = b.getWidth();
		int cropHeight = b.getHeight();
		b.recycle();
		b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		
		int counter = 0;
		
		for (int i = 0; i < (height + cropHeight - 1) / cropHeight; i++) {
			for (int j = 0; j < (width + cropWidth - 1) / cropWidth; j++, counter++) {
				Bitmap piece = BitmapFactory.decodeFile(files.get(counter).getAbsolutePath());
				c.drawBitmap(piece, j * cropWidth, i * cropHeight, p);
				piece.recycle();
			}
		}
		
		return b;
		
	}
	
	public void clear() {
		for (File f : files) f.delete();
		files.clear();
		width  = 0;
		height = 0;
	}

}
