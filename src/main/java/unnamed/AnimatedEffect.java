/*
 * Plays a one-shot marker animation at a map point. addImpact places it and starts playback, and
 * each draw call made while playing paints and advances one frame until eleven frames have shown.
 * The most recently constructed instance is published through the static field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedEffect extends Drawable {
   public Animation icon = GameResources.getAnimation(GameResources.ANIM_DONGHUA);
   public boolean playing = false;
   public int effectId;
   public int frame;
   public static AnimatedEffect instance;

   public AnimatedEffect() {
      effectId = NONE--;
      if(NONE >= 0) {
         NONE = -1;
      }

      layer = 14;
      instance = this;
   }

   /**
    * Plays the tap marker from its first frame at the map point x, y.
    */
   public final void addImpact(int x, int y) {
      posX = (short)x;
      posY = (short)y;
      frame = 0;
      playing = true;
   }

   public final void draw(Graphics g, int x, int y) {
      if(posX + x >= 0 || posY + y >= 0) {
         if(playing) {
            icon.draw(g, posX + x, posY + y, UiScreen.ANCHOR_LEFT, false);
            icon.advance();
            ++frame;
         }

         // Playback stops after eleven painted frames, and resetting frame lets the next addImpact
         // start from the beginning.
         if(frame == 11) {
            playing = false;
            frame = 0;
            return;
         }

      }
   }
}
