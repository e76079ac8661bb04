package selmetro.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import selmetro.core.GameContext;

/**
 * One of TileMapRenderer's two overlay slots: an image of the game drawn with one of the eight
 * MIDP transforms.
 */
public class Overlay {

	public GameContext context;

	public boolean visible = false;

	public Image image = null;

	// 0-7, the transform of drawRegion (Sprite.TRANS_NONE to TRANS_MIRROR_ROT90).
	public int mode = 0;

	public int x, y;

	public Overlay(GameContext context) {

		this.context = context;
	}

	public void setVisible(boolean visible) {

		this.visible = visible;
	}

	public void setId(int id) {

		image = context.images[id];
	}

	public void setMode(int mode) {

		this.mode = mode;
	}

	public void setPosition(int x, int y) {

		this.x = x;

		this.y = y;
	}

	// TileMapRenderer hides both overlays before each frame and then paints the ones that its
	// tiles name, so this draws whatever the visible flag says.
	public void paint(Graphics g) {

		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mode, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
