/*
 * Checks ImageResizer's two entry points: scaling an in-memory Bitmap so that one chosen side hits
 * its target, and decoding a file and scaling it either by the image's orientation or by an
 * explicit ResizeMode. The png helper writes blank ARGB_8888 images of a known size into a JUnit
 * temporary folder, so each file case starts from exact pixel dimensions. A null bitmap and a file
 * that does not exist are both expected to give null rather than throw.
 */
package ralrano.core.imgresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import ralrano.core.imgresizer.opers.ResizeMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageResizerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file is named after its size, so two calls with the same size in one test would clash,
     * since TemporaryFolder.newFile throws when the file already exists.
     */
    private File png(int w, int h) throws Exception {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        File f = tmp.newFile(w + "x" + h + ".png");
        FileOutputStream out = new FileOutputStream(f);
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    @Test
    public void bitmapIsScaledToTheChosenSideKeepingItsRatio() {
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // FIT_TO_WIDTH only uses the width target: 400x200 scaled by 100/400 = 0.25 gives 100x50,
        // and the height bound 300 plays no part.
        Bitmap w = ImageResizer.resize(src, 100, 300, ResizeMode.FIT_TO_WIDTH);
        assertEquals(100, w.getWidth());
        assertEquals(50, w.getHeight());
        // FIT_TO_HEIGHT scales by 300/200 = 1.5 to 600x300, well past the width bound 100, so the
        // mode fixes one side and does not fit a box.
        Bitmap h = ImageResizer.resize(src, 100, 300, ResizeMode.FIT_TO_HEIGHT);
        assertEquals(600, h.getWidth());
        assertEquals(300, h.getHeight());
        assertNull(ImageResizer.resize((Bitmap) null, 1, 1, ResizeMode.FIT_TO_WIDTH));
    }

    @Test
    public void fileIsFittedByItsOrientation() throws Exception {
        // With no mode, a landscape file is fitted to the width: 1600x1200 times 640/1600 = 0.4
        // gives 640x480.
        Bitmap landscape = ImageResizer.resize(png(1600, 1200), 640, 960);
        assertEquals(640, landscape.getWidth());
        assertEquals(480, landscape.getHeight());
        // A portrait file is fitted to the height instead: 1200x1600 times 960/1600 = 0.6 gives
        // 720x960.
        Bitmap portrait = ImageResizer.resize(png(1200, 1600), 640, 960);
        assertEquals(720, portrait.getWidth());
        assertEquals(960, portrait.getHeight());
        // An explicit mode overrides orientation: 300x100 times 90/100 = 0.9 gives 270x90, even
        // though the image is landscape.
        Bitmap fitted = ImageResizer.resize(png(300, 100), 90, 90, ResizeMode.FIT_TO_HEIGHT);
        assertEquals(270, fitted.getWidth());
        assertEquals(90, fitted.getHeight());
        assertNull(ImageResizer.resize(new File(tmp.getRoot(), "missing.jpg"), 10, 10));
    }
}
