package selmetro.core;

import app.AppState;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import selmetro.util.Overlay;
import selmetro.util.Sprite;
import selmetro.util.TileMapRenderer;

/**
 * The screen that plays the tile frames of scene.dat.
 */
public class Scene {

	public GameContext game;

	public TileMapRenderer renderer;

	// Shown centred by GameCanvas while the scene loads.
	public Image image = null;

	public boolean active = false;

	public Scene(GameContext game) {

		this.game = game;

		renderer = new TileMapRenderer(game);
	}

	public void load() throws IOException {

		image = Image.createImage("/scene.png");

		AppState.loading = true;

		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/scene.dat"));

		try {

			Sprite sprite0 = new Sprite(in.readShort(), in.readShort());

			Sprite sprite1 = new Sprite(in.readShort(), in.readShort());

			int frames = in.readShort();

			renderer.frameStarts = new int[frames + 1];

			for (int i = 0; i <= frames; i++) {

				renderer.frameStarts[i] = in.readInt();
			}

			renderer.tileAttributes = new short[renderer.frameStarts[frames]];

			renderer.tileData = new int[renderer.frameStarts[frames]];

			for (int i = 0; i < renderer.tileData.length; i++) {

				renderer.tileAttributes[i] = in.readShort();

				renderer.tileData[i] = in.readInt();

				int id = (renderer.tileData[i] & 0x7FE) >> 1;

				if (game.images[id] == null) {

					game.images[id] = Image.createImage("/img/" + id + ".png");
				}
			}

			renderer.setSprites(sprite0, sprite1);

			renderer.setOverlays(new Overlay(game), new Overlay(game));

			// Start frame 0 in the high half, the last frame in the low half.
			renderer.setFrame(frames - 1);

			renderer.animating = true;

		} finally {

			in.close();
		}
	}

	public void resize(int w, int h) {

		// The right and bottom edges that TileMapRenderer places tiles against.
		game.right = w;

		game.bottom = h;
	}

	public void render(Graphics g) {

		g.setColor(0x0);

		g.fillRect(0, 0, game.width, game.height);

		renderer.paint(g);
	}

	public void handleKeyPressed(int keyCode) {

		// Holding fire holds the animation.
		if (keyCode == game.canvas.keyFire) {

			renderer.animating = false;
		}
	}

	public void handleKeyReleased(int keyCode) {

		if (keyCode == game.canvas.keyFire) {

			renderer.animating = true;
		}
	}
}
