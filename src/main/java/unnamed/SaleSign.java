/*
 * A map prop placed on the tile grid that draws its image, mirrored or not, when it overlaps a 240
 * by 320 view, and for kinds 0, 1 and 16 a blinking sale caption below it. It exposes a Rect built
 * from its centered position and size. It also keeps five per-cell countdowns that drawCellFlashes
 * spends one per call; draw arms cell 1 during stage 88 of a blocked-input scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaleSign {
   private Image image;
   private int posX, posY, width, height, kind;
   private Rect bounds;
   private byte[] cellTimers;
   private boolean mirrored;
   
   public SaleSign(Image image, int tileX, int tileY, int width, int height, int kind, boolean mirrored) {
      this.image = image;
      this.posX = tileX << 4;
      this.posY = tileY << 4;
      this.width = width;
      this.height = height;
      this.kind = kind;
      this.cellTimers = new byte[5];
      // center the image on the tile area
      this.posX -= image.getWidth() - width >> 1;
      this.posY -= image.getHeight() - height >> 1;
      this.mirrored = mirrored;
      this.bounds = new Rect(this.posX, this.posY, this.width, this.height, this.kind);
   }

   public final Rect getBounds() {
      return this.bounds;
   }

   public final void draw(Graphics graphics, WorldMap map) {
      int cameraX = map.getCameraX();
      int cameraY = map.getCameraY();
      boolean onScreen;
      if (this.posX + this.width >= cameraX && this.posY + this.height >= cameraY && this.posX <= cameraX + 240 && this.posY <= cameraY + 320) {
         onScreen = true;
      } else {
         onScreen = false;
      }
      
      if (onScreen) {
         if (GameCanvas.inputBlocked && GameCanvas.stageProgress[0] == 88) {
            this.cellTimers[1] = 20;
         }

         cameraX = map.getCameraX();
         cameraY = map.getCameraY();
         if (this.mirrored) {
            DrawUtil.drawRegionImage(graphics, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 2, this.posX - cameraX, this.posY - cameraY, 0, false);
         } else {
            graphics.drawImage(this.image, this.posX - cameraX, this.posY - cameraY, 0);
         }

         if (this.kind == 0 || this.kind == 1 || this.kind == 16) {
            // The caption starts two character widths left of the image and sits on the bottom
            // edge of the area.
            int textX = this.posX - (GameData.charWidth << 1) - cameraX;
            int textY = this.posY + this.height - cameraY;
            // Text and outline colors swap once the global frame passes 2, making the caption
            // blink.
            if (GameCanvas.animFrame < 3) {
               DrawUtil.drawOutlinedText(graphics, "清仓大甩卖", textX, textY, 12846855, 16768815, 0);
            } else {
               DrawUtil.drawOutlinedText(graphics, "清仓大甩卖", textX, textY, 16768815, 12846855, 0);
            }
         }

      }
   }

   public final int getKind() {
      return this.kind;
   }

   public final void drawCellFlashes(WorldMap map, Graphics graphics, Image cellsImage) {
      int cameraX = map.getCameraX();
      int cameraY = map.getCameraY();

      // Each armed cell shows its 17 by 18 slice of the strip, 20 pixels above the corner, for as
      // many calls as its timer held, e.g. 20 after draw arms cell 1.
      for(int cell = 0; cell < 5; ++cell) {
         if (this.cellTimers[cell] > 0) {
            --this.cellTimers[cell];
            DrawUtil.drawImageClipped(graphics, cellsImage, this.posX - cameraX, this.posY - cameraY - 20, cell * 17, 0, 17, 18);
         }
      }

   }
}
