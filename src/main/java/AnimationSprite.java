import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation Sprite
 *
 * <Description>
 * 1. Parts
 * 2. Tiled Parts
 * 3. Diagonals
 * 4. Horizontal
 * 5. Vertical
 * 6. Frames
 * 7. Animation
 */
public class AnimationSprite
{
	public static final boolean DEBUG = false;
	
	public static final boolean TRACE = false;

	/** Folder of the image resources. */
	public static final String IMAGE_PATH = "/png/";

	/** While set, sprites do not advance. */
	public static boolean paused = false;

	/**
	 * Clip rectangle that is restored before drawing each part.
	 * Use setClipRect() to change it.
	 */
	int clipX = 0;
	int clipY = 0;
	int clipWidth = 240;
	int clipHeight = 320;

	GameMain game;

	/**
	 * List of texts for a part
	 */
	String[][] texts;

	/**
	 * Frame start positions
	 */
	short[] frameStarts;

	/**
	 * Frame end positions
	 */
	short[] frameEnds;

	/**
	 * Frame durations
	 */
	byte[] frameDurations;

	/**
	 * Frame timings
	 */
	byte[] frameTimings;

	/**
	 * Individual parts of the frame
	 */
	short[][] frameParts;

	/**
	 * Actual images used to draw the sprites
	 */
	Image[] images;

	int frameBase;

	/*
	 * Sprite data
	 */

	public static final int FLAG_NONE = 0x0000;
	public static final int FLAG_ONCE = 0x0001;
	public static final int FLAG_PING_PONG = 0x0002;
	public static final int FLAG_REVERSE = 0x0004;

	public static final int NO_VALUE = -1;
	public static final int ARG_CLIP = -2;
	public static final int ARG_NO_CLIP = -4;

	public static final int MAX_UNSIGNED = 65535;

	public static final byte OP_NONE = 0;

	public static final byte OP_IMAGE = 1;

	public static final byte OP_IMAGE_TILED = 2;

	public static final byte OP_RESERVED_3 = 3;

	public static final byte OP_TEXT = 4;

	public static final byte OP_TEXT_CALLBACK = 5;

	public static final byte OP_FILL_RECT = 6;

	public static final byte OP_GRADIENT_V = 7;

	public static final byte OP_RESERVED_8 = 8;

	public static final byte OP_DIAGONAL_LINES = 9;

	public static final byte OP_HORIZONTAL_LINES = 10;

	public static final byte OP_GRADIENT_H_LINES = 11;

	public static final byte OP_VERTICAL_LINES = 12;

	public static final byte OP_GRADIENT_V_LINES = 13;

	public static final byte OP_SUBSPRITE = 14;

	public static final int OP_EXTENDED = 15;


	/**
	 * Constructor
	 *
	 */
	public AnimationSprite(GameMain game)
	{
		this.game = game;
	}

	byte[][] readByteTable(DataInputStream in) throws Exception
	{
		int i, j;
		byte count = 0;
		byte length = 0;
		byte[][] bytes = null;

		// Counts and lengths are signed bytes, so each is limited to 0 to 127; a larger stored
		// value reads negative and the allocation throws.
		count = in.readByte();
		bytes = new byte[count][];

		for (i=0; i<count; i++)
		{
			length = in.readByte();
			bytes[i] = new byte[length];

			for (j=0; j<bytes[i].length; j++)
			{
				bytes[i][j] = in.readByte();
			}
		}

		return bytes;
	}

