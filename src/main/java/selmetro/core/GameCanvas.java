/*
 * Connects the MIDP canvas to a shared GameContext. It keeps the context's width, height and
 * centre in step with the screen, turns raw key codes into bit masks, and sends key and paint
 * events to either the context's own screen or its current scene. loadKeyCodes copies the key
 * codes from the context, and markPressed and markReleased compare only against those copies. When
 * the platform does not double buffer, paint draws into an off-screen image and copies it to the
 * screen in one step. While AppState.loading is set, paint shows only the scene image on black,
 * and after two seconds without a normal paint it asks the context to show its loading display.
 */
package selmetro.core;

import app.AppState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	public static boolean running = false;

	public GameContext game = null;

	/**
	 * Stays null when isDoubleBuffered() is true, and paint checks it to decide whether to draw
	 * off-screen.
	 */
	public Image backBuffer = null;

	public Graphics backGraphics = null;

	/**
	 * The real screen Graphics for the current paint call, kept so the back buffer can be copied
	 * onto it after rendering into backGraphics.
	 */
	public Graphics screenGraphics = null;

	public String statusText = "";

	/**
	 * Loading paints do not update this static time, so it measures how long normal drawing has
	 * been stopped.
	 */
	public static long lastPaintTime = 0;

	public int keyUp, keyDown, keyLeft, keyRight, keyFire, keyHorizontal, keyVertical,
			keySoftLeft, keySoftRight;

	public int KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7,
			KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND;

	/**
	 * Held-key mask with the same bits as markPressed, updated alongside game.pressedKeys on every
	 * press and release.
	 */
	public int keyState;

	public GameCanvas(GameContext game) {

		this.game = game;

		setFullScreenMode(true);

		game.width = getWidth();
		game.height = getHeight();

		// Halving by shift, so a 240 by 320 screen gives a centre of 120, 160.
		game.centerX = game.width >> 1;
		game.centerY = game.height >> 1;

		// Allocates the back buffer when needed. It runs before loadKeyCodes, so no key mapping
		// exists yet at this point.
		sizeChanged(game.width, game.height);

		loadKeyCodes();
	}

	/**
	 * Must be rerun whenever the context's key codes change, because the mask methods compare only
	 * against these copies.
	 */
	public void loadKeyCodes() {

		keyUp = game.keyUpCode;

		keyDown = game.keyDownCode;

		keyLeft = game.keyLeftCode;

		keyRight = game.keyRightCode;

		keyFire = game.keyFireCode;

		keyHorizontal = game.keyHorizontalCode;

		keyVertical = game.keyVerticalCode;

		keySoftLeft = game.keySoftLeftCode;

		keySoftRight = game.keySoftRightCode;

		KEY_NUM0 = game.keyNum0Code;

		KEY_NUM1 = game.keyNum1Code;

		KEY_NUM2 = game.keyNum2Code;

		KEY_NUM3 = game.keyNum3Code;

		KEY_NUM4 = game.keyNum4Code;

		KEY_NUM5 = game.keyNum5Code;

		KEY_NUM6 = game.keyNum6Code;

		KEY_NUM7 = game.keyNum7Code;

		KEY_NUM8 = game.keyNum8Code;

		KEY_NUM9 = game.keyNum9Code;

		KEY_STAR = game.keyStarCode;

		KEY_POUND = game.keyPoundCode;
	}

	public void hideNotify() {

		// Pausing and resuming happen only while this canvas is the current displayable, so
		// notifications while another screen is shown are ignored.
		if (game.display.getCurrent() == this) {

			game.midlet.pauseApp();
		}
	}

	public void showNotify() {

		if (game.display.getCurrent() == this) {

			game.midlet.startApp();
		}
	}

	public void sizeChanged(int w, int h) {

		game.width = w;
		game.height = h;

		game.centerX = w >> 1;
		game.centerY = h >> 1;

		if (!isDoubleBuffered()) {

			// Reallocates only on a real size change, so repeated calls with the same size keep
			// the existing image.
			if (backBuffer == null || w != backBuffer.getWidth() || h != backBuffer.getHeight()) {

				backBuffer = Image.createImage(game.width, game.height);

				backGraphics = backBuffer.getGraphics();
			}
		}

		if (game.scene != null) {

			game.scene.resize(w, h);
		}
	}

	public void keyPressed(int keyCode) {

		game.pressedKeys = markPressed(keyCode, game.pressedKeys);

		keyState = markPressed(keyCode, keyState);

		// A custom screen takes precedence, and the scene gets the press only when no custom
		// screen is shown and the scene is active.
		if (game != null && game.customScreen) {

			game.onKeyPressed(keyCode);

		} else if (game != null && game.scene != null && game.scene.active) {

			game.scene.handleKeyPressed(keyCode);
		}
	}

	// Sets the bit belonging to the key code in the given key mask.
	public int markPressed(int keyCode, int keyState) {

		// Each key owns one bit, from 0x1 up to 0x100000. Only the first matching branch sets its
		// bit, and an already set bit is left as is. For example, pressing fire with mask 0x5
		// gives 0x15.
		if (keyCode == keyUp && (keyState & 1) == 0) {

			keyState |= 1;

		} else if (keyCode == keyDown && (keyState & 2) == 0) {

			keyState |= 2;

		} else if (keyCode == keyLeft && (keyState & 4) == 0) {

			keyState |= 4;

		} else if (keyCode == keyRight && (keyState & 8) == 0) {

			keyState |= 8;

		} else if (keyCode == keyFire && (keyState & 0x10) == 0) {

			keyState |= 0x10;

		} else if ((keyCode == keyHorizontal || keyCode == -keyHorizontal) && (keyState & 0x20) == 0) {

			keyState |= 0x20;

		} else if ((keyCode == keyVertical || keyCode == -keyVertical) && (keyState & 0x40) == 0) {

			keyState |= 0x40;

		} else if (keyCode == keySoftLeft && (keyState & 0x80) == 0) {

			keyState |= 0x80;

		} else if (keyCode == keySoftRight && (keyState & 0x100) == 0) {

			keyState |= 0x100;

		} else if (keyCode == KEY_NUM0 && (keyState & 0x200) == 0) {

			keyState |= 0x200;

		} else if (keyCode == KEY_NUM1 && (keyState & 0x400) == 0) {

			keyState |= 0x400;

		} else if (keyCode == KEY_NUM2 && (keyState & 0x800) == 0) {

			keyState |= 0x800;

		} else if (keyCode == KEY_NUM3 && (keyState & 0x1000) == 0) {

			keyState |= 0x1000;

		} else if (keyCode == KEY_NUM4 && (keyState & 0x2000) == 0) {

			keyState |= 0x2000;

		} else if (keyCode == KEY_NUM5 && (keyState & 0x4000) == 0) {

			keyState |= 0x4000;

		} else if (keyCode == KEY_NUM6 && (keyState & 0x8000) == 0) {

			keyState |= 0x8000;

		} else if (keyCode == KEY_NUM7 && (keyState & 0x10000) == 0) {

			keyState |= 0x10000;

		} else if (keyCode == KEY_NUM8 && (keyState & 0x20000) == 0) {

			keyState |= 0x20000;

		} else if (keyCode == KEY_NUM9 && (keyState & 0x40000) == 0) {

			keyState |= 0x40000;

		} else if (keyCode == KEY_STAR && (keyState & 0x80000) == 0) {

			keyState |= 0x80000;

		} else if (keyCode == KEY_POUND && (keyState & 0x100000) == 0) {

			keyState |= 0x100000;
		}

		return keyState;
	}

	public void keyReleased(int keyCode) {

		game.inputDirty = true;

		game.releasedKeys = markReleased(keyCode, game.releasedKeys);

		keyState = markReleased(keyCode, keyState);

		if (game != null && game.customScreen) {

			game.onKeyReleased(keyCode);

		} else if (game != null && game.scene != null) {

			game.scene.handleKeyReleased(keyCode);
		}
	}

	// Clears the bit belonging to the key code in the given key mask.
	public int markReleased(int keyCode, int keyState) {

		// XOR clears the bit only because each branch first checks that the bit is set. Without
		// that check, releasing an unheld key would set its bit. For example, releasing fire with
		// mask 0x15 gives 0x5.
		if (keyCode == keyUp && (keyState & 1) > 0) {

			keyState ^= 1;

		} else if (keyCode == keyDown && (keyState & 2) > 0) {

			keyState ^= 2;

		} else if (keyCode == keyLeft && (keyState & 4) > 0) {

			keyState ^= 4;

		} else if (keyCode == keyRight && (keyState & 8) > 0) {

			keyState ^= 8;

		} else if (keyCode == keyFire && (keyState & 0x10) > 0) {

			keyState ^= 0x10;

		} else if ((keyCode == keyHorizontal || keyCode == -keyHorizontal) && (keyState & 0x20) > 0) {

			keyState ^= 0x20;

		} else if ((keyCode == keyVertical || keyCode == -keyVertical) && (keyState & 0x40) > 0) {

			keyState ^= 0x40;

		} else if (keyCode == keySoftLeft && (keyState & 0x80) > 0) {

			keyState ^= 0x80;

		} else if (keyCode == keySoftRight && (keyState & 0x100) > 0) {

			keyState ^= 0x100;

		} else if (keyCode == KEY_NUM0 && (keyState & 0x200) > 0) {

			keyState ^= 0x200;

		} else if (keyCode == KEY_NUM1 && (keyState & 0x400) > 0) {

			keyState ^= 0x400;

		} else if (keyCode == KEY_NUM2 && (keyState & 0x800) > 0) {

			keyState ^= 0x800;

		} else if (keyCode == KEY_NUM3 && (keyState & 0x1000) > 0) {

			keyState ^= 0x1000;

		} else if (keyCode == KEY_NUM4 && (keyState & 0x2000) > 0) {

			keyState ^= 0x2000;

		} else if (keyCode == KEY_NUM5 && (keyState & 0x4000) > 0) {

			keyState ^= 0x4000;

		} else if (keyCode == KEY_NUM6 && (keyState & 0x8000) > 0) {

			keyState ^= 0x8000;

		} else if (keyCode == KEY_NUM7 && (keyState & 0x10000) > 0) {

			keyState ^= 0x10000;

		} else if (keyCode == KEY_NUM8 && (keyState & 0x20000) > 0) {

			keyState ^= 0x20000;

		} else if (keyCode == KEY_NUM9 && (keyState & 0x40000) > 0) {

			keyState ^= 0x40000;

		} else if (keyCode == KEY_STAR && (keyState & 0x80000) > 0) {

			keyState ^= 0x80000;

		} else if (keyCode == KEY_POUND && (keyState & 0x100000) > 0) {

			keyState ^= 0x100000;
		}

		return keyState;
	}

	public void paint(Graphics g) {

		if (!AppState.loading) {

			lastPaintTime = System.currentTimeMillis();

			if (g == null) {

				return;
			}

			// With a back buffer, rendering goes into backGraphics and the finished image is
			// copied to the real screen below in one drawImage.
			if (backBuffer != null) {

				screenGraphics = g;

				g = backGraphics;
			}

			if (game.visible) {

				// Custom screen or overlay rendering replaces the scene, and the scene is drawn
				// only when it is active.
				if (game.customScreen || game.overlayVisible) {

					game.render(g);

				} else if (game.scene != null && game.scene.active) {

					game.scene.render(g);
				}
			}

			if (backBuffer != null) {

				screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

		} else {

			g.setColor(0x0);

			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(0xffffff);

			try {

				// The loading image is drawn centred on the cached centre point. Any exception
				// here, such as a NullPointerException from a null scene, is printed and painting
				// continues.
				g.drawImage(game.scene.image, game.centerX, game.centerY,
						Graphics.HCENTER | Graphics.VCENTER);

			} catch (Exception e) {

				e.printStackTrace();
			}

			// Once more than 2000 ms have passed since the last normal paint, for example a
			// loading paint 2500 ms after it, the context is asked to show its loading display.
			if (System.currentTimeMillis() - lastPaintTime > 2000) {

				game.showLoading(true);
			}
		}
	}
}
