/*
 * loadData reads resource /res/id whole into a byte array and throws a RuntimeException when it is
 * missing or unreadable. loadImage, getImage and loadSpriteBank build on it, and parseInts turns
 * text bytes into the numbers that the data formats use.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources: one file per id, /res/ID on the class path.
 */
public class ResourceLoader {
   public static byte[] loadData(int id) {
      InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id);
      if (in == null) {
         throw new RuntimeException("missing resource " + id);
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         // The loop stops when read returns -1 at the end of the stream, and also on a zero-byte
         // read.
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException("cannot read resource " + id + ": " + e);
      }
   }

   public static Image loadImage(int id) {
      byte[] data = loadData(id);
      return Image.createImage(data, 0, data.length);
   }

   public static Image getImage(int id) {
      return loadImage(id);
   }

   public static SpriteBank loadSpriteBank(int id) {
      return new SpriteBank(parseInts(loadData(id)));
   }

   /**
    * Reads the whole numbers of a text resource in order: decimal, negative or 0x hexadecimal.
    * A # starts a comment that runs to the end of its line.
    */
   public static int[] parseInts(byte[] data) {
      int[] values = new int[data.length / 2 + 1];
      int count = 0;
      int i = 0;
      while (i < data.length) {
         // Bytes are signed, so non-ASCII bytes are negative and fall to the skipping branch.
         int c = data[i];
         if (c == '#') {
            // Stops on the newline, which the next pass then skips.
            while (i < data.length && data[i] != '\n') {
               i++;
            }
         } else if (c == '-' || c >= '0' && c <= '9') {
            // A minus followed by no digit still stores a value, 0.
            boolean negative = c == '-';
            if (negative) {
               i++;
            }

            int radix = 10;
            // The hex prefix is checked after the sign, so "-0x1F" reads 1 and F in radix 16 and
            // stores -31.
            if (i + 1 < data.length && data[i] == '0' && (data[i + 1] == 'x' || data[i + 1] == 'X')) {
               radix = 16;
               i += 2;
            }

            int value = 0;
            int digit;
            // The number ends at the first byte that is not a digit in the radix, so "12ab" yields
            // 12, and the letters are then skipped.
            while (i < data.length && (digit = Character.digit((char)data[i], radix)) >= 0) {
               value = value * radix + digit;
               i++;
            }

            values[count++] = negative ? -value : value;
         } else {
            i++;
         }
      }

      // Copies the values into an array of the exact count.
      int[] result = new int[count];
      System.arraycopy(values, 0, result, 0, count);
      return result;
   }
}
