import java.util.Vector;

/**
 * Keeps the touch regions by group (ClickRegion.group).
 */
public class ClickRegionManager {
   private static final Vector regions = new Vector();

   public static synchronized void add(ClickRegion region) {
      regions.addElement(region);
   }

   public static synchronized void clear(byte group) {
      for (int i = regions.size() - 1; i >= 0; i--) {
         if (((ClickRegion)regions.elementAt(i)).group == group) {
            regions.removeElementAt(i);
         }
      }
   }

   public static synchronized int count(byte group) {
      int count = 0;
      for (int i = 0; i < regions.size(); i++) {
         if (((ClickRegion)regions.elementAt(i)).group == group) {
            count++;
         }
      }

      return count;
   }

   /**
    * Copies the group's regions in the order they were added, as many as the array holds.
    */
   public static synchronized void copyTo(ClickRegion[] array, byte group) {
      int n = 0;
      for (int i = 0; i < regions.size() && n < array.length; i++) {
         ClickRegion region = (ClickRegion)regions.elementAt(i);
         if (region.group == group) {
            array[n++] = region;
         }
      }
   }
}
