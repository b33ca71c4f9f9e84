import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas GameFlow draws on. Each frame reads the keys, runs the screen of the
 * current mode and paints an offscreen frame: boxes, then sprites, then the fighters, then the
 * queued texts, the fade and the soft-key labels.
 */
final class GameCanvas extends Canvas
{
	// Frame loop state. topState is 2 while the start-up sound question shows, 1 while
	// GameFlow.advanceLoad runs and 0 after.
	int topState = 2;
	int gameMode;
	int menuState;
	int menuStep;
	int menuCounter;
	int modeStep;
	int optionStep;
	int loadStep;
	int loadProgress;
	int loadTicks;
	int cursor;
	int countdown;
	int tempValue;
	int iterRow;
	int iterCol;
	int holdFrames;
	int rouletteDelay;
	int quitRequested;
	Random random = new Random();
	int screenWidth;
	int screenHeight;

	// Texts queued in a frame and drawn over the sprites.
	String[] labelTexts;
	int[] labelXs;
	int[] labelYs;
	int[] labelColors;
	int[] labelTimers;
	int labelCount;
	int labelCapacity;
	int labelHeight;
	int labelShift;

	String leftLabel = "";
	String rightLabel = "";
	boolean labelsChanged;

	// 1 while fading in, 2 while fading out; 0 once a fade in has ended, -1 once a fade out has.
	int fadeState;
	private int fadeFrames;
	private int fadeTimer;
	private int[] fadeRgb;

	Image[] images;
	int[] imageIds;
	int[] imageFlags;
	int[] imageColumns;
	int[] imageRows;
	int[] imageWidths;
	int[] imageHeights;
	String[] imageNames;
	int[] imageOffsets;
	int imageCapacity;

	// Sprites: spriteXs/Ys are the position, spriteDrawXs/Ys the point of the image placed there,
	// spriteAnchors the flags (2 shown, 4 mirrored).
	int spriteCapacity;
	int spriteGroupCount;
	short[] spriteIds;
	short[] spriteXs;
	short[] spriteYs;
	short[] spriteWidths;
	short[] spriteHeights;
	short[] spriteAnchors;
	short[] spriteLayers;
	byte[] spriteTypes;
	boolean[] spriteActive;
	short[][] groupIds;
	short[][] groupXs;
	short[][] groupYs;
	short[][] groupWidths;
	short[][] groupHeights;
	short[][] groupAnchors;
	short[][] groupLayers;
	byte[][] groupTypes;
	boolean[][] groupActive;
	int[] groupScratch;
	int[] spriteImages;
	int[] spriteFrames;
	int[] spriteModes;
	int[] spriteDrawXs;
	int[] spriteDrawYs;
	int[] spriteClipXs;
	int[] spriteClipYs;
	int[] spriteClipWidths;
	int[] spriteClipHeights;
	int[] spriteTimers;

	int effectCapacity;
	int[] effectXs;
	int[] effectYs;
	int[] effectTypes;
	int[] effectTimers;
	int[] effectParams;
	int effectCount;

	// Menu assets: 0 title background, 1..12 the characters' icons, 13 and 14 the title arrows,
	// 15 the select screen's centre piece, 16 the 9-pixel icon sheet.
	String[] assetTable = { "/title.png", "/icon0.png", "/icon1.png", "/icon2.png", "/icon3.png",
		"/icon4.png", "/icon5.png", "/icon6.png", "/icon7.png", "/icon8.png", "/icon9.png",
		"/icon10.png", "/icon11.png", "/arrow.png", "/arrow.png", "/vs.png", "/icons.png" };
	int[] menuImages;
	int[] menuSprites;
	int[] selectSprites = new int[2];
	int[] selectImages = new int[2];
	int[][] portraitIds;
	int[][] gridPositions;
	boolean assetsReady;

