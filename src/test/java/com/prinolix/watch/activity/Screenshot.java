/*
 * Saves a picture of a view: it draws the view into a new bitmap of the view's size and writes it
 * as a PNG named after the caller's label.
 */
package com.prinolix.watch.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a window's decor view into target/screenshots/NAME.png (under GraphicsMode NATIVE). */
final class Screenshot {
    static void save(View decor, String name) throws IOException {
        // A view not yet laid out has zero width or height, and createBitmap rejects that with an
        // exception.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
