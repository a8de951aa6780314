import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps text with inline style tags and shows it in a box that, by mode, scrolls by keys or
 * pointer, flips pages, or scrolls itself. Call setText, then update and paint each frame.
 */
public final class ScrollText {

	// Instance fields
	public int                 mode;
	private int                maxWidth;
	private int                maxHeight;
	public String[]            lines;
	private int                lineHeight;
	private int                contentHeight;
	public int                 contentWidth;
	public int                 wrapWidth;
	public int                 viewHeight;
	private int                visibleHeight;
	private int                scrollOffset;
	public int                 textColor;
	public int                 highlightColor;
	public int                 background;
	public int                 flags;
	public int                 style             = 0;
	public int                 opacity           = 20;
	public int                 scrollStep        = 1;
	public int                 scrollStart;
	public int                 pointerStart;
	public int                 font              = 8;
	private int                holdCount         = 0;
	private boolean paged;
	private int[][]            segments;
	public int                 scrollTrackColor  = 0xff666666;
	public int                 scrollThumbColor  = 0xffaaaaaa;

	// Constants
	// key masks: line up, line down, page up, page down
	public static final int[]  DEFAULT_KEYS      = {
			0x1004,
			0x2100,
			0x4010,
			0x50020
														 };

	/**
	 * keyCodes starts as the shared DEFAULT_KEYS array, so writing its elements changes every
	 * instance still using it; assign a new array instead.
	 */
	public int[]               keyCodes          = DEFAULT_KEYS;

	// Scroll modes for ScrollText.mode:
	// 0: scroll a block of text manually (by keys or pointer) vertically
	// 1: display vertical "pages" of text
	// 2: scroll text automatically (like the credits at the end of a movie)

	// Flags for ScrollText.flags:
	// 1: width is fitted to the widest line
	// 2: view height shrinks to the content if it fits
	// 4: never paginate; the view is as high as the whole text

