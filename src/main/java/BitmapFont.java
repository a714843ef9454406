import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game. Its data name the lcdui font to draw with: size (Font.SIZE_*), style
 * (Font.STYLE_*) and colour (0xRRGGBB).
 */
public class BitmapFont {
   private final Font font;
   private final int color;

   private BitmapFont(Font font, int color) {
      this.font = font;
      this.color = color;
   }

   public static BitmapFont create(byte[] data) {
      int[] values = ResourceLoader.parseInts(data);
      return new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, values[1], values[0]), values[2]);
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.setFont(this.font);
      g.setColor(this.color);
      g.drawString(s, x, y, anchor);
   }

   public int stringWidth(String s) {
      return this.font.stringWidth(s);
   }

   public int stringHeight(String s) {
      return this.font.getHeight();
   }

   public int substringWidth(String s, int start, int length) {
      return this.font.substringWidth(s, start, length);
   }
}