	int[][] slotTable;
	int[][] laneTable;
	// Resource 3820: the fight's ground, health bar and name y; 3818: fighter and bar height.
	short[] layoutYs;
	short[] layoutHeights;
	// Resource 3768: each character's punch damage; 3769: each character's walking speed.
	byte[] resourceData;
	byte[] resourceDataNext;
	Image overlayImage;
	int targetX;
	int targetY;
	int cameraX;
	int cameraY;

	String[] texts = new String[648];
	String[] pageTitles;
	int[] pageTitleIndices;
	int[] pageLineCounts;
	int[] pageTextStarts;

	/**
	 * Layout: 14 character + 1 | palette << 8 (0 means no saved run), 15 score, 16 difficulty |
	 * settings[0] << 8, 17 stageIndex, 18..29 opponentOrder, 30..42 defeated.
	 */
	int[] saveData = new int[43];
	/**
	 * Each character's best score as 4 big-endian bytes at character * 4; 12 characters fill the
	 * 48.
	 */
	byte[] highScores = new byte[48];
	int[] settings = new int[4];
	int[] soundMode = new int[1];
	int suspendState;
	boolean overlayVisible;
	boolean redrawRequested;

	Fighter player1 = new Fighter();
	Fighter player2 = new Fighter();
	String player1Name;
	String player2Name;
	int versusMode;
	int[] defeated = new int[13];
	int[] opponentOrder = new int[12];
	int stageIndex;
	int roundCount;
	int difficulty;
	int stageSprite;
	int battleStep;
	boolean recordsReady;
	int recordIconFirst;
	int recordIconSecond;
	int recordIconThird;
	int recordIconFourth;
	int[] iconSprites;

	// Key bits: pressedKeys gathers presses until the next frame, heldKeys is what is down now.
	private int pressedKeys;
	private int heldKeys;
	private int triggeredKeys;

