/*
 * Checks YuvFrameRenderer.convertYuvToArgb by converting tiny frames and reading the ARGB ints it
 * leaves in renderer.pixels, covering the colour conversion, clamping, and samples that lie past
 * the end of a plane.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvFrameRendererTest {
    final Surface surface = new Surface(new SurfaceTexture(0));

    /**
     * Converts one 1 by 1 pixel on a fresh renderer.
     */
    int convertOne(int y, int u, int v) {
        YuvFrameRenderer renderer = new YuvFrameRenderer(surface, 1, 1);
        renderer.convertYuvToArgb(new byte[]{(byte) y}, new byte[]{(byte) u}, new byte[]{(byte) v}, 1, 1, 1);
        return renderer.pixels[0];
    }

    @Test
    public void convertsWithBt601Coefficients() {
        // Y 100, U 150, V 100 gives opaque 0xFF356F8E.
        assertEquals(0xFF356F8E, convertOne(100, 150, 100));
    }

    @Test
    public void clampsEachChannel() {
        // R and B overflow to 255 while G stays inside.
        assertEquals(0xFFFF7DFF, convertOne(255, 255, 255));
        // Zero luma with neutral chroma clamps to opaque black.
        assertEquals(0xFF000000, convertOne(0, 128, 128));
    }

    @Test
    public void samplesPastAPlaneEndAreBlack() {
        YuvFrameRenderer renderer = new YuvFrameRenderer(surface, 4, 1);
        // Luma for three pixels; chroma, two samples apart, reaches only the first two.
        byte[] y = {100, 100, 100};
        renderer.convertYuvToArgb(y, new byte[]{(byte) 150, 0}, new byte[]{100, 0}, 4, 4, 2);
        // The first two pixels match convertOne(100, 150, 100); the two past the luma data are
        // black.
        assertArrayEquals(new int[]{0xFF356F8E, 0xFF356F8E, 0xFF000000, 0xFF000000}, renderer.pixels);
    }
}
