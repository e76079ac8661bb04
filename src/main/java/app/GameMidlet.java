package app;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import selmetro.core.GameCanvas;
import selmetro.core.GameContext;

/**
 * The MIDlet that the phone starts: makes the game, loads its scene and drives the repaints.
 */
public class GameMidlet extends MIDlet implements Runnable {

	public GameContext game = null;

	public void startApp() {

		if (game == null) {

			game = new GameContext(this);

			game.display.setCurrent(game.canvas);
		}

		if (!GameCanvas.running) {

			GameCanvas.running = true;

			new Thread(this).start();
		}
	}

	public void pauseApp() {

		GameCanvas.running = false;

		game.customScreen = true;

		game.canvas.statusText = "Paused";
	}

	public void destroyApp(boolean unconditional) {

		GameCanvas.running = false;
	}

	public void run() {

		if (!game.scene.active) {

			while (!game.canvas.isShown()) {

				sleep(10);
			}

			// One normal paint first, so the loading screen's 2 s count from it and the scene's
			// picture shows.
			game.canvas.repaint();

			game.canvas.serviceRepaints();

			try {

				game.scene.load();

			} catch (IOException e) {

				e.printStackTrace();
			}

			AppState.loading = false;

			game.showLoading(false);

			game.scene.active = true;
		}

		while (GameCanvas.running) {

			game.canvas.repaint();

			sleep(100);
		}
	}

	public void sleep(long millis) {

		try {

			Thread.sleep(millis);

		} catch (InterruptedException e) {
		}
	}
}
