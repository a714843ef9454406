/**
 * Plays the game's sounds: slots hold loaded sounds, channels play them.
 */
public interface SoundPlayer {
   /**
    * Loads resource id into slot; loopCount -1 loops forever.
    */
   void load(int slot, int id, int loopCount, int flags);

   void play(int channel, int slot);

   void stop(int channel);

   void setEnabled(boolean enabled);
}
