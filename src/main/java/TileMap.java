import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The stage's tile background, seen through a view of a fixed size at the map's top left corner.
 */
public class TileMap {
   private final int viewWidth;
   private final int viewHeight;
   private int viewX;
   private int viewY;
   /**
    * How far the view moves, per mille, for each pixel the camera scrolls. Nothing in the game
    * scrolls the view, so the rate is only kept.
    */
   private int scrollRate = 1000;
   private TiledLayer layer;

   private TileMap(int viewWidth, int viewHeight) {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
   }

   public static TileMap create(int viewWidth, int viewHeight) {
      return new TileMap(viewWidth, viewHeight);
   }

   public void setScrollRate(int rate) {
      this.scrollRate = rate;
   }

   public void setTiles(int width, int height, Image image, int tileWidth, int tileHeight) {
      this.layer = new TiledLayer(width, height, image, tileWidth, tileHeight);
   }

   /**
    * Tile 0 leaves the cell empty; tiles are numbered from 1 across the image.
    */
   public void setTile(int tile, int tx, int ty) {
      this.layer.setCell(tx, ty, tile);
   }

   public void draw(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(0, 0, this.viewWidth, this.viewHeight);
      this.layer.setPosition(-this.viewX, -this.viewY);
      this.layer.paint(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public int getViewX() {
      return this.viewX;
   }

   public int getViewY() {
      return this.viewY;
   }
}
