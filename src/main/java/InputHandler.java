/**
 * The type of ClickRegion.inputHandler; nothing in the game calls through it.
 */
public interface InputHandler {
}
