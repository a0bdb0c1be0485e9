/*
 * Holds the shared rendering state: screen and view sizes with the scale factors derived from
 * them, the clear colour and brightness, motion values, a SoundPool and a direct float buffer.
 * Static sine and cosine tables are filled once when the class loads. Each constructor call resets
 * the static globalOffset and globalScale. updateScale divides by viewWidth and viewHeight, so
 * those must be set to non-zero values before it is called.
 */
package game.render;

import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Game {
  public float screenWidth, screenHeight;
  public float scaleX, scaleY, inverseScaleX, inverseScaleY, offsetX, offsetY, viewWidth, viewHeight, panX = 0, panY = 0;
  public static float globalScale = 1f;
  public Rect clipRect = null;
  public static float globalOffset;
  public float brightness = 1f, clearRed = 0f, clearGreen = 0f, clearBlue = 0f;
  public float speed = 0f, gravity = 0f;
  public SoundPool soundPool;
  /**
   * Index i of these tables is i degrees.
   */
  public static float[] sinTable = new float[360], cosTable = new float[360];
  /**
   * Index i of these tables is i/10 degrees, so index 455 is 45.5 degrees.
   */
  public static float[] fineSinTable = new float[3600], fineCosTable = new float[3600];

  public long frameTime = 0;
  public Transform transform = new Transform();

  public boolean running = true;
  private ByteBuffer nativeBuffer = ByteBuffer.allocateDirect(64);
  private FloatBuffer floatBuffer;
  public float velocityX = 0f, velocityY = 0f;
  public boolean dirty = false;
  public boolean loaded = false;
  private int soundId = 0, streamId = 0;
  public static boolean muted;
  public static TextStyle defaultStyle = new TextStyle();
  public Placeholder[] styles = null;
  public int styleIndex = 0;

  // Sine/cosine lookup tables in 1 degree and 0.1 degree steps
  static {
    int i = 0;
    float f = 0;
    while (i < 360) {
      // The constant converts degrees to radians, since it is pi/180.
      sinTable[i] = (float) Math.sin(i * 0.0174532925);
      cosTable[i] = (float) Math.cos(i * 0.0174532925);
      i++;
    }
    i = 0;
    // f grows by repeated float additions of 0.1, so later entries can drift slightly from exactly
    // i/10 degrees.
    while (i < 3600) {
      fineSinTable[i] = (float) Math.sin(f * 0.0174532925);
      fineCosTable[i] = (float) Math.cos(f * 0.0174532925);
      i++;
      f += 0.1f;
    }
  }

  public Game(int width, int height) {
    globalOffset = 0f;
    globalScale = 1f;
    screenWidth = width;
    screenHeight = height;

    // Allows at most 10 simultaneous streams on the music stream type.
    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    // The byte order is set before asFloatBuffer because the view takes its order when it is
    // created. The 64 bytes give room for 16 floats.
    nativeBuffer.order(ByteOrder.nativeOrder());
    floatBuffer = nativeBuffer.asFloatBuffer();
  }

  public void updateScale() {
    // For example, a viewWidth of 1920 and a screenWidth of 960 give a scaleX of 2 and an
    // inverseScaleX of 0.5.
    scaleX = viewWidth / screenWidth;
    scaleY = viewHeight / screenHeight;
    inverseScaleX = screenWidth / viewWidth;
    inverseScaleY = screenHeight / viewHeight;
  }

  class Placeholder {
  }
}
