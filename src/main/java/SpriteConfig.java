/**
 * Sprite data by type, shared by the classes that implement it. Type 0 is the player.
 */
public interface SpriteConfig {

	// the resource per sprite type: Sprite loads "/" + name + ".dat"
	String[]  SPRITE_FILES = { "player" };

	// FRAME_CLIPS[type][0][clip * 4 + 0..3]: x, y, width and height of a part in Game.images[type]
	int[][][] FRAME_CLIPS  = { { { 0, 0, 16, 16, 16, 0, 8, 8 } } };

} // ***endclass
