/*
 * Axis-aligned rectangle used for hit tests: intersects compares centers against half sizes, and
 * overlapsTiles tests the corners against a TiledLayer of 16-pixel cells. The last constructor
 * argument is not stored.
 */
package unnamed;

import javax.microedition.lcdui.game.TiledLayer;

public final class Rect
{
  private int x;
  private int y;
  private int width;
  private int height;

  public Rect(int x, int y, int width, int height, int unused)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * x and y start at 0 until setX and setY are called.
   */
  public Rect(int width, int height, int unused) {
    this.width = width;
    this.height = height;
  }

  /**
   * Compares center distance with the summed half sizes using integer halves, and only a strictly
   * smaller distance counts, so touching edges do not. x 0 width 10 against x 10 width 10 gives
   * centers 5 and 15, a distance of 10, not below 10. Null never intersects.
   */
  public final boolean intersects(Rect other)
  {
    if ((other == null) || (Math.abs(this.x + this.width / 2 - other.x - other.width / 2) >= this.width / 2 + other.width / 2))
      return false;
    if (Math.abs(this.y + this.height / 2 - other.y - other.height / 2) < this.height / 2 + other.height / 2) return true;
    return false;
  }

  // checks the four corners against non-empty 16px tiles
  public final boolean overlapsTiles(TiledLayer layer)
  {
    int col0 = this.x >> 4;
    int row0 = this.y >> 4;
    // The far corner is x + width, one pixel past the edge: x 30 width 12 gives columns 1 and 42
    // >> 4 = 2. Only corners are tested, so a tile under the middle of a rectangle wider than 16
    // px is missed. TiledLayer.getCell throws for cells outside the layer.
    int col1 = this.x + this.width >> 4;
    int row1 = this.y + this.height >> 4;
    if (layer.getCell(col0, row0) != 0) return true;
    if (layer.getCell(col0, row1) != 0) return true;
    if (layer.getCell(col1, row0) != 0) return true;
    return layer.getCell(col1, row1) != 0;
  }

  public final void setX(int x) {
    this.x = x;
  }

  public final void setY(int y) {
    this.y = y;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  public final void setWidth(int width) {
    this.width = width;
  }
}
