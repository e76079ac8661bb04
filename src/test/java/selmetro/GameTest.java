/*
 * Boots the real GameMidlet headlessly once and shares its context with other test classes through
 * start. Each test paints the canvas into off-screen images and measures where colours land. The
 * game thread is stopped before each test and restarted after it, so only the test's own paints
 * and keys act on the scene.
 */
package selmetro;

import static org.junit.Assert.*;

import app.AppState;
import app.GameMidlet;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import selmetro.core.GameCanvas;
import selmetro.core.GameContext;

/**
 * Starts the real GameMidlet in MicroEmulator with no screen and drives its canvas.
 */
public class GameTest {

	public static GameMidlet midlet;

	public static GameContext game;

	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {

		if (midlet == null) {

			Headless.main(new String[] {"--appclassloader", "system", "app.GameMidlet"});

			// Waits at most 500 × 10 ms = 5 s for the emulator to start the MIDlet, then as long
			// again for the game thread to finish Scene.load.
			for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++) {

				Thread.sleep(10);
			}

			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();

			for (int i = 0; i < 500 && (midlet.game == null || !midlet.game.scene.active); i++) {

				Thread.sleep(10);
			}

			game = midlet.game;

			canvas = game.canvas;
		}
	}

	// The game thread paints too: stop it so that a test's paints are the only ones.
	@Before
	public void stopLoop() throws Exception {

		GameCanvas.running = false;

		// 150 ms is longer than the loop's 100 ms sleep, so the thread sees running false and
		// exits before the test paints.
		Thread.sleep(150);
	}

	@After
	public void restartLoop() {

		// The game already exists and its scene is active, so startApp only starts a thread that
		// goes straight to the repaint loop.
		midlet.startApp();
	}

	static Image paint(GameCanvas target) {

		Image image = Image.createImage(game.width, game.height);

		target.paint(image.getGraphics());

		return image;
	}

	// The bounds {left, top, right, bottom} of the pixels of one colour, or null if there are none.
	public static int[] bounds(Image image, int color) {

		int w = image.getWidth(), h = image.getHeight();

		int[] rgb = new int[w * h];

		image.getRGB(rgb, 0, w, 0, 0, w, h);

		int[] box = null;

		for (int i = 0; i < rgb.length; i++) {

			if ((rgb[i] & 0xffffff) == color) {

				// For a 4-pixel-wide image, index 9 gives x 1, y 2, and a lone matching pixel
				// there gives {1, 2, 1, 2}.
				int x = i % w, y = i / w;

				if (box == null) {

					box = new int[] {x, y, x, y};
				}

				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = Math.max(box[2], x);
				box[3] = Math.max(box[3], y);
			}
		}

		return box;
	}

	static boolean waitForCurrent(Object displayable) throws Exception {

		// setCurrent takes effect later, so this polls for up to 3 s and reports whether the
		// screen got there.
		for (int i = 0; i < 300 && game.display.getCurrent() != displayable; i++) {

			Thread.sleep(10);
		}

		return game.display.getCurrent() == displayable;
	}

	@Test
	public void startsLoadsAndAnimatesTheScene() throws Exception {

		assertTrue(game.scene.active);
		assertFalse(AppState.loading);
		assertTrue(waitForCurrent(canvas));
		assertTrue(game.scene.renderer.animating);
		assertEquals(3, game.scene.renderer.frameStarts.length - 1);

		midlet.startApp();

		assertTrue(GameCanvas.running);

		int frame = game.scene.renderer.currentFrame;

		for (int i = 0; i < 50 && game.scene.renderer.currentFrame == frame; i++) {

			Thread.sleep(20);
		}

		assertNotEquals(frame, game.scene.renderer.currentFrame);
	}

	@Test
	public void keysSetAndClearTheirBitsAndFireHoldsTheFrames() {

		int fire = game.keyFireCode;

		canvas.keyState = 0;

		canvas.keyPressed(fire);
		canvas.keyPressed(fire);
		canvas.keyPressed(game.keyPoundCode);
		canvas.keyPressed(999);

		// Fire sets bit 0x10 and pound sets 0x100000. A second fire press adds nothing, and code
		// 999 sets no bit.
		assertEquals(0x100010, canvas.keyState);
		assertEquals(0x100010, game.pressedKeys & 0x100010);
		assertFalse(game.scene.renderer.animating);

		// While fire holds the animation, two paints put the red sprite in the same place.
		int[] held = bounds(paint(canvas), 0xff0000);

		assertArrayEquals(held, bounds(paint(canvas), 0xff0000));

		// A release of a key that is not held leaves the mask alone.
		canvas.keyReleased(game.keyNum9Code);
		canvas.keyReleased(fire);

		assertEquals(0x100000, canvas.keyState);
		assertTrue(game.inputDirty);
		assertTrue(game.scene.renderer.animating);

		paint(canvas);

		assertFalse(held[0] == bounds(paint(canvas), 0xff0000)[0]);

		canvas.keyReleased(game.keyPoundCode);

		assertEquals(0, canvas.keyState);
	}

	@Test
	public void pauseScreenShowsUntilAnyKeyResumes() {

		midlet.pauseApp();

		assertFalse(GameCanvas.running);

		Image paused = paint(canvas);

		assertNotNull(bounds(paused, 0xffffff));
		assertNull(bounds(paused, 0xff0000));

		// The key that resumes goes to the pause screen, not to the scene.
		canvas.keyPressed(game.keyFireCode);

		assertFalse(game.customScreen);
		assertEquals("", canvas.statusText);
		assertTrue(game.scene.renderer.animating);

		canvas.keyReleased(game.keyFireCode);

		assertNotNull(bounds(paint(canvas), 0xff0000));
	}

	@Test
	public void notifiesPauseAndResumeOnlyWhileTheCanvasIsCurrent() throws Exception {

		// Showing another screen hides the canvas without pausing.
		game.showLoading(true);

		assertTrue(waitForCurrent(game.loadingForm));

		// With the form current, the hide and show notices neither pause nor restart the loop.
		canvas.hideNotify();
		canvas.showNotify();

		assertFalse(game.customScreen);
		assertFalse(GameCanvas.running);

		game.showLoading(false);

		assertTrue(waitForCurrent(canvas));

		// With the canvas current, hiding pauses and showing restarts the loop.
		canvas.hideNotify();

		assertTrue(game.customScreen);

		canvas.showNotify();

		assertTrue(GameCanvas.running);

		game.onKeyPressed(0);
	}

	@Test
	public void loadingScreenShowsThePictureThenTheIndicatorAfterTwoSeconds() throws Exception {

		AppState.loading = true;

		// A fresh lastPaintTime keeps the 2 s wait running, so the paint shows the centred 64 by
		// 32 picture, from centerX - 32 to centerX + 31.
		GameCanvas.lastPaintTime = System.currentTimeMillis();

		int[] picture = bounds(paint(canvas), 0x204080);

		assertArrayEquals(new int[] {game.centerX - 32, game.centerY - 16, game.centerX + 31,
				game.centerY + 15}, picture);
		assertTrue(waitForCurrent(canvas));

		// Moving the last paint 3 s back passes the 2 s limit, so the next paint switches to the
		// loading form without pausing.
		GameCanvas.lastPaintTime -= 3000;

		paint(canvas);

		assertTrue(waitForCurrent(game.loadingForm));
		assertFalse(game.customScreen);

		AppState.loading = false;

		game.showLoading(false);

		assertTrue(waitForCurrent(canvas));
	}

	@Test
	public void backBufferFollowsTheSizeWhenThePlatformDoesNotDoubleBuffer() {

		int w = game.width, h = game.height;

		// Reporting no double buffering makes the constructor allocate a back buffer the size of
		// the screen.
		GameCanvas buffered = new GameCanvas(game) {

			public boolean isDoubleBuffered() {

				return false;
			}
		};

		Image buffer = buffered.backBuffer;

		assertEquals(w, buffer.getWidth());
		assertEquals(h, buffer.getHeight());

		buffered.sizeChanged(w, h);

		assertSame(buffer, buffered.backBuffer);

		game.scene.renderer.animating = false;

		int[] sprite = bounds(paint(buffered), 0xff0000);

		assertNotNull(sprite);
		assertArrayEquals(sprite, bounds(buffer, 0xff0000));

		game.scene.renderer.animating = true;

		// A new size replaces the buffer and reaches Scene.resize and the centre: 80 / 2 = 40.
		buffered.sizeChanged(100, 80);

		assertEquals(100, buffered.backBuffer.getWidth());
		assertEquals(80, buffered.backBuffer.getHeight());
		assertEquals(100, game.right);
		assertEquals(80, game.bottom);
		assertEquals(40, game.centerY);

		canvas.sizeChanged(w, h);
	}
}