	private Image frame;
	private Graphics g;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	GameCanvas()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Everything draws into this offscreen image; paint only copies it to the screen.
		frame = Image.createImage(screenWidth, screenHeight);
		g = frame.getGraphics();
		g.setFont(font);
		String all = "";
		try {
			all = new String(readResource("/texts.txt"), "UTF-8");
		} catch (IOException ex) {}
		// One entry a line; missing lines are empty.
		for (int i = 0, start = 0; i < texts.length; i++) {
			int end = all.indexOf('\n', start);
			if (end < 0) end = all.length();
			texts[i] = start < end ? all.substring(start, end) : "";
			start = end + 1;
		}
		readSave();
	}

	/** Runs one frame: keys, the current screen, then the picture. */
	synchronized void frame()
	{
		// Presses are taken once per frame; key events wait on the same lock, so none is lost
		// mid-frame.
		triggeredKeys = pressedKeys;
		pressedKeys = 0;
		if (suspendState == 1) {
			if (triggeredKeys == 0) {
				// While paused the frame is not cleared; the pause picture is drawn over the last
				// one.
				if (overlayVisible && overlayImage != null) g.drawImage(overlayImage, screenWidth / 2,
					screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				repaint();
				return;
			}
			// The key that ends the pause still counts as pressed in this frame.
			suspendState = 0;
			overlayVisible = false;
			GameFlow.playBgm();
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Texts queued last frame are dropped; each screen queues its own every frame.
		labelCount = 0;
		// The progress bar: advanceLoad adds 9 to loadProgress and the title's load 9 more.
		if (topState == 1 || topState == 0 && gameMode == 0 && menuState == 0) {
			fillBox(20, screenHeight / 2, screenWidth - 40, 6, 0x00404040);
			// Clamped at 18. Example: 240 wide, loadProgress 9 fills 200 * 9 / 18 = 100 pixels.
			fillBox(20, screenHeight / 2, (screenWidth - 40) * Math.min(loadProgress, 18) / 18, 6, 0x00ffffff);
		}
		if (topState == 2) {
			int answer = askChoice(texts[13]);
			if (answer >= 0) {
				// settings[3] keeps the sound answer, 1 YES, 0 NO.
				settings[3] = answer;
				topState = 1;
				GameFlow.loadSounds();
			}
		} else if (topState != 0) GameFlow.advanceLoad();
		else if (gameMode == 0) GameFlow.updateMenu();
		else if (gameMode == 1) updateBattle();
		else if (gameMode == 8) updateOptions();
		// Before loading ends there are no sprites to draw.
		if (topState == 0) paintSprites();
		if (gameMode == 1) paintBattle();
		for (int i = 0; i < labelCount; i++)
			paintText(labelXs[i], labelYs[i], labelColors[i], labelTexts[i]);
		if (fadeState != 0) {
			// Example: 10 frames, fadeTimer 3 gives 255 * 3 / 10 = 76; a fade in draws 179, so the
			// black overlay thins out. -1 keeps the screen fully black.
			int alpha = fadeState == -1 ? 255 : 255 * fadeTimer / fadeFrames;
			if (fadeState == 1) alpha = 255 - alpha;
			// One buffer the size of the screen, made once and reused.
			if (fadeRgb == null) fadeRgb = new int[screenWidth * screenHeight];
			for (int i = 0; i < fadeRgb.length; i++) fadeRgb[i] = alpha << 24;
			g.drawRGB(fadeRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
			// A fade out stays at -1, black, until the next startFade; a fade in drops to 0 and
			// stops drawing.
			if (fadeState > 0 && ++fadeTimer >= fadeFrames) fadeState = fadeState == 2 ? -1 : 0;
		}
		// Soft-key labels come last so fades never cover them.
		g.setColor(0x00ffffff);
		g.drawString(leftLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		repaint();
	}

	protected void paint(Graphics graphics)
	{
		graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Hidden, as when a call comes in: sounds stop and the pause picture shows until a key. */
	protected synchronized void hideNotify()
	{
		suspendState = 1;
		GameFlow.stopSounds();
		overlayVisible = true;
	}

	protected synchronized void keyPressed(int keyCode)
	{
		// Release clears only heldKeys, so a tap within one frame still counts as pressed.
		pressedKeys |= keyBit(keyCode);
		heldKeys |= keyBit(keyCode);
	}

	protected synchronized void keyReleased(int keyCode)
	{
		heldKeys &= ~keyBit(keyCode);
	}

	// Digit d is 1 << d; 4096 UP, 8192 LEFT, 16384 RIGHT, 32768 DOWN, 65536 FIRE, 131072 and
	// 262144 the left and right soft keys.
	private int keyBit(int keyCode)
	{
		// Soft keys are matched by raw code before getGameAction; digits give bits 1..512.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
		if (keyCode == -6) return 131072;
		if (keyCode == -7) return 262144;
		switch (getGameAction(keyCode)) {
		case UP:
			return 4096;
		case LEFT:
			return 8192;
		case RIGHT:
			return 16384;
		case DOWN:
			return 32768;
		case FIRE:
			return 65536;
		default:
			return 0;
		}
	}

	/** The keys of mask that were pressed since the last frame. */
	int keyTriggered(int mask)
	{
		return triggeredKeys & mask;
	}

	/** The keys of mask that are down. */
	int keyHeld(int mask)
	{
		return heldKeys & mask;
	}

	void setSoftkeys(String left, String right)
	{
		leftLabel = left;
		rightLabel = right;
		labelsChanged = true;
	}

	void startFade(int kind, int frames)
	{
		fadeState = kind;
		fadeFrames = frames;
		fadeTimer = 0;
	}

	void fillBox(int x, int y, int w, int h, int rgb)
	{
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Queues a text to draw over the sprites, or draws it at once when the queue is full or not
	 * made yet. Styles 1, 4 and 266 are centred on the screen and moved by x, 5 ends at x, the others
	 * start at x; a null text draws a cell over the grid icon at x, y.
	 */
	void drawText(int x, int y, int rgb, String text, int style)
	{
		// Example: 240 wide, text 100 pixels: x grows by 70, so x 0 centres it.
		if (text != null && (style == 1 || style == 4 || style == 266))
			x += (screenWidth - font.stringWidth(text)) / 2;
		else if (text != null && style == 5) x -= font.stringWidth(text);
		// Texts drawn at once land before paintSprites, so they sit under the sprites.
		if (labelCount < labelCapacity) {
			labelTexts[labelCount] = text;
			labelXs[labelCount] = x;
			labelYs[labelCount] = y;
			labelColors[labelCount++] = rgb;
		} else paintText(x, y, rgb, text);
	}

	void drawShadowText(int x, int y, int rgb, int shadowRgb, String text, int style)
	{
		// The shadow is queued first, so the text draws over it.
		drawText(x + 1, y + 1, shadowRgb, text, style);
		drawText(x, y, rgb, text, style);
	}

	int textWidth(String text, int start, int length, int fontId)
	{
		// fontId is not used; all text uses the one small font.
		return font.substringWidth(text, start, length);
	}

	private void paintText(int x, int y, int rgb, String text)
	{
		g.setColor(rgb);
		// A 20 x 24 cell centred on x, y.
		if (text == null) g.fillRect(x - 10, y - 12, 20, 24);
		else g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private byte[] readResource(String name)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A missing resource or a failed read gives the bytes read so far, possibly none.
		try {
			InputStream in = getClass().getResourceAsStream(name);
			for (int b = in.read(); b >= 0; b = in.read()) bytes.write(b);
			in.close();
		} catch (Exception ex) {}
		return bytes.toByteArray();
	}

	/** The whole numbers in resource id's text file; the words around them are notes. */
	private int[] loadNumbers(int id)
	{
		byte[] text = readResource("/" + id + ".txt");
		int[] numbers = new int[text.length];
		int count = 0;
		// Digit runs make numbers and signs are ignored: "a12 -3" gives {12, 3}. Each number takes
		// at least one byte, so text.length slots suffice.
		for (int i = 0; i < text.length; i++) {
			if (text[i] < '0' || text[i] > '9') continue;
			if (i == 0 || text[i - 1] < '0' || text[i - 1] > '9') count++;
			numbers[count - 1] = numbers[count - 1] * 10 + text[i] - '0';
		}
		int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	short[] loadShortTable(int id)
	{
		int[] numbers = loadNumbers(id);
		short[] table = new short[numbers.length];
		// Values over 32767 wrap negative.
		for (int i = 0; i < table.length; i++) table[i] = (short) numbers[i];
		return table;
	}

	byte[] loadResourceData(int id)
	{
		int[] numbers = loadNumbers(id);
		byte[] data = new byte[numbers.length];
		// Values over 127 wrap: 200 becomes -56.
		for (int i = 0; i < data.length; i++) data[i] = (byte) numbers[i];
		return data;
	}

	/** The help tables: page titles are texts 18..28, the line headings texts 44..70. */
	void initTables()
	{
		pageTitles = new String[11];
		pageTitleIndices = new int[11];
		pageTextStarts = new int[11];
		pageLineCounts = new int[] { 3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3 };
		// Page starts follow the line counts: 44, 47, 49 and so on; the 27 lines end at 70.
		for (int i = 0, start = 44; i < 11; start += pageLineCounts[i++]) {
			pageTitles[i] = texts[18 + i];
			pageTitleIndices[i] = i;
			pageTextStarts[i] = start;
		}
	}

	void finishInit()
	{
		GameFlow.playBgm();
	}

	// Images: slot 0 is the placeholder and slots 1..4 the story portraits, so loads take the
	// first free slot from 5.
	private int loadImage(String name) throws IOException
	{
		// Slots freed by releaseImage are reused; a new image is one frame of its full size.
		int i = 5;
		while (images[i] != null) i++;
		images[i] = Image.createImage(name);
		imageColumns[i] = imageRows[i] = 1;
		imageWidths[i] = images[i].getWidth();
		imageHeights[i] = images[i].getHeight();
		return i;
	}

	void releaseImage(int i)
	{
		images[i] = null;
	}

	/** Splits image img into frames of w x h pixels. */
	void setImageGrid(int img, int w, int h)
	{
		// Integer division drops partial frames: a 30 x 9 sheet in 9 x 9 frames has 3 columns.
		imageColumns[img] = images[img].getWidth() / w;
		imageRows[img] = images[img].getHeight() / h;
		imageWidths[img] = w;
		imageHeights[img] = h;
	}

	/** Loads the select portrait of character in palette 0 or 1. */
	int loadCharacterImage(int character, int palette) throws IOException
	{
		return loadImage("/p" + character + "_" + palette + ".png");
	}

	/** Starts a load of the menu assets, first freeing those of a load before it. */
	void beginAssetLoad()
	{
		if (menuImages != null) {
			// Old ids are freed before the arrays are replaced, since they are lost after.
			// portraitIds must be set whenever menuImages is.
			for (int i = 0; i < assetTable.length; i++) {
				releaseImage(menuImages[i]);
				releaseSprite(menuSprites[i]);
			}
			for (int i = 0; i < portraitIds.length; i++) {
				releaseImage(portraitIds[i][0]);
				releaseImage(portraitIds[i][1]);
			}
			releaseSprite(selectSprites[0]);
			releaseSprite(selectSprites[1]);
		}
		menuImages = new int[assetTable.length];
		menuSprites = new int[assetTable.length];
	}

	/** Loads asset i with a hidden sprite placed by its centre; past the last asset it does nothing. */
	void loadAsset(int i) throws IOException
	{
		if (i >= assetTable.length) return;
		// Loaded hidden, with the sprite's point at the image centre.
		menuImages[i] = loadImage(assetTable[i]);
		menuSprites[i] = createSprite(menuImages[i]);
		clearSpriteFlags(menuSprites[i], 2);
		setSpriteOffset(menuSprites[i], imageWidths[menuImages[i]] / 2, imageHeights[menuImages[i]] / 2);
	}

	/** A shown sprite of frame 0 of image, placed by its top left corner. */
	int createSprite(int image)
	{
		int s = 0;
		while (spriteActive[s]) s++;
		spriteActive[s] = true;
		spriteAnchors[s] = 2;
		setSpritePosition(s, 0, 0);
		setSpriteOffset(s, 0, 0);
		setSpriteImage(s, image, 0);
		return s;
	}

	void releaseSprite(int s)
	{
		if (s >= 0) spriteActive[s] = false;
	}

	void setSpritePosition(int s, int x, int y)
	{
		spriteXs[s] = (short) x;
		spriteYs[s] = (short) y;
	}

	void setSpriteOffset(int s, int x, int y)
	{
		spriteDrawXs[s] = x;
		spriteDrawYs[s] = y;
	}

	void setSpriteImage(int s, int image, int frame)
	{
		spriteImages[s] = image;
		spriteFrames[s] = frame;
	}

	void setSpriteFrame(int s, int frame)
	{
		spriteFrames[s] = frame;
	}

	void setSpriteFlags(int s, int flags)
	{
		spriteAnchors[s] |= flags;
	}

	void clearSpriteFlags(int s, int flags)
	{
		spriteAnchors[s] &= ~flags;
	}

	private void paintSprites()
	{
		for (int s = 0; s < spriteCapacity; s++) {
			if (!spriteActive[s] || (spriteAnchors[s] & 2) == 0) continue;
			int i = spriteImages[s];
			int w = imageWidths[i];
			int h = imageHeights[i];
			boolean mirror = (spriteAnchors[s] & 4) != 0;
			try {
				// Frame f lies at column f % columns, row f / columns: with 3 columns frame 4 is
				// at (w, h). Mirrored, the point is measured from the right edge: w 20, offset 4
				// draws at x - 16.
				g.drawRegion(images[i], spriteFrames[s] % imageColumns[i] * w, spriteFrames[s] / imageColumns[i] * h,
					w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					spriteXs[s] - (mirror ? w - spriteDrawXs[s] : spriteDrawXs[s]), spriteYs[s] - spriteDrawYs[s],
					Graphics.TOP | Graphics.LEFT);
			} catch (RuntimeException ex) {}
		}
	}

	/**
	 * Shows a YES/NO question through GameFlow.drawConfirmChoice: UP/DOWN choose, FIRE answers.
	 * Returns 1 for YES, 0 for NO, -1 while unanswered.
	 */
	private int askChoice(String question)
	{
		drawText(0, 80 * screenHeight / 240, 0x00ffffff, question, 1);
		GameFlow.drawConfirmChoice(cursor);
		// 37124 is UP, DOWN, 2 and 8; 0x00010020 is FIRE and 5.
		if (keyTriggered(37124) != 0) cursor ^= 1;
		if (keyTriggered(0x00010020) == 0) return -1;
		// Cursor 0 is YES; it resets so the next question opens on YES.
		int answer = 1 - cursor;
		cursor = 0;
		return answer;
	}

	/** Back to the title as the select screen's back key leaves it, with its soft label. */
	private void showTitle()
	{
		gameMode = 0;
		menuState = 1;
		cursor = 0;
		setSoftkeys(texts[0], "");
		setSpriteOffset(menuSprites[0], 0, 0);
		// Assets 13 and 14 are the same arrow image; flag 4 mirrors 13 so they face apart.
		setSpriteFlags(menuSprites[13], 0x00001004);
		setSpriteFlags(menuSprites[14], 0x00001000);
	}

	/** gameMode 8: OPTIONS (menuState -1) and HELP (menuState 0). modeStep 0 enters the screen. */
	private void updateOptions()
	{
		// The title arrows stay hidden on these screens.
		clearSpriteFlags(menuSprites[13], 2);
		clearSpriteFlags(menuSprites[14], 2);
		if (modeStep == 0) {
			cursor = 0;
			modeStep = 1;
			optionStep = 0;
			if (menuState == 0) {
				setImageGrid(menuImages[16], 9, 9);
				iconSprites = new int[7];
				for (int i = 0; i < 7; i++) {
					iconSprites[i] = createSprite(menuImages[16]);
					clearSpriteFlags(iconSprites[i], 2);
					// Centres each 9 x 9 icon on its point.
					setSpriteOffset(iconSprites[i], 4, 4);
				}
			}
		}
		if (menuState == -1) {
			// modeStep 1 asks SOUND? (texts[13]), 2 asks EFFECTS? (texts[14]).
			int answer = askChoice(texts[12 + modeStep]);
			if (answer >= 0) {
				// modeStep 1 stores the sound answer, 2 the effects answer; each answer restarts
				// the music with the new setting.
				if (modeStep++ == 1) settings[3] = answer;
				else soundMode[0] = answer;
				GameFlow.stopSounds();
				GameFlow.playBgm();
			}
			// LEFT soft leaves at any point; answers already given stay.
			if (modeStep == 3 || keyTriggered(131072) != 0) showTitle();
		} else if (optionStep == 1) GameFlow.drawHelpPage();
		else {
			setSoftkeys(texts[1], "");
			drawText(0, 16 * screenHeight / 240, 0x00ffffff, texts[124], 10);
			for (int i = 0; i < 11; i++)
				drawText(0, (40 + 16 * i) * screenHeight / 240, i == cursor ? 0x00ffff00 : 0x00ffffff,
					pageTitles[i], 1);
			// 4100 is UP and 2; adding 10 mod 11 steps back with wrap, 0 to 10. 33024 is DOWN and
			// 8.
			if (keyTriggered(4100) != 0) cursor = (cursor + 10) % 11;
			if (keyTriggered(33024) != 0) cursor = (cursor + 1) % 11;
			if (keyTriggered(0x00010020) != 0) {
				// countdown carries the chosen page to drawHelpPage.
				countdown = cursor;
				optionStep = 1;
			}
			if (keyTriggered(131072) != 0) {
				// Only the help list made icon sprites, so only it frees them.
				for (int i = 0; i < 7; i++) releaseSprite(iconSprites[i]);
				iconSprites = null;
				showTitle();
			}
		}
	}

	/** VERSUS: player 2's character is drawn at random, then the select screen. */
	void startBattle()
	{
		versusMode = 1;
		// 0..11, kept at stageIndex in the run's opponent order.
		player2.character = (byte) random.nextInt(12);
		opponentOrder[stageIndex] = player2.character;
		menuState = 4;
		menuStep = 0;
	}

	static void initFighter(Fighter f)
	{
		f.health = 100;
		f.punchTimer = 0;
	}

	/** Both fighters at full health, facing each other. */
	void setupBattle()
	{
		initFighter(player1);
		initFighter(player2);
		// Quarter points: 240 wide puts them at 60 and 180.
		player1.x = screenWidth / 4;
		player2.x = screenWidth - screenWidth / 4;
		battleStep = 0;
		countdown = 0;
		roundCount++;
	}

	void setupStage() throws IOException
	{
		stageSprite = createSprite(loadImage("/stage.png"));
	}

	/** gameMode 1, one round: battleStep 0 the intro, 1 the fight, 2 the KO. */
	private void updateBattle()
	{
		if (battleStep == 0) {
			// First frame only: the stage shows and a 10-frame fade in starts.
			if (countdown++ == 0) {
				setSpriteFlags(stageSprite, 2);
				startFade(1, 10);
				GameFlow.playBgm();
			}
			drawText(0, screenHeight / 2, 0x00ffffff, player1Name + " VS " + player2Name, 1);
			// The intro lasts 21 frames, about a second at 20 frames a second.
			if (countdown > 20) battleStep = 1;
		} else if (battleStep == 1) {
			moveFighter(player1);
			moveFighter(player2);
			// Both fighters move before the check, so both can fall in one frame; that counts as a
			// loss.
			if (player1.health <= 0 || player2.health <= 0) {
				battleStep = 2;
				countdown = 0;
				GameFlow.stopSounds();
				// v_win.wav or v_lose.wav
				GameFlow.startSe(player1.health > 0 ? 17 : 18);
			}
		} else if (++countdown > 40) {
			finishBattle();
			return;
		}
		drawText(8, layoutYs[2], 0x00ffffff, player1Name, 0);
		drawText(screenWidth - 8, layoutYs[2], 0x00ffffff, player2Name, 5);
	}

	/** Walks and punches: the keys move a human fighter, the computer walks to its opponent. */
	private void moveFighter(Fighter f)
	{
		Fighter o = f.opponent;
		int distance = Math.abs(o.x - f.x);
		if (f.punchTimer > 0) {
			// The punch lands halfway through.
			if (--f.punchTimer == 4 && distance <= 40) {
				o.health -= resourceData[f.character];
				GameFlow.playSe(7);
			}
			return;
		}
		int step = 0;
		boolean punch;
		if (f.humanControl != 0) {
			// 8208 is LEFT and 4, 16448 RIGHT and 6; with both held RIGHT wins.
			if (keyHeld(8208) != 0) step = -resourceDataNext[f.character];
			if (keyHeld(16448) != 0) step = resourceDataNext[f.character];
			punch = keyTriggered(0x00010020) != 0;
		} else {
			if (distance > 40) step = o.x > f.x ? resourceDataNext[f.character] : -resourceDataNext[f.character];
			// The chance of a punch each frame rises with difficulty.
			punch = distance <= 40 && (random.nextInt() & 31) <= difficulty;
		}
		// A punch takes the frame; no step is made with it.
		if (punch) {
			f.punchTimer = 8;
			GameFlow.playSe(11);
		} else if (Math.abs(o.x - f.x - step) >= 36 && f.x + step > 12 && f.x + step < screenWidth - 12)
			f.x += step;
	}

	private void paintBattle()
	{
		int barWidth = screenWidth / 2 - 16;
		g.setColor(0x00ffff00);
		// Example: 240 wide gives 104-pixel bars, 52 at health 50. Health below 0 gives a negative
		// width, which fillRect draws as nothing.
		g.fillRect(8, layoutYs[1], barWidth * player1.health / 100, layoutHeights[1]);
		// Player 2's bar is right-aligned and shrinks toward the right edge.
		g.fillRect(screenWidth - 8 - barWidth * player2.health / 100, layoutYs[1],
			barWidth * player2.health / 100, layoutHeights[1]);
		paintFighter(player1, 0x003060ff);
		paintFighter(player2, 0x00ff4030);
	}

	private void paintFighter(Fighter f, int rgb)
	{
		g.setColor(rgb);
		// A 24-pixel body centred on x standing on layoutYs[0]; the fist is 20 x 6 on the side
		// facing the opponent.
		g.fillRect(f.x - 12, layoutYs[0] - layoutHeights[0], 24, layoutHeights[0]);
		if (f.punchTimer > 0) g.fillRect(f.opponent.x > f.x ? f.x + 12 : f.x - 32,
			layoutYs[0] - layoutHeights[0] * 3 / 4, 20, 6);
	}

	/**
	 * After the KO: a versus fight or a loss returns to the title; an arcade win marks the
	 * opponent, scores and saves the run, then shows the select screen, or the story after the
	 * twelfth.
	 */
	private void finishBattle()
	{
		// The stage is freed on every outcome.
		releaseImage(spriteImages[stageSprite]);
		releaseSprite(stageSprite);
		gameMode = 0;
		if (versusMode != 0 || player1.health <= 0) {
			showTitle();
			return;
		}
		defeated[player2.character] |= 1;
		stageIndex++;
		// A win at 70 health adds 170.
		player1.progress += 100 + player1.health;
		int c = player1.character << 2;
		int best = 0;
		// Read big-endian as a signed int: {0, 0, 1, 0} is 256.
		for (int i = 0; i < 4; i++) best = best << 8 | highScores[c + i] & 255;
		if (player1.progress > best)
			for (int i = 0; i < 4; i++) highScores[c + i] = (byte) (player1.progress >> 24 - 8 * i);
		// Character + 1 so that 0 means no saved run; character 1, palette 1 gives 258.
		saveData[14] = player1.character + 1 | player1.palette << 8;
		saveData[15] = player1.progress;
		saveData[16] = difficulty | settings[0] << 8;
		saveData[17] = stageIndex;
		System.arraycopy(opponentOrder, 0, saveData, 18, 12);
		System.arraycopy(defeated, 0, saveData, 30, 13);
		int open = 0;
		// Counts characters 0..11 not yet beaten; defeated[12] is not counted.
		for (int i = 0; i < 12; i++) open += ~defeated[i] & 1;
		// The twelfth win ends the run: nothing is left to continue, even if the program ends
		// during the story.
		if (open == 0) saveData[14] = 0;
		writeSave();
		if (open == 0) {
			GameFlow.stage = player1.character;
			GameFlow.phase = 0;
			GameFlow.pageIndex = 0;
			menuState = 7;
		} else {
			menuState = 4;
			menuStep = 0;
			menuCounter = 0;
		}
	}

	/** After the story: the title, with no CONTINUE since the twelfth win closed the saved run. */
	void resetAfterEnding()
	{
		showTitle();
	}

	/** Saves saveData and highScores in one record. */
	void writeSave()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// 43 ints then 48 bytes, a 220-byte record. In a new store the first record added gets
			// id 1. Failures are ignored.
			for (int i = 0; i < saveData.length; i++) out.writeInt(saveData[i]);
			out.write(highScores);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0) store.addRecord(record, 0, record.length);
			else store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	private void readSave()
	{
		try {
			// Opened with create, so a first start finds an empty store and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < saveData.length; i++) saveData[i] = in.readInt();
				in.readFully(highScores);
			}
			store.closeRecordStore();
		} catch (Exception ex) {}
	}
}