	/**
	 * Load master PNG image file.
	 *
	 * @param skip A byte array used to skip loading of parts of the binary file.
	 *
	 * @return A boolean value describing the success (true), or failure (false), of the load procedure.
	 */
	public boolean loadImages(byte[] skip)
	{
		boolean result = true;
		byte count = 0;

		int i;
		int strmCount = 0;

		DataInputStream dataIds = null;
		InputStream png = null;

		try
		{
			png = getClass().getResourceAsStream("/png/png0.png");

			// A missing resource leaves png null and returns true with nothing loaded. A read or
			// decode error returns false, possibly after some images were loaded.
			if (png != null)
			{
				dataIds = new DataInputStream(png);
				count = dataIds.readByte();

				// An existing array is kept, so a second call loads only entries that are still
				// null.
				if (images == null)
				{
					images = new Image[count];
				}

				if (skip != null)
				{
					// A zero in skip both clears that image and keeps it from being loaded below.
					for (i=0; i<skip.length; i++)
					{
						if (skip[i] == 0)
						{
							images[i] = null;
						}
					}
				}

				// Each stream entry is a length-prefixed PNG; entries are read in order
				// until the one belonging to the next missing image is reached.
				i = 0;
				while (true)
				{
					// Precedence makes this (needed and not skipped) || ++i >= count. i moves past
					// images that are already loaded or skipped. It stays on a needed image until
					// the stream entry with the same index is read, because strmCount catches up
					// by one entry per pass. Reaching count enters the block only to break.
					if (images[i] == null && (skip == null || skip[i] != 0) || ++i >= count)
					{
						if (i >= count)
						{
							break;
						}

						// The size is a signed short, so each entry holds at most 32767 bytes.
						short dataSize = dataIds.readShort();

						// Read png embedded into data stream
						if (strmCount == i)
						{
							byte[] strmImages = new byte[dataSize];
							dataIds.readFully(strmImages, 0, dataSize);
							images[i] = Image.createImage(strmImages, 0, dataSize);
						}
						else
						{
							dataIds.skipBytes(dataSize);
						}
						strmCount++;
					}
				}
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		finally
		{
			if (png != null)
			{
				try { png.close(); } catch (Exception e) { /* ignore */ }
			}
		}

		return result;
	}

	/**
	 * Load sprite data file.
	 *
	 * @param path String representing the data file's resource path.
	 *
	 * @return A boolean value describing the success (true), or failure (false), of the load procedure.
	 */
	public boolean loadData(String path)
	{
		boolean result = false;

		short i, j;

		short str_count = 0;
		short set_count = 0;
		short frm_count = 0;
		short ids_count = 0;

		short part_count = 0;
		short frmt_count = 0;

		short section_count = 0;

		byte type = 0;

		DataInputStream in = null;
		InputStream valueIs = null;

		try
		{
			valueIs = getClass().getResourceAsStream(path);
			in = new DataInputStream(valueIs);

			// A missing resource makes the first readShort throw, so loading returns false.
			// Sections read before an error stay assigned.
			for (section_count = in.readShort(); section_count > 0; section_count--)
			{
				// Only types 2 to 6 carry a body. Any other type byte counts as a section with no
				// data, and the next byte is read as the following type.
				type = in.readByte();

				// Get all the texts used by the parts
				if (type == 2)
				{
					set_count = in.readShort();
					texts = new String[set_count][];

					for (i=0; i<set_count; i++)
					{
						str_count = in.readShort();
						texts[i] = new String[str_count];

						for (j=0; j<str_count; j++)
						{
							texts[i][j] = in.readUTF();
						}
					}
				}

				// Frame starts and ends
				if (type == 3)
				{
					frm_count = in.readShort();
					frameStarts = new short[frm_count];

					for (i=0; i<frm_count; i++)
					{
						frameStarts[i] = in.readShort();
					}

					ids_count = in.readShort();
					frameEnds = new short[ids_count];

					for (j=0; j<ids_count; j++)
					{
						frameEnds[j] = in.readShort();
					}

					// frameDurations and frameTimings are indexed by absolute frame minus this
					// base. Example: frameStarts[0] = 3 and frameStarts[3] = 12 give a base of 12,
					// so frame 15 uses entry 3.
					frameBase = frameStarts[frameStarts[0]];
				}

				// Frame durations
				if (type == 4)
				{
					frameDurations = new byte[in.readShort()];
					in.readFully(frameDurations);
				}

				// Frame timings
				if (type == 5)
				{
					frameTimings = new byte[in.readShort()];
					in.readFully(frameTimings);
				}

				// The frame parts
				if (type == 6)
				{
					part_count = in.readShort();
					frameParts = new short[part_count][];

					for (i=0; i<part_count; i++)
					{
						frmt_count = in.readShort();

						// A part with a count of 0 or less stays null, and drawPart skips null
						// parts.
						if (frmt_count > 0)
						{
							frameParts[i] = new short[frmt_count];

							for (j=0; j<frmt_count; j++)
							{
								frameParts[i][j] = in.readShort();
							}
						}
					}
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			result = false;
		}
		finally
		{
			if (valueIs != null)
			{
				try { valueIs.close(); } catch (Exception e) { /* ignore */ }
			}
		}

		return result;
	}

	/**
	 * Clears the data and image arrays.
	 *
	 * @return Nothing
	 */
	public void clearData()
	{
		texts = null;

		frameStarts = null;
		frameEnds = null;
		frameDurations = null;
		frameTimings = null;

		frameParts = null;

		images = null;
	}

	/**
	 * Check if an image exists.
	 *
	 * @return true, if the image is loaded.
	 */
	public boolean hasImage(int id)
	{
		// Needs loadImages to have run and id within the array.
		return images[id] != null;
	}

	/**
	 * Clears the data stored in the images array.
	 *
	 * @param id Index of the image inside the images array.
	 *
	 * @return Nothing
	 */
	public void unloadImage(int id)
	{
		// A later loadImages call reloads this entry unless its skip byte is 0.
		images[id] = null;
	}

	public short[] createSprite(int x, int y, int set, int animation, int loopMode, int firstFrame, int lastFrame, int loopLimit)
	{
		// Sprite array layout: 0 x, 1 y, 2 set, 3 animation, 4 start offset within the animation,
		// 5 animation index (frameStarts[set] + animation), 6 previous drawn frame, 7 current
		// frame, 8 and 9 first and last frame of the played range, 10 frame time, 11 loop mode, 12
		// step count, 13 loop count or -1 when finished, 14 loop limit. Entries 6 to 9 are
		// absolute frame indices.
		short[] array = new short[15];

		// Position and animation set
		array[0] = (short)x;
		array[1] = (short)y;
		array[2] = (short)set;
		array[6] = (short)NO_VALUE;

		if (initSprite(array, animation, loopMode, firstFrame, lastFrame, loopLimit) == false)
		{
			return null;
		}

		return array;
	}

	public short[] createSpriteWithExtra(int x, int y, int set, int animation, int loopMode, int firstFrame, int lastFrame, int loopLimit, int extraSpace)
	{
		// Entries from 15 on are free for the caller; initSprite and advanceSprite never touch
		// them.
		short[] array = new short[15 + extraSpace];

		array[0] = (short)x;
		array[1] = (short)y;
		array[2] = (short)set;
		array[6] = (short)NO_VALUE;

		if (initSprite(array, animation, loopMode, firstFrame, lastFrame, loopLimit) == false)
		{
			return null;
		}

		return array;
	}

	/**
	 * Initializes the animation state of a sprite.
	 *
	 * @param array Array containing the sprite and animation data.
	 * @param animation Animation index within the sprite's set.
	 * @param loopMode Loop mode, or MAX_UNSIGNED to keep the current one.
	 * @param firstFrame First frame of the played range; negative for the last frame of the animation.
	 * @param lastFrame Last frame of the played range; negative for the last frame of the animation.
	 * @param loopLimit Number of loops after which the sprite counts as finished.
	 *
	 * @return Always true.
	 */
	public boolean initSprite(short[] array, int animation, int loopMode, int firstFrame, int lastFrame, int loopLimit)
	{
		short set = array[2];

		array[3] = (short)animation;
		// frameStarts is a chain of tables. frameStarts[set] is the index of the set's first
		// animation, frameStarts[animation index] is its first frame, and frameStarts[frame] is
		// the frame's first part in frameParts.
		array[5] = (short)(frameStarts[set] + animation);

		// A new array holds 0 here, so passing MAX_UNSIGNED for a fresh sprite leaves loop mode 0.
		if (loopMode != MAX_UNSIGNED)
		{
			array[11] = (short)loopMode; // Looping mode
		}

		array[10] = 0; // Frame time
		array[12] = 0; // Step count
		array[14] = (short)loopLimit;

		if (firstFrame < 0)
		{
			// First and last frame are offsets from the animation's first frame, and a negative
			// value picks the last one. Example: frameStarts 40 and frameEnds 47 for the animation
			// give 7, so array[9] becomes 47.
			firstFrame = frameEnds[array[5]] - frameStarts[array[5]];
		}

		if (lastFrame < 0)
		{
			lastFrame = frameEnds[array[5]] - frameStarts[array[5]];
		}

		// Begin at first frame, or last frame if animation is reversed
		if (array[11] >= 0)
		{
			array[4] = (short)firstFrame;
		}
		else
		{
			array[4] = (short)lastFrame;
		}

		array[8] = (short)(firstFrame + frameStarts[array[5]]);
		array[9] = (short)(lastFrame + frameStarts[array[5]]);

		array[7] = (short)(frameStarts[array[5]] + array[4]);
		// The previous frame starts equal to the current one, so getStartTiming works before the
		// first draw.
		array[6] = array[7];

		array[13] = 0; // Loop count

		return true;
	}


	/**
	 * Set the clipping rectangle.
	 *
	 * @param x Int representing the top left x coordinate of the rectangle.
	 * @param y Int representing the top left y coordinate of the rectangle.
	 * @param w Int representing the width of the rectangle.
	 * @param h Int representing the height of the rectangle.
	 *
	 * @return Nothing.
	 */
	public void setClipRect(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * Draw an image from the list of images.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param aX Int representing the top left x coordinate of the image.
	 * @param aY Int representing the top left y coordinate of the image.
	 * @param id Int representing the image id inside the images array.
	 * @param x Int representing the top left x coordinate of the image origin.
	 * @param y Int representing the top left y coordinate of the image origin.
	 * @param w Int representing the clipping rectangle width.
	 * @param h Int representing the clipping rectangle height.
	 *
	 * @return Nothing.
	 */
	public void drawImage(Graphics g, int aX, int aY, int id, int x, int y, int w, int h)
	{
		if (hasImage(id) == true)
		{
			if (g == null)
			{
				return;
			}

			// Only the w by h window at (aX, aY) shows, and the sheet is shifted by (x, y), so
			// sheet region (x, y, w, h) lands at (aX, aY).
			g.clipRect(aX, aY, w, h);
			g.drawImage(images[id], aX - x, aY - y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draw an image from the list of images, repeatedly.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param aX Int representing the top left x coordinate of the image.
	 * @param aY Int representing the top left y coordinate of the image.
	 * @param id Int representing the image id inside the images array.
	 * @param x Int representing the top left x coordinate of the image origin.
	 * @param y Int representing the top left y coordinate of the image origin.
	 * @param w Int representing the clipping rectangle width.
	 * @param h Int representing the clipping rectangle height.
	 * @param repeatW Int representing the number of times to repeat the image along the x axis from the initial position.
	 * @param repeatH Int representing the number of times to repeat the image along the y axis from the initial position.
	 *
	 * @return Nothing.
	 */
	public void drawImageTiled(Graphics g, int aX, int aY, int id, int x, int y, int w, int h, int repeatW, int repeatH)
	{
		int i, j, xx;

		if (hasImage(id) == true)
		{
			if (g == null)
			{
				return;
			}

			for (j=0; j<repeatH; j++)
			{
				xx = aX;
				for(i=0; i<repeatW; i++)
				{
					// The clip is reset for each tile because clipRect intersects with the current
					// clip. Adjacent tiles do not overlap, so without the reset every tile after
					// the first would be clipped away.
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(xx, aY, w, h);
					g.drawImage(images[id], xx - x, aY - y, Graphics.TOP | Graphics.LEFT);
					xx += w;
				}

				aY += h;
			}
		}
	}

	/**
	 * Draw a string with a shadow or outline effect.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param text The string to be written.
	 * @param baseX Baseline x coordinate value for the string.
	 * @param baseY Baseline y coordinate value for the string.
	 * @param effectType Bits 0-2: shadow direction; bit 3: double distance; bits 4-7: effect (0 shadow, 16 inline, 32 outline).
	 * @param effectDistance Distance of the shadow.
	 * @param textColor Text color.
	 * @param shadowColor Shadow color.
	 * @param anchor Int value describing the anchor point. (see Graphics.drawString)
	 *
	 * @return Nothing.
	 */
	public void drawEffectString(Graphics g, String text, int baseX, int baseY, int effectType, int effectDistance, int textColor, int shadowColor, int anchor)
	{
		if (g == null)
		{
			return;
		}

		final int[][] shadow = {
			{1,1}, // Bottom-Right Shadow
			{0,1}, // Bottom Shadow
			{-1,1}, // Bottom-Left Shadow
			{-1,0}, // Left Shadow
			{-1,-1}, // Top-Left Shadow
			{0,-1}, // Top Shadow
			{1,-1}, // Top-Right Shadow
			{1,0}, // Right Shadow
		};

		int t = 0;
		int dx = shadow[effectType&7][0]; // Shadow step, in the X axis
		int dy = shadow[effectType&7][1]; // Shadow step, in the Y axis
		int step = dx; // Unscaled X step, used by the inline effect
		int xx = 0; // X offset value
		int yy = 0; // Y offset value
		int k = 0;

		// Double distance
		if ((effectType&8) != 0)
		{
			dx <<= 1;
			dy <<= 1;
		}

		yy = dy * effectDistance;
		xx = dx * effectDistance;
		t = effectDistance;

		g.setColor(shadowColor);

		// Copies are drawn from the farthest offset inward, so nearer copies cover farther ones
		// and the text, drawn last, covers them all. Example: distance 2, direction 0 and bit 3
		// set give dx = dy = 2, with copies at (+4, +4) then (+2, +2). A distance of 0 or less
		// draws the text alone.
		while (t > 0)
		{
			// Values of bits 4-7 other than 0, 16 and 32 draw no copies. For the outline, a
			// direction with dx or dy of 0 puts two of the four copies on the text position.
			k = effectType&0xf0;

			if (k == 0) // Shadow
			{
				g.drawString(text, baseX + xx, baseY + yy, anchor);
			}
			else
			{
				if (k == 16) // Inline effect
				{
					g.drawString(text, baseX + xx, baseY + yy, anchor);
					g.drawString(text, baseX + xx + step, baseY + yy, anchor);
				}
				else if (k == 32) // Outline on all four sides
				{
					g.drawString(text, baseX - xx, baseY, anchor);
					g.drawString(text, baseX, baseY - yy, anchor);
					g.drawString(text, baseX + xx, baseY, anchor);
					g.drawString(text, baseX, baseY + yy, anchor);
				}
			}

			t--;
			xx -= dx;
			yy -= dy;
		}

		g.setColor(textColor);
		g.drawString(text, baseX, baseY, anchor);
	}


	/**
	 * Draw a sequence of strings.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param textSet The sequence of strings to be written.
	 * @param baseX Baseline x coordinate value.
	 * @param baseY Baseline y coordinate value.
	 * @param startIndex Start index for the sequence of strings.
	 * @param len Number of strings to draw; 0 or less for textSet.length.
	 * @param effectType Type of effect to be applied.
	 * @param effectDistance Distance of the effect.
	 * @param textColor Text color.
	 * @param shadowColor Shadow color.
	 * @param align Int value describing the anchor point. (see Graphics.drawString)
	 *
	 * @return Nothing.
	 */
	public void drawStringLines(Graphics g, String[] textSet, int baseX, int baseY, int startIndex, int len, int effectType, int effectDistance, int textColor, int shadowColor, int align)
	{
		int i;

		if (g == null)
		{
			return;
		}

		if (textSet == null)
		{
			return;
		}

		if (len <= 0)
		{
			len = textSet.length;
		}

		// The loop stops at the end of textSet even if startIndex + len goes past it.
		for (i=startIndex; i<startIndex+len && i < textSet.length; i++)
		{
			drawEffectString(g, textSet[i], baseX, baseY, effectType, effectDistance, textColor, shadowColor, align);
			// Lines are spaced by the height of the font currently set on g.
			baseY += g.getFont().getHeight();
		}
	}

	/**
	 * Draw a solid-color rectangle.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param x Int representing the top left x coordinate of the rectangle.
	 * @param y Int representing the top left y coordinate of the rectangle.
	 * @param w Int representing the rectangle width.
	 * @param h Int representing the rectangle height.
	 * @param color Int value representing the RGB color of the rectangle.
	 *
	 * @return Nothing.
	 */
	public void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Draw a vertical gradient.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param x Int representing the top left x coordinate of the gradient rectangle.
	 * @param y Int representing the top left y coordinate of the gradient rectangle.
	 * @param w Int representing the gradient rectangle width.
	 * @param h Int representing the gradient rectangle height.
	 * @param r Red component at the top.
	 * @param gg Green component at the top.
	 * @param b Blue component at the top.
	 * @param nr Red change per step.
	 * @param ng Green change per step.
	 * @param nb Blue change per step.
	 * @param steps Step size to be used (in relation to the h argument).
	 *
	 * @return Nothing.
	 */
	public void fillGradientV(Graphics g, int x, int y, int w, int h, int r, int gg, int b, int nr, int ng, int nb, int steps)
	{
		int i = y;
		g.clipRect(x, y, w, h);
		h = i + h;

		// steps must be positive, or the loop never ends. The last band may run past y + h, and
		// the clipRect above hides it. Components are not clamped, and Graphics.setColor(int, int,
		// int) throws IllegalArgumentException outside 0 to 255. Example: h 40 with steps 8 gives
		// 5 bands, so r 200 with nr 10 reaches 240.
		while (i < h)
		{
			g.setColor(r, gg, b);
			g.fillRect(x, i, w, steps);

			r += nr;
			gg += ng;
			b += nb;

			i += steps;
		}
	}

	/**
	 * Draw a horizontal gradient.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param x Int representing the top left x coordinate of the gradient rectangle.
	 * @param y Int representing the top left y coordinate of the gradient rectangle.
	 * @param w Int representing the gradient rectangle width.
	 * @param h Int representing the gradient rectangle height.
	 * @param r Red component at the left.
	 * @param gg Green component at the left.
	 * @param b Blue component at the left.
	 * @param nr Red change per step.
	 * @param ng Green change per step.
	 * @param nb Blue change per step.
	 * @param steps Step size to be used (in relation to the w argument).
	 *
	 * @return Nothing.
	 */
	public void fillGradientH(Graphics g, int x, int y, int w, int h, int r, int gg, int b, int nr, int ng, int nb, int steps)
	{
		int i = x;
		g.clipRect(x, y, w, h);
		w = i+w;

		// Same rules as fillGradientV, along x.
		while (i < w)
		{
			g.setColor(r, gg, b);
			g.fillRect(i, y, steps, h);

			r += nr;
			gg += ng;
			b += nb;

			i += steps;
		}
	}

	/**
	 * Fill a rectangle with diagonal lines.
	 *
	 * @param g Graphics object used to draw the image.
	 * @param x Int representing the top left x coordinate of the area.
	 * @param y Int representing the top left y coordinate of the area.
	 * @param w Int representing the area width.
	 * @param h Int representing the area height.
	 * @param color RGB color of the lines.
	 *
	 * @return Nothing.
	 */
	public void drawDiagonalLines(Graphics g, int x, int y, int w, int h, int color)
	{
		int i = x;

		g.setColor(color);
		g.clipRect(x, y, w, h);
		w = i+w+h;

		// Starting at x - h lets lines that begin left of the area still cross its lower-left
		// part. Each line runs 45 degrees down-right, and one is drawn every second pixel.
		for (i=x-h; i<w; i+=2)
		{
			g.drawLine(i, y, i+h, y+h);
		}
	}

	public void drawHorizontalLines(Graphics g, int x, int y, int w, int h, int color, int steps)
	{
		int i = y;
		g.clipRect(x, y, w, h);
		h += i;
		w += x;

		g.setColor(color);

		// steps must be positive, or the loop never ends; this holds for every line helper here.
		while (i < h)
		{
			g.drawLine(x, i, w, i);
			i += steps;
		}
	}

	public void drawGradientHLines(Graphics g, int x, int y, int w, int h, int r, int gg, int b, int nr, int ng, int nb, int steps)
	{
		int i = y;
		g.clipRect(x, y, w, h);
		h = y + h;
		w = x + w;

		while (i < h)
		{
			g.setColor(r, gg, b);
			g.drawLine(x, i, w, i);

			r += nr;
			gg += ng;
			b += nb;

			i += steps;
		}
	}

	public void drawVerticalLines(Graphics g, int x, int y, int w, int h, int color, int step)
	{
		int i = x;
		g.clipRect(x, y, w, h);
		h += y;
		w += i;

		g.setColor(color);
		while (i < w)
		{
			g.drawLine(i, y, i, h);
			i += step;
		}
	}

	public void drawGradientVLines(Graphics g, int x, int y, int w, int h, int r, int gg, int b, int nr, int ng, int nb, int steps)
	{
		int i = x;
		g.clipRect(x, y, w, h);
		h = y + h;
		w = i + w;

		while (i < w)
		{
			g.setColor(r, gg, b);
			g.drawLine(i, y, i, h);

			r += nr;
			gg += ng;
			b += nb;

			i += steps;
		}
	}

	public short getFrameValue(short[] sprite, int index)
	{
		// 1024 is checked first, so a reference (flag 1, value 0) is never read as a plain value.
		if (sprite[0] == 1024)
		{	// Reference to another part
			return getFrameValue(frameParts[sprite[1]], index);
		}

		if (index == 0)
		{
			return (short)(sprite[0] & 1023);
		}
		else // Extended format
		{
			// The top six bits give the index from which values are taken from another part.
			// Masking the sign-extended short still yields 0 to 63. Example: sprite[0] = (3 << 10)
			// | 5 = 3077 returns 5 for index 0 and its own entries for indices 1 and 2. For index
			// 3 or higher it returns the same index of frameParts[sprite[3]].
			int flag = (sprite[0] & 0xfc00) >> 10;
			if (flag != 0)
			{
				// Values from this index on come from the referenced part
				if (index >= flag)
				{
					return getFrameValue(frameParts[sprite[flag]], index);
				}
			}
		}

		return sprite[index];
	}

	public void drawPart(Graphics g, short[] sprite, int spriteX, int spriteY, short[] fPart)
	{
		if (fPart == null)
		{
			return;
		}

		if (fPart[0] == 1024)
		{	// Reference to another part
			drawPart(g, sprite, spriteX, spriteY, frameParts[fPart[1]]);
			return;
		}

		// Opcodes up to 19 are dispatched even when g is null. The image and text helpers then
		// return early, and the callbacks receive the null.
		if (g != null)
		{
			// The clip is reset before each part because the draw helpers narrow it with clipRect
			// and leave it narrowed.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		if (fPart[0] == OP_IMAGE)
		{
			// Draw partial image at x, y
			short id = fPart[1];

			drawImage(
				g, 
				spriteX + fPart[2], 
				spriteY + fPart[3], 
				id, 
				fPart[4], 
				fPart[5], 
				fPart[6], 
				fPart[7]);
		}
		else if (fPart[0] == OP_IMAGE_TILED)
		{
			// Draw tiled image
			short id = fPart[1];

			drawImageTiled(
				g, 
				spriteX + fPart[2], 
				spriteY + fPart[3], 
				id, 
				fPart[4], 
				fPart[5], 
				fPart[6], 
				fPart[7], 
				fPart[8], 
				fPart[9]);
		}
		else if (fPart[0] == OP_TEXT)
		{
			// Draw text lines
			short id = fPart[1];

			int foreColor = 0, backColor = 0;
			short x = fPart[2];
			short y = fPart[3];
			short start = fPart[4];
			short count = fPart[5];
			short effectType = fPart[6];
			short effectDistance = fPart[7];
			short foreHigh = fPart[8];
			short backHigh = fPart[9];
			short colors = fPart[10];

			// Each color is 24-bit RGB split across two shorts. The high 16 bits come from
			// fPart[8] or fPart[9], and the low byte from colors (its low byte for the text, its
			// high byte for the shadow). Example: foreHigh 0x1234, backHigh 0x00AB and colors
			// 0x5678 give 0x123478 and 0x00AB56.
			foreColor = ((foreHigh << 8) + (colors & 255));
			backColor = (backHigh << 8) + ((colors & 65280) >> 8);

			// No texts defined.
			if (texts == null || id >= texts.length)
			{
				return;
			}

			drawStringLines(
				g, 
				texts[id], 
				spriteX + x, 
				spriteY + y, 
				start, 
				count, 
				effectType, 
				effectDistance, 
				foreColor, 
				backColor, 
				Graphics.TOP | Graphics.LEFT);
		}
		else if (fPart[0] == OP_TEXT_CALLBACK)
		{
			// Text drawn by the game
			short id = fPart[1];

			short trigger = 0;
			int foreColor = 0;
			int backColor = 0;
			int colors = 0;
			short x = fPart[2];
			short y = fPart[3];
			short width = fPart[4];
			short height = fPart[5];
			short effectType = fPart[6];
			short effectDistance = fPart[7];
			short foreHigh = fPart[8];
			short backHigh = fPart[9];

			colors = fPart[10];
			// Same packing as the text part, with fPart[8] holding the high bits of the text
			// color.
			foreColor = ((foreHigh << 8) + (colors & 255));
			backColor = (backHigh << 8) + ((colors & 65280) >> 8);

			trigger = fPart[11];

			game.drawCallbackText(
				g, 
				id, 
				sprite, 
				spriteX, 
				spriteY, 
				x, 
				y, 
				width, 
				height, 
				effectType, 
				effectDistance, 
				foreColor, 
				backColor, 
				trigger);
		}
		else if (fPart[0] == 16)
		{
			// Execute custom function
			game.drawCallbackPart(
				g, 
				sprite, 
				spriteX, 
				spriteY, 
				fPart[1], 
				fPart[2], 
				fPart[3] & 255, 
				(fPart[3] >> 8) & 255);
		}
		else if (fPart[0] == 17)
		{
			// Execute custom function
			game.drawCallbackArea(
				g, 
				sprite, 
				spriteX, 
				spriteY, 
				fPart[1], 
				fPart[2], 
				fPart[3], 
				fPart[4], 
				fPart[5] & 255, 
				(fPart[5] >> 8) & 255);
		}
		else if (fPart[0] == 18)
		{
			// Execute custom function
			game.drawCallbackIcon(
				g, 
				sprite, 
				spriteX, 
				spriteY, 
				fPart[1], 
				fPart[2] & 255, 
				(fPart[2] >> 8) & 255);
		}
		else if (fPart[0] == 19)
		{
			// Execute custom function
			game.drawCallbackValue(
				g, 
				sprite, 
				spriteX, 
				spriteY, 
				fPart[1], 
				fPart[2] & 255, 
				(fPart[2] >> 8) & 255);
		}
		// The remaining parts need a canvas
		else if (g != null)
		{
			// Solid colors here are (fPart[5] << 8) + fPart[6], so 0x1234 and 0x56 give 0x123456;
			// fPart[6] is added unmasked and has to stay within 0 to 255. In the gradient parts,
			// the low byte of fPart[5..7] is the start component and the high byte, read as a
			// signed byte, is the change per step. Example: 0xFE40 starts at 64 and changes by -2.
			if (fPart[0] == OP_FILL_RECT)
			{
				// Draw a solid rectangle
				fillRect(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					(fPart[5] << 8) + fPart[6]);
			}
			else if (fPart[0] == OP_GRADIENT_V)
			{
				// Draw a vertical gradient rectangle
				fillGradientV(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					fPart[5] & 255, 
					fPart[6] & 255, 
					fPart[7] & 255, 
					(byte)((fPart[5] >> 8) & 255), 
					(byte)((fPart[6] >> 8) & 255), 
					(byte)((fPart[7] >> 8) & 255), 
					fPart[8]);
			}
			else if (fPart[0] == OP_RESERVED_8)
			{
				// The values are read, but nothing is drawn
				short id = fPart[1];
				short x = fPart[2];
				short y = fPart[3];
				short width = fPart[4];
				int r = fPart[5] & 255;
				int gg = fPart[6] & 255;
				int b = fPart[7] & 255;
				byte nr = (byte)((fPart[5] >> 8) & 255);
				byte ng = (byte)((fPart[6] >> 8) & 255);
				byte nb = (byte)((fPart[7] >> 8) & 255);
				short steps = fPart[8];
			}
			else if (fPart[0] == OP_DIAGONAL_LINES)
			{
				// Draw diagonal lines
				drawDiagonalLines(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					(fPart[5] << 8) + fPart[6]);
			}
			else if (fPart[0] == OP_HORIZONTAL_LINES)
			{
				// Draw horizontal lines
				drawHorizontalLines(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					(fPart[5] << 8) + fPart[6], 
					fPart[7]);
			}
			else if (fPart[0] == OP_GRADIENT_H_LINES)
			{
				// Draw horizontal gradient lines
				drawGradientHLines(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					fPart[5] & 255, 
					fPart[6] & 255, 
					fPart[7] & 255, 
					(byte)((fPart[5] >> 8) & 255), 
					(byte)((fPart[6] >> 8) & 255), 
					(byte)((fPart[7] >> 8) & 255), 
					fPart[8]);
			}
			else if (fPart[0] == OP_VERTICAL_LINES)
			{
				// Draw vertical lines
				drawVerticalLines(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					(fPart[5] << 8) + fPart[6], 
					fPart[7]);

			}
			else if (fPart[0] == OP_GRADIENT_V_LINES)
			{
				// Draw vertical gradient lines
				drawGradientVLines(
					g, 
					spriteX + fPart[1], 
					spriteY + fPart[2], 
					fPart[3], 
					fPart[4], 
					fPart[5] & 255, 
					fPart[6] & 255, 
					fPart[7] & 255, 
					(byte)((fPart[5] >> 8) & 255), 
					(byte)((fPart[6] >> 8) & 255), 
					(byte)((fPart[7] >> 8) & 255), 
					fPart[8]);

			}
		}
	}


	public void drawFrame(Graphics g, short[] sprite, int spriteX, int spriteY, int frame)
	{
		// The end index is inclusive.
		int i = frameStarts[frame];
		int count = frameEnds[frame];

		while (i <= count)
		{
			drawPart(
				g,
				sprite,
				spriteX,
				spriteY,
				frameParts[i]);

			i++;
		}
	}

	/**
	 * Draw a sprite and advance.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 *
	 * @return Nothing
	 */
	public void drawSprite(Graphics g, short[] sprite)
	{
		drawFrame(
			g, 
			sprite, 
			sprite[0], 
			sprite[1], 
			sprite[7]);

		// The frame is recorded before advancing, so getStartTiming reads the frame just drawn and
		// getCurrentTiming reads the one drawn next.
		sprite[6] = sprite[7]; // Set the previous frame
		advanceSprite(sprite);
	}

	/**
	 * Draw a sprite with offset and advance.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 *
	 * @return Nothing
	 */
	public void drawSpriteOffset(Graphics g, short[] sprite, int x, int y)
	{
		drawFrame(
			g, 
			sprite, 
			sprite[0] + x, 
			sprite[1] + y, 
			sprite[7]);

		sprite[6] = sprite[7]; // Set the previous frame
		advanceSprite(sprite);
	}

	/**
	 * Draw a frame with the offset and advance.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 * @param x The sprite offset.
	 * @param y The sprite offset.
	 * @param enableDraw Draw this frame.
	 * @param disableAdvance The sprite does not advance.
	 *
	 * @return Nothing
	 */
	public void drawSpriteAdvance(Graphics g, short[] sprite, int x, int y, boolean enableDraw, boolean disableAdvance)
	{
		if (enableDraw == true)
		{
			drawFrame(
				g, 
				sprite, 
				sprite[0] + x, 
				sprite[1] + y, 
				sprite[7]);

			// When drawing is off, the previous frame keeps its old value.
			sprite[6] = sprite[7]; // Set the previous frame
		}

		if (disableAdvance == false)
		{
			advanceSprite(sprite);
		}
	}

	/**
	 * Draw a frame and advance.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 * @param enableDraw Draw this frame.
	 * @param disableAdvance The sprite does not advance.
	 *
	 * @return Nothing
	 */
	public void drawSpriteFlags(Graphics g, short[] sprite, boolean enableDraw, boolean disableAdvance)
	{
		if (enableDraw == true)
		{
			drawFrame(
				g, 
				sprite, 
				sprite[0], 
				sprite[1], 
				sprite[7]);

			sprite[6] = sprite[7]; // Set the previous frame
		}

		if (disableAdvance == false)
		{
			advanceSprite(sprite);
		}
	}

	/**
	 * Advance a sprite.
	 *
	 * @param sprite The sprite data.
	 *
	 * @return false, if the sprite is paused or finished; true otherwise.
	 */
	public boolean advanceSprite(short[] sprite)
	{
		// paused is static, so it stops every sprite of every instance, and the step count does
		// not grow while it is set.
		if (paused)
		{
			return false;
		}

		// The step count saturates at Short.MAX_VALUE.
		if (sprite[12] < Short.MAX_VALUE)
		{
			sprite[12]++; // One more animation step
		}

		if (sprite[13] < 0)
		{
			// The sprite is done, it does not advance anymore
			return false;
		}

		// With duration d the frame stays for d calls. Frame time 1 to d - 1 returns early, and at
		// d the frame changes. Durations of 0 and 1 both change the frame on every call. Durations
		// are indexed by absolute frame minus frameBase.
		sprite[10]++; // Advance frame time

		// Stay on the current frame until its duration has passed
		if (frameDurations[sprite[7] - frameBase] > sprite[10])
		{
			return true;
		}

		sprite[10] = 0; // Reset frame time

		int frame;

		// Play animation forward
		if (sprite[11] > 0)
		{
			sprite[7]++;

			// Past the last frame
			if (sprite[7] > sprite[9])
			{
				// Flags are tested on the raw two's-complement value, so a negative mode does not
				// carry the flags of its magnitude. -1 and -3 test as FLAG_ONCE, -2 as
				// FLAG_PING_PONG, and -4 as neither. A bounce from mode 4 therefore flips to -4
				// and keeps bouncing.
				if ((sprite[11]&FLAG_ONCE) != 0)
				{
					frame = sprite[9];
					sprite[7] = (short)frame;
					sprite[13] = (short)NO_VALUE; // Mark the sprite as finished
					return false;
				}
				else if ((sprite[11]&FLAG_PING_PONG) != 0)
				{
					// Wrap around to the first frame; a full loop counts as
					// two half loops
					sprite[7] = sprite[8];

					// A wrap adds 2 and a bounce adds 1, so sprite[13] >> 1 counts full cycles in
					// either mode. isFinished and getRemainingLoops rely on this.
					if (sprite[13] < Short.MAX_VALUE)
					{
						sprite[13] += 2;
					}
				}
				else
				{
					// Invert the direction
					sprite[11] = (short)-sprite[11];
					// Example: a range of 10 to 10 gives 9, which is clamped back to 10, so a
					// single-frame range stays in place.
					sprite[7] = (short)(sprite[9] - 1);

					// Keep the frame within the range
					if (sprite[7] < sprite[8])
					{
						sprite[7] = sprite[8];
					}

					if (sprite[13] < Short.MAX_VALUE)
					{
						sprite[13]++;
					}
				}
			}
		}
		else if (sprite[11] < 0)
		{
			// Play animation backward
			sprite[7]--;
			frame = sprite[7];

			if (frame < sprite[8])
			{
				if ((sprite[11]&FLAG_ONCE) != 0)
				{
					sprite[7] = sprite[8];
					sprite[13] = (short)NO_VALUE; // Mark the sprite as finished
					return false;
				}
				else if ((sprite[11]&FLAG_PING_PONG) != 0)
				{
					sprite[7] = sprite[9];

					if (sprite[13] < Short.MAX_VALUE)
					{
						sprite[13] += 2;
					}
				}
				else
				{
					sprite[11] = (short)-sprite[11];
					sprite[7] = (short)(sprite[8] + 1);

					if (sprite[7] > sprite[9])
					{
						sprite[7] = sprite[9];
					}

					if (sprite[13] < Short.MAX_VALUE)
					{
						sprite[13]++;
					}
				}
			}
		}
		else
		{	// Loop mode 0: the animation stops after its first frame
			sprite[13] = (short)NO_VALUE;
			return false; // The sprite is done
		}

		return true;
	}

	/**
	 * Draw a frame of an animation.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 * @param spriteX The sprite offset.
	 * @param spriteY The sprite offset.
	 * @param spriteType Set to be drawn from.
	 * @param spriteId Animation within the set.
	 * @param frame Frame within the animation.
	 *
	 * @return Nothing.
	 */
	public void drawFrameRef(Graphics g, short[] sprite, int spriteX, int spriteY, int spriteType, int spriteId, int frame)
	{
		drawFrame(
			g, 
			sprite, 
			spriteX, 
			spriteY, 
			frameStarts[frameStarts[spriteType] + spriteId] + frame);
	}

	/**
	 * Draw a single indexed part.
	 *
	 * @param g The Canvas graphics object.
	 * @param sprite The sprite data.
	 * @param spriteX The sprite offset.
	 * @param spriteY The sprite offset.
	 * @param set Set to be drawn from.
	 * @param animation Animation within the set.
	 * @param frame Frame within the animation.
	 * @param part Part within the frame.
	 *
	 * @return Nothing.
	 */
	public void drawFrameIndexed(Graphics g, short[] sprite, int spriteX, int spriteY, int set, int animation, int frame, int part)
	{
		drawPart(
			g, 
			sprite, 
			spriteX, 
			spriteY, 
			frameParts[frameStarts[frameStarts[frameStarts[set] + animation] + frame] + part]);
	}

	public int getStartTiming(short[] array)
	{
		return frameTimings[array[6] - frameBase];
	}

	public int getCurrentTiming(short[] array)
	{
		return frameTimings[array[7] - frameBase];
	}

	public int getCurrentDuration(short[] array)
	{
		return frameDurations[array[7] - frameBase];
	}

	public int getFrameCount()
	{
		return frameStarts[0] - 1;
	}

	public int getPartLength(int frame)
	{
		return frameEnds[frame] - frameStarts[frame];
	}

	public int getSubPartLength(int set, int frame)
	{
		return frameEnds[frameStarts[set] + frame] - frameStarts[frameStarts[set] + frame];
	}

	public int getSubSubPartLength(int section, int set, int frame)
	{
		// frameEnds is inclusive, so the +1 gives a count, while getPartLength and
		// getSubPartLength return the last offset. Example: parts 20 to 23 give 4 here and 3
		// there.
		return (frameEnds[frameStarts[frameStarts[section] + set] + frame] - frameStarts[frameStarts[frameStarts[section] + set] + frame]) + 1;
	}

	public int getFrameOffset(short[] sprite, int arrayId)
	{
		return arrayId - frameStarts[sprite[5]];
	}

	public short[] getFrameParts(int set, int animation, int frame, int index)
	{
		short[] part = frameParts[frameStarts[frameStarts[frameStarts[set] + animation] + frame] + index];

		// Only one level of reference is followed here, unlike drawPart and getFrameValue, which
		// recurse.
		if (part[0] == 1024)
		{	// Reference to another part
			return frameParts[part[1]];
		}

		return part;
	}

	public static boolean isFinished(short[] sprite)
	{
		// Mode 0 counts as finished even before the first advance.
		if (sprite[11] == FLAG_NONE)
		{	// No loop at all
			return true;
		}

		// The animation is set to only play once
		if ( (sprite[11]&FLAG_ONCE) != 0)
		{
			return sprite[13] < 0;
		}

		// Finished once the loop limit is reached
		if (sprite[14] > 0)
		{
			// Example: a limit of 2 in wrap mode finishes after two wraps (count 4); in bounce
			// mode it takes four bounces.
			return (sprite[13] >> 1) >= sprite[14];
		}

		return false;
	}

	public static int getRemainingLoops(short[] sprite)
	{
		// Returns completed full cycles while counting, 0 for a fresh sprite, and 1 once finished
		// (count -1).
		return sprite[13] > 0 ? (sprite[13] >> 1) : -sprite[13];
	}
}
