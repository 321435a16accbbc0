package unnamed;

/**
 * Marks an object that draws itself on the game canvas. GameCanvas implements it; it asks for no
 * method of its own.
 */
public interface Renderable {
}
