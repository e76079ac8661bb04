package selmetro.util;

import selmetro.core.GameContext;
import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of packed tile records. Each tile is either a sprite image or one of two
 * overlays, picked by bit 0 of its position word.
 */
public class TileMapRenderer {
	
	/**
	 * <pre>
	 * Each tile has an attribute word in tileAttributes and a position word in tileData.
	 *
	 * Attribute word:
	 * bit 15		sprite flag - if set, draw a sprite image, otherwise draw an overlay
	 * bits 12-14	overlay mode
	 * bits 10-11	horizontal screen offset - centre (2) or right edge (3)
	 * bits 8-9		vertical screen offset - centre (2) or bottom edge (3)
	 * bits 6-7		horizontal alignment - centre (2) or right (3)
	 * bits 4-5		vertical alignment - centre (2) or bottom (3)
	 * bits 0-3		centering flags - bit 0 centres horizontally, bit 1 places above the vertical centre
	 *
	 * Position word:
	 * bit 31		sign of the horizontal position (0 = negative)
	 * bits 22-30	horizontal position
	 * bit 21		sign of the vertical position (0 = negative)
	 * bits 12-20	vertical position
	 * bits 1-10	sprite id
	 * bit 0		sprite or overlay slot
	 *
	 * frameStarts holds the index of the first tile of each frame.
	 * </pre>
	 */
	public short[] tileAttributes;  
	public int[] tileData;
	/**
	 * frameStarts needs one entry past the last frame, because frame n holds frameStarts[n + 1] -
	 * frameStarts[n] tiles.
	 */
	public int[] frameStarts;
	
	/** Two overlays to display character sprites */
	public Overlay[] overlays;
	public Sprite sprites[];
	public GameContext context;
	/**
	 * -1 means no frame is set, and paint draws nothing. setFrame(-1) leaves it that way, because
	 * the index is unchanged.
	 */
	public int frameIndex = -1;
	public int posX, posY;
	
	public byte signX, signY;
	public short startFrame, endFrame;
	public int scratchWord;
	public int packedWord;
	public int currentFrame;
	
	public boolean animating;
	public boolean dirty;
	
	// Some more field to hold the values for flags and packed data
	public byte useSprite, overlayMode, hOffsetMode, vOffsetMode, hAlign, 
			vAlign, centeringFlags;
	public short spriteId;
	public byte slotSelector;
	
	public TileMapRenderer(GameContext context) {
		this.context = context;
		animating = false;
		dirty = false;
	}
	 
	/**
	 * Sets two sprites to render tile graphics
	 * @param sprite1
	 * @param sprite2
	 */
	public void setSprites(Sprite sprite1, Sprite sprite2) {
		if (sprites == null) sprites = new Sprite[2];
		sprites[0] = sprite1;
		sprites[1] = sprite2;
		this.dirty = true;
	}
	
	/**
	 * Sets two overlays to render animation images
	 * @param overlay1
	 * @param overlay2
	 */
	public void setOverlays(Overlay overlay1, Overlay overlay2) {
		if (overlays == null) overlays = new Overlay[2];
		overlays[0] = overlay1;
		overlays[1] = overlay2;
		if (overlay1 != null)
			overlay1.setVisible(false);
		if (overlay2 != null)
			overlay2.setVisible(false);
		dirty = true;
	}
	
	/**
	 * Sets new frame index
	 * 
	 * @param index start frame in the high 16 bits, end frame in the low 16 bits
	 * @throws IllegalArgumentException
	 */
	public void setFrame(int index) throws IllegalArgumentException {
		// Example: 0x00030007 plays frames 3 to 7. Passing the current index again keeps the
		// running frame and only marks dirty. A low half above 0x7FFF turns negative through the
		// short cast.
		if (index != frameIndex) {
			startFrame = (short) ((~0xffff & index) >> 16);
			endFrame = (short) (0xffff & index);
			currentFrame = startFrame;
			frameIndex = index;
			if (endFrame >= frameStarts.length - 1) {
				endFrame = (short) (frameStarts.length - 2);
			}
		}
		dirty = true;
	}
	
	public void setVisible(boolean visible) {
	}
	
