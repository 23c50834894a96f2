package app.stream;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the video encoder's input surface, which a device's codec makes natively and
 * Robolectric leaves null. It hands out a Surface that a canvas can be locked and posted on; what is
 * drawn there is not encoded. Registered in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class ShadowInputSurfaceCodec extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
