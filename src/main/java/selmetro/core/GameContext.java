package selmetro.core;

import app.AppState;
import app.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game object: the display, canvas and scene, the screen's size and edges, this phone's key
 * codes, the held keys, and the game's own screen (pause) and loading screen.
 */
public class GameContext {

	public GameMidlet midlet;

	public Display display;

	public GameCanvas canvas;

	public Scene scene;

	public AppState state = new AppState();

	// Indexed by the 10-bit sprite id of a tile.
	public Image[] images = new Image[1024];

	public int width, height, centerX, centerY, right, bottom;

	public int pressedKeys, releasedKeys;

	public boolean inputDirty, customScreen, overlayVisible;

	public boolean visible = true;

	public Form loadingForm = null;

	public int keyUpCode = -1, keyDownCode = -2, keyLeftCode = -3, keyRightCode = -4,
			keyFireCode = -5, keySoftLeftCode = -6, keySoftRightCode = -7;

	// This phone has no horizontal or vertical key.
	public int keyHorizontalCode = 0, keyVerticalCode = 0;

	public int keyNum0Code = Canvas.KEY_NUM0, keyNum1Code = Canvas.KEY_NUM1,
			keyNum2Code = Canvas.KEY_NUM2, keyNum3Code = Canvas.KEY_NUM3,
			keyNum4Code = Canvas.KEY_NUM4, keyNum5Code = Canvas.KEY_NUM5,
			keyNum6Code = Canvas.KEY_NUM6, keyNum7Code = Canvas.KEY_NUM7,
			keyNum8Code = Canvas.KEY_NUM8, keyNum9Code = Canvas.KEY_NUM9,
			keyStarCode = Canvas.KEY_STAR, keyPoundCode = Canvas.KEY_POUND;

	public GameContext(GameMidlet midlet) {

		this.midlet = midlet;

		display = Display.getDisplay(midlet);

		// The scene comes first, so the canvas's first sizeChanged reaches Scene.resize.
		scene = new Scene(this);

		canvas = new GameCanvas(this);
	}

	public void render(Graphics g) {

		g.setColor(0x0);

		g.fillRect(0, 0, width, height);

		g.setColor(0xffffff);

		g.drawString(canvas.statusText, centerX, centerY - (g.getFont().getHeight() >> 1),
				Graphics.HCENTER | Graphics.TOP);
	}

	public void onKeyPressed(int keyCode) {

		// On the pause screen any key resumes.
		customScreen = false;

		canvas.statusText = "";
	}

	public void onKeyReleased(int keyCode) {

		// The pause screen does nothing on release.
	}

	public void showLoading(boolean show) {

		if (show) {

			if (loadingForm == null) {

				loadingForm = new Form("Loading");

				loadingForm.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			}

			display.setCurrent(loadingForm);

		} else if (display.getCurrent() != canvas) {

			// Setting the canvas while it is current would hide it, and its hideNotify pauses.
			display.setCurrent(canvas);
		}
	}
}
