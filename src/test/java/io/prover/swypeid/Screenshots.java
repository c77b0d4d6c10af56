/*
 * Renders a view into an ARGB_8888 bitmap of the view's size, writes that bitmap as a PNG
 * (creating parent folders), then checks the bitmap is not blank by counting its distinct colours.
 */
package io.prover.swypeid;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Draws a view (normally the decor view) into a bitmap and writes a PNG. Needs @GraphicsMode(NATIVE). */
final class Screenshots {
    private Screenshots() {}

    static File save(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Set<Integer> colours = new HashSet<>();
        // Sampling every fourth pixel in each direction keeps the count cheap; more than five
        // distinct colours is taken as drawn content, so an empty or single-colour view fails.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) colours.add(bitmap.getPixel(x, y));
        }
        assertTrue("real pixels, not a blank bitmap: " + colours.size() + " colours", colours.size() > 5);
        return png;
    }
}
