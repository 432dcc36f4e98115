/*
 * Runs a game's screen as a MIDP Canvas that draws into an off-screen image, centered on the
 * display, and blocks in modal loops for transitions, scrolling text, a language picker and code
 * prompts. Drawing helpers write into bufferGraphics. sleepFrame and repaintFrame then force
 * paint, which copies the buffer to the screen and lets app.drawForm draw on top. keyPressed and
 * keyReleased fill two boolean arrays that the loops poll and clear. Text files are read line by
 * line through a shared chunk buffer, images can have their PNG palette swapped or taken out, and
 * RecordStore helpers keep a per-profile code and registration state. setBufferSize must run
 * before any drawing or refreshFont, and initTables before sin or cos.
 */
package unnamed;

import dravevia.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

	/**
	 * Chosen by selectFont from app.screenSize and used for all text measurement, so textWidth,
	 * textHeight and drawSoftKeyBar need refreshFont to have run first.
	 */
	public Font     font            = null;
	/**
	 * Passed as the mode argument for text drawn by showText; when 0, drawButton drops its corner
	 * arcs and draws square boxes.
	 */
	public int      shadowMode      = 1;
	public int      fontHeight      = 8;
	/**
	 * Vertical nudge added to every text y; refreshFont sets it to (14 - fontHeight) >> 1, so a 10
	 * pixel font gives 2 and a 16 pixel font gives -1.
	 */
	public int      textOffset      = 4;
	/**
	 * When true, drawTextTo does not draw and instead queues the text with its colour and clip in
	 * the deferred arrays.
	 */
	public boolean  deferredText    = false;
	/**
	 * Lets repaintFrame hand the star key to cycleResolution after each frame.
	 */
	public boolean  keyCycle        = false;
	/**
	 * sleepFrame waits 2 seconds while this is set, unless skipSleep is set, which cancels just
	 * one wait; repaintFrame clears it.
	 */
	public boolean  sleeping        = false;
	public boolean  skipSleep       = false;

	/**
	 * Clip stack with maxClipDepth + 1 slots; pushClip stops depth at maxClipDepth, so pushes past
	 * that keep overwriting the top slot.
	 */
	public int clipDepth    = 0;
	public int maxClipDepth = 5;
	public int[] clipXStack = new int[maxClipDepth + 1];
	public int[] clipYStack = new int[maxClipDepth + 1];
	public int[] clipWStack = new int[maxClipDepth + 1];
	public int[] clipHStack = new int[maxClipDepth + 1];

	/**
	 * Eased map position that drawGlobe moves toward its target on each call.
	 */
	public int smoothX = 0;
	public int smoothY = 0;

	/**
	 * Packed 0xRRGGBB colours that drawButton uses for the box body and its outline.
	 */
	public int fillColor;
	public int borderColor;

	/**
	 * Read buffer of bufferSize bytes shared by openStream, readByte, countBytes, openResource and
	 * loadEntry, so starting one of these can replace the buffer another one is using.
	 */
	public byte[]       buffer          = null;
	public int          bufferSize      = 1024;
	/**
	 * Index 0..5 into the fixed buffer sizes that cycleResolution steps through.
	 */
	public int          resolutionIndex = 0;
	public InputStream  resourceStream;
	public boolean      eof             = false;
	/**
	 * readPos counts bytes handed out so far (1-based after the first read), chunkEnd counts bytes
	 * loaded from the stream, and chunkBase rises by bufferSize on each refill; readByte turns
	 * these three into a buffer index.
	 */
	public int          readPos         = 0;
	public int          fileLength      = 0;
	public int          chunkEnd        = 0;
	public int          chunkBase       = 0;

	/**
	 * Lines of the chosen language file, filled by readWrappedLine; showText uses entry 9 as its
	 * soft key caption.
	 */
	public String[]     labels          = new String[100];
	public int          langCount       = 0;
	public int          langIndex       = 0;

	/**
	 * Count of wrapped lines left by the last readWrappedLine call; showText uses it as the number
	 * of lines to scroll.
	 */
	public int          pageCount;
	/**
	 * needsRedraw asks paint to clear the whole screen once; needsPaint is set by repaintFrame and
	 * cleared when paint has copied the buffer.
	 */
	public boolean      needsRedraw     = true;
	public boolean      needsPaint      = true;

	public boolean      unregistered    = true;
	public int          frameCounter    = 0;
	/**
	 * Milliseconds the frame loop is ahead (positive) or behind (negative) its target pace, kept
	 * by throttleFrame and zeroed by resetTimer.
	 */
	public long         timeDebt;
	public long         lastFrameTime;
	/**
	 * Draw helpers return at once while this is false; resetTimer and throttleFrame set it back to
	 * true.
	 */
	public boolean      drawing;
	/**
	 * Three-character suffix for the "PR" and "PAC" record store names; generateCode returns an
	 * empty code unless it is exactly three characters long.
	 */
	public String       profileCode     = "000";

	/**
	 * Twenty parallel slots for queued text; deferredCount indexes the next free slot, and paint
	 * and refreshFont empty the queue.
	 */
	public String[] deferredTexts   = new String[20];
	public int[]    deferredStyles  = new int[20];
	public int[]    deferredColors  = new int[20];
	public int[]    deferredX       = new int[20];
	public int[]    deferredY       = new int[20];
	public int[]    deferredMode    = new int[20];
	public int[]    deferredClipX   = new int[20];
	public int[]    deferredClipY   = new int[20];
	public int[]    deferredClipW   = new int[20];
	public int[]    deferredClipH   = new int[20];
	public int      deferredCount   = 0;

	public Random rng   = new Random();
	/**
	 * 361 entries so that angles 0 through 360 inclusive index directly; values are scaled so 128
	 * stands for 1.0.
	 */
	public int[]  sinTable = new int[361];
	public int[]  cosTable = new int[361];

	public Graphics bufferGraphics;
	public Image    bufferImage;
	/**
	 * Top-left of the buffer on the canvas, so that the buffer sits centered; paint translates by
	 * these offsets.
	 */
	public int      offsetX;
	public int      offsetY;
	public int      bufferWidth;
	public int      bufferHeight;
	public int      centerX;
	public int      centerY;

	/**
	 * keyDown is indexed by a non-negative key code and softKeyDown by the negation of a negative
	 * code, so both cover codes -99..99.
	 */
	public boolean[] keyDown      = new boolean[100];
	public boolean[] softKeyDown  = new boolean[100];
	/**
	 * Image slots addressed by index; in the shown code, slots 1 and 2 are the globe map and its
	 * mask, and transitionText uses its arg1 slot.
	 */
	public Image[]   bobs         = new Image[100];

	public MainPRG  app;
	public boolean  sizeStale     = true;
	/**
	 * CRC table shared by all instances but filled lazily through the per-instance crcReady flag.
	 */
	private static long[] crcTable = new long[256];
	private boolean crcReady      = false;
	/**
	 * Bytes of the last PNG read by decodeImage; flag 2 lets a later call patch these bytes again
	 * without rereading the file.
	 */
	public byte[] imageData       = null;

	/**
	 * Index of the packed resource file: entryNames, entrySizes and entryOffsets are parallel
	 * arrays, and loadEntry returns null while entryNames is null.
	 */
	public String resourceName;
	public String[] entryNames = null;
	public int[]    entrySizes;
	public int[]    entryOffsets;

	public boolean paused        = false;
	public boolean soundOn       = false;

	/**
	 * Record store opened by storeExists or createStore and used by addRecord, setRecord,
	 * getRecord and closeStore.
	 */
	public RecordStore store;

	public GameCanvas(MainPRG app) {
		this.app = app;}

	/**
	 * Only clears sizeStale and logs the new size; the buffer keeps its size until setBufferSize
	 * runs again.
	 */
	public final void sizeChanged(int w, int h) {
		sizeStale = false;
		System.out.println("w=" + w + " h=" + h);}

	/**
	 * Needs bufferGraphics to exist because selectFont sets the font on it; any queued text is
	 * dropped since its offsets used the old font height.
	 */
	public final void refreshFont() {
		selectFont();
		deferredCount = 0;
		fontHeight    = textHeight();
		textOffset    = 14 - fontHeight >> 1;}

	/**
	 * Clamps the requested size to the canvas and centers it; on a 240x320 canvas a 176x208
	 * request gives offsets 32 and 56. It also replaces bufferImage and bufferGraphics, so fonts
	 * or clips set on the old Graphics are lost.
	 */
	public final void setBufferSize(int newWidth, int newHeight) {
		this.bufferWidth  = newWidth;
		this.bufferHeight = newHeight;
		if (this.getWidth () <= this.bufferWidth)  this.bufferWidth  = this.getWidth ();
		if (this.getHeight() <= this.bufferHeight) this.bufferHeight = this.getHeight();
		offsetX = this.getWidth () - this.bufferWidth  >> 1;
		offsetY = this.getHeight() - this.bufferHeight >> 1;
		bufferImage = null;
		bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		// The random generator is reseeded from the clock each time the buffer is resized.
		rng.setSeed(System.currentTimeMillis());
		centerX     = this.bufferWidth  >> 1;
		centerY     = this.bufferHeight >> 1;
		// Both flags set so the next paint clears the whole screen, borders around the buffer
		// included.
		needsRedraw = true;
		needsPaint  = true;}

	/**
	 * Shows the current buffer, first blocking for 2 seconds when sleeping is set; skipSleep skips
	 * only one such wait and is then cleared.
	 */
	public final void sleepFrame() {
		try {
			if (sleeping) {
				if (!skipSleep)
					Thread.sleep(2000);
				else
					skipSleep = false;}
		} catch (InterruptedException e) {}
		repaintFrame();}

	public final void transition(int type, int arg1, int arg2, int arg3) {
		transitionText(type, arg1, arg2, arg3, "");}

	/**
	 * Blocks until the effect ends, with app.form set to "fade" meanwhile and put back afterwards.
	 * Type 0 covers the buffer with interlaced lines, type 1 with a closing grid, both in colour
	 * (arg1, arg2, arg3); type 2 loads the image named by text into slot arg1 and makes it wobble
	 * into place. Other type values only reset the timer.
	 */
	public final void transitionText(int type, int arg1, int arg2, int arg3, String text) {
		String form = app.form;
		app.form = "fade";
		drawing  = true;
		// Starts the pacing from now so time spent before the transition does not make
		// throttleFrame skip its waits.
		resetTimer();

		if (type == 0) {
			bufferGraphics.setColor(arg1, arg2, arg3);
			int pass = 0;
			// Pass 0 draws rows 0, 4, 8 and so on, pass 1 rows 1, 5, 9 and so on; after four
			// passes every row has been drawn, each pass held for about 125 ms.
			while (pass <= 3) {
				drawing = true;
				for (int row = pass; row <= bufferHeight; row += 4)
					bufferGraphics.drawRect(0, row, bufferWidth, 1);
				sleepFrame();
				throttleFrame(125);
				pass++;}
			drawing = true;
			// The last fill covers any pixels the line passes left, so the buffer ends in a single
			// colour.
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			sleepFrame();
			throttleFrame(125);}

		if (type == 1) {
			bufferGraphics.setColor(arg1, arg2, arg3);
			int pass = 0;
			while (pass <= 3) {
				drawing = true;
				// Lines every 8 pixels in both directions; four passes cover offsets 0..3 of each
				// 8-pixel cell before the final fill covers everything.
				for (int row = pass; row <= bufferHeight; row += 8)
					bufferGraphics.drawRect(0, row, bufferWidth, 1);
				for (int col = pass; col <= bufferWidth; col += 8)
					bufferGraphics.drawRect(col, 0, 1, bufferHeight);
				sleepFrame();
				throttleFrame(125);
				pass++;}
			drawing = true;
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			sleepFrame();
			throttleFrame(125);}

		if (type == 2) {
			loadBob(arg1, text);
			long startTime = System.currentTimeMillis();
			// Top-left that centers the image in the buffer.
			int bobX = centerX - (bobWidth (arg1) >> 1);
			int bobY = centerY - (bobHeight(arg1) >> 1);
			bufferGraphics.setColor(0, 0, 0);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

			int progress;
			do {
				// Each scanline below narrows the clip to one row; the push and pop put back the
				// caller's clip afterwards.
				pushClip();
				bufferGraphics.fillRect(0, bobY - 1, bufferWidth, bobHeight(arg1) + 2);
				// Maps elapsed time onto 0..1000 over 1500 ms; for example 750 ms gives 500. The
				// loop ends once it reaches 1000.
				progress = (int)(System.currentTimeMillis() - startTime) * 1000 / 1500;
				int line = 0;
				while (line < bobHeight(arg1)) {
					bufferGraphics.setClip(0, bobY + line, bufferWidth, 1);
					// Each row's phase moves by arg3 degrees per row and turns once as progress
					// goes from 0 to 1000, so the rows form a moving wave.
					int sinOff = sin((progress * 360 / 1000 + line * arg3) % 360);
					// Horizontal shift (1000 - progress) * s >> 7, divided by 20: with s = 128 at
					// progress 0 that is 1000 / 20 = 50 pixels, and it falls to 0 as progress
					// reaches 1000.
					drawBobAt(arg1,
							bobX + ((1000 - progress) * sinOff >> 7) / 20,
							bobY, 0);
					line++;}
				sleepFrame();
				popClip();
			} while (progress < 1000);

			// Fill colour is still black from the setColor before the loop, so this blanks the
			// buffer before the final still image.
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			drawBobAt(arg1, bobX, bobY, 0);
			sleepFrame();
			long waitStart = System.currentTimeMillis();
			// Busy-waits so the still image stays up for about arg2 ms in all, counting the 1500
			// ms wobble; when arg2 is 1500 or less it does not wait.
			while (System.currentTimeMillis() - waitStart < arg2 - 1500) {}
			// Releases the image slot at once, so later code can't draw slot arg1 until it is
			// loaded again.
			bobs[arg1] = null;
			System.gc();}

		// Restarts pacing so the blocking waits above do not count as lateness in the caller's
		// loop.
		resetTimer();
		app.form = form;}

	private void selectFont() {
		// screenSize 2 and 3 get a large bold system font, 0 and 1 a medium one; any other value
		// keeps the previous font.
		if (app.screenSize == 3)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		else if (app.screenSize == 2)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		else if (app.screenSize == 1 || app.screenSize == 0)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		bufferGraphics.setFont(font);}

	public final void drawText(int mode, int x, int y, String text, int align) {
		drawTextTo(bufferGraphics, mode, x, y, text, align);}

	/**
	 * Draws at once or queues the text, depending on deferredText. mode is only stored in the
	 * queue, and no text is drawn or queued while drawing is false.
	 */
	public final void drawTextTo(Graphics g, int mode, int x, int y, String text, int align) {
		if (!drawing) return;
		int anchor = 0;
		// align 1, 0 and -1 anchor on the top edge at left, center and right; -2, -3 and -4 anchor
		// on the baseline. Any other value leaves anchor 0, which MIDP treats as TOP and LEFT.
		if (align == 1)
			anchor = Graphics.TOP | Graphics.LEFT;
		else if (align == 0)
			anchor = Graphics.TOP | Graphics.HCENTER;
		else if (align == -1)
			anchor = Graphics.TOP | Graphics.RIGHT;
		else if (align == -2)
			anchor = Graphics.BASELINE | Graphics.LEFT;
		else if (align == -3)
			anchor = Graphics.BASELINE | Graphics.HCENTER;
		else if (align == -4)
			anchor = Graphics.BASELINE | Graphics.RIGHT;

		// Queued only when y lies strictly between -15 and bufferHeight, so text well above or
		// below the buffer is dropped.
		if (!deferredText) {
			g.drawString(text, x, y + textOffset, anchor);
		} else if (y < bufferHeight & y > -15) {
			deferredMode[deferredCount] = mode;
			deferredX[deferredCount] = x;
			deferredY[deferredCount] = y + textOffset;
			deferredTexts[deferredCount] = text;
			deferredStyles[deferredCount] = anchor;
			// Colour and clip come from bufferGraphics even when g is some other Graphics.
			deferredColors[deferredCount] = bufferGraphics.getColor();
			deferredClipX[deferredCount] = bufferGraphics.getClipX();
			deferredClipY[deferredCount] = bufferGraphics.getClipY();
			deferredClipW[deferredCount] = bufferGraphics.getClipWidth();
			deferredClipH[deferredCount] = bufferGraphics.getClipHeight();
			deferredCount++;
			// Once 20 entries are queued, each further entry overwrites slot 19.
			if (deferredCount > 19) deferredCount = 19;
		}}

	// Builds the CRC-32 lookup table (reflected polynomial 0xEDB88320).
	private void initCrcTable() {
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1L) != 0L)
					c = 0xEDB88320L ^ c >> 1;
				else
					c >>= 1;}
			crcTable[n] = c;}
		crcReady = true;}

	/**
	 * Standard table-driven step: each byte indexes the table with the low 8 bits of crc XOR byte,
	 * and the result is XORed with crc shifted right by 8. Masking with 0xFF strips the sign
	 * extension of bytes above 127.
	 */
	private long updateCrc(long crc, byte[] data, int from, int to) {
		long c = crc;
		if (!crcReady) initCrcTable();
		for (int n = from; n < to; n++)
			c = crcTable[(int)((c ^ data[n]) & 0xFFL)] ^ c >> 8;
		return c;}

	/**
	 * Starts from all ones and inverts the result, giving the checksum format that PNG chunks
	 * carry.
	 */
	private long crc32(byte[] data, int from, int to) {
		return updateCrc(0xFFFFFFFFL, data, from, to) ^ 0xFFFFFFFFL;}

	/**
	 * White full-buffer card with two lines of text split around centerY.
	 */
	private void drawPauseScreen(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, bufferWidth, bufferHeight);
		g.fillRect(0, 0, bufferWidth, bufferHeight);
		g.setColor(0x000000);
		g.drawString("Press *", centerX, centerY - 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("to exit pause...", centerX, centerY + 1, Graphics.TOP | Graphics.HCENTER);}

	/**
	 * Three cases: while paused only the pause card is drawn. When needsRedraw and needsPaint are
	 * both set, the screen is cleared and another repaint is queued. When drawing and needsPaint
	 * are both set, the buffer is copied and app.drawForm draws over it.
	 */
	public final void paint(Graphics g) {
		// After this translate, coordinate (0, 0) is the buffer's top-left on the canvas.
		g.translate(offsetX, offsetY);
		if (paused) {
			drawPauseScreen(g);
			return;}
		if (needsRedraw & needsPaint) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0, 0, 0);
			clearBuffer();
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(255, 255, 255);
			// Queues one more paint, so the buffer contents appear on the next pass after the
			// clear.
			this.repaint();
			needsRedraw = false;}
		if (drawing & needsPaint) {
			g.setFont(font);
			needsPaint = false;
			g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// app.drawForm receives the screen Graphics, still translated, so it draws over the
			// buffer in buffer coordinates.
			app.drawForm(g);
			// Text queue emptied after each shown frame.
			deferredCount = 0;}}

	/**
	 * align 6, 5 and 4 anchor on the bottom edge at right, left and center; 3 and 2 on the top
	 * edge at right and center; 1 on the image center. Any other value anchors top-left. An empty
	 * slot or a bad index raises an exception, which is caught and logged, so nothing is drawn.
	 */
	public final void drawBob(Graphics g, int index, int x, int y, int align) {
		if (!drawing) return;
		try {
			if (align == 6)
				g.drawImage(bobs[index], x, y, Graphics.BOTTOM | Graphics.RIGHT);
			else if (align == 5)
				g.drawImage(bobs[index], x, y, Graphics.BOTTOM | Graphics.LEFT);
			else if (align == 4)
				g.drawImage(bobs[index], x, y, Graphics.BOTTOM | Graphics.HCENTER);
			else if (align == 3)
				g.drawImage(bobs[index], x, y, Graphics.TOP | Graphics.RIGHT);
			else if (align == 2)
				g.drawImage(bobs[index], x, y, Graphics.TOP | Graphics.HCENTER);
			else if (align == 1)
				g.drawImage(bobs[index], x, y, Graphics.VCENTER | Graphics.HCENTER);
			else
				g.drawImage(bobs[index], x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println(index + " Bob Null");}}

	public final void drawBobAt(int index, int x, int y, int align) {
		drawBob(bufferGraphics, index, x, y, align);}

	private void drawPrimitiveAt(int shape, int x, int y, int width, int height) {
		drawPrimitive(bufferGraphics, shape, x, y, width, height);}

	/**
	 * Shape 0 is a line whose last two arguments are the end point, not a size; shape 1 draws a
	 * rectangle outline and shape 2 a filled one. Other values draw nothing.
	 */
	public static void drawPrimitive(Graphics g, int shape, int x, int y, int width, int height) {
		if (shape == 0) g.drawLine(x, y, width, height);
		if (shape == 1) g.drawRect(x, y, width, height);
		if (shape == 2) g.fillRect(x, y, width, height);}

	/**
	 * kind 3 draws the outline and kind 4 the filled shape, following on from drawPrimitive's
	 * shape codes.
	 */
	public final void drawRoundRect(Graphics g, int kind, int x, int y, int width, int height, int arcW, int arcH) {
		if (!drawing) return;
		if (kind == 3) g.drawRoundRect(x, y, width, height, arcW, arcH);
		if (kind == 4) g.fillRoundRect(x, y, width, height, arcW, arcH);}

	private void drawRoundRectAt(int kind, int x, int y, int width, int height, int arcW, int arcH) {
		drawRoundRect(bufferGraphics, kind, x, y, width, height, arcW, arcH);}

	/**
	 * Draws a box in fillColor with a borderColor outline, and leaves the Graphics colour set to
	 * borderColor.
	 */
	private void drawButton(Graphics g, int x, int y, int width, int height, int arcW, int arcH) {
		if (!drawing) return;
		if (shadowMode == 0) {
			arcW = 0;
			arcH = 0;}
		if ((arcW != 0 | arcH != 0)) {
			g.setColor(fillColor);
			// Arcs 5 pixels wider for the fill, so its corners curve inside the outline and do not
			// show past it.
			drawRoundRect(g, 4, x, y, width, height, arcW + 5, arcH + 5);
			g.setColor(this.borderColor);
			drawRoundRect(g, 3, x, y, width, height, arcW, arcH);
		} else {
			// Square version: a plain filled rectangle, then an outline with zero arcs.
			g.setColor(fillColor);
			drawPrimitive(g, 2, x, y, width, height);
			g.setColor(this.borderColor);
			drawRoundRect(g, 3, x, y, width, height, 0, 0);}}

	/**
	 * Reduces angle with % above 360 and with mod below 0; 360 itself indexes the table directly.
	 * sinTable holds 128 at 0 degrees and 0 at 90, so the result follows a cosine-shaped curve
	 * scaled by 128.
	 */
	public final int sin(int angle) {
		if (angle > 360)
			angle = angle % 360;
		else if (angle < 0)
			angle = mod(angle, 360);
		return sinTable[angle];}

	/**
	 * Same reduction as sin; cosTable holds 0 at 0 degrees and 128 at 90, so the result follows a
	 * sine-shaped curve scaled by 128.
	 */
	public final int cos(int angle) {
		if (angle > 360)
			angle = angle % 360;
		else if (angle < 0)
			angle = mod(angle, 360);
		return cosTable[angle];}

	/**
	 * Sets 17 exact values about every 22.5 degrees (indexes rounded) in each table, then fills
	 * each gap by straight-line interpolation.
	 */
	public final void initTables() {
		sinTable[  0] = 128;
		sinTable[ 22] = 117;
		sinTable[ 45] = 89;
		sinTable[ 68] = 47;
		sinTable[ 90] = 0;
		sinTable[112] = -47;
		sinTable[135] = -89;
		sinTable[158] = -117;
		sinTable[180] = -128;
		sinTable[202] = -117;
		sinTable[225] = -89;
		sinTable[248] = -47;
		sinTable[270] = 0;
		sinTable[292] = 47;
		sinTable[315] = 89;
		sinTable[338] = 117;
		sinTable[360] = 128;

		cosTable[  0] = 0;
		cosTable[ 22] = 47;
		cosTable[ 45] = 89;
		cosTable[ 68] = 117;
		cosTable[ 90] = 128;
		cosTable[112] = 117;
		cosTable[135] = 89;
		cosTable[158] = 47;
		cosTable[180] = 0;
		cosTable[202] = -47;
		cosTable[225] = -89;
		cosTable[248] = -117;
		cosTable[270] = -128;
		cosTable[292] = -117;
		cosTable[315] = -89;
		cosTable[338] = -47;
		cosTable[360] = 0;

		fillSineRange(  0,  22);
		fillSineRange( 22,  45);
		fillSineRange( 45,  68);
		fillSineRange( 68,  90);
		fillSineRange( 90, 112);
		fillSineRange(112, 135);
		fillSineRange(135, 158);
		fillSineRange(158, 180);
		fillSineRange(180, 202);
		fillSineRange(202, 225);
		fillSineRange(225, 248);
		fillSineRange(248, 270);
		fillSineRange(270, 292);
		fillSineRange(292, 315);
		fillSineRange(315, 338);
		fillSineRange(338, 360);}

	/**
	 * Fills indexes between from and to, both ends excluded, along a straight line. For (0, 22),
	 * index 11 gets 128 + (117 - 128) * 11 / 22 = 128 - 5 = 123, because Java integer division
	 * truncates toward zero.
	 */
	private void fillSineRange(int from, int to) {
		int startSin = sinTable[from];
		int endSin   = sinTable[to];
		int startCos = cosTable[from];
		int endCos   = cosTable[to];
		int span     = to - from;
		int index = from + 1;
		while (index < to) {
			sinTable[index] = startSin + (endSin - startSin) * (index - from) / span;
			cosTable[index] = startCos + (endCos - startCos) * (index - from) / span;
			index++;}}

	/**
	 * Returns -1 for text that is not a decimal integer, so a caller can't tell -1 in the text
	 * from a parse failure.
	 */
	private static int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;}}

	/**
	 * Remainder kept in 0..modulus-1 for a positive modulus: mod(-30, 360) = 330, where -30 % 360
	 * would give -30.
	 */
	private static int mod(int value, int modulus) {
		int result;
		if ((result = value - (value / modulus) * modulus) < 0)
			result += modulus;
		return result;}

	private static int sign(int value) {
		if (value > 0) return 1;
		if (value < 0) return -1;
		return 0;}

	/**
	 * Integer.MIN_VALUE comes back unchanged because its negation overflows.
	 */
	public static int abs(int value) {
		return value > 0 ? value : -value;}

	/**
	 * Select counts as any OK key or one of codes -5, 13, 32 and -32.
	 */
	private boolean selectPressed() {
		return isOkDown() | isKeyDown(-5) | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32);}

	/**
	 * Each direction accepts three negative codes and three positive ones.
	 */
	private boolean upPressed() {
		return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59) | isKeyDown(1) | isKeyDown(10) | isKeyDown(59);}

	private boolean downPressed() {
		return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(2) | isKeyDown(11) | isKeyDown(60);}

	private boolean leftPressed() {
		return isKeyDown(-3) | isKeyDown(-12) | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12) | isKeyDown(61);}

	private boolean rightPressed() {
		return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62) | isKeyDown(4) | isKeyDown(13) | isKeyDown(62);}

	/**
	 * Clears the up codes so a held key is not read again on the next poll; positive code 1 is not
	 * among them.
	 */
	private void releaseUp() {
		releaseKey(-1); releaseKey(-10); releaseKey(-59);
		releaseKey(10);  releaseKey(59); }

	private void releaseDown() {
		releaseKey(-2); releaseKey(-11); releaseKey(-60);
		releaseKey(11);  releaseKey(60); }

	private void releaseLeft() {
		releaseKey(-3); releaseKey(-12); releaseKey(-61);
		releaseKey(12);  releaseKey(61); }

	private void releaseRight() {
		releaseKey(-4); releaseKey(-13); releaseKey(-62);
		releaseKey(13);  releaseKey(62); }

	/**
	 * Clears the select codes plus the OK group and codes 5 and 6.
	 */
	private void releaseSelect() {
		releaseKey(-5);
		releaseOk();
		releaseKey(-13); releaseKey(-32); releaseKey(5);
		releaseKey(6);  releaseKey(13);  releaseKey(32); }

	/**
	 * Callers must pass codes in -99..99; beyond that the array index is out of range.
	 */
	public final boolean isKeyDown(int keyCode) {
		return keyCode >= 0 ? keyDown[keyCode] : softKeyDown[-keyCode];}

	public final boolean isOkDown() {
		return isKeyDown(-6) | isKeyDown(21) | isKeyDown(-21);}

	public final boolean isCancelDown() {
		return isKeyDown(-7) | isKeyDown(22) | isKeyDown(-22);}

	public final void releaseOk() {
		releaseKey(-6); releaseKey(-21); releaseKey(21);}

	public final void releaseCancel() {
		releaseKey(-7); releaseKey(-22); releaseKey(22);}

	/**
	 * Codes outside -99..99 are ignored, so they never register as held.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode > 99 || keyCode < -99) return;
		if (keyCode >= 0)
			keyDown[keyCode] = false;
		else
			softKeyDown[-keyCode] = false;}

	/**
	 * MIDP digit, star and pound codes (48..57, 42 and 35) fall in range and index keyDown.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode > 99 || keyCode < -99) return;
		if (keyCode >= 0)
			keyDown[keyCode] = true;
		else
			softKeyDown[-keyCode] = true;}

	/**
	 * Restarts pacing and enables drawing, dropping any time debt from before.
	 */
	public final void resetTimer() {
		lastFrameTime = System.currentTimeMillis();
		timeDebt = 0;
		drawing  = true;}

	/**
	 * Paces frames to ms each by adding (ms - elapsed) to the debt and busy-waiting while it is
	 * positive. For example ms 125 with 100 ms elapsed adds 25 and spins about 25 ms. A debt below
	 * -8 * ms (-1000 for 125) is forgiven, so a long stall does not lead to a burst of unpaced
	 * frames.
	 */
	public final void throttleFrame(int ms) {
		long now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		timeDebt += ms - elapsed;
		long waited;
		if (timeDebt > 0) {
			waited = 0;
			// Spins on the clock rather than sleeping; waited is measured from now, so the wait is
			// the debt plus rounding.
			while (timeDebt - waited > 0)
				waited = System.currentTimeMillis() - now;
			timeDebt -= waited;
			drawing = true;
		} else if (timeDebt < -(ms << 3)) {
			drawing = true;
			timeDebt = 0;}
		// Measured after the wait, so the next frame's elapsed time leaves out this call's
		// spinning.
		lastFrameTime = System.currentTimeMillis();}

	/**
	 * On a star press, steps to the next of six fixed buffer sizes, wrapping from 5 back to 0;
	 * setBufferSize still clamps each size to the canvas.
	 */
	private void cycleResolution() {
		if (isKeyDown(KEY_STAR)) {
			releaseKey(KEY_STAR);
			int width = 0;
			int height = 0;
			resolutionIndex++;
			if (resolutionIndex == 6) resolutionIndex = 0;
			if (resolutionIndex == 0) { width = 176;  height = 208; }
			if (resolutionIndex == 1) { width = 120;  height = 160; }
			if (resolutionIndex == 2) { width = 128;  height = 128; }
			if (resolutionIndex == 3) { width = 128;  height = 127; }
			if (resolutionIndex == 4) { width = 101;  height = 80;  }
			if (resolutionIndex == 5) { width = 96;   height = 65;  }
			setBufferSize(width, height);}}

	public final void showNotify() {
		app.paused = false;}

	/**
	 * The app is marked paused only once app.soundReady is true; before that, hiding the canvas
	 * leaves it running.
	 */
	public final void hideNotify() {
		System.out.println(".....hideNotify");
		if(!app.soundReady) return;
		app.paused = true;}

	/**
	 * Shows the buffer now: it requests a repaint of just the buffer area and then waits for it.
	 */
	public final void repaintFrame() {
		// Leaving the sleeping state resets the timer so the 2 second wait is not counted as
		// lateness.
		if (sleeping) {
			sleeping = false;
			resetTimer();}
		if (!drawing) return;
		needsPaint = true;
		this.repaint(offsetX, offsetY, bufferWidth, bufferHeight);
		// serviceRepaints blocks until paint has run, so the buffer can be redrawn straight after
		// without tearing.
		this.serviceRepaints();
		if (keyCycle) cycleResolution();}

	/**
	 * Resets the clip to the full buffer before filling it with black, so a narrowed clip left by
	 * earlier code does not keep part of the old frame.
	 */
	public final void clearBuffer() {
		if (drawing) {
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			bufferGraphics.setColor(0, 0, 0);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);}}

	/**
	 * Draws a rounded box across the middle of the buffer with centered red text, shows it once
	 * and drops all held keys. It changes the shared fillColor and borderColor.
	 */
	public final void showMessage(String text) {
		resetTimer();
		deferredCount = 0;
		drawing       = true;
		// Set false so no later paint clears the screen over the message.
		needsRedraw   = false;
		bufferGraphics.setColor(0, 0, 0);
		borderColor = packRgb(150, 150, 150);
		fillColor   = packRgb(255, 255, 255);
		drawButton(bufferGraphics, 5, centerY - 5, bufferWidth - 10, 20, 18, 18);
		bufferGraphics.setColor(255, 0, 0);
		drawText(1, centerX, centerY, text, 0);
		sleepFrame();
		clearKeys();}

	/**
	 * Draws a 15x10 block of stripes and shapes chosen by type 1..29. Other types draw only the
	 * shadow. When shadow is non-zero, a filled box in the current colour goes first, offset by
	 * shadow pixels. The caller's colour is restored at the end.
	 */
	private void drawIcon(int type, int x, int y, int shadow) {
		if (!drawing) return;
		if (shadow != 0)
			drawPrimitiveAt(2, x + shadow, y + shadow, 15, 10);

		int oldColor = bufferGraphics.getColor();

		if (type == 1) {
			bufferGraphics.setColor(225, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			int row = 0;
			while (row < 10) {
				// Shape 0 takes end points, so each call is a full-width horizontal line; stepping
				// by 2 leaves alternating stripes over the base colour.
				drawPrimitiveAt(0, x, y + row, x + 15, y + row);
				row += 2;}
			bufferGraphics.setColor(0, 0, 225);
			drawPrimitiveAt(2, x, y, 5, 5);
		} else if (type == 2) {
			bufferGraphics.setColor(0, 190, 0);
			drawPrimitiveAt(2, x, y, 5, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(255, 0, 0);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
		} else if (type == 3) {
			bufferGraphics.setColor(250, 250, 250);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(0, 0, 225);
			drawPrimitiveAt(2, x, y + 1, 15, 2);
			drawPrimitiveAt(2, x, y + 7, 15, 2);
			drawPrimitiveAt(0, x + 5, y + 4, x + 9, y + 4);
			drawPrimitiveAt(0, x + 7, y + 2, x + 7, y + 6);
			drawPrimitiveAt(0, x + 5, y + 5, x + 9, y + 5);
		} else if (type == 4) {
			bufferGraphics.setColor(0, 225, 0);
			drawPrimitiveAt(2, x, y, 5, 10);
			bufferGraphics.setColor(250, 250, 250);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
			bufferGraphics.setColor(190, 190, 0);
			drawPrimitiveAt(2, x + 6, y + 3, 3, 4);
		} else if (type == 5) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x + 5, y, 2, 10);
			drawPrimitiveAt(2, x, y + 4, 15, 2);
		} else if (type == 6) {
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(2, x, y, 5, 10);
			bufferGraphics.setColor(190, 190, 0);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
		} else if (type == 7) {
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(190, 0, 0);
			bufferGraphics.fillArc(x + 5, y + 3, 5, 5, 0, 360);
		} else if (type == 8) {
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x + 5, y, 2, 10);
			drawPrimitiveAt(2, x, y + 4, 15, 2);
		} else if (type == 9) {
			bufferGraphics.setColor(0, 190, 0);
			drawPrimitiveAt(2, x, y, 5, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(190, 100, 0);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
		} else if (type == 10) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(0, 0, 230);
			drawPrimitiveAt(2, x + 5, y, 2, 10);
			drawPrimitiveAt(2, x, y + 4, 15, 2);
		} else if (type == 11) {
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(190, 190, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 12) {
			bufferGraphics.setColor(50, 50, 190);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(190, 190, 0);
			drawPrimitiveAt(2, x + 5, y, 2, 10);
			drawPrimitiveAt(2, x, y + 4, 15, 2);
		} else if (type == 13) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(230, 230, 0);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 14) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 15) {
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 16) {
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(0, x + 1, y, x + 15, y + 9);
			drawPrimitiveAt(0, x + 14, y, x, y + 9);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x + 7, y, 2, 10);
			drawPrimitiveAt(2, x, y + 4, 15, 2);
		} else if (type == 17) {
			bufferGraphics.setColor(100, 100, 190);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			int row = 0;
			while (row < 10) {
				drawPrimitiveAt(0, x, y + row, x + 15, y + row);
				row += 2;}
			bufferGraphics.setColor(100, 100, 190);
			drawPrimitiveAt(2, x, y, 5, 5);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(0, x + 2, y + 1, x + 2, y + 5);
			drawPrimitiveAt(0, x, y + 3, x + 4, y + 3);
		} else if (type == 18) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x + 7, y + 2, 2, 6);
			drawPrimitiveAt(2, x + 5, y + 4, 6, 2);
		} else if (type == 19) {
			bufferGraphics.setColor(250, 250, 250);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 5, 10);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
			drawPrimitiveAt(2, x + 6, y + 3, 3, 3);
			drawPrimitiveAt(0, x + 7, y + 2, x + 7, y + 7);
		} else if (type == 20) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(0, x + 6, y + 5, x + 8, y + 5);
			drawPrimitiveAt(0, x + 7, y + 2, x + 7, y + 6);
			drawPrimitiveAt(0, x + 5, y + 4, x + 9, y + 4);
		} else if (type == 21) {
			bufferGraphics.setColor(50, 50, 190);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(0, x + 10, y + 2, x + 10, y + 2);
			drawPrimitiveAt(0, x + 3, y + 7, x + 3, y + 7);
			drawPrimitiveAt(0, x + 13, y + 4, x + 13, y + 4);
			bufferGraphics.setColor(50, 50, 190);
			drawPrimitiveAt(2, x, y, 7, 5);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(0, x, y, x + 7, y + 5);
			drawPrimitiveAt(0, x + 7, y, x, y + 5);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(0, x + 4, y, x + 4, y + 5);
			drawPrimitiveAt(0, x, y + 3, x + 7, y + 3);
		} else if (type == 22) {
			bufferGraphics.setColor(0, 0, 230);
			drawPrimitiveAt(2, x, y, 5, 10);
			bufferGraphics.setColor(230, 230, 230);
			drawPrimitiveAt(2, x + 5, y, 5, 10);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x + 10, y, 5, 10);
		} else if (type == 23) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 5);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y + 5, 15, 5);
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(2, x, y + 1, 2, 8);
			drawPrimitiveAt(2, x + 2, y + 3, 2, 4);
			bufferGraphics.setColor(0, 190, 0);
			drawPrimitiveAt(0, x, y, x + 5, y + 5);
			drawPrimitiveAt(0, x, y + 9, x + 4, y + 5);
			drawPrimitiveAt(2, x + 5, y + 4, 10, 2);
		} else if (type == 24) {
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(250, 250, 250);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 25) {
			bufferGraphics.setColor(255, 255, 255);
			drawPrimitiveAt(2, x, y, 15, 5);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 5, 15, 5);
			bufferGraphics.setColor(0, 0, 190);
			drawPrimitiveAt(2, x, y + 2, 3, 6);
			drawPrimitiveAt(0, x, y, x + 5, y + 5);
			drawPrimitiveAt(0, x, y + 9, x + 4, y + 5);
			drawPrimitiveAt(0, x, y + 1, x + 4, y + 5);
			drawPrimitiveAt(0, x, y + 8, x + 3, y + 5);
		} else if (type == 26) {
			bufferGraphics.setColor(240, 240, 0);
			drawPrimitiveAt(2, x, y, 15, 4);
			bufferGraphics.setColor(0, 190, 190);
			drawPrimitiveAt(2, x, y + 5, 15, 4);
			bufferGraphics.setColor(120, 215, 85);
			drawPrimitiveAt(2, x, y + 4, 15, 1);
		} else if (type == 27) {
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(250, 0, 0);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(0, 190, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 28) {
			bufferGraphics.setColor(0, 190, 0);
			drawPrimitiveAt(2, x, y, 15, 3);
			bufferGraphics.setColor(190, 190, 0);
			drawPrimitiveAt(2, x, y + 3, 15, 4);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 7, 15, 3);
		} else if (type == 29) {
			bufferGraphics.setColor(50, 50, 250);
			drawPrimitiveAt(2, x, y, 15, 10);
			bufferGraphics.setColor(225, 225, 225);
			drawPrimitiveAt(2, x, y + 2, 15, 2);
			drawPrimitiveAt(2, x, y + 6, 15, 2);
			bufferGraphics.setColor(190, 0, 0);
			drawPrimitiveAt(2, x, y + 2, 3, 6);
			drawPrimitiveAt(0, x, y, x + 5, y + 5);
			drawPrimitiveAt(0, x, y + 9, x + 4, y + 5);
			drawPrimitiveAt(0, x, y + 1, x + 4, y + 5);
			drawPrimitiveAt(0, x, y + 8, x + 3, y + 5);
		}

		bufferGraphics.setColor(oldColor);}

	/**
	 * Saves the current clip at clipDepth; pair each call with popClip.
	 */
	private void pushClip() {
		clipXStack[clipDepth] = bufferGraphics.getClipX();
		clipYStack[clipDepth] = bufferGraphics.getClipY();
		clipWStack[clipDepth] = bufferGraphics.getClipWidth();
		clipHStack[clipDepth] = bufferGraphics.getClipHeight();
		clipDepth++;
		if (clipDepth > maxClipDepth) clipDepth = maxClipDepth;}

	/**
	 * Depth stays at 0 or more, so an extra pop puts back slot 0 rather than failing.
	 */
	private void popClip() {
		clipDepth--;
		if (clipDepth < 0) clipDepth = 0;
		bufferGraphics.setClip(
				clipXStack[clipDepth],
				clipYStack[clipDepth],
				clipWStack[clipDepth],
				clipHStack[clipDepth]);}

	/**
	 * Draws the globe: map image 1 scrolled by smoothX and clipped to the rectangle of mask image
	 * 2 centered on (anchorX, anchorY), then the mask on top. Without image 2 it returns before
	 * easing, so smoothX and smoothY stay put.
	 */
	private void drawGlobe(int anchorX, int anchorY, int targetX, int targetY, boolean aiming) {
		if (bobs[2] == null) return;
		// Moves a quarter of the remaining distance plus one step toward the target, so it always
		// arrives: from 0 toward 10 it moves 2 + 1 = 3.
		smoothX += (targetX - smoothX >> 2) + sign(targetX - smoothX);
		smoothY += (targetY - smoothY >> 2) + sign(targetY - smoothY);
		// Horizontal scroll for tiling map image 1; for a 100 pixel wide map and smoothX 30 it
		// gives 70.
		int tileOffset = (-smoothX + bobWidth(1)) % bobWidth(1);

		if (drawing) {
			int clipX = bufferGraphics.getClipX();
			int clipY = bufferGraphics.getClipY();
			int clipW = bufferGraphics.getClipWidth();
			int clipH = bufferGraphics.getClipHeight();
			int ptrX = anchorX - (bobWidth(2) >> 1);
			int ptrY = anchorY - (bobHeight(2) >> 1);
			int ptrW = bobWidth(2);
			int ptrH = bobHeight(2);

			// Intersects the mask rectangle with the current clip on its left and top edges, and
			// caps its size at the clip's size.
			if (clipX > ptrX) { ptrW -= clipX - ptrX; ptrX = clipX; }
			if (clipY > ptrY) { ptrH -= clipY - ptrY; ptrY = clipY; }
			if (clipW < ptrW)  ptrW = clipW;
			if (clipH < ptrH)  ptrH = clipH;

			bufferGraphics.setClip(ptrX, ptrY, ptrW, ptrH);

			// Three copies of the map, one width apart, so the scrolled map fills the clipped
			// window.
			drawBobAt(1, anchorX + tileOffset + (bobWidth(1) >> 1), anchorY, 1);
			drawBobAt(1, anchorX + tileOffset - (bobWidth(1) >> 1), anchorY, 1);
			drawBobAt(1, anchorX + tileOffset - (bobWidth(1) >> 1) - bobWidth(1), anchorY, 1);

			if (bobs[2] != null)
				drawBobAt(2, anchorX, anchorY, 1);

			// Red dot over the globe at smoothY below the mask's top edge, shown only while
			// aiming.
			if (drawing & aiming) {
				bufferGraphics.setColor(255, 0, 0);
				drawRoundRectAt(4, anchorX - 2, anchorY + smoothY - 2 - (bobHeight(2) >> 1), 4, 4, 4, 4);}

			// Puts back the clip saved on entry.
			bufferGraphics.setClip(clipX, clipY, clipW, clipH);}}

	/**
	 * Packs channels as 0xRRGGBB; packRgb(150, 150, 150) gives 0x969696. Channels are not masked,
	 * so values above 255 carry into the next channel.
	 */
	public static int packRgb(int r, int g, int b) {
		return b + (g << 8) + (r << 16);}

	/**
	 * Draws a caption in a box at the bottom-left or bottom-right corner, and changes the shared
	 * fillColor and borderColor. The left box starts at x = -4 and the right box runs 2 pixels
	 * past the right edge, so only their inner rounded corners show.
	 */
	public final void drawSoftKeyBar(Graphics g, boolean leftSide, int fill, int border, int textColor, String text) {
		fillColor   = fill;
		borderColor = border;
		int lineHeight = font.getHeight();
		int halfHeight = font.getHeight() >> 1;
		if (leftSide) {
			drawButton(g, -4, bufferHeight - lineHeight, textWidth(text) + 14, 20, 10, 10);
			g.setColor(textColor);
			// Text y works out to about bufferHeight - font height + 3, before drawTextTo adds
			// textOffset.
			drawTextTo(g, 1, 4, bufferHeight - (lineHeight >> 1) - halfHeight + 3, text, 1);
		} else {
			drawButton(g, bufferWidth - (textWidth(text) + 12), bufferHeight - lineHeight, textWidth(text) + 14, 20, 10, 10);
			g.setColor(textColor);
			drawTextTo(g, 1, bufferWidth - 4, bufferHeight - (lineHeight >> 1) - halfHeight + 3, text, -1);}}

	/**
	 * Files whose names end in "act", in any case, are read as 256 RGB triples into palette, which
	 * needs at least 768 bytes. Any other name is treated as a PNG and its PLTE data is copied out
	 * through flags 9. Names shorter than 3 characters throw.
	 */
	public final void loadPalette(String name, byte[] palette) {
		if (name.substring(name.length() - 3).toLowerCase().compareTo("act") == 0) {
			openStream(name);
			int index = 0;
			try {
				// Reads all 256 entries even when the file is shorter; past its end readByte
				// returns 65535, stored as the byte cast of that value.
				while (index < 256) {
					int red   = readByte();
					int green = readByte();
					int blue  = readByte();
					palette[index * 3]     = (byte) red;
					palette[index * 3 + 1] = (byte) green;
					palette[index * 3 + 2] = (byte) blue;
					index++;}
			} catch (NumberFormatException e) {}
			closeInput();
		} else {
			loadImageDecoded(name, palette, 9);}}

	/**
	 * Clears the slot and runs the collector before loading, so the old image and the new one need
	 * not be in memory together. Loads name + ".png", lower-cased.
	 */
	public final void loadBob(int index, String name) {
		String fileName = name + ".png";
		bobs[index] = null;
		System.gc();
		bobs[index] = loadImage(fileName, 0);}

	/**
	 * Same as loadBob, but flags with bit 1 set swap the PNG palette for key.
	 */
	public final void loadBobEncoded(int index, String name, byte[] key, int flags) {
		String fileName = name + ".png";
		bobs[index] = null;
		System.gc();
		bobs[index] = loadImageDecoded(fileName, key, flags);}

	/**
	 * Clears bit 1 so the image is always loaded as is.
	 */
	private Image loadImage(String path, int flags) {
		return loadImageDecoded(path, null, flags & ~1);}

	/**
	 * Bit 1 of flags sends the file through decodeImage; otherwise Image.createImage reads the
	 * resource. Returns null on failure.
	 */
	private Image loadImageDecoded(String path, byte[] key, int flags) {
		Image image = null;
		try {
			if ((flags & 1) != 0)
				image = decodeImage(path.toLowerCase(), key, flags);
			else
				image = Image.createImage(path.toLowerCase());
			System.out.println("LoadBob Successful: " + path);
		} catch (IOException e) {
			byte[] entryData;
			// Fallback used only when an IOException escapes: the same name is looked up in the
			// packed resource file.
			if ((entryData = loadEntry(path)) == null) {
				System.out.println("LoadBob Failed: " + path);
			} else {
				try {
					image = Image.createImage(entryData, 0, entryData.length);
					System.out.println("LoadBob Successful From Res: " + path);
				} catch (Exception ex) {
					System.out.println("LoadBob Failed From Res: " + path);}}}
		return image;}

	// Swaps (or, with flag 8, extracts) the PNG palette and recomputes the PLTE chunk CRC.
	private Image decodeImage(String name, byte[] palette, int flags) {
		// Flag 2 skips loading and patches the imageData left by the previous call.
		int resourceLength = 0;
		if ((flags & 2) == 0) {
			// A resource that is missing from the JAR is taken from the packed file instead.
			if (!openResource(name)) {
				if ((imageData = loadEntry(name)) == null) return null;
			} else {
				// countBytes replaces resourceStream, so the stream opened by openResource is kept
				// here and closed once the bytes are read.
				InputStream opened = resourceStream;
				if ((resourceLength = countBytes(name)) == 0) return null;
				imageData      = new byte[resourceLength];
				// countBytes read the resource to its end, so a new stream is opened for the
				// actual copy.
				resourceStream = this.getClass().getResourceAsStream(name);
				int readCount  = 0;
				try {
					// Loops because one read may return fewer bytes than asked for.
					while (readCount < resourceLength)
						readCount += resourceStream.read(imageData, readCount, resourceLength - readCount);
					opened.close();
					resourceStream.close();
				} catch (IOException e) {
					return null;}}}
		resourceLength = imageData.length;
		int matched = 0;
		int scan    = 0;
		int paletteEntries  = 0;
		// Scan for the "PLTE" tag; the two bytes before it give the chunk length.
		while (scan < imageData.length && matched < 4) {
			// The count restarts at each position, so the loop stops only when all four tag bytes
			// match one after another.
			matched = 0;
			// PNG stores the chunk length in the four big-endian bytes before the tag; only the
			// low two are used. 0x0300 = 768 gives 256 entries.
			if (scan > 1)
				paletteEntries = ((imageData[scan - 1] & 0xFF) + ((imageData[scan - 2] & 0xFF) << 8)) / 3;
			if (imageData[scan] == 80) {
				matched++;
				scan++;
				if (imageData[scan] == 76) {
					matched++;
					scan++;
					if (imageData[scan] == 84) {
						matched++;
						scan++;
						if (imageData[scan] == 69)
							matched++;}}}
			// When the loop stops, scan points at the first palette byte, one past the last tag
			// byte.
			scan++;}
		int paletteStart = scan;
		// Copies no more than the caller's array holds or the chunk declares.
		int copyLength = Math.min(palette.length, paletteEntries * 3);
		// Flag 8 copies the file's palette into the caller's array and returns null instead of an
		// image.
		if ((flags & 8) != 0) {
			for (int k = 0; k < copyLength; k++)
				palette[k] = imageData[scan + k];
			return null;}
		for (int k = 0; k < copyLength; k++)
			imageData[scan + k] = palette[k];
		// PNG chunk CRC covers the 4 type bytes and the data, so the range starts 4 bytes before
		// the palette; for 256 entries that is 772 bytes.
		long crc = crc32(imageData, paletteStart - 4, paletteStart + paletteEntries * 3);
		int crcPos = paletteStart + paletteEntries * 3;
		// CRC written big-endian right after the palette data, where PNG keeps it.
		imageData[crcPos]     = (byte)((crc & 0xFF000000L) >> 24);
		imageData[crcPos + 1] = (byte)((crc & 0x00FF0000L) >> 16);
		imageData[crcPos + 2] = (byte)((crc & 0x0000FF00L) >> 8);
		imageData[crcPos + 3] = (byte)( crc & 0x000000FFL);
		try {
			return Image.createImage(imageData, 0, resourceLength);
		} catch (Exception e) {
			return null;}}

	/**
	 * Resets the read state, measures the file, then opens a fresh stream and buffer for readByte.
	 * Returns false when the file is missing or empty.
	 */
	public final boolean openStream(String name) {
		eof            = false;
		chunkEnd       = 0;
		readPos        = 0;
		chunkBase      = 0;
		resourceStream = null;
		// Names are lower-cased before lookup, so resource files must be stored with lower-case
		// names.
		fileLength     = countBytes(name.toLowerCase());
		if (fileLength == 0) return false;
		if ((resourceStream = this.getClass().getResourceAsStream(name.toLowerCase())) == null) return false;
		buffer = null;
		buffer = new byte[bufferSize];
		return true;}

	/**
	 * No range check, unlike keyReleased; codes must lie in -99..99.
	 */
	public final void releaseKey(int keyCode) {
		if (keyCode >= 0)
			keyDown[keyCode] = false;
		else
			softKeyDown[-keyCode] = false;}

	public final void clearKeys() {
		int index = 0;
		while (index < keyDown.length) {
			keyDown[index] = false;
			index++;}
		index = 0;
		while (index < softKeyDown.length) {
			softKeyDown[index] = false;
			index++;}}

	/**
	 * Returns 0 and logs when the slot is empty, so layout maths on a missing image works out as
	 * zero size.
	 */
	public final short bobHeight(int index) {
		if (bobs[index] == null) {
			System.out.println("BobH [" + index + "] not avail");
			return 0;}
		return (short) bobs[index].getHeight();}

	public final short bobWidth(int index) {
		if (bobs[index] == null) {
			System.out.println("BobW [" + index + "] not avail");
			return 0;}
		return (short) bobs[index].getWidth();}

	/**
	 * Drops the old buffer and stream reference and runs the collector before allocating again.
	 * Returns true when the resource exists and leaves that stream open for the caller.
	 */
	private boolean openResource(String name) {
		buffer         = null;
		resourceStream = null;
		System.gc();
		buffer         = new byte[bufferSize];
		resourceStream = this.getClass().getResourceAsStream(name.toLowerCase());
		if (resourceStream != null) return true;
		return false;}

	// Reads a named entry out of the packed resource file.
	private byte[] loadEntry(String name) {
		int entryIndex = -1;
		if (entryNames == null) return null;
		int nameStart = 0;
		// Keeps only the part after the last '/', since the packed index holds bare file names.
		for (int k = 0; k < name.length(); k++)
			if (name.charAt(k) == 47)
				nameStart = k + 1;
		String baseName = name.substring(nameStart);
		// With duplicate names, the last matching entry wins.
		for (int k = 0; k < entryNames.length; k++)
			if (entryNames[k].equals(baseName))
				entryIndex = k;
		if (entryIndex < 0) return null;
		// The entry's bytes go into the shared buffer field, which replaces any buffer a readByte
		// session was using.
		buffer = new byte[entrySizes[entryIndex]];
		// Opens the packed file again on each call and skips to the entry, so each lookup reads
		// from the file's start.
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
		int offset   = 0;
		int remaining = buffer.length;
		int read;
		try {
			stream.skip(entryOffsets[entryIndex]);
			// Ends when a single read returns exactly the bytes still needed; smaller reads move
			// the offset on.
			while ((read = stream.read(buffer, offset, remaining)) != remaining) {
				remaining -= read;
				offset    += read;}
			stream.close();
		} catch (Exception e) {
			// On an error, the partly filled buffer is still returned.
			try { stream.close(); } catch (Exception ex) {}}
		return buffer;}

	// Determines a resource's size by reading it through in bufferSize chunks.
	private int countBytes(String name) {
		// Returns 0 for a missing resource or on any error, which callers treat as no file.
		int total = 0;
		buffer = null;
		buffer = new byte[bufferSize];
		int value = -1;
		try {
			resourceStream = this.getClass().getResourceAsStream(name.toLowerCase());
			if (resourceStream == null) return 0;
			// read returns -1 at the end, which the char cast turns into 65535; that value, or a
			// read of 0, ends the loop.
			while ((value != 65535 & value != 0)) {
				if ((value = (char) resourceStream.read(buffer)) != 65535)
					total += value;}
			// After this close, resourceStream refers to a closed stream, so callers open a new
			// one before reading.
			resourceStream.close();
			return total;
		} catch (Exception e) {
			return 0;}}

	/**
	 * Expects an open resourceStream: a null stream throws, since only IOException is caught.
	 * Resets all read state and drops the buffer either way.
	 */
	public final void closeInput() {
		try {
			resourceStream.close();
			eof = false;
		} catch (IOException e) {}
		eof       = false;
		buffer    = null;
		readPos   = 0;
		chunkEnd  = 0;
		chunkBase = 0;
		System.gc();}

	// Returns the next byte of the open stream, refilling the buffer when the current chunk is used up.
	private int readByte() {
		char read = 0;
		// readPos is 1-based, so the first call moves it to 1 and always triggers the first fill.
		readPos++;
		if (readPos > chunkEnd) {
			try {
				// End of stream (-1 cast to 65535) and an empty read both return 65535; an
				// exception returns 0.
				if (((read = (char) resourceStream.read(buffer)) == 65535 | read == 0)) return 65535;
			} catch (Exception e) {
				return 0;}
			chunkEnd += read;
			chunkBase += bufferSize;}
		// With bufferSize 1024, after the first fill chunkBase is 1024 and readPos 1 maps to 1 -
		// 1024 + 1023 = 0. readPos 1025 refills, chunkBase becomes 2048, and it maps to index 0
		// again. Bytes come back signed.
		return buffer[readPos - chunkBase + bufferSize - 1];}

	/**
	 * Collects characters up to a CR or LF and sets eof when input ends; a zero byte also counts
	 * as the end.
	 */
	public final String readLine() {
		String line = "";
		int value = -1;
		char c   = '\0';
		while (c != '\n' & c != '\r' & value != 65535 & value != 0) {
			if ((value = readByte()) == 65535 | value == 0)
				eof = true;
			// The byte cast keeps the byte's sign, so bytes above 127 become chars 0xFF80..0xFFFF;
			// mapCharacter later looks only at their low byte.
			if ((c = (char)(byte) value) != '\n' & c != '\r' & value != 65535 & value != 0)
				line = line + c;}
		// Skips one more byte after the terminator, so a CR LF pair is used up as a single line
		// break.
		readByte();
		return line;}

	/**
	 * text is opened as a resource path, wrapped to the box width and scrolled upward one pixel
	 * per frame. Down and up step by a line, and any of several confirm or cancel keys closes it.
	 * app.form reads "view" while this runs.
	 */
	public final void showText(String text, int align) {
		String form = app.form;
		app.form = "view";
		int height = font.getHeight();
		int done    = 0;
		int scroll = 0;
		String[] lines = new String[100];
		// Grid transition in black, before and after the viewer.
		transitionText(1, 0, 0, 0, "");
		clearKeys();
		resetTimer();
		readWrappedLine(text, -1, -1, lines, 0, bufferWidth - 12);
		// Starting five lines above the first makes the text scroll in from below the box's top.
		int firstLine = -5;
		while (done == 0) {
			app.startMenuMusic();
			bufferGraphics.setColor(0, 0, 0);
			drawPrimitiveAt(2, 0, 0, bufferWidth, bufferHeight);
			// Lines that fit in the box; with bufferHeight 208 and a 16 pixel font this gives 168
			// / 16 = 10. A count under 3 is raised to 3 and picks the taller box.
			int visibleLines = (bufferHeight - 40) / height;
			boolean scrollable = visibleLines > 2;
			if (visibleLines < 3) visibleLines = 3;
			fillColor   = packRgb(50, 50, 50);
			borderColor = packRgb(250, 250, 250);
			if (scrollable)
				drawButton(bufferGraphics, 5, 20, bufferWidth - 10, bufferHeight - 35, 8, 8);
			else
				drawButton(bufferGraphics, 5, 20, bufferWidth - 10, bufferHeight - 25, 8, 8);
			bufferGraphics.setColor(255, 255, 255);
			// Clipped to the inside of the box so lines scrolling past its edges are cut off.
			pushClip();
			if (scrollable)
				bufferGraphics.setClip(5, 22, bufferWidth - 10, bufferHeight - 38);
			else
				bufferGraphics.setClip(5, 22, bufferWidth - 10, bufferHeight - 28);
			int lineCounter = 0;
			int line = firstLine;
			// Draws two more lines than fit, so partly shown lines at the top and bottom edges are
			// filled.
			while (line < firstLine + visibleLines + 2) {
				lineCounter++;
				// Positions before the first line and past the last stay blank.
				if (line >= 0 & line < pageCount) {
					if (align == 1)
						drawText(shadowMode, 8, 10 + lineCounter * height - scroll, lines[line], 1);
					else
						drawText(shadowMode, centerX, 10 + lineCounter * height - scroll, lines[line], 0);}
				line++;}
			// After height + 1 frames the view has moved one whole line, so firstLine moves on and
			// the offset restarts.
			scroll++;
			if (scroll > height) {
				scroll = 0;
				firstLine++;
				// Closes by itself once the last line has scrolled up into the box.
				if (firstLine >= pageCount - visibleLines + 2)
					done = 1;}
			popClip();
			// Setting scroll to height makes the next frame's increment finish the current line at
			// once.
			if (downPressed()) {
				scroll = height;
				releaseDown();
				if (firstLine < pageCount - visibleLines)
					firstLine++;}
			if (upPressed()) {
				scroll = 0;
				releaseUp();
				if (firstLine > 0)
					firstLine--;}
			// Pound, 5, and codes -5, -7, 22, 32, -32 and 13 close the viewer.
			if (isKeyDown(KEY_POUND) | isKeyDown(KEY_NUM5) | isKeyDown(-5) | isKeyDown(-7) | isKeyDown(22) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(13)) {
				done = 1;
				clearKeys();}
			drawSoftKeyBar(bufferGraphics, false, packRgb(255, 255, 255), packRgb(190, 190, 190), packRgb(0, 0, 255), labels[9]);
			sleepFrame();
			// 50 ms per frame, so about 20 pixels of scrolling a second.
			throttleFrame(50);}
		clearKeys();
		transitionText(1, 0, 0, 0, "");
		app.form = form;}

	/**
	 * Splits on '#' and returns field i, counted from 1; i = -1 returns the whole string and an
	 * out-of-range i returns "". For "Name#3", i = 1 gives "Name" and i = 2 gives "3".
	 */
	private static String splitField(String s, int i) {
		if (i == -1) return s;
		int fieldCount = 0;
		int fieldStart = 0;
		for (int k = 0; k < s.length(); k++)
			if (s.charAt(k) == 35 | k == s.length() - 1) {
				// The last field runs to the end of the string, so its final character is kept.
				if (i == ++fieldCount) {
					if (k == s.length() - 1)
						return s.substring(fieldStart, k + 1);
					else
						return s.substring(fieldStart, k);}
				fieldStart = k + 1;}
		return "";}

	/**
	 * Only the low byte of ch decides: positive bytes, zero and unlisted negative bytes return ch
	 * unchanged, and each listed negative byte is swapped for its code from the table.
	 */
	private static char mapCharacter(char ch) {
		byte code = (byte) ch;

		if (code > 0) return ch;

		switch (code) {
		case -2:  return 222;
		case -3:  return 253;
		case -4:  return 252;
		case -5:  return 251;
		case -6:  return 250;
		case -7:  return 249;
		case -10: return 246;
		case -11: return 245;
		case -12: return 244;
		case -13: return 243;
		case -14: return 242;
		case -15: return 241;
		case -16: return 240;
		case -17: return 239;
		case -18: return 238;
		case -19: return 237;
		case -20: return 236;
		case -21: return 235;
		case -22: return 234;
		case -23: return 233;
		case -24: return 232;
		case -25: return 231;
		case -26: return 230;
		case -27: return 229;
		case -28: return 228;
		case -29: return 227;
		case -30: return 226;
		case -31: return 225;
		case -32: return 224;
		case -33: return 223;
		default:  return ch;}}

	/**
	 * Applies mapCharacter to each character in turn.
	 */
	private String convertText(String s) {
		String result = "";
		for (int i = 0; i <= s.length() - 1; i++)
			result = result + mapCharacter(s.charAt(i));
		return result;}

	/**
	 * Break points are spaces, '.' and the last character. Returns the prefix up to and including
	 * the last break point whose preceding text fits maxWidth, or all of s when no break point is
	 * reached with too-wide text before it. If the first break point already overflows, only the
	 * first character is returned.
	 */
	private String wrapText(String s, int maxWidth) {
		int lastBreak = 0;
		for (int k = 0; k < s.length(); k++)
			if (s.charAt(k) == ' ' | s.charAt(k) == 46 | k == s.length() - 1) {
				if (textWidth(s.substring(0, k)) > maxWidth)
					return s.substring(0, lastBreak + 1);
				lastBreak = k;}
		return s;}

	/**
	 * Reads the file at path, fits each line to maxWidth and stores the pieces in lines from
	 * startLine on. When targetLine's slot is reached, it returns that line's field. Otherwise it
	 * reads to the end and returns "". pageCount is set to the slot index reached either way.
	 */
	private String readWrappedLine(String path, int targetLine, int field, String[] lines, int startLine, int maxWidth) {
		int lineIndex = startLine;
		openStream(path);
		while (!eof) {
			String raw = readLine();
			// A line read as input runs out is not stored, so only lines ending in a line break
			// are kept.
			if (!eof) {
				String rest = convertText(raw);
				// Each pass cuts the widest prefix that fits and keeps going with the rest; every
				// piece takes its own slot, so the lines array must hold the total count.
				while (textWidth(rest) > maxWidth) {
					lines[lineIndex] = wrapText(rest, maxWidth);
					rest = rest.substring(lines[lineIndex].length(), rest.length());
					System.out.println("AuxString[SUB] : " + rest);
					lineIndex++;}
				lines[lineIndex] = rest;
				System.out.println("LocString[CurrMess] : " + lines[lineIndex]);
				// Compared after wrapping, so targetLine counts wrapped slots, not file lines.
				if (targetLine == lineIndex) {
					closeInput();
					pageCount = lineIndex;
					return splitField(lines[lineIndex], field);}
				lineIndex++;}}
		closeInput();
		pageCount = lineIndex;
		return "";}

	public final int textWidth(String text) {
		return font.stringWidth(text);}

	public final int textHeight() {
		return font.getHeight();}

	/**
	 * Counts the files /lang_1.txt, /lang_2.txt and so on up to the first one missing, then lets
	 * the user spin a ring of icons and pick one. Returns the chosen number, or 0 when there are
	 * none. labels is left holding the chosen file's lines.
	 */
	public final int selectLanguage() {
		boolean more = true;
		langCount = 1;
		int finished = 0;
		// Each found file is opened and closed at once, only to check that it exists.
		while (more) {
			if (more = openStream("/lang_" + langCount + ".txt")) {
				closeInput();
				langCount++;}}
		langCount--;
		if (langCount < 1) return langCount;
		int[]    langValues = new int[langCount + 1];
		String[] langNames  = new String[langCount + 1];
		int rotation = 0;
		int globeX = 0;
		resetTimer();
		drawing = true;
		langIndex = 1;
		int lang = 1;
		while (lang <= langCount) {
			langNames [lang] = readWrappedLine("/lang_" + lang + ".txt", 0, 1, labels, 0, 176);
			langValues[lang] = parseIntSafe(readWrappedLine("/lang_" + lang + ".txt", 0, 2, labels, 0, 176));
			lang++;}
		int ringWidth  = 0;
		int listY      = 0;
		int spinX      = 0;
		int spinY      = 0;
		// Globe images for drawGlobe, released again once a choice is made.
		loadBob(1, "/acc/planisfero");
		loadBob(2, "/acc/planimask");

		int spinAngle = 0;
		while (finished == 0) {
			Thread.yield();
			// Ring size is the smaller buffer side; the icon radius is about 128 * ringWidth /
			// 300, so 75 pixels for 176.
			ringWidth  = bufferWidth;
			listY      = bufferHeight - (bufferHeight >> 2) + 1;
			if (bufferHeight < bufferWidth) ringWidth = bufferHeight;
			frameCounter++;
			if (frameCounter > 10) frameCounter = 0;
			fillColor   = packRgb(255, 255, 255);
			borderColor = packRgb(190, 190, 190);
			drawButton(bufferGraphics, 0, 0, bufferWidth - 1, bufferHeight - 1, 8, 8);
			globeX -= 2;
			// Moving the target 2 pixels left each frame keeps the map scrolling.
			drawGlobe(centerX, centerY, globeX, 0, false);
			// Ring angle that brings the chosen icon to the reference position. With 4 languages
			// and langIndex 2, 360 * 1 / 4 - 90 = 0.
			int targetAngle = mod(360 * (langIndex - 1) / langCount - 90, 360);
			// Steps of 10, 5 or 1 degrees as the gap narrows; rotation only goes down, so the ring
			// always turns the same way and wraps below 0.
			if (abs(rotation - targetAngle) > 20)
				rotation -= 10;
			else if (abs(rotation - targetAngle) > 10)
				rotation -= 5;
			else if (abs(rotation - targetAngle) > 0)
				rotation--;
			if (rotation < 0) rotation += 360;
			spinAngle += 30;
			spinAngle  = mod(spinAngle, 360);
			// Shifting right by 6 scales the ±128 table values to ±2 pixels, so the chosen icon
			// traces a small circle.
			spinX      = sin(spinAngle) >> 6;
			spinY      = cos(spinAngle) >> 6;
			lang = 1;
			while (lang <= langCount) {
				// Icons are spaced 360 / langCount degrees apart and turn against rotation.
				int angle = mod(-rotation + 360 * (lang - 1) / langCount, 360);
				bufferGraphics.setColor(140, 140, 140);
				// The chosen icon gets the circling offset and a shadow that grows and shrinks
				// with it.
				if (lang == langIndex)
					drawIcon(langValues[lang],
							centerX + sin(angle) * ringWidth / 300 - 7 + spinX,
							centerY + cos(angle) * ringWidth / 300 + spinY - 3,
							3 + (spinX >> 1));
				else
					drawIcon(langValues[lang],
							centerX + sin(angle) * ringWidth / 300 - 7,
							centerY + cos(angle) * ringWidth / 300 - 3,
							3);
				lang++;}
			bufferGraphics.setColor(0);
			drawText(0, centerX, listY - 1, langNames[langIndex], 0);
			// Any direction key steps back one language, wrapping from 1 to langCount.
			if (leftPressed() | downPressed() | rightPressed() | upPressed()) {
				drawing = true;
				releaseRight();
				releaseLeft();
				releaseDown();
				releaseUp();
				langIndex--;
				if (langIndex < 1) langIndex = langCount;}
			// Select or 5 confirms the current language.
			if (selectPressed() | isKeyDown(KEY_NUM5)) {
				drawing = true;
				releaseSelect();
				releaseKey(KEY_NUM5);
				finished = 1;}
			drawSoftKeyBar(bufferGraphics, true, packRgb(255, 255, 255), packRgb(190, 190, 190), packRgb(0, 0, 255), "OK");
			sleepFrame();
			throttleFrame(100);}
		bobs[1] = null;
		bobs[2] = null;
		System.gc();
		// Loads all of the chosen file's lines into labels, wrapped at 176 pixels.
		readWrappedLine("/lang_" + langIndex + ".txt", -1, -1, labels, 0, 176);
		return langIndex;}

	/**
	 * Scales the magnitude of a random int by bound / Integer.MAX_VALUE. Results cover 0..bound,
	 * with bound itself only when that magnitude is at least Integer.MAX_VALUE.
	 */
	public final int randomInt(int bound) {
		long raw = rng.nextInt();
		if (raw < 0)
			raw = -raw;
		return (int)(bound * raw / Integer.MAX_VALUE);}

	/**
	 * Makes sure the "PR" and "PAC" stores exist for this profile, and writes a new code into
	 * "PAC" when it is empty. Any failure ends the call without a report.
	 */
	public final void initProfile(String profile) {
		RecordStore profileStore = null;
		Object placeholder = null;
		profileCode = profile;
		try {
			// Opened with create set and closed again, only so the store exists.
			profileStore = RecordStore.openRecordStore("PR" + profileCode, true);
		} catch (Exception e) {
			return;}
		try {
			profileStore.closeRecordStore();
		} catch (Exception e) {}
		RecordStore codeStore = null;
		try {
			codeStore = RecordStore.openRecordStore("PAC" + profileCode, true);
		} catch (Exception e) {
			return;}
		int count;
		// A code is generated only the first time, so later calls keep the stored one.
		if ((count = countRecords(codeStore)) == 0) {
			String code = generateCode(profileCode);
			try {
				writeString(code, codeStore);
			} catch (Exception e) {
				return;}}
		try {
			codeStore.closeRecordStore();
		} catch (Exception e) {
			return;}}

	/**
	 * Returns -1 when the count can't be read.
	 */
	public static int countRecords(RecordStore store) {
		int i = -1;
		try {
			i = store.getNumRecords();
		} catch (Exception e) {}
		return i;}

	/**
	 * Appends the string's bytes in the platform's default encoding as a new record.
	 */
	private static void writeString(String text, RecordStore store) throws Exception {
		int spare = text.length();
		Object placeholder = null;
		byte[] bytes = text.getBytes();
		store.addRecord(bytes, 0, bytes.length);}

	/**
	 * Reads the record whose ID is one below getNextRecordID, the most recently added one while no
	 * record has been deleted since. Each byte becomes a char with its sign kept.
	 */
	private static String readLastRecord(RecordStore store) throws Exception {
		String text = "";
		Object placeholder = null;
		int recordId = store.getNextRecordID() - 0x0001;
		byte[] record = store.getRecord(recordId);
		for (int k = 0x0000; k < record.length; k++)
			text = text + (char) record[k];
		return text;}

	/**
	 * 0..9 map to '0'..'9' and anything above 9 to '?'. Negative values fall below '0', so -1
	 * gives '/'.
	 */
	private static char digitChar(byte value) {
		return value <= 9 ? (char)(value + 48) : 63;}

	/**
	 * '0'..'9' give 0..9 and any other character gives -1.
	 */
	private static byte digitValue(char c) {
		byte value;
		return (value = (byte) c) >= 48 & value <= 57 ? (byte)(value - 48) : -1;}

	/**
	 * Builds a 7-character code: the 3-character prefix, three random digits, then a check digit.
	 * The check digit is the sum of those digits and the prefix's digit values, mod 10. For prefix
	 * "000" and digits 4, 7, 2 the sum is 13, so the code is "0004723".
	 */
	private String generateCode(String prefix) {
		int sum = 0x0000;
		Object placeholder = null;
		if (prefix.length() != 3) return "";
		String code = prefix;
		int k = 0x0000;
		while (k < 3) {
			byte digit = (byte) randomInt(10);
			sum += digit;
			code = code + digitChar(digit);
			k++;}
		prefix.length();
		Object placeholder2 = null;
		char[] chars = prefix.toCharArray();
		k = 0x0000;
		while (k < chars.length) {
			sum += digitValue(chars[k]);
			k++;}
		byte checksum = (byte)(sum % 10);
		String result;
		code = code + digitChar(checksum);
		return result = code;}

	/**
	 * Opens the "PAC" store without creating it, so a missing store throws to the caller.
	 */
	private String readStoredCode() throws Exception {
		RecordStore codeStore = null;
		Object placeholder = null;
		codeStore = RecordStore.openRecordStore("PAC" + profileCode, false);
		int nextId = codeStore.getNextRecordID();
		String text = readLastRecord(codeStore);
		codeStore.closeRecordStore();
		return text;}

	/**
	 * s must hold at least 12 characters and s1 at least 7, or the result is "NULL". Four groups
	 * of four values are formed from three characters of s and one of characters 3..6 of s1. Each
	 * value is shifted by the digit value of the matching key character, mod 10, and neighbouring
	 * pairs are summed mod 10 into 8 characters.
	 */
	private String computeRegCode(String s, String s1) {
		int spare1 = s.length();
		Object placeholder = null;
		int spare2 = s1.length();
		Object placeholder2 = null;
		byte[] bs = new byte[16];
		String key = "REGISTRATION_KEY";
		Object placeholder3 = null;
		if (s.length() < 12 || s1.length() < 7) return "NULL";
		byte[] upperBytes = s.toUpperCase().getBytes();
		byte[] nameBytes  = s1.getBytes();
		byte[] keyBytes   = key.getBytes();
		int i = 0x0000;
		// Group i takes s[3i..3i+2] upper-cased, then s1[i+3].
		while (i < 4) {
			bs[i * 4]     = digitValue((char) upperBytes[i * 3]);
			bs[i * 4 + 1] = digitValue((char) upperBytes[i * 3 + 1]);
			bs[i * 4 + 2] = digitValue((char) upperBytes[i * 3 + 2]);
			bs[i * 4 + 3] = digitValue((char) nameBytes[i + 3]);
			i++;}
		i = 0x0000;
		while (i < 16) {
			byte value;
			bs[i] = (byte)(((value = bs[i]) + digitValue((char) keyBytes[i])) % 10);
			i++;}
		String code = "";
		i = 0x0000;
		while (i < 8) {
			code = code + digitChar((byte)((bs[i * 2] + bs[i * 2 + 1]) % 10));
			i++;}
		return code;}

	/**
	 * True only when the "PR" store exists and holds a record; a missing store gives false.
	 */
	public final boolean hasRecords() {
		RecordStore profileStore = null;
		Object placeholder = null;
		boolean hasAny = false;
		try {
			profileStore = RecordStore.openRecordStore("PR" + profileCode, false);
		} catch (Exception e) {
			return false;}
		int count;
		if ((count = countRecords(profileStore)) == 0)
			hasAny = false;
		else
			hasAny = true;
		try {
			profileStore.closeRecordStore();
		} catch (Exception e) {}
		return hasAny;}

	/**
	 * Adds a fixed record to the "PR" store when it is empty, which makes hasRecords report true
	 * from then on.
	 */
	private void writeDefaultRecord() {
		RecordStore profileStore = null;
		Object placeholder = null;
		try {
			profileStore = RecordStore.openRecordStore("PR" + profileCode, false);
		} catch (Exception e) {
			return;}
		int count;
		if ((count = countRecords(profileStore)) == 0)
			try {
				writeString("Rosalind", profileStore);
			} catch (Exception e) {
				return;}
		else
			try {
				profileStore.closeRecordStore();
			} catch (Exception e) {
				return;}}

	/**
	 * Modal loop. With showCode it shows a blinking header, delete and confirm hints, and the
	 * digits typed so far followed by "-". Otherwise it shows the two lines. Digits 0..9 append,
	 * pound deletes the last digit, and select or star returns what was typed.
	 */
	private String promptInput(String line1, String line2, boolean showCode) {
		String typed    = "";
		int blink       = 0x0000;
		drawing = true;

		while (true) {
			bufferGraphics.setClip(0x0000, 0x0000, bufferWidth, bufferHeight);
			bufferGraphics.setColor(0x0000, 0x0000, 0x0000);
			bufferGraphics.fillRect(0x0000, 0x0000, bufferWidth - 0x0001, bufferHeight - 0x0001);
			bufferGraphics.setColor(255, 190, 51);
			bufferGraphics.fillRoundRect(0x0000, 0x0000, bufferWidth - 0x0001, bufferHeight - 0x0001, 10, 10);
			if (showCode) {
				bufferGraphics.setColor(190, 190, 190);
				bufferGraphics.fillRoundRect(0x0000, 0x0000, bufferWidth - 0x0001, 20, 10, 10);
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.drawLine(0x0000, 20, bufferWidth, 20);
				bufferGraphics.drawLine(0x0000, 21, bufferWidth, 21);
				// Shows line1 on alternate 400 ms spans; once it has been shown more than 100
				// times, it stays visible.
				if ((System.currentTimeMillis() / 400 % 2 > 0 | blink > 100)) {
					blink++;
					bufferGraphics.setColor(255, 255, 255);
					drawText(1, centerX, 6, line1, 0);}
				bufferGraphics.drawLine(0x0000, 20, bufferWidth, 20);
				bufferGraphics.drawLine(0x0000, 22, bufferWidth, 22);
				bufferGraphics.setColor(255, 255, 255);
				drawText(1, centerX, centerY - (bufferHeight >> 2) + 0x0007, "#  TO DELETE", 0);
				drawText(1, centerX, centerY + 4, "*  TO CONFIRM", 0);
				drawText(1, centerX, centerY + (bufferHeight >> 2), typed + "-", 0);
			} else {
				bufferGraphics.setColor(255, 255, 255);
				drawText(1, centerX, centerY - (bufferHeight >> 2), line1, 0);
				drawText(1, centerX, centerY + (bufferHeight >> 2), line2, 0);}
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawRoundRect(0x0000, 0x0000, bufferWidth - 0x0001, bufferHeight - 0x0001, 10, 10);
			sleepFrame();
			// 0x30..0x39 are the MIDP codes KEY_NUM0..KEY_NUM9, 0x2A is KEY_STAR and 0x23 is
			// KEY_POUND.
			if (isKeyDown(0x00000030)) { releaseKey(0x00000030); typed = typed + "0"; }
			if (isKeyDown(0x00000031)) { releaseKey(0x00000031); typed = typed + "1"; }
			if (isKeyDown(0x00000032)) { releaseKey(0x00000032); typed = typed + "2"; }
			if (isKeyDown(0x00000033)) { releaseKey(0x00000033); typed = typed + "3"; }
			if (isKeyDown(0x00000034)) { releaseKey(0x00000034); typed = typed + "4"; }
			if (isKeyDown(0x00000035)) { releaseKey(0x00000035); typed = typed + "5"; }
			if (isKeyDown(0x00000036)) { releaseKey(0x00000036); typed = typed + "6"; }
			if (isKeyDown(0x00000037)) { releaseKey(0x00000037); typed = typed + "7"; }
			if (isKeyDown(0x00000038)) { releaseKey(0x00000038); typed = typed + "8"; }
			if (isKeyDown(0x00000039)) { releaseKey(0x00000039); typed = typed + "9"; }
			if (selectPressed() || isKeyDown(0x0000002A)) {
				releaseKey(0x0000002A);
				return typed;}
			if (isKeyDown(0x00000023)) {
				releaseKey(0x00000023);
				if (typed.length() > 0) {
					String trimmed;
					typed = (trimmed = typed).substring(0, trimmed.length() - 0x0001);}}}}

	private String promptCode(String prompt) {
		return promptInput(prompt, "", true);}

	private void showNotice(String line1, String line2) {
		promptInput(line1, line2, false);}

	/**
	 * Shows the stored app code, asks for two codes and compares computeRegCode(box code, app
	 * code) with the upper-cased registration code. A match writes the profile record and clears
	 * unregistered; a mismatch sets it. With no stored code it returns without prompting.
	 */
	public final void checkRegistration() {
		String storedCode;
		String boxCode;
		String regCode;
		Object placeholder = null;
		try {
			storedCode = readStoredCode();
		} catch (Exception e) {
			return;}
		showNotice("APP.CODE: " + storedCode, "PRESS *");
		boxCode = promptCode("ENTER BOX.CODE");
		regCode = promptCode("ENTER REG.CODE");
		String expected;
		if ((expected = computeRegCode(boxCode, storedCode)).equals(regCode.toUpperCase())) {
			writeDefaultRecord();
			showNotice("APPLICATION", "REGISTERED");
			unregistered = false;
		} else {
			showNotice("INVALID", "REGISTRATION");
			unregistered = true;}}

	/**
	 * Opens without creating, then closes; it also replaces the shared store field.
	 */
	public final boolean storeExists(String name) {
		try {
			store = RecordStore.openRecordStore(name, false);
			closeStore();
			return true;
		} catch (Exception e) {
			return false;}}

	/**
	 * Leaves the store open in the shared field for the record helpers; errors are swallowed,
	 * leaving store unchanged.
	 */
	public final void createStore(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {}}

	public final void addRecord(String text) {
		byte[] bytes = text.getBytes();
		try {
			store.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {}}

	/**
	 * index is a RecordStore record ID, so the first record is 1.
	 */
	public final void setRecord(String text, int index) {
		byte[] bytes = text.getBytes();
		try {
			store.setRecord(index, bytes, 0, bytes.length);
		} catch (Exception e) {}}

	/**
	 * Returns "" on any error, the same as for an empty record.
	 */
	public final String getRecord(int index) {
		String text = "";
		try {
			byte[] record = store.getRecord(index);
			for (int k = 0; k < record.length; k++)
				text = text + (char) record[k];
		} catch (Exception e) {}
		return text;}

	/**
	 * RecordStore refuses to delete a store that is still open, and that failure is swallowed
	 * here, so call closeStore first.
	 */
	public final void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}}

	public final void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {}}}