	// ---------------------------------------------------------------------------------------------
	public ScrollText(int mode, int maxWidth, int maxHeight, int textColor, int highlightColor, int background, int flags) {

		this.mode = mode;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		this.background = background;
		this.flags = flags;
		segments = new int[0][];

	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public final void setText(final String t) {

		// Lines are measured in this.font. The caller's size is restored at the end, so setText
		// leaves the font as it found it.
		int fontsize = TextRenderer.currentFont.getSize(); // store prev. font size
		TextRenderer.setFontSize(this.font); // and switch to the textbox font size
		clearLines(); // dispose of previous displayText (Strings) array (if any)
		// Two pixels of spacing per line; all vertical sizes below are multiples of lineHeight.
		lineHeight = TextRenderer.fontHeight + 2; // measure standard single-line height
		Vector lineBuffer = new Vector();
		
		wrapWidth = maxWidth; // assume initially that we have maxWidth for wrapping
		paged = false;

		// buffer to store temporary constructed line
		StringBuffer curLine = new StringBuffer();
		int style = this.style;
		int clr = this.textColor;
		int hl = this.highlightColor;

		// iterate through character sequences
		for (int i = 0, length = t.length(); i < length; i++) {

			// if we're on an end-of-logical-line paragraph separator
			if (t.charAt(i) == '\n' || t.charAt(i) == '|') {
				lineBuffer.addElement(curLine.toString());
				curLine.setLength(0);
			}
			// check for text style change tags
			else if (t.charAt(i) == '`') {

				// ugly array resize followed by in-place array field manipulation;
				// but
				// it shouldn't be too much of a performance hit if we're dealing with
				// only a few changes across the entire string

				int[][] newArray = new int[segments.length + 1][];
				System.arraycopy(segments, 0, newArray, 0, segments.length);
				segments = newArray;

				// array pos [0]: line number where style changes occur
				segments[segments.length - 1] = new int[5];
				// Each tag appends one record {line, char offset, style, color, highlight}. The
				// line is the index the current line will get. The offset counts only visible
				// characters, since tag characters are never appended.
				segments[segments.length - 1][0] = lineBuffer.size();

				// array pos [1]: first char where style changes occur
				segments[segments.length - 1][1] = curLine.length();

				int hexCode;
				// Tags are `sX for style (three characters), `bRRGGBB for highlight and `cRRGGBB
				// for text color (eight characters). i skips all but the last character, which the
				// loop increment consumes. With any other letter only the backtick is dropped.
				switch (t.charAt(i + 1)) {

					case 's':
						switch (t.charAt(i + 2)) {
							case 'A':
								style = 495;
								break;
							case 'C':
								style = 170;
								break;
							case 'N':
								style = 0;
								break;
							case 'S':
								style = 256;
								break;
						}
						i += 2;
						break;

					case 'b':
						// bg color
						hexCode = Integer.valueOf(t.substring(i + 2, i + 8), 16).intValue();
						// The six hex digits give RGB and alpha is forced opaque: `c00FF00 becomes
						// 0xFF00FF00.
						hl = 0xFF000000 | hexCode;
						i += 7;
						break;

					case 'c':
						// fg color
						hexCode = Integer.valueOf(t.substring(i + 2, i + 8), 16).intValue();
						clr = 0xFF000000 | hexCode;
						i += 7;
						break;

				}

				// array pos [2..4]: accumulated style, color and highlight color
				segments[segments.length - 1][2] = style;
				segments[segments.length - 1][3] = clr;
				segments[segments.length - 1][4] = hl;
			} else {
				// buffer character as part of text string
				curLine.append(t.charAt(i));

				// compute width of stringBuffer; wrap if it no longer fits
				// When the new character overflows, it is taken back and i stepped back so it
				// starts the next line. Wrapping is per character, not per word.
				if (TextRenderer.stringWidth(curLine.toString()) > wrapWidth) {
					curLine.setLength(curLine.length() - 1);
					i--;

					lineBuffer.addElement(curLine.toString());
					curLine.setLength(0);
				}
			}

			// The line being built is flushed after the last character. Text ending in a separator
			// therefore gets a trailing empty line, and empty text gives no lines.
			if (i == length - 1) {
				lineBuffer.addElement(curLine.toString());
			}

			// if we have more text lines than free lines, restart with room for a scroll bar
			int h;
			// Manual mode only, and only once: when the wrapped lines overflow maxHeight, or
			// exactly fill it with characters still left, the whole text is rewrapped from the
			// start 5 px narrower to leave room for the scroll bar. i = -1 becomes 0 after the
			// loop increment.
			if (this.mode == 0 && (paged == false)
				&& ((this.flags & 4) == 0)
				&& (((h = lineBuffer.size() * (this.lineHeight)) > this.maxHeight)
						|| ((h == this.maxHeight) && (i < (length - 1))))) {
				paged = true;
				i = -1;
				wrapWidth = maxWidth - 5;

				lineBuffer.removeAllElements(); // get rid of all buffered text lines
				curLine.setLength(0); // reset line buffer length to 0
				segments = new int[0][];
				style = this.style;
				clr = this.textColor;
				hl = this.highlightColor;
			} // *** endif
		} // ***endfor: iteratechars

		this.lines = new String[lineBuffer.size()]; // finalize and construct new
																								// string array
		lineBuffer.copyInto(this.lines); // copy Vector items back to newly-created
																			// string array
		this.contentHeight = (this.lines.length * this.lineHeight);

		if ((this.flags & 1) == 0) {
			this.contentWidth = maxWidth;
		} else {
			// With flag 1 the box is as wide as the widest wrapped line, plus 5 px when a scroll
			// bar is shown.
			this.wrapWidth = 0;
			for (int i = 0; i < this.lines.length; i++) {
				int w;
				if ((w = TextRenderer.stringWidth(this.lines[i])) > this.wrapWidth) {
					this.wrapWidth = w;
				}
			}
			this.contentWidth = this.wrapWidth;
			if (paged) {
				this.contentWidth += 5;
			}
		}

		if ((this.flags & 4) != 0) {
			this.viewHeight = contentHeight;
			this.visibleHeight = contentHeight;
		} else {
			// round maxHeight down to nearest multiple of lineHeight
			this.visibleHeight = (this.maxHeight / this.lineHeight) * this.lineHeight;

			if ((this.flags & 2) != 0) {
				this.viewHeight = (contentHeight <= this.maxHeight) ? contentHeight : visibleHeight;
			} else {
				this.viewHeight = this.maxHeight;
			}
		}

		// reset scroll position to top or bottom depending on which type of scroller
		// we're dealing with
		this.scrollOffset = (this.mode == 2) ? -this.viewHeight : 0;

		TextRenderer.setFontSize(fontsize); // restore the previous font size
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public final void clearLines() {
		// Nothing is reset until text has been set once.
		if (this.lines != null) {
			segments = new int[0][];
			this.lines = null;
		} // *** end if
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public final void paint(final Graphics g, final int x, final int y) {
		TextRenderer.fillRect(g, x, y, contentWidth, viewHeight, background); // draw background
		final int oX = g.getClipX(); // store previous clip area for later restore
		final int oY = g.getClipY();
		final int oW = g.getClipWidth();
		final int oH = g.getClipHeight();
		// Text is clipped to wrapWidth so it never covers the 5 px scroll bar column. clipRect
		// intersects with the caller's clip, which is restored below.
		g.clipRect(x, y, wrapWidth, viewHeight); // clip text to the box

		final int line_v_start; // first line of text to render
		int line_pix_h; // vertical pixel position of the current line
		// In auto mode a negative offset pushes line 0 down by that many pixels. Otherwise offset
		// 30 with lineHeight 14 starts at line 2, drawn 2 px above the top.
		if (this.mode == 2 && this.scrollOffset < 0) {
			line_pix_h = -this.scrollOffset;
			line_v_start = 0;
		} else {
			line_v_start = (this.scrollOffset / this.lineHeight);
			line_pix_h = (-this.scrollOffset % this.lineHeight);
		}

		// texts are always drawn top-aligned
		final int vis_h = ((this.mode == 1) ? this.visibleHeight : this.viewHeight);

		// *******************************************************************************************
		// PREDRAW CHECK
		// check what the current text style was prior to the first line being
		// drawn
		int fontsize = TextRenderer.currentFont.getSize();
		TextRenderer.setFontSize(this.font);
		int style = this.style;
		int clr = this.textColor;
		int hl = this.highlightColor;
		int j;
		// Scan backwards for the last record on a line above the first drawn one; that gives the
		// state at the top of the view. After j++, j is the first record that may fall on a drawn
		// line, or 0 if none was found.
		for (j = segments.length - 1; j >= 0; j--) {
			if (segments[j][0] < line_v_start) {
				style = segments[j][2];
				clr = segments[j][3];
				hl = segments[j][4];
				break;
			} // ***endif
		} // ***endfor
		// *******************************************************************************************

		j++;

		// paint text itself
		for (int i = line_v_start; i < lines.length && line_pix_h < vis_h; i++, line_pix_h += this.lineHeight) {

			// *******************************************************************************************
			int start = 0;
			int end = 0;
			int drawX = x;
			// Each record on this line ends a run: the text up to its offset is drawn in the old
			// state, then the record's state applies to the rest.
			for (int k = j; k < segments.length; k++) {
				if (segments[k][0] == i) {
					String str = lines[i].substring(start, end = segments[k][1]);
					start = end;
					j = k;
					// draw string with current style
					TextRenderer.drawText(g, str, clr, hl, drawX, y + line_pix_h, wrapWidth, TextRenderer.fontHeight, style, opacity);
					drawX += TextRenderer.stringWidth(str);
					// set new style
					style = segments[k][2];
					clr = segments[k][3];
					hl = segments[k][4];
				} // ***endif
			} // ***endfor
			// *******************************************************************************************
			// draw remaining portion of string with new style
			TextRenderer.drawText(g, lines[i].substring(start, lines[i].length()), clr, hl, drawX, y + line_pix_h, wrapWidth, TextRenderer.fontHeight, style, opacity);

		} // ***endfor
		TextRenderer.setFontSize(fontsize);

		// restore clip area to its previous values
		g.setClip(oX, oY, oW, oH);

		// paint scroll bar (end, thumb, bar)
		if (paged) {

			// The scroll bar is a 5 px column at the right edge: a 5 x 5 box with an arrow tip at
			// each end, and a track between them.
			final int scollb_straight_x = x + contentWidth - 5, scollb_straight_y = y + 5 - 1, scollb_straight_h = viewHeight - 8;
			TextRenderer.drawBox(g, scollb_straight_x, y, 5, 5, 1, scrollTrackColor);
			TextRenderer.drawBox(g, scollb_straight_x, y + viewHeight - 5, 5, 5, 1, scrollTrackColor);
			TextRenderer.drawBox(g, scollb_straight_x, scollb_straight_y, 5, scollb_straight_h, 1, scrollTrackColor);

			// thumb measurement: content-height vs. view-height
			int scollbThumbHeight = ((scollb_straight_h - 2) * (this.viewHeight) / this.contentHeight);
			if (scollbThumbHeight < 1)
				scollbThumbHeight = 1;
			// The thumb moves through the free track in proportion to scrollOffset over the
			// scrollable range contentHeight - viewHeight.
			final int scollbThumbY = 1 + (((scollb_straight_h - 2) - scollbThumbHeight) * this.scrollOffset / (contentHeight - viewHeight));

			// draw arrow "tips"
			TextRenderer.fillRect(g, scollb_straight_x + 2, y + 1, 1, 1, scrollThumbColor);
			TextRenderer.fillRect(g, scollb_straight_x + 1, y + 2, 1, 1, scrollThumbColor);
			TextRenderer.fillRect(g, scollb_straight_x + 3, y + 2, 1, 1, scrollThumbColor);

			TextRenderer.fillRect(g, scollb_straight_x + 2, y + viewHeight - 2, 1, 1, scrollThumbColor);
			TextRenderer.fillRect(g, scollb_straight_x + 1, y + viewHeight - 3, 1, 1, scrollThumbColor);
			TextRenderer.fillRect(g, scollb_straight_x + 3, y + viewHeight - 3, 1, 1, scrollThumbColor);

			// draw scroll thumb
			TextRenderer.fillRect(g, scollb_straight_x + 1, scollb_straight_y + scollbThumbY, 3, scollbThumbHeight, scrollThumbColor);
		} // end if
	}

	// ---------------------------------------------------------------------------------------------
	public final void paintAt(final Graphics g, final int alignX, final int alignY, final int maxWidth, final int maxHeight, final int anchor) {
		this.paint(g, TextRenderer.alignX(contentWidth, alignX, maxWidth, anchor), TextRenderer.alignY(viewHeight, alignY, maxHeight, anchor));
	}

	// ---------------------------------------------------------------------------------------------
	public final boolean update() {
		// Returns true when the text is finished: empty, or paged or scrolled to its end.
		if (lines == null || lines.length == 0)
			return true;

		switch (this.mode) {

			// manual scroll vertically (keys or pointer drag)
			case 0:

				// Dragging with the 0x8000000 mask moves the text against the pointer, starting
				// from the offset at the press.
				if (Game.keyPressed(0x8000000)) {
					this.pointerStart = Game.pointerY;
					this.scrollStart = scrollOffset;
				} else if (Game.keyHeld(0x8000000))
					this.scrollOffset = -Game.pointerY + pointerStart + scrollStart;

				// A fresh press acts at once. A held key repeats every frame once holdCount passes
				// 5, which is from the seventh held frame. Only the first matching key in the
				// chain acts.
				if (((this.holdCount > 5) && Game.keyHeld(this.keyCodes[0])) || Game.keyPressed(this.keyCodes[0]))
					scrollOffset -= this.lineHeight;
				else if (((this.holdCount > 5) && Game.keyHeld(this.keyCodes[1])) || Game.keyPressed(this.keyCodes[1]))
					scrollOffset += this.lineHeight;
				else if (((this.holdCount > 5) && Game.keyHeld(this.keyCodes[2])) || Game.keyPressed(this.keyCodes[2]))
					scrollOffset -= visibleHeight;
				else if (((this.holdCount > 5) && Game.keyHeld(this.keyCodes[3])) || Game.keyPressed(this.keyCodes[3]))
					if ((scrollOffset) < (contentHeight - viewHeight))
						scrollOffset += visibleHeight;
					else
						return true;

				this.holdCount = Game.keyHeld(this.keyCodes[0] | this.keyCodes[1] | this.keyCodes[2] | this.keyCodes[3]) ? (this.holdCount + 1) : 0;
				
				// The top clamp comes last so text shorter than the view stays at offset 0.
				if (scrollOffset + viewHeight > contentHeight) {
					scrollOffset = contentHeight - viewHeight;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;

			// page by page
			case 1:

				// Page-down or a pointer press advances one whole page. On the last page the
				// offset is kept and true is returned.
				if (Game.keyPressed(this.keyCodes[3] | 0x8000000)) {
					if ((this.scrollOffset + this.visibleHeight) < this.contentHeight)
						this.scrollOffset += this.visibleHeight;
					else
						return true; // last page of text reached
				}
				break;

			// automatic scrolling
			case 2:

				// Holding keyCodes[0] or the pointer pauses the scroll; keyCodes[1] makes it four
				// times faster. Once the last line has left the top, the offset starts over below
				// the box and true is returned for that pass.
				if (!Game.keyHeld(this.keyCodes[0] | 0x8000000))

					if (Game.keyHeld(this.keyCodes[1]))
						this.scrollOffset += this.scrollStep << 2;
					else
						this.scrollOffset += this.scrollStep;

				if (this.scrollOffset >= contentHeight) {
					this.scrollOffset = -this.viewHeight;
					return true;
				} // *** endif

				break;

			default:
				break;

		} // *** endswitch

		return false;

	} // *** endmethod

}
