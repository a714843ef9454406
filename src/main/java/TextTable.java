import java.util.Vector;

/**
 * The game's texts: a UTF-8 text resource, entry i on line i.
 */
public class TextTable {
   private final String[] texts;

   public TextTable(int id) {
      byte[] data = ResourceLoader.loadData(id);
      String all;
      try {
         all = new String(data, "UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
         all = new String(data);
      }

      Vector lines = new Vector();
      int start = 0;
      for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
         lines.addElement(all.substring(start, end));
      }

      if (start < all.length()) {
         lines.addElement(all.substring(start));
      }

      this.texts = new String[lines.size()];
      lines.copyInto(this.texts);
   }

   /**
    * Entry i, or an empty text past the last line.
    */
   public String getText(int i) {
      return i < this.texts.length ? this.texts[i] : "";
   }
}
