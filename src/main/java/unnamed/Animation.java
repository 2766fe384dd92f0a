/*
 * Holds a looping frame sequence. draw renders the frame at frameIndex, and advance moves that
 * index forward over time, wrapping back to the first frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
  public AnimFrame[] frames;
  public Sprite[] frameSounds;
  public int frameIndex = 0;
  private boolean paused = false;
  private int frameTimer;
  int loopCount;
  public byte alphaMax = 127;
  public byte alphaMin = -128;

  public final void draw(Graphics g, int x, int y, int anchor, boolean flipH) {
    AnimFrame frame = frames[frameIndex];
    frame.draw(g, x, y, anchor, flipH);
    if (alphaMin < 0 && frame.sprite.width > alphaMin) {
      alphaMin = (byte) (frame.sprite.width & 127);
    }
  }

  public final void advance() {
    if (frames.length == 0) return;
    frameTimer++;
    // A frame stays for scale ticks. With scale 3 the index moves on every third call, and a scale
    // of 0 or 1 moves it on every call.
    if (frameTimer >= frames[frameIndex].scale) {
      frameIndex++;
      frameTimer = 0;
      if (frameIndex >= frames.length) {
        frameIndex = 0;
      }
    }
  }
}
