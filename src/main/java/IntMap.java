public class IntMap {
   private HashEntry[] buckets = new HashEntry[16];

   public Object get(int key) {
      HashEntry[] buckets = this.buckets;

      // Masking the sign bit keeps the bucket index non-negative; buckets must be non-empty.
      for (HashEntry entry = buckets[(key & 2147483647) % buckets.length]; entry != null; entry = entry.next) {
         if (entry.key == key) {
            return entry.value;
         }
      }

      return null;
   }
}
