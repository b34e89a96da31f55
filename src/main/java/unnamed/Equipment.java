/*
 * Holds one inventory item: its id, stack count, selection flag and a defense value rolled once at
 * construction from the id band plus a random bonus. The id decides the rest: ids below 12 draw
 * their count on the card, ids above 26 print their defense, and getCategory maps id ranges to
 * codes 0 to 4 or -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {
   private byte itemId, count;
   private boolean selected, showCount;
   private int defense;
   
   public Equipment(int id) {
      this.itemId = (byte)id;
      if (this.itemId < 12) {
         this.showCount = true;
      } else {
         this.showCount = false;
      }

      this.count = 1;
      int bonus = DrawUtil.randomInt(6, true);
      // Three bands of fifteen ids scale by 5, 25 and 20 per step; for example id 45 gives
      // (45-41)*25 = 100 plus the bonus. Any other id keeps defense 0.
      if (this.itemId > 26 && this.itemId < 42) {
         this.defense = (this.itemId - 26) * 5 + bonus;
      } else if (this.itemId > 41 && this.itemId < 57) {
         this.defense = (this.itemId - 41) * 25 + bonus;
      } else if (this.itemId > 56 && this.itemId < 72) {
         this.defense = (this.itemId - 56) * 20 + bonus;
      }

   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final boolean isSelected() {
      return this.selected;
   }
   
   /**
    * Nothing is drawn without a card image, and the count is drawn only when the caller asks and
    * the id shows counts.
    */
   public final void drawCard(Graphics graphics, Image numberImage, Image cardImage, int x, int y, boolean withCount) {
      if (cardImage == null) return;
      graphics.drawImage(cardImage, x, y, 0);
      if (withCount && this.showCount) {
         DrawUtil.drawNumberImage(graphics, numberImage, this.count, x + 22, y - 4);
      }
   }

   public final void drawDefense(Graphics graphics) {
      if (this.itemId > 26) {
         DrawUtil.drawWrappedText(graphics, "防御力+" + this.defense, GameData.maxColumns, 179);
      }
   }

   public final byte getCount() {
      return this.count;
   }

   /**
    * Cast to byte, so counts above 127 wrap negative.
    */
   public final void setCount(int count) {
      this.count = (byte)count;
   }

   public final int getCategory() {
      // Ids below 18 return 4, except 3 to 5, which return 3; ids 18 to 26 and 72 up fall through
      // to -1.
      if (this.itemId < 18) {
         return this.itemId > 2 && this.itemId < 6 ? 3 : 4;
      } else if (this.itemId > 26 && this.itemId < 42) {
         return 0;
      } else if (this.itemId > 41 && this.itemId < 57) {
         return 1;
      } else {
         return this.itemId > 56 && this.itemId < 72 ? 2 : -1;
      }
   }

   public final byte getItemId() {
      return this.itemId;
   }
}
