/*
 * Holds one sprite frame built from image, shape and shared parts. read fills parts from a stream.
 * measure must then be called once to load the images from sprite sheets and set the frame's
 * bounds. paint draws the parts at a position, mirrored when flipped. The static bank must be set
 * before read meets a shared-part marker, and renderer is used to draw parts whose clipX is 7.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

   public static EquipImageLoader renderer;
   /**
    * Leaves transforms 0 to 3 unchanged and reverses 4 to 7, so 4 becomes 7 and 5 becomes 6.
    */
   private static byte[] flipTable = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3, (byte)7, (byte)6, (byte)5, (byte)4};
   public ImageSprite[] parts;
   byte kind;
   /**
    * minX and minY start high and width and height start low, so the first part seen sets the
    * bounds.
    */
   public short minX = 10000;
   public short minY = 10000;
   public short width = -10000;
   public short height = -10000;
   private byte format = 7;
   public static AnimModel bank;

   public final void paint(Graphics g, int x, int y, int anchor, boolean flipped) {
      for(int i = 0; i < this.parts.length; ++i) {
         // Parts with clipX 7 are not images of their own. They are drawn through renderer
         // using this sprite's kind and the part's clipY, and are skipped when no loader is set.
         ImageSprite part;
         if((part = this.parts[i]).clipX == 7) {
            if(renderer != null) {
               // When flipped, the part's offset is mirrored: x 100 with part.x 12 draws at 88
               // instead of 112.
               int drawX = flipped?x - part.x:x + part.x;
               renderer.drawSprite(g, this.kind, part.clipY, drawX, y + part.y, flipped);
            }
         } else {
            part.draw(g, x, y, anchor, flipped);
         }
      }

   }

   public final void read(DataInputStream in) throws IOException {
      byte header = in.readByte();
      // The top three bits of the header give the format and the low five bits the part count.
      // Formats 1 and 3 replace the count with the next unsigned byte, allowing up to 255 parts.
      this.format = (byte)(header >> 5);
      int count = header & 31;
      if(this.format == 1) {
         count = in.readByte() & 255;
      } else if(this.format == 3) {
         count = in.readByte() & 255;
      }

      this.parts = new ImageSprite[count];

      for(int i = 0; i < this.parts.length; ++i) {
         int packed;
         // marker for a shape element
         if((packed = in.readInt()) == -536870913) {
            byte shapeType = in.readByte();
            ShapeElement shape;
            (shape = new ShapeElement()).shapeType = shapeType;
            shape.color = in.readInt();
            shape.x = in.readShort();
            shape.y = in.readShort();
            shape.width = in.readShort();
            shape.height = in.readShort();
            this.parts[i] = shape;
            // Shapes get clipX 6 and never widen the bounds, so measure and expandBounds ignore
            // them.
            shape.clipX = 6;
         // marker for a part shared from the bank
         } else if(packed == -268435457) {
            int boneIndex = in.readByte() & 255;
            int partIndex = in.readByte() & 255;
            // The shared part object itself is stored, not a copy, so changes to it reach every
            // sprite that uses it.
            ImageSprite shared = bank.bones[boneIndex].parts[partIndex];
            this.parts[i] = shared;
            this.expandBounds(shared);
         } else {
            ImageSprite part = new ImageSprite();
            if(this.format == 3) {
               // Format 3 packs x in the high 16 bits and y in the low 16. The transform, clipY
               // and clipX follow as separate bytes.
               part.x = (short)(packed >> 16);
               part.y = (short)packed;
               part.transform = in.readByte();
               part.transform = flipTable[part.transform];
               part.clipY = in.readByte();
               part.clipX = in.readByte();
               this.parts[i] = part;
               this.expandBounds(part);
            } else {
               // Other formats pack everything into one int. From low bits to high: y takes 9
               // bits, x 9 bits and the transform 3 bits. Then come 8 bits of clipY and 3 bits of
               // clipX.
               part.y = (short)(packed & 511);
               int bits = packed >> 9;
               part.x = (short)(bits & 511);
               bits >>= 9;
               part.transform = (byte)(bits & 7);
               bits >>= 3;
               part.transform = flipTable[part.transform];
               part.clipY = (byte)bits;
               part.clipX = (byte)(bits >> 8 & 7);
               // Values are 9-bit two's complement, so a raw 500 becomes -12.
               if(part.y > 255) {
                  part.y = (short)(part.y - 512);
               }

               if(part.x > 255) {
                  part.x = (short)(part.x - 512);
               }

               this.expandBounds(part);
               this.parts[i] = part;
            }
         }
      }

   }

   private void expandBounds(ImageSprite part) {
      if(part.x < this.minX) {
         this.minX = part.x;
      }

      if(part.y < this.minY) {
         this.minY = part.y;
      }

   }

   /**
    * Bounds are max edge minus minX. With parts at x -5 (20 wide) and x 10 (8 wide), width starts
    * at -10005, the edges give 15 and 18, and the result is 18+5=23. With no images, width stays
    * at -10000.
    */
   public final void measure(SpriteSheet[] sheets) {
      this.width = (short)(this.width + this.minX);
      this.height = (short)(this.height + this.minY);

      for(int i = 0; i < this.parts.length; ++i) {
         ImageSprite part;
         if((part = this.parts[i]).clipX != 7 && part.clipX != 6) {
            // Images load lazily from sheets[clipX], using clipY as an unsigned frame index. Parts
            // whose frame is missing are skipped.
            if(part.image == null && sheets[part.clipX] != null) {
               part.image = sheets[part.clipX].getFrame(part.clipY & 255);
               if(part.image == null) {
                  continue;
               }
            }

            if(part.image != null) {
               short edge;
               if((edge = (short)(part.x + part.image.getWidth())) > this.width) {
                  this.width = edge;
               }

               if((edge = (short)(part.y + part.image.getHeight())) > this.height) {
                  this.height = edge;
               }
            }
         }
      }

      this.width = (short)(this.width - this.minX);
      this.height = (short)(this.height - this.minY);
   }
}
