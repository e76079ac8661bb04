package selmetro.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws tile images for TileMapRenderer, which aligns them by the sprite's height.
 */
public class Sprite {

	public int height;

	// Added to x when drawing.
	public int anchorX;

	public Sprite(int height, int anchorX) {

		this.height = height;

		this.anchorX = anchorX;
	}

	public int measure(Image image) {

		return image.getWidth();
	}

	public void draw(Graphics g, Image image, int x, int y) {

		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
