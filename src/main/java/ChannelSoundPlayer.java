/*
 * Each slot keeps the raw bytes and loop count that load stores, and play builds a fresh player
 * from those bytes on every call. Play always stops the channel first, so one channel never holds
 * two players. The playing, channels and enabled state is shared by play, stop and setEnabled,
 * which are all synchronized so they do not interleave.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays WAV sounds through MIDP's media API, one player per channel. A sound the device cannot
 * play is reported on System.out and skipped.
 */
public class ChannelSoundPlayer implements SoundPlayer {
   private final byte[][] sounds;
   private final int[] loopCounts;
   /**
    * Four channels, so any channel argument outside 0 to 3 throws an array index exception.
    */
   private final javax.microedition.media.Player[] channels = new javax.microedition.media.Player[4];
   /** The slot each channel was last asked to play while enabled, or -1 once stopped. */
   final int[] playing = {-1, -1, -1, -1};
   private boolean enabled = true;

   public ChannelSoundPlayer(Clock owner, int slots) {
      this.sounds = new byte[slots][];
      this.loopCounts = new int[slots];
   }

   public void load(int slot, int id, int loopCount, int flags) {
      this.sounds[slot] = ResourceLoader.loadData(id);
      this.loopCounts[slot] = loopCount;
   }

   public synchronized void play(int channel, int slot) {
      // Runs even while disabled, so a disabled player still closes whatever the channel held.
      this.stop(channel);
      if (!this.enabled) {
         return;
      }

      // Set before the player is built, so the slot stays recorded even if creation fails.
      this.playing[channel] = slot;
      try {
         // An unloaded slot holds null bytes, and the exception that follows is caught below and
         // reported as refused.
         javax.microedition.media.Player player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[slot]), "audio/x-wav");
         this.channels[channel] = player;
         player.setLoopCount(this.loopCounts[slot]);
         player.start();
         System.out.println("sound " + slot + " on channel " + channel + ": " + (player.getState() == javax.microedition.media.Player.STARTED ? "started" : "state " + player.getState()));
      } catch (Exception e) {
         System.out.println("sound " + slot + " on channel " + channel + " refused: " + e);
      }
   }

   public synchronized void stop(int channel) {
      javax.microedition.media.Player player = this.channels[channel];
      this.channels[channel] = null;
      this.playing[channel] = -1;
      if (player != null) {
         try {
            // A failed stop is ignored so that close still releases the player.
            player.stop();
         } catch (MediaException e) {
         }

         player.close();
      }
   }

   public synchronized void setEnabled(boolean enabled) {
      this.enabled = enabled;
      // Only disabling acts on the channels; enabling again restarts nothing.
      if (!enabled) {
         for (int i = 0; i < this.channels.length; i++) {
            this.stop(i);
         }
      }
   }
}
