/**
 * One collision box of a sprite, in the sprite's coordinates until translated.
 */
public class Collider {
   /** 0: the body; 1: the look-ahead box of computer runners. */
   public int mode;
   public int x;
   public int y;
   public int width;
   public int height;

   public void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public boolean intersects(Collider other) {
      return this.x < other.x + other.width && other.x < this.x + this.width && this.y < other.y + other.height && other.y < this.y + this.height;
   }
}
