/*
 * Converts YUV 4:2:0 frames to ARGB and draws them onto a Surface. The constructor allocates one
 * Bitmap and one pixel array that every render call reuses, so concurrent calls would share the
 * same buffers. render fills the array through convertYuvToArgb, copies it into the bitmap and
 * posts it on a locked canvas. release recycles the bitmap, after which render can no longer draw
 * it.
 */
package app.stream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.Surface;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class YuvFrameRenderer {
   public static final YuvFrameRenderer.Companion Companion = new YuvFrameRenderer.Companion(null);
   public final Surface surface;
   public final int width;
   public final int height;
   public final Bitmap bitmap;
   public final int[] pixels;

   public YuvFrameRenderer(Surface surface, int width, int height) {
      super();
      Intrinsics.checkNotNullParameter(surface, "surface");
      this.surface = surface;
      this.width = width;
      this.height = height;
      Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Intrinsics.checkNotNullExpressionValue(frameBitmap, "createBitmap(...)");
      this.bitmap = frameBitmap;
      // One int per pixel in row-major order with no padding; 640x480 gives 307200 entries.
      this.pixels = new int[width * height];
   }

   public final void release() {
      try {
         this.bitmap.recycle();
      } catch (Exception releaseError) {
         Log.e("YuvFrameRenderer", "Error releasing bitmap", releaseError);
      }
   }

   /**
    * Any exception from conversion, locking or drawing is logged and that frame is dropped.
    */
   public final void render(byte[] yPlane, byte[] uPlane, byte[] vPlane, int yStride, int uvStride, int uvPixelStride, int rotation) {
      Intrinsics.checkNotNullParameter(yPlane, "yPlane");
      Intrinsics.checkNotNullParameter(uPlane, "uPlane");
      Intrinsics.checkNotNullParameter(vPlane, "vPlane");

      try {
         this.convertYuvToArgb(yPlane, uPlane, vPlane, yStride, uvStride, uvPixelStride);
         // Locking with null covers the whole surface; the finally below always posts it, since a
         // locked canvas left unposted blocks later locks.
         Canvas canvas = this.surface.lockCanvas(null);

         try {
            // Passes width as the row stride because pixels is packed with no row padding.
            this.bitmap.setPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
            // Rotations of 180 and 270 both draw the bitmap turned 180 degrees about the canvas
            // centre; every other value draws it unturned.
            if (rotation != 180 && rotation != 270) {
               canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
            } else {
               canvas.save();
               canvas.rotate(180.0F, canvas.getWidth() / 2.0F, canvas.getHeight() / 2.0F);
               canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
               canvas.restore();
            }
         } finally {
            this.surface.unlockCanvasAndPost(canvas);
         }
      } catch (Exception renderError) {
         Log.e("YuvFrameRenderer", "Error rendering frame", renderError);
      }

   }

   // Converts the Y, U and V planes to opaque ARGB pixels (BT.601 coefficients); out-of-range samples become black.
   public final void convertYuvToArgb(byte[] yPlane, byte[] uPlane, byte[] vPlane, int yStride, int uvStride, int uvPixelStride) {
      int pixelIndex = 0;
      int row = 0;

      for(int rows = this.height; row < rows; ++row) {
         int col = 0;

         for(int cols = this.width; col < cols; ++col) {
            // Each chroma sample covers a 2x2 block of pixels; at row 3, col 5 with uvStride 320
            // and uvPixelStride 2, uvIndex is 1*320 + 2*2 = 324.
            int yIndex = row * yStride + col;
            int uvIndex = row / 2 * uvStride + col / 2 * uvPixelStride;
            // A short plane, for example one trimmed of its final row padding, fails this check
            // and yields black instead of an index error.
            if (yIndex < yPlane.length && uvIndex < uPlane.length && uvIndex < vPlane.length) {
               // Masking with 255 reads the byte as unsigned; a Y of 235 with U and V of 128 gives
               // y 219 and u, v 0, so R = G = B = (int) 254.9 = 254.
               int y = (yPlane[yIndex] & 255) - 16;
               int u = (uPlane[uvIndex] & 255) - 128;
               int v = (vPlane[uvIndex] & 255) - 128;
               int R = RangesKt.coerceIn((int)(1.164F * y + 1.596F * v), 0, 255);
               int G = RangesKt.coerceIn((int)(1.164F * y - 0.392F * u - 0.813F * v), 0, 255);
               int B = RangesKt.coerceIn((int)(1.164F * y + 2.017F * u), 0, 255);
               // Alpha is forced to 0xFF so every pixel is opaque.
               int argb = 0xFF000000 | R << 16 | G << 8 | B;
               this.pixels[pixelIndex++] = argb;
            } else {
               this.pixels[pixelIndex++] = Color.BLACK;
            }
         }
      }

   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
