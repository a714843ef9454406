/**
 * The base type of what a sprite bank draws: a single sprite (SpriteFrame) or a playing sequence
 * (Animator).
 */
public abstract class Renderable {
}
