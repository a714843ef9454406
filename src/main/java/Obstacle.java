/*
 * Track object drawn either through its own Animator or through a single SpriteFrame; only the
 * bank constructor builds an Animator and starts sequence 0. updateAnim ticks that Animator and
 * switches to sequence 1 when state is 1. paint, drawIfVisible and scroll place the sprite against
 * a view origin, a ±240 window or the player's speed.
 */
import javax.microedition.lcdui.Graphics;

public class Obstacle implements Constants {
   public int posX;
   public int posY;
   public byte kind;
   public SpriteFrame sprite;
   public Animator animator;
   public int state;
   public int lane;
   public boolean visible;
   public static int count = 0;

   public Obstacle(byte kind, SpriteBank bank, short posX, short posY, int lane) {
      this.kind = kind;
      this.animator = new Animator(bank);
      this.posX = posX;
      this.posY = posY;
      this.lane = lane;
      this.state = 0;
      this.visible = true;
      this.animator.setSequence(0);
   }

   public Obstacle(byte kind, SpriteFrame sprite, short posX, short posY, int lane) {
      this.kind = kind;
      this.sprite = sprite;
      this.posX = posX;
      this.posY = posY;
      this.lane = lane;
   }

   public Obstacle(SpriteFrame sprite, short posX, short posY) {
      this.posX = posX;
      this.posY = posY;
      this.sprite = sprite;
   }

   public void updateAnim(int deltaTicks, int viewX) {
      // visible follows whether the animation still has repeats left.
      this.visible = this.animator.advance(deltaTicks);
      switch (this.state) {
         case 1:
            if (this.animator.getSequence() != 1) {
               this.animator.setSequence(1);
               break;
            }
         default:
      }
   }

   public void paint(Graphics g, int originX, int originY) {
      GameCanvas.viewOriginX = originX;
      // Kind 10 draws through the Animator; other kinds draw through the plain sprite.
      if (this.kind == 10) {
         this.animator.draw(g, this.posX - originX, this.posY - originY, 0);
      } else {
         this.sprite.draw(g, this.posX - originX, this.posY - originY, 0);
      }
   }

   public void drawIfVisible(Graphics g) {
      // Draws only when the sprite, padded by its width on both sides, overlaps x from -240 to
      // 240.
      if (this.posX + this.sprite.getWidth(0) > -240 && this.posX - this.sprite.getWidth(0) <= 240) {
         this.sprite.draw(g, this.posX, this.posY, 0);
      }
   }

   public void scroll(int percent) {
      // Moves left by a percentage of the player's speed: speed 8 at 50 percent moves 4.
      this.posX -= GameCanvas.player.speed * percent / 100;
   }
}
