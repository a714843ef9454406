/**
 * Lookup over 16 chained buckets; masking the sign bit gives negative keys a valid bucket, and a
 * miss returns null.
 */
public class IntMap {
   private HashEntry[] buckets = new HashEntry[16];

   public Object get(int key) {
      for (HashEntry entry = this.buckets[(key & Integer.MAX_VALUE) % this.buckets.length]; entry != null; entry = entry.next) {
         if (entry.key == key) {
            return entry.value;
         }
      }

      return null;
   }
}
