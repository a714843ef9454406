/**
 * Node in an IntMap bucket chain, linked through next.
 */
public class HashEntry {
   public int key;
   public Object value;
   public HashEntry next;
}
