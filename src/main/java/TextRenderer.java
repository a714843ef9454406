import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a text into lines no wider than a width, at spaces, and draws them.
 */
public class TextRenderer {
   private BitmapFont font;
   private String[] lines = new String[0];
   private int maxWidth;
   private int width;

   public TextRenderer(GameCanvas canvas) {
   }

   public void setText(BitmapFont font, String text, int maxWidth) {
      this.font = font;
      this.maxWidth = maxWidth;
      this.width = 0;
      Vector result = new Vector();
      String line = "";
      int start = 0;
      while (start <= text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         String joined = line.length() == 0 ? word : line + " " + word;
         // A word wider than the whole width gets a line of its own.
         if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
            this.addLine(result, line);
            line = word;
         } else {
            line = joined;
         }

         start = end + 1;
      }

      this.addLine(result, line);
      this.lines = new String[result.size()];
      result.copyInto(this.lines);
   }

   private void addLine(Vector result, String line) {
      result.addElement(line);
      this.width = Math.max(this.width, this.font.stringWidth(line));
   }

   public int getWidth() {
      return this.width;
   }

   public int getLineHeight() {
      return this.font.stringHeight("W");
   }

   public int getLineCount() {
      return this.lines.length;
   }

   /**
    * Draws the lines down from y in a block whose left edge is x: HCENTER centres each line in
    * the width of the widest one, RIGHT aligns each line on the wrapping width.
    */
   public void draw(Graphics g, int x, int y, int anchor) {
      for (int i = 0; i < this.lines.length; i++) {
         int lineX = x;
         if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + this.maxWidth - this.font.stringWidth(this.lines[i]);
         } else if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + (this.width - this.font.stringWidth(this.lines[i])) / 2;
         }

         this.font.drawString(g, this.lines[i], lineX, y + i * this.getLineHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }
}
