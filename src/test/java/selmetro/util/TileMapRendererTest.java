/*
 * Builds renderers by hand on the shared context, with a blue 10x6 image in slot 5 and a yellow
 * 8x4 image in slot 6. It checks where each frame puts them: sprite placement, overlay transforms,
 * the phase rules for two ids, and frame wrapping.
 */
package selmetro.util;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.GameTest;
import selmetro.core.GameContext;

/**
 * Paints renderers of the running game's context with tiles of its own.
 */
public class TileMapRendererTest {

	static final int SPRITE = 0x8000, CENTRE = 0x0AA0, EDGE = 0x0FF0, BLUE = 0x0000ff,
			YELLOW = 0xffff00;

	static GameContext game;

	@BeforeClass
	public static void start() throws Exception {

		GameTest.start();

		game = GameTest.game;

		game.images[5] = filled(10, 6, BLUE);

		game.images[6] = filled(8, 4, YELLOW);
	}

	static Image filled(int w, int h, int color) {

		Image image = Image.createImage(w, h);

		Graphics g = image.getGraphics();

		g.setColor(color);

		g.fillRect(0, 0, w, h);

		return image;
	}

	static int pos(int x, int y, int id, int slot) {

		// Bit 31 is set for x ≥ 0, |x| starts at bit 22, bit 21 is set for y ≥ 0, |y| starts at
		// bit 12, the id starts at bit 1 and the slot is bit 0. So pos(-20, 10, 5, 0) is 20 << 22
		// | 0x200000 | 10 << 12 | 10.
		return (x >= 0 ? 0x80000000 : 0) | Math.abs(x) << 22 | (y >= 0 ? 0x200000 : 0)
				| Math.abs(y) << 12 | id << 1 | slot;
	}

	// Each frame is a run of {attribute word, position word} pairs.
	static TileMapRenderer renderer(int[][] frames) {

		TileMapRenderer renderer = new TileMapRenderer(game);

		renderer.frameStarts = new int[frames.length + 1];

		for (int f = 0; f < frames.length; f++) {

			// Each pair is one tile, so rows of 2 and 4 ints give frameStarts {0, 1, 3}.
			renderer.frameStarts[f + 1] = renderer.frameStarts[f] + frames[f].length / 2;
		}

		renderer.tileAttributes = new short[renderer.frameStarts[frames.length]];

		renderer.tileData = new int[renderer.tileAttributes.length];

		for (int f = 0, t = 0; f < frames.length; f++) {

			for (int i = 0; i < frames[f].length; i += 2, t++) {

				renderer.tileAttributes[t] = (short) frames[f][i];

				renderer.tileData[t] = frames[f][i + 1];
			}
		}

		renderer.setSprites(new Sprite(6, 0), new Sprite(6, 3));

		renderer.setOverlays(new Overlay(game), new Overlay(game));

		return renderer;
	}

	// Paints the renderer's current frame and returns where the colour landed.
	static int[] draw(TileMapRenderer renderer, int color) {

		Image image = Image.createImage(game.width, game.height);

		renderer.paint(image.getGraphics());

		return GameTest.bounds(image, color);
	}

	static int[] draw(TileMapRenderer renderer, int frame, int color) {

		renderer.setFrame(frame << 16 | frame);

		return draw(renderer, color);
	}

	@Test
	public void spritesArePlacedByOffsetsAlignmentAnchorAndCentering() {

		int cx = game.centerX, cy = game.centerY, right = game.right, bottom = game.bottom;

		TileMapRenderer renderer = renderer(new int[][] {
				{SPRITE | CENTRE, pos(-20, 10, 5, 0)},
				{SPRITE | EDGE, pos(-5, -4, 5, 1)},
				{SPRITE | 0x3, pos(7, 9, 5, 0)},
				{SPRITE, pos(7, 9, 5, 1)}});

		// At offset (-20, 10), the 10x6 image sits half its width left and half its height up: cx
		// - 20 - 5 = cx - 25 and cy + 10 - 3 = cy + 7.
		assertArrayEquals(new int[] {cx - 25, cy + 7, cx - 16, cy + 12}, draw(renderer, 0, BLUE));
		// Slot 1's anchorX of 3 shows here: right - 5 - 10 + 3 = right - 12, and bottom - 4 - 6 =
		// bottom - 10.
		assertArrayEquals(new int[] {right - 12, bottom - 10, right - 3, bottom - 5},
				draw(renderer, 1, BLUE));
		assertArrayEquals(new int[] {cx - 5, cy - 6, cx + 4, cy - 1}, draw(renderer, 2, BLUE));
		// The plain tile in slot 1 lands at 7 + 3 = 10, 9.
		assertArrayEquals(new int[] {10, 9, 19, 14}, draw(renderer, 3, BLUE));
	}

	@Test
	public void overlaysTakeTheirSlotModeAndPositionButNoAlignment() {

		TileMapRenderer renderer = renderer(new int[][] {{5 << 12 | CENTRE, pos(10, -10, 6, 1)}});

		// Mode 5 turns the 8x4 image by 90 degrees.
		assertArrayEquals(new int[] {game.centerX + 10, game.centerY - 10, game.centerX + 13,
				game.centerY - 3}, draw(renderer, 0, YELLOW));
		// Only slot 1 was named, so overlay 0 keeps no image.
		assertNull(renderer.overlays[0].image);
	}

	@Test
	public void phaseRulesPinAndSkipSprites() {

		game.images[780] = game.images[5];

		game.images[211] = game.images[5];

		TileMapRenderer renderer = renderer(new int[][] {
				{SPRITE | CENTRE, pos(0, 0, 780, 0)},
				{SPRITE | CENTRE, pos(0, 0, 211, 0)}});

		// With subPhase 0, id 780 is drawn with its left edge at x 0. With subPhase 1 it is
		// centred at cx - 5.
		assertEquals(0, draw(renderer, 0, BLUE)[0]);

		game.state.subPhase = 1;

		assertEquals(game.centerX - 5, draw(renderer, 0, BLUE)[0]);

		game.state.subPhase = 2;

		// subPhase 2 skips id 211 entirely, and subPhase 0 draws it again.
		assertNull(draw(renderer, 1, BLUE));

		game.state.subPhase = 0;

		assertNotNull(draw(renderer, 1, BLUE));
	}

	@Test
	public void animationPastTheLastFrameWrapsToItsStartFrame() {

		TileMapRenderer renderer = renderer(new int[][] {
				{SPRITE, pos(0, 0, 5, 0), SPRITE, pos(0, 50, 5, 0)},
				{SPRITE, pos(20, 0, 5, 0), SPRITE, pos(20, 50, 5, 0)},
				{SPRITE, pos(40, 0, 5, 0), SPRITE, pos(40, 50, 5, 0)}});

		renderer.animating = true;

		// With high half 1 and low half 5, the expected x values step through frames 1 and 2 and
		// then back to 1.
		renderer.setFrame(0x00010005);

		int[] xs = {20, 40, 20, 40};

		for (int i = 0; i < xs.length; i++) {

			assertEquals(xs[i], draw(renderer, BLUE)[0]);
		}

		renderer.setFrame(0x00050007);

		assertNull(draw(renderer, BLUE));
	}
}