	/**
	 * Render a frame.
	 * @param g Graphics context.
	 * @throws IllegalArgumentException
	 */
	public void paint(Graphics g) throws IllegalArgumentException {
		// If no frame has been set yet
		if (frameIndex == -1) {
			return;
		}
		// If no tile data has been set
		if (tileData == null) {
			return;
		}
		if (currentFrame < 0 || currentFrame >= frameStarts.length - 1) {
			return;
		}

		Sprite sprite = null;
		// Slots start at -1 so the first tile of every paint always looks up its sprite or
		// overlay.
		byte spriteSlot = -1;
		Overlay overlay = null;
		byte overlaySlot = -1;
		
		// Hide both overlays before drawing
		if (this.overlays != null) {
			if (overlays[0] != null)
				overlays[0].setVisible(false);
			if (overlays[1] != null)
				overlays[1].setVisible(false);
		}

		// Range of tiles belonging to the current frame
		int start = frameStarts[currentFrame];
		int count = frameStarts[currentFrame + 1] - start;
		
		for (int i = 0; i < count; i++) {
			// Retrieve property info
			packedWord = tileAttributes[frameStarts[currentFrame] + i];
			useSprite = (byte)((packedWord & 0x8000) >> 15);
			overlayMode = (byte)((packedWord & 0x7000) >> 12);
			hOffsetMode = (byte)((packedWord & 0x0C00) >> 10);
			vOffsetMode = (byte)((packedWord & 0x0300) >> 8);
			hAlign = (byte)((packedWord & 0x00C0) >> 6);
			vAlign = (byte)((packedWord & 0x0030) >> 4);
			centeringFlags = (byte)(packedWord & 0x000F);

			// Retrieve position info
			packedWord = tileData[frameStarts[currentFrame] + i];
			// This is a 9-bit magnitude, 0 to 511. A clear sign bit negates it, so magnitude 10
			// with bit 31 clear gives -10.
			posX = ((packedWord & 0x7FC00000) >> 22);
			// The arithmetic shift of bit 31 yields -1, not 1, so only the zero test is reliable.
			signX = (byte) ((packedWord & 0x80000000) >> 31);
			if (signX == 0) {
				posX = -posX;
			}
			// The mask includes bit 11, but the shift drops it, which leaves bits 12-20.
			posY = ((packedWord & 0x001FF800) >> 12);
			signY = (byte) ((packedWord & 0x00200000) >> 21);
			if (signY == 0) {
				posY = -posY;
			}
			// Retrieve sprite image
			spriteId = (short) ((packedWord & 0x000007FE) >> 1);
			slotSelector = (byte) (packedWord & 0x00000001);
			
			// Horizontal position relative to the screen centre or right edge
			if (hOffsetMode == 2) {
				posX = context.centerX + posX;
			}
			if (hOffsetMode == 3) {
				posX = context.right + posX;
			}
			
			// Vertical position relative to the screen centre or bottom edge
			if (vOffsetMode == 2) {
				posY = context.centerY + posY;
			}
			if (vOffsetMode == 3) {
				posY = context.bottom + posY;
			}		
			
			// Draw a sprite image
			if (useSprite == 1) {
				if (sprites == null) continue;
				if (context.images == null) continue;
				// A sprite is fetched again only when the slot differs from the previous sprite
				// tile.
				if (spriteSlot != slotSelector) {
					sprite = sprites[slotSelector];
					spriteSlot = slotSelector;
				}
				if (sprite == null) continue;
				
				// Horizontal alignment
				if (hAlign == 2) {
					// Halving the width centres the sprite. A 30-pixel-wide image moves left by
					// 15.
					posX -= sprite.measure(context.images[spriteId]) >> 1;
				}
				if (hAlign == 3) {
					posX -= sprite.measure(context.images[spriteId]);
				}
				// Do nothing if horizontal alignment is left
				// Use vertical alignment
				if (vAlign == 2) {
					posY -= sprite.height >> 1;
				}
				if (vAlign == 3) {
					posY -= sprite.height;
				}
				// Do nothing if vertical alignment is top
				
				// Horizontal centering
				if ((centeringFlags & 0x01) > 0) {
					// The centering flags replace whatever alignment and offset produced above.
					posX = context.centerX - sprite.measure(context.images[spriteId]) / 2;
				}

				// Vertical centering
				if ((centeringFlags & 0x02) > 0) {
					// This puts the sprite's bottom edge on the vertical centre line.
					posY = context.centerY - sprite.height;
				}
				
				// State and sprite specific position adjustments
				if (!(context.state.phase == 0 &&
						(context.state.subPhase == 1 || context.state.subPhase == 2))) {
					if (spriteId >= 780 && spriteId <= 787) {
						posX = 0;
					} else if ((spriteId >= 682 && spriteId <= 684)) {
						posX = context.right - sprite.measure(context.images[spriteId]) - 2;
					}
				}
				if (context.state.phase == 1) {
					if (context.state.subPhase == 19 &&
							spriteId == 793) {
						posX = context.right - sprite.measure(context.images[spriteId]) - 2;
					}
				}
				if (context.state.phase == 1 &&
						context.state.subPhase == 0) {
					if (spriteId == 692) {
						posY -= 2;
					}
					if (spriteId == 685) {
						posY += 1;
					}
				}
				if (context.state.subPhase == 2) {
					if ((spriteId == 160 || spriteId == 161 || spriteId == 162) &&
						(start == 521 || start == 548 || start == 575)) {
						posY += 14;
					}
					if ( spriteId >= 977 && spriteId <= 981) {
						switch(start) {
						case 40:
						case 63:
						case 86:
						case 200:
						case 223:
						case 246:
						case 365:
						case 389:
						case 413:
						case 437:
						case 461:
						case 521:
						case 548:
						case 575:
							posY += 14;
							break;
						default:
							break;
						}
					}
					if (spriteId == 1012) {
						posY += 14;
					}
					
					// Sprites 211-240, 817 and 818 are skipped; 993 and 994 are drawn only in certain frames
					if ((spriteId < 211 || spriteId > 240) && spriteId != 993 && spriteId != 994
							&& spriteId != 818 && spriteId != 817) {
						// Only subPhase 2 filters sprites. Every other subPhase draws every sprite
						// tile.
						sprite.draw(g, context.images[spriteId], posX + sprite.anchorX, posY);
					}
					if ((spriteId == 993 || spriteId == 994) && 
							(start == 1746 ||start == 1782 ||start == 1818
								|| start == 858 || start == 894 || start == 930)) {
						sprite.draw(g, context.images[spriteId], posX + sprite.anchorX, posY);
					}
				} else {
					sprite.draw(g, context.images[spriteId], posX + sprite.anchorX, posY);
				}
			} else if (useSprite == 0) {
				if (overlays == null) continue;
				if (overlaySlot != slotSelector) {
					overlay = overlays[slotSelector];
					overlaySlot = slotSelector;
				}
				
				if (context.state.subPhase == 4 &&
					spriteId == 16) {
					posY -= 7;
				}
				if (context.state.subPhase == 5 &&
					spriteId == 16) {
					posY -= 7;
				}
				if (context.state.subPhase == 2) {
					if (spriteId == 22 && (start == 521 || start == 548 || start == 575)) {
						posY += 14;
					}
					if (spriteId == 23 && (start == 521 || start == 548 || start == 575)) {
						posY += 14;
					}
					if (spriteId == 10) {
						posY += 14;
					}
					if (start != 1746
							&& start != 1782 && start != 1818
							&& start != 485 && start != 503
							&& start != 930 && start != 894 && start != 858) {
						if (spriteId == 20 || spriteId == 21) {
							posY += 14;
						}
					}
					if ( spriteId >= 41 && spriteId <= 44) {
						switch(start) {
						case 40:
						case 63:
						case 86:
						case 200:
						case 223:
						case 246:
						case 365:
						case 389:
						case 413:
						case 437:
						case 461:
							posY += 14;
							break;
						default:
							break;
						}
					}
				
				}
				
				if (overlay != null) {
					overlay.setId(spriteId);
					overlay.setMode(overlayMode);
					overlay.setPosition(posX, posY);
					overlay.paint(g);
				}
			}
		} // end of reading a frame
		
		// Past endFrame, playback wraps to startFrame.
		if (animating) {
			currentFrame++;
			if (currentFrame > endFrame) {
				currentFrame = startFrame;
			}
		}
		
		dirty = false;
	}
	
	
 }
