/**
 * The maps of the game: TileMap loads "/" + name + ".bin" and ".dat" for each.
 */
public final class Levels {

	public static final String[] mapNames = { "map0" };

} // ***endclass
