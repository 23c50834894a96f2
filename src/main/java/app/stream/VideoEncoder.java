/*
 * Wraps an H.264 ("video/avc") MediaCodec encoder that takes its input from a Surface. The
 * constructor configures the codec and creates that surface, start() launches a background thread
 * running drainOutput, and stop() clears the running flag and then stops and releases the surface
 * and codec. The volatile running flag is the only state shared between the caller's thread and
 * the drain thread, and either side may clear it. Frames drawn into getInputSurface() come out
 * through the callback only after start(). After stop() the codec is released, so an instance is
 * single-use.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VideoEncoder {
   public static final VideoEncoder.Companion Companion = new VideoEncoder.Companion(null);
   public final MediaCodec codec;
   public final Surface inputSurface;
   /**
    * Volatile so the drain thread sees stop()'s write without locking; start() sets it, and stop()
    * or the end of the drain loop clears it.
    */
   public volatile boolean running;
   public final int width;
   public final int height;
   public final int bitRate;
   public final int frameRate;
   public final int iFrameInterval;
   public final int profile;

   public VideoEncoder(int width, int height, int bitRate, int frameRate, int iFrameInterval, int profile) throws IOException {
      super();
      this.width = width;
      this.height = height;
      this.bitRate = bitRate;
      this.frameRate = frameRate;
      this.iFrameInterval = iFrameInterval;
      this.profile = profile;
      // Throws IOException when no encoder exists for this MIME type, which the constructor passes
      // to its caller.
      MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
      Intrinsics.checkNotNullExpressionValue(encoder, "createEncoderByType(...)");
      this.codec = encoder;
      MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
      // COLOR_FormatSurface tells the codec that input arrives through a Surface rather than
      // through input ByteBuffers, which is what lets createInputSurface be called below.
      mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      mediaFormat.setInteger("bitrate", bitRate);
      mediaFormat.setInteger("frame-rate", frameRate);
      // Measured in seconds, so 30 fps with an interval of 2 asks for a key frame about every 60
      // frames.
      mediaFormat.setInteger("i-frame-interval", iFrameInterval);
      Intrinsics.checkNotNullExpressionValue(mediaFormat, "apply(...)");
      Log.d("VideoEncoder", "VideoEncoder initialized: " + width + "x" + height);
      // MediaCodec requires configure before createInputSurface, and both before start().
      this.codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      Surface surface = this.codec.createInputSurface();
      Intrinsics.checkNotNullExpressionValue(surface, "createInputSurface(...)");
      this.inputSurface = surface;
   }

   public final Surface getInputSurface() {
      return this.inputSurface;
   }

   /**
    * onFrame runs on the drain thread, not the caller's, with the byte array, the presentation
    * time in microseconds and the buffer flags.
    */
   public final void start(Function3 onFrame) {
      Intrinsics.checkNotNullParameter(onFrame, "onFrame");
      this.codec.start();
      // Set after codec.start() so the loop never dequeues from an unstarted codec, and before the
      // thread starts so its first check sees true.
      this.running = true;
      Thread thread = new Thread(() -> {
         drainOutput(this, onFrame);
      });
      thread.start();
   }

   // Pulls encoded frames from the codec and hands them to the callback until stopped.
   public static final void drainOutput(VideoEncoder encoder, Function3 onFrame) {
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

      // The 10 ms dequeue timeout means a cleared flag is noticed within about one timeout.
      while(encoder.running) {
         int outputIndex;
         try {
            // Negative results other than a format change, such as a try-again-later timeout, fall
            // through and the loop polls again.
            outputIndex = encoder.codec.dequeueOutputBuffer(bufferInfo, 10000L);
         } catch (IllegalStateException dequeueError) {
            Log.w("VideoEncoder", "dequeueOutputBuffer after codec stopped; ending thread", dequeueError);
            break;
         } catch (Exception dequeueError) {
            Log.e("VideoEncoder", "Error in dequeueOutputBuffer", dequeueError);
            break;
         }

         try {
            if (outputIndex >= 0) {
               ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(outputIndex);
               // Buffers with no payload, such as a bare end-of-stream marker, skip the callback
               // but are still released below.
               if (outputBuffer != null && bufferInfo.size > 0) {
                  byte[] data = new byte[bufferInfo.size];
                  // Position and limit confine the read to the valid region; with offset 0 and
                  // size 1500, get copies exactly 1500 bytes into a fresh array that outlives the
                  // buffer's release.
                  outputBuffer.position(bufferInfo.offset);
                  outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                  outputBuffer.get(data);
                  long presentationTimeUs = bufferInfo.presentationTimeUs;
                  int flags = bufferInfo.flags;

                  // Callback exceptions are logged and swallowed so one failing frame does not end
                  // the drain loop.
                  try {
                     onFrame.invoke(data, presentationTimeUs, flags);
                  } catch (Exception callbackError) {
                     Log.e("VideoEncoder", "Error in onFrame callback", callbackError);
                  }
               }

               try {
                  // Every dequeued index must be handed back, or the codec runs out of output
                  // buffers; false means nothing is rendered to a surface.
                  encoder.codec.releaseOutputBuffer(outputIndex, false);
               } catch (IllegalStateException releaseError) {
                  Log.w("VideoEncoder", "releaseOutputBuffer after codec stopped", releaseError);
                  break;
               }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat newFormat = encoder.codec.getOutputFormat();
               Intrinsics.checkNotNullExpressionValue(newFormat, "getOutputFormat(...)");
               Log.d("VideoEncoder", "Encoder output format changed: " + newFormat);
            }
         } catch (IllegalStateException bufferError) {
            // stop() can also stop the codec between the dequeue and these calls, after which its
            // buffers and format can no longer be read.
            Log.w("VideoEncoder", "Output read after codec stopped; ending thread", bufferError);
            break;
         }
      }

      Log.d("VideoEncoder", "Encoder thread ended");
      // Cleared here too, so an exit caused by an error also reads as stopped.
      encoder.running = false;
   }

   /**
    * Each step catches its own exceptions, so a repeated call or a race with the drain thread logs
    * and moves on instead of throwing. Clearing running first lets the loop exit; any ISE it meets
    * while the codec stops is handled in drainOutput.
    */
   public final void stop() {
      this.running = false;

      try {
         this.codec.stop();
      } catch (IllegalStateException stopError) {
         Log.w("VideoEncoder", "Codec already stopped", stopError);
      } catch (Exception stopError) {
         Log.e("VideoEncoder", "Error stopping codec", stopError);
      }

      try {
         this.inputSurface.release();
         Log.d("VideoEncoder", "Input surface released");
      } catch (Exception surfaceError) {
         Log.e("VideoEncoder", "Error releasing input surface", surfaceError);
      }

      try {
         this.codec.release();
      } catch (IllegalStateException releaseError) {
         Log.w("VideoEncoder", "Codec already released", releaseError);
      } catch (Exception releaseError) {
         Log.e("VideoEncoder", "Error releasing codec", releaseError);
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
