package app;

/**
 * The game state: the loading flag that GameCanvas reads, and the phase that TileMapRenderer
 * reads.
 */
public class AppState {

	// True while the scene's data loads, so GameCanvas draws its loading screen.
	public static boolean loading = false;

	public int phase, subPhase;
}
