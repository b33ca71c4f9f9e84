/*
 * Runs the front end of a two-fighter game on the shared GameCanvas in game. It covers sound
 * loading and playback, a staged start-up load, the title menu, character select with an opponent
 * roulette, the high-score pages, help pages, a two-choice prompt and the between-stage story
 * screens. loadSounds builds one Player per effect file plus one music Player, which playSe,
 * startSe, playBgm and stopSounds then drive, with currentSeIndex recording the effect started
 * last. advanceLoad and updateMenu keep their progress in fields of game (loadStep, menuState,
 * menuStep, countdown, cursor) and do one step per call, so they are called repeatedly and their
 * timers count calls. updateMenu hands the story state to updateStory, which keeps its own
 * progress in stage, phase, frameTimer and pageIndex and loads images through loadPortrait.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameFlow
{
	/**
	 * Single music player, built by loadSounds from bgmFileNames[0] only; it stays null when
	 * creation fails, and every call on it sits inside a try block, so a null player is skipped.
	 */
	static Player bgmPlayer;
	/**
	 * One player per entry of seFileNames at the same index; entries 0 to 13 are created as MIDI
	 * and 14 to 18 as WAV, and an entry whose creation fails stays null.
	 */
	private static Player[] sePlayers;
	/**
	 * Index of the effect player started last, tested against 0..18 before use. It starts at 999
	 * and playBgm sets it to -1, both outside that range, so stopSounds and the busy check in
	 * startSe then leave the effect players alone.
	 */
	static int currentSeIndex;
	/**
	 * The position of each name sets its format: the first fourteen are opened as MIDI and the
	 * last five as WAV. Indices 2 and 3 name the same file, so that file gets two separate
	 * players.
	 */
	private static String[] seFileNames;
	/**
	 * Twelve names in the same order as the fighter names in updateMenu; loadSounds opens only
	 * index 0.
	 */
	static String[] bgmFileNames;

	/**
	 * Canvas that every method works through; it must be assigned before the first call, since
	 * playSe, for one, reads it outside any try block.
	 */
	public static GameCanvas game;
	/**
	 * Per stage, one portrait key per story page. updateStory only compares neighbouring keys:
	 * when the key of the page just shown differs from the next one, the page change goes through
	 * a fade and loads the second portrait. Each row has at least pageCounts[stage] entries, which
	 * the pageIndex + 1 lookup relies on.
	 */
	private static int[][] pagePortraits;
	/**
	 * Read as offset + slot by loadPortrait: stage s below 8 shows entry 2s first and entry 2s + 1
	 * after a portrait change, while stages above 7 show entries 16 to 19 in slots 0 to 3.
	 */
	private static String[] imageFileNames;
	/**
	 * Index in game.texts of each stage's first story line. Each page takes eight lines, so each
	 * offset is the previous one plus 8 × pageCounts: 312 + 8 × 2 = 328 for stage 1, 328 + 8 × 3 =
	 * 352 for stage 2, and so on up to 592 + 8 × 4 = 624.
	 */
	private static int[] textOffsets;
	/**
	 * Story pages per stage; reaching the last page (pageIndex == pageCounts[stage] - 1) leads to
	 * the closing prompt instead of a page change.
	 */
	private static int[] pageCounts;
	/**
	 * Four entries for each stage from 8 to 11, each group a permutation of 0..3: entry (stage -
	 * 8) × 4 + i names the portraitHandles slot drawn at screen position i.
	 */
	private static int[] slotOrder;
	/**
	 * Four unscaled (x, y) pairs, read as slotPositions[2i] and slotPositions[2i + 1] for screen
	 * position i: (88,28), (43,56), (133,56) and (88,76).
	 */
	private static int[] slotPositions;
	/**
	 * Story stage 0..11, the row index into the tables above; values above 7 switch updateStory to
	 * the four-portrait layout.
	 */
	static int stage;
	/**
	 * Sprite handle per portrait slot, -1 when the slot holds none; loadPortrait releases an old
	 * handle before reusing its slot, and the story exit releases all four.
	 */
	private static int[] portraitHandles;
	/**
	 * Story state: 0 start, 3 waiting for the fade-in, 1 showing a page, 2 waiting for the
	 * fade-out, 4 waiting on the closing prompt.
	 */
	static int phase;
	/**
	 * Calls since the current page or phase began; it paces the text reveal at two calls per
	 * character, the 420-call page length and the 500-call prompt timeout.
	 */
	static int frameTimer;
	/**
	 * Current story page within the stage, from 0 to pageCounts[stage] - 1.
	 */
	static int pageIndex;

    static {
        currentSeIndex = 999;
        seFileNames = new String[]{ "jingle_serif.mid", "jingle_vs.mid", "se_cursor_push.mid", "se_cursor_push.mid", "se_elec.mid", "se_futtobi.mid", "se_guard.mid", "se_hit1.mid", "se_hit2.mid", "se_piyori.mid", "se_rolling.mid", "se_swing1.mid", "se_swing2.mid", "se_tyakuti.mid", "v_hadou.wav", "v_shoryu.wav", "v_sonicb.wav", "v_win.wav", "v_lose.wav" };
        bgmFileNames = new String[]{ "bgm_ryu.mid", "bgm_honda.mid", "bgm_blanka.mid", "bgm_guile.mid", "bgm_ken.mid", "bgm_chunli.mid", "bgm_zangief.mid", "bgm_dhalsim.mid", "bgm_bison.mid", "bgm_sagat.mid", "bgm_balrog.mid", "bgm_vega.mid" };
        pagePortraits = new int[][] { { 0, 1 }, { 2, 3, 3 }, { 4, 4, 4, 5 }, { 6, 6, 6, 6, 6, 7, 7 }, { 8, 8, 9 }, { 10, 11 }, { 12, 12, 12, 13, 13 }, { 14, 15 }, { 16, 16, 16, 16 }, { 17, 17, 17, 17, 17 }, { 18, 18, 18, 18, 18 }, { 19, 19, 19 } };
        imageFileNames = new String[]{ "ery1.png", "ery2.png", "eho1.png", "eho2.png", "ebl1.png", "ebl2.png", "egu1.png", "egu2.png", "eke1.png", "eke2.png", "ech1.png", "ech2.png", "eza1.png", "eza2.png", "edh1.png", "edh2.png", "eba.png", "ebi.png", "esa.png", "eve.png" };
        textOffsets = new int[] { 312, 328, 352, 384, 440, 464, 480, 520, 536, 560, 592, 624 };
        pageCounts = new int[] { 2, 3, 4, 7, 3, 2, 5, 2, 3, 4, 4, 3 };
        slotOrder = new int[] { 3, 2, 0, 1, 2, 3, 0, 1, 1, 2, 0, 3, 0, 2, 3, 1 };
        slotPositions = new int[] { 88, 28, 43, 56, 133, 56, 88, 76 };
        stage = 0;
        portraitHandles = new int[] { -1, -1, -1, -1 };
        phase = 0;
        frameTimer = 0;
        pageIndex = 0;
    }

	// Each method does nothing unless its key matches the integrity table.
	public static int integrityKey8 = 62035;
	/**
	 * integrityKey8 guards drawHelpPage; integrityKey9 guards loadSounds and playBgm;
	 * integrityKey11 guards playSe, stopSounds, updateMenu and loadPortrait; integrityKey13 guards
	 * startSe, advanceLoad, drawConfirmChoice and updateStory. Each is compared with the
	 * IntegrityTable.keys entry of the same number.
	 */
	public static int integrityKey9 = 7027;
	public static int integrityKey10 = 32473;
	public static int integrityKey11 = 44130;
	public static int integrityKey12 = 25362;
	public static int integrityKey13 = 29087;

	/**
	 * Creates all sound players, then realizes them all, then prefetches them all. Each step sits
	 * in its own try, so a missing or failing file leaves only its own entry null or unprepared.
	 * Playback has no effect until this has run, because the later calls meet null players inside
	 * their try blocks.
	 */
	public static void loadSounds()
	{
		if (integrityKey9 != IntegrityTable.keys[9]) {
			return;
		}
		try {
			sePlayers = new Player[19];
		} catch (Exception ex) {}
		for (int i = 18; i >= 0; i--) {
			try {
				InputStream is = game.getClass()
					.getResourceAsStream("/" + seFileNames[i]);
				// The content type must match the file: indices below 14 open as audio/midi and
				// the rest as audio/x-wav, so moving a file across that boundary in seFileNames
				// means changing this 14 as well.
				if (i < 14) sePlayers[i] = Manager.createPlayer(is,
					"audio/midi");
				else sePlayers[i] = Manager.createPlayer(is, "audio/x-wav");
			} catch (Exception ex) {
				sePlayers[i] = null;
			}
		}
		// Only bgmFileNames[0] is opened here; a failure is printed and leaves bgmPlayer null.
		try {
			InputStream is = game.getClass()
				.getResourceAsStream("/" + bgmFileNames[0]);
			bgmPlayer = Manager.createPlayer(is, "audio/midi");
		} catch (Exception ex) {
			bgmPlayer = null;
			System.out.println("BGM load " + ex);
		}
		// Realizing and prefetching up front means a later start does not have to do that work
		// itself; a null entry throws inside its try and is skipped.
		for (int i = 0; i < 19; i++) {
			try {
				sePlayers[i].realize();
			} catch (Exception ex) {}
		}
		try {
			bgmPlayer.realize();
		} catch (Exception ex) {}
		for (int i = 0; i < 19; i++) {
			try {
				sePlayers[i].prefetch();
			} catch (Exception ex) {}
		}
		try {
			bgmPlayer.prefetch();
		} catch (Exception ex) {}
	}

	/**
	 * Plays an effect only when game.settings[3] and game.soundMode[0] are both non-zero. playBgm
	 * instead requires soundMode[0] to be zero, so in any one mode either effects play through
	 * here or music plays, never both. Callers that use startSe directly bypass the soundMode
	 * test.
	 */
	public static void playSe(int index)
	{
		if (integrityKey11 != IntegrityTable.keys[11]) {
			return;
		}
		if (game.settings[3] == 0) {
			return;
		}
		if (game.soundMode[0] == 0) {
			return;
		}
		startSe(index);
	}

	/**
	 * Stops the music player and the effect player named by currentSeIndex; after playBgm that
	 * index is -1, so only the music is stopped.
	 */
	public static void stopSounds()
	{
		if (integrityKey11 != IntegrityTable.keys[11]) {
			return;
		}
		if (bgmPlayer != null) {
			try {
				bgmPlayer.stop();
			} catch (Exception ex) {}
		}
		if (currentSeIndex >= 0 && currentSeIndex < 19) try {
			sePlayers[currentSeIndex].stop();
		} catch (Exception ex) {}
	}

	/**
	 * Starts effect index unless the effect started last is still in the STARTED state; in that
	 * case the new request is dropped rather than queued or cut in. An index outside 0..18 or a
	 * null player throws inside the try and is ignored.
	 */
	public static void startSe(int index)
	{
		if (integrityKey13 != IntegrityTable.keys[13]) {
			return;
		}
		if (game.settings[3] == 0) {
			return;
		}
		try {
			// do not interrupt a sound that is still playing
			if (currentSeIndex >= 0 && currentSeIndex < 19)
				if (sePlayers[currentSeIndex].getState() == Player.STARTED) return;
			currentSeIndex = index;
			sePlayers[index].prefetch();
			currentSeIndex = index;
			sePlayers[index].start();
		} catch (Exception ex) {}
	}

	/**
	 * Starts bgmPlayer looping only when settings[3] is non-zero, soundMode[0] is zero and
	 * game.suspendState is not 1.
	 */
	public static void playBgm()
	{
		if (integrityKey9 != IntegrityTable.keys[9]) {
			return;
		}
		if (game.settings[3] == 0) {
			return;
		}
		if (game.soundMode[0] != 0) {
			return;
		}
		try {
			if (game.suspendState == 1) return;
			bgmPlayer.prefetch();
			// A loop count of -1 makes the player repeat until it is stopped.
			bgmPlayer.setLoopCount(-1);
			// Setting -1 keeps startSe's busy check and stopSounds away from whatever effect
			// played before.
			currentSeIndex = -1;
			bgmPlayer.start();
		} catch (Exception ex) {}
	}

	/**
	 * Does one loading step per call, chosen by game.loadStep, then advances loadStep and, for
	 * steps 0, 3, 4 and 5, game.menuState. Steps 6 and 8 are never reached, because steps 5 and 7
	 * add two. An exception leaves loadStep unchanged, so the same step runs again on the next
	 * call. After step 10 comes the reset branch.
	 */
	public static void advanceLoad()
	{
		if (integrityKey13 != IntegrityTable.keys[13]) {
			return;
		}
		try {
			if (game.loadStep == 0) {
				game.loadStep++;
				game.menuState++;
			} else if (game.loadStep == 1) {
				// initTables runs only after both tables exist; both have twenty columns.
				game.slotTable = new int[3][20];
				game.laneTable = new int[4][20];
				game.initTables();
				game.labelCapacity = 16;
				game.labelTexts = new String[game.labelCapacity];
				game.labelXs = new int[game.labelCapacity];
				game.labelYs = new int[game.labelCapacity];
				game.labelColors = new int[game.labelCapacity];
				game.labelTimers = new int[game.labelCapacity];
				game.labelCount = 0;
				game.loadStep++;
			} else if (game.loadStep == 2) {
				// Two short tables and two data blocks are read by resource number; step 3
				// rescales the two tables loaded here.
				game.layoutYs = game.loadShortTable(3820);
				game.layoutHeights = game.loadShortTable(3818);
				game.resourceData = game.loadResourceData(3768);
				game.resourceDataNext = game.loadResourceData(3769);
				game.loadStep++;
			} else if (game.loadStep == 3) {
				// Rescales layout values from a 240-pixel reference height to the screen. For
				// example, a y of 120 on a 320-high screen becomes 120 × 320 / 240 = 160. The
				// product is computed as an int before the cast back to short.
				for (int i = 0; i < game.layoutYs.length; i++) game.layoutYs[i] = (short) (game.layoutYs[i] * game.screenHeight / 240);
				for (int i = 0; i < game.layoutHeights.length; i++) game.layoutHeights[i] = (short) (game.layoutHeights[i] * game.screenHeight / 240);
				// The chained assignment zeroes all four camera values.
				game.targetY = game.targetX = game.cameraY = game.cameraX = 0;
				game.loadStep++;
				game.menuState++;
			} else if (game.loadStep == 4) {
				// Each fighter is initialised before the two are linked as each other's opponent.
				GameCanvas.initFighter(game.player1);
				GameCanvas.initFighter(game.player2);
				game.player1.opponent = game.player2;
				game.player2.opponent = game.player1;
				game.loadStep++;
				game.menuState++;
			} else if (game.loadStep == 5) {
				// All 64 image ids start at -1, the same value loadPortrait writes for the
				// portrait slots, and slot 0 gets a 2 × 2 image.
				game.imageCapacity = 64;
				game.images = new Image[game.imageCapacity];
				game.imageIds = new int[game.imageCapacity];
				game.imageFlags = new int[game.imageCapacity];
				game.imageColumns = new int[game.imageCapacity];
				game.imageRows = new int[game.imageCapacity];
				game.imageHeights = new int[game.imageCapacity];
				game.imageWidths = new int[game.imageCapacity];
				game.imageNames = new String[game.imageCapacity];
				game.imageOffsets = new int[game.imageCapacity];
				for (int i = 0; i < game.imageCapacity; i++) game.imageIds[i] = -1;
				game.images[0] = Image.createImage(2, 2);
				// The sprite arrays hold 50 entries, but one group of 32 is set up, so the loop
				// resets only sprites 0 to 31. The index (i << 5) + j puts group i's entry j at i
				// × 32 + j; for example, group 0, entry 5 is sprite 5.
				game.spriteCapacity = 50;
				game.spriteGroupCount = 1;
				game.spriteIds = new short[game.spriteCapacity];
				game.spriteXs = new short[game.spriteCapacity];
				game.spriteYs = new short[game.spriteCapacity];
				game.spriteWidths = new short[game.spriteCapacity];
				game.spriteHeights = new short[game.spriteCapacity];
				game.spriteAnchors = new short[game.spriteCapacity];
				game.spriteLayers = new short[game.spriteCapacity];
				game.spriteTypes = new byte[game.spriteCapacity];
				game.spriteActive = new boolean[game.spriteCapacity];
				game.groupIds = new short[game.spriteGroupCount][32];
				game.groupXs = new short[game.spriteGroupCount][32];
				game.groupYs = new short[game.spriteGroupCount][32];
				game.groupWidths = new short[game.spriteGroupCount][32];
				game.groupHeights = new short[game.spriteGroupCount][32];
				game.groupAnchors = new short[game.spriteGroupCount][32];
				game.groupLayers = new short[game.spriteGroupCount][32];
				game.groupTypes = new byte[game.spriteGroupCount][32];
				game.groupActive = new boolean[game.spriteGroupCount][32];
				game.spriteImages = new int[game.spriteCapacity];
				game.spriteFrames = new int[game.spriteCapacity];
				game.spriteModes = new int[game.spriteCapacity];
				game.spriteDrawXs = new int[game.spriteCapacity];
				game.spriteDrawYs = new int[game.spriteCapacity];
				game.spriteClipXs = new int[game.spriteCapacity];
				game.spriteClipYs = new int[game.spriteCapacity];
				game.spriteClipWidths = new int[game.spriteCapacity];
				game.spriteClipHeights = new int[game.spriteCapacity];
				game.spriteTimers = new int[game.spriteCapacity];
				for (int i = 0; i < game.spriteGroupCount; i++) for (int j = 0; j < 32; j++) {
					game.spriteIds[(i << 5) + j] = 0;
					game.spriteXs[(i << 5) + j] = 0;
					game.spriteYs[(i << 5) + j] = 0;
					game.spriteWidths[(i << 5) + j] = 0;
					game.spriteHeights[(i << 5) + j] = 0;
					game.spriteAnchors[(i << 5) + j] = 0;
					game.spriteLayers[(i << 5) + j] = 0;
					game.spriteTypes[(i << 5) + j] = 0;
					game.spriteActive[(i << 5) + j] = false;
					// Each group entry records its sprite index and copies that sprite's
					// just-zeroed values, so the group starts identical to its sprites.
					game.groupIds[i][j] = (short) ((i << 5) + j);
					game.groupXs[i][j] = game.spriteXs[(i << 5) + j];
					game.groupYs[i][j] = game.spriteYs[(i << 5) + j];
					game.groupWidths[i][j] = game.spriteWidths[(i << 5) + j];
					game.groupHeights[i][j] = game.spriteHeights[(i << 5) + j];
					game.groupAnchors[i][j] = game.spriteAnchors[(i << 5) + j];
					game.groupLayers[i][j] = game.spriteLayers[(i << 5) + j];
					game.groupTypes[i][j] = game.spriteTypes[(i << 5) + j];
					game.groupActive[i][j] = game.spriteActive[(i << 5) + j];
				}
				game.groupScratch = new int[32];
				// The two increments skip loadStep 6, which no branch handles.
				game.loadStep++;
				game.loadStep++;
				game.menuState++;
			} else if (game.loadStep == 7) {
				game.effectCapacity = 16;
				game.effectXs = new int[game.effectCapacity];
				game.effectYs = new int[game.effectCapacity];
				game.effectTypes = new int[game.effectCapacity];
				game.effectTimers = new int[game.effectCapacity];
				game.effectParams = new int[game.effectCapacity];
				game.effectCount = 0;
				game.loadStep++;
				// The same double step skips loadStep 8.
				game.loadStep++;
			} else if (game.loadStep == 9) {
				// Adds 9 to the load progress counter in one step.
				game.loadProgress += 9;
				game.loadStep++;
				try {
					// The overlay image is optional; if it fails to load, overlayImage keeps its
					// previous value.
					game.overlayImage = Image.createImage("/zzz.png");
				} catch (Exception ex) {}
			} else if (game.loadStep == 10) {
				game.loadStep++;
			} else {
				// The last step returns loadStep, topState, gameMode and the menu counters to 0.
				game.loadStep = 0;
				game.topState = 0;
				game.gameMode = 0;
				game.menuState = 0;
				game.menuStep = 0;
				game.menuCounter = 0;
				game.optionStep = 0;
				System.gc();
			}
		} catch (Exception ex) {}
		// Garbage collection is requested after every call, including calls where the step threw.
		System.gc();
	}

	/**
	 * Runs one call of the front end, chosen by game.menuState: 0 staged loading, 1 title menu, 2
	 * battle setup, 3 exit request, 4 character select, 5 battle start, 6 records, 7 story. States
	 * 0, 4 and 6 have inner steps kept in game.loadStep or game.menuStep. Any Throwable is
	 * swallowed, and the next call resumes from whatever state fields were set before the failure.
	 */
	public static void updateMenu()
	{
		if (integrityKey11 != IntegrityTable.keys[11]) {
			return;
		}
		// The index is the fighter number used by player1.character, player2.character,
		// portraitIds and the grid slots, in the same order as bgmFileNames.
		String[] names = { "RYU", "E.HONDA", "BLANKA", "GUILE", "KEN",
			"CHUN LI", "ZANGIEF", "DHALSIM", "M.BISON", "SAGAT",
			"BALROG", "VEGA" };
		try {
			switch (game.menuState) {
			default:
				break;
			// Loading is spread over ten calls, one loadStep each, with loadProgress and loadTicks
			// counting the steps.
			case 0:
				System.gc();
				if (game.loadStep == 0) {
					game.assetsReady = true;
					game.tempValue = 12;
					// tempValue holds the fighter count of 12; the array holds two palette images
					// per fighter.
					game.portraitIds = new int[game.tempValue][2];
					game.loadProgress++;
					game.loadTicks++;
					game.loadStep++;
				} else if (game.loadStep == 1) {
					// Every asset loads in this one call, unlike character select, which loads one
					// asset per call.
					game.beginAssetLoad();
					for (int i = 0; i < game.assetTable.length; i++)
						game.loadAsset(i);
					game.loadProgress++;
					game.loadTicks++;
					game.loadStep++;
				} else if (game.loadStep == 2) {
					game.setSpriteOffset(game.menuSprites[0], 0, 0);
					game.setSpritePosition(game.menuSprites[0], 0, 0);
					game.setSpriteFlags(game.menuSprites[0], 0x00000002);
					game.spriteModes[game.menuSprites[13]] = 0x00000002;
					game.spriteModes[game.menuSprites[14]] = 0x00000002;
					game.setSpriteFlags(game.menuSprites[13], 0x00001004);
					game.setSpriteFlags(game.menuSprites[14], 0x00001000);
					game.loadProgress++;
					game.loadTicks++;
					game.loadStep++;
				} else if (game.loadStep == 3) {
					game.loadProgress++;
					game.loadTicks++;
					game.loadStep++;
					System.gc();
				} else if (game.loadStep == 4) {
					// Loads both palette images of every fighter, last fighter first, using loop
					// counters kept in fields of game.
					for (game.iterRow = game.tempValue - 1; game.iterRow >= 0; game.iterRow--)
						for (game.iterCol = 0; game.iterCol < 2; game.iterCol++)
							game.portraitIds[game.iterRow][game.iterCol] = game.loadCharacterImage(game.iterRow, game.iterCol);
					game.loadProgress++;
					game.loadStep++;
				} else if (game.loadStep == 5) {
					// Both select sprites start with fighter 0's image, and sprite 1 also gets
					// flag 4. Both get the same offset, scaled to the screen; on a 176-wide screen
					// the x offset is 50 × 176 / 240 = 36.
					game.selectSprites[0] = game.createSprite(game.portraitIds[0][0]);
					game.selectSprites[1] = game.createSprite(game.portraitIds[0][0]);
					game.clearSpriteFlags(game.selectSprites[0], 0x00000002);
					game.setSpriteOffset(game.selectSprites[0], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
					game.clearSpriteFlags(game.selectSprites[1], 0x00000002);
					game.setSpriteFlags(game.selectSprites[1], 0x00000004);
					game.setSpriteOffset(game.selectSprites[1], 50 * game.screenWidth / 240, 100 * game.screenHeight / 240);
					game.loadProgress++;
					game.loadTicks++;
					game.loadProgress++;
					game.loadStep++;
				} else if (game.loadStep == 6) {
					// Grid slots for the twelve fighters. Slots 0 to 7 form a 4 × 2 block in which
					// bits 0–1 pick the column and bit 2 the row, so slot 6 (column 2, row 1) is
					// at (bx + 41, by + 24). Slots 10 and 11 extend the top row at bx + 81 and bx
					// + 101, and slots 9 and 8 extend the bottom row at the same x values. On a
					// 240 × 240 screen, bx = 70 and by = 240 − 75 + 12 = 177.
					game.gridPositions = new int[12][2];
					int bx = (game.screenWidth - 100) / 2;
					int by = game.screenHeight - 75 * game.screenHeight / 240 + 10 + 2;
					for (int i = 0; i < 8; i++) {
						game.gridPositions[i][0] = bx + 20 * (i & 3) + 1;
						game.gridPositions[i][1] = by + 24 * (i >> 2);
					}
					game.gridPositions[9][0] = game.gridPositions[10][0] = bx + 80 + 1;
					game.gridPositions[11][1] = game.gridPositions[10][1] = by;
					game.gridPositions[9][1] = game.gridPositions[8][1] = by + 24;
					game.gridPositions[11][0] = game.gridPositions[8][0] = bx + 80 + 20 + 1;
					game.loadStep++;
				} else if (game.loadStep == 7) {
					// saveData[14] holds a saved arcade run: 0 means none; otherwise the low four
					// bits are the fighter number + 1 and the bits from 8 up are the palette. For
					// 0x103 the code loads fighter 2 with palette 1.
					game.selectImages[0] = game.selectImages[1] = -1;
					if (game.saveData[14] != 0) {
						game.tempValue = game.saveData[14] & 15;
						game.tempValue--;
						game.selectImages[0] = game.loadCharacterImage(game.tempValue, game.saveData[14] >> 8);
					}
					game.loadStep++;
					game.loadProgress++;
					game.loadTicks++;
				} else if (game.loadStep == 8) {
					// Softkeys are pushed only when the label changes; a change clears the command
					// listener, stores both labels, raises labelsChanged and calls setSoftkeys.
					// The same sequence recurs throughout this class.
					if (!game.leftLabel.equals(game.texts[0])) {
						game.setCommandListener(null);
						game.leftLabel = game.texts[0];
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					}
					game.loadProgress++;
					game.loadStep++;
					game.loadTicks++;
				} else if (game.loadStep == 9) {
					// finishInit runs once at the end; the title menu takes over with loadStep
					// back at 0.
					game.finishInit();
					game.menuState++;
					game.loadStep = 0;
				}
				break;
			// Title menu. It has five entries, or six when a saved run exists, and both key masks
			// move the cursor with wrap-around: with six entries, −1 becomes 5 and 6 becomes 0.
			// The caption shown is texts[6 + cursor].
			case 1:
				game.redrawRequested = false;
				game.overlayVisible = false;
				if (!game.leftLabel.equals(game.texts[0]) ||
					!game.rightLabel.equals("")) {
					game.setCommandListener(null);
					game.leftLabel = game.texts[0];
					game.rightLabel = "";
					game.labelsChanged = true;
					game.setSoftkeys(game.leftLabel, game.rightLabel);
				}
				game.setSpriteFlags(game.menuSprites[0], 0x00000002);
				game.setSpriteFlags(game.menuSprites[13], 0x00000002);
				game.setSpriteFlags(game.menuSprites[14], 0x00000002);
				game.setSpriteImage(game.menuSprites[0], game.menuImages[0], 0);
				game.tempValue = 5;
				if (game.saveData[14] != 0) game.tempValue++;
				if (game.keyTriggered(8208) != 0) game.cursor++;
				if (game.keyTriggered(16448) != 0) game.cursor--;
				if (game.cursor < 0) game.cursor = game.tempValue - 1;
				if (game.cursor >= game.tempValue) game.cursor = 0;
				game.labelHeight = 8;
				game.labelShift = 0;
				if (game.labelHeight > 20) game.labelShift--;
				game.drawText(0, 186 * game.screenHeight / 220 + 1, 0x00cf6110, game.texts[6 +
					game.cursor], 266);
				game.setSpritePosition(game.menuSprites[13], 32 * game.screenWidth / 240,
					182 * game.screenHeight / 220 + (game.labelHeight + 8) / 2);
				game.setSpritePosition(game.menuSprites[14], game.screenWidth - 32 * game.screenWidth / 240,
					182 * game.screenHeight / 220 + (game.labelHeight + 8) / 2);
				// Mask 131072 clears flag 2 on every sprite, sets quitRequested and moves to state
				// 3, which sets gameMode 6 on the next call.
				if (game.keyTriggered(131072) != 0) {
					game.menuState = 3;
					for (int i = 0; i < game.spriteCapacity; i++) game.clearSpriteFlags(i,
						0x00000002);
					game.quitRequested = 1;
					if (!game.leftLabel.equals("")) {
						game.setCommandListener(null);
						game.leftLabel = "";
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					}
					game.setSoftkeys(game.leftLabel, game.rightLabel);
				}
				// Confirming plays effect 3 through startSe, so it sounds even where playSe would
				// skip it. Entries 3 and 4 switch to gameMode 8 with menuState −1 or 0. The other
				// entries map to menuState 4 + cursor: entry 0 opens character select (4), entry 1
				// goes to battle start (5) and entry 2 to records (6).
				if (game.keyTriggered(0x00010020) != 0) {
					startSe(3);
					game.recordsReady = false;
					if (game.cursor == 3 || game.cursor == 4) {
						game.gameMode = 8;
						game.menuState = game.cursor - 3 - 1;
						game.modeStep = 0;
						game.setCommandListener(null);
						game.leftLabel = game.texts[1];
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					} else {
						game.recordsReady = false;
						game.assetsReady = true;
						game.clearSpriteFlags(game.menuSprites[0], 0x00000002);
						game.clearSpriteFlags(game.menuSprites[13], 0x00000002);
						game.clearSpriteFlags(game.menuSprites[14], 0x00000002);
						// Entries 0 and 5 begin an arcade run: fighter 0, no progress, versus off
						// and all thirteen defeated entries cleared.
						if (game.cursor == 0 || game.cursor == 5) {
							game.player1.character = 0;
							game.player1.progress = 0;
							game.versusMode = 0;
							for (int i = 0; i < 13; i++)
								game.defeated[i] = 0;
							game.stageIndex = 0;
							game.roundCount = 0;
							if (game.cursor == 5) {
								// continue from the saved arcade run
								game.cursor = 0;
								// Restoring a saved run first sets cursor to 0, so entry 5 also
								// lands in character select (menuState 4). The fields come from
								// saveData: 15 progress; 16 difficulty in the low byte and
								// settings[0] above it; 17 stageIndex; 18–29 opponentOrder; 30–42
								// defeated.
								game.player1.character = (byte) ((game.saveData[14] & 15) -
									1);
								game.player1.palette = (byte) (game.saveData[14] >> 8);
								game.player1.progress = game.saveData[15];
								game.difficulty = game.saveData[16] & 255;
								game.settings[0] = game.saveData[16] >> 8;
								game.stageIndex = game.saveData[17];
								int i;
								// The loop copies twelve entries; the extra assignment after it,
								// with i left at 12, copies defeated[12] from saveData[42].
								for (i = 0; i < 12; i++) {
									game.opponentOrder[i] = game
										.saveData[18 + i];
									game
										.defeated[i] = game.saveData[30 +
											i];
								}
								game.defeated[i] = game.saveData[30 + i];
							}
						}
						game.menuState = 4 + game.cursor;
						game.menuStep = 0;
						game.menuCounter = 0;
						game.cursor = 0;
						game.countdown = 0;
						// Only battle start (state 5) gets the texts[1] left label here.
						if (game.menuState == 5 && !game.leftLabel.equals(
							game.texts[1])) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[1];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
					}
				}
				break;
			// Reloads the select images for the chosen fighters and palettes, releasing any
			// previous image whose id is not −1. It then builds the battle and stage and advances
			// gameMode, leaving menuState and menuStep at 0 for the next return to the menus.
			case 2:
				if (game.selectImages[0] != -1)
					game.releaseImage(game.selectImages[0]);
				game.selectImages[0] = game.loadCharacterImage(game.player1.character, game.player1.palette);
				if (game.selectImages[1] != -1)
					game.releaseImage(game.selectImages[1]);
				game.selectImages[1] = game.loadCharacterImage(game.player2.character, game.player2.palette);
				game.setSpriteImage(game.selectSprites[0], game.selectImages[0], 0);
				game.setSpriteImage(game.selectSprites[1], game.selectImages[1], 0);
				game.clearSpriteFlags(game.selectSprites[0], 0x00000002);
				game.clearSpriteFlags(game.selectSprites[1], 0x00000002);
				for (int i = 0; i < 12; i++)
					game.clearSpriteFlags(game.menuSprites[i + 1], 0x00000002);
				game.setupBattle();
				game.setupStage();
				game.clearSpriteFlags(game.stageSprite, 0x00000002);
				game.cursor = 0;
				game.gameMode++;
				game.menuState = 0;
				game.menuStep = 0;
				break;
			case 3:
				game.gameMode = 6;
				break;
			// Character select, stepped by menuStep: 0 set-up, 1 player pick, 2 opponent choice, 3
			// roulette, 4 pause before the fight, 5 wait for the fade. The background is refilled
			// on every call.
			case 4:
				System.gc();
				game.fillBox(0, 0, game.screenWidth, game.screenHeight, 0x00000066);
				switch (game.menuStep) {
				default:
					break;
				case 0:
					// holdFrames counts, during step 1, how long the confirm mask has been held.
					game.holdFrames = 0;
					// When assetsReady is false, one asset loads per call, indexed by menuCounter,
					// and loadProgress rises by 2 while it is below 22. After the last asset, the
					// portraits and select sprites are built and the call returns; the set-up
					// below runs once menuCounter has passed the table length. When assetsReady is
					// already set, nothing loads here and the flag is cleared.
					if (!game.assetsReady) {
						if (game.menuCounter <= game.assetTable.length) {
							if (game.menuCounter == 0) {
								game.beginAssetLoad();
							}
							game.loadAsset(game.menuCounter);
							if (game.loadProgress < 9 + 9 + 4)
								game.loadProgress += 2;
							game.menuCounter++;
							if (game.menuCounter == game.assetTable.length) {
								game.tempValue = 12;
								for (int i = 0; i < 12; i++)
									for (
										int j = 0; j < 2; j++)
										game.portraitIds[i][j] = game
											.loadCharacterImage(i, j);
								game.selectSprites[0] = game.createSprite(game.portraitIds[0][0]);
								game.selectSprites[1] = game.createSprite(game.portraitIds[0][0]);
								game.clearSpriteFlags(game.selectSprites[0], 0x00000002);
								game.setSpriteOffset(game.selectSprites[0], 50 * game.screenWidth / 240,
									100 * game.screenHeight / 240);
								game.clearSpriteFlags(game.selectSprites[1], 0x00000002);
								game.setSpriteFlags(game.selectSprites[1], 0x00000004);
								game.setSpriteOffset(game.selectSprites[1], 50 * game.screenWidth / 240,
									100 * game.screenHeight / 240);
								// Progress is raised to at least 23 once loading ends, whichever
								// path was taken.
								if (game.loadProgress < 9 + 9 + 4 + 1)
									game.loadProgress = 9 + 9 + 4 + 1;
								return;
							}
						}
						if (game.menuCounter < game.assetTable.length + 1) return;
					} else {
						if (!game.leftLabel.equals(game.texts[1])) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[1];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
						if (game.loadProgress < 9 + 9 + 4 + 1)
							game.loadProgress = 9 + 9 + 4 + 1;
						game.assetsReady = false;
					}
					game.overlayVisible = false;
					game.redrawRequested = false;
					game.cursor = 0;
					game.setSpriteFlags(game.menuSprites[15], 0x00000002);
					game.setSpritePosition(game.menuSprites[15], game.screenWidth / 2,
						84 * game.screenHeight / 240);
					// Each fighter's grid sprite, menuSprites[i + 1], is placed at its
					// gridPositions slot.
					for (int i = 0; i < 12; i++) {
						game.setSpritePosition(game.menuSprites[i + 1], game.gridPositions[i][0],
							game.gridPositions[i][1]);
						game.setSpriteFlags(game.menuSprites[i + 1], 0x00000002);
					}
					game.setSpriteFlags(game.selectSprites[0], 0x00000002);
					game.setSpritePosition(game.selectSprites[0], 42 * game.screenWidth / 240,
						game.screenHeight - 88 * game.screenHeight / 240);
					game.setSpritePosition(game.selectSprites[1], game.screenWidth - 42 * game.screenWidth / 240,
						game.screenHeight - 88 * game.screenHeight / 240);
					game.menuStep++;
					// In versus, both palettes reset to 0, and a mirror match gives player 2 the
					// other palette (0 ^ 1 = 1).
					if (game.versusMode != 0) {
						game.player2.palette = game.player1.palette = 0;
						if (game.player1.character == game.player2.character)
							game.player2.palette = (byte) (game.player1.palette ^ 1);
					}
					if (game.versusMode != 0 && !game.leftLabel.equals(
						game.texts[1])) {
						game.setCommandListener(null);
						game.leftLabel = game.texts[1];
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					}
					// The grid cursor starts on player 1's current fighter.
					game.cursor = game.player1.character;
					// A continued arcade run skips the pick: player 2 is read from opponentOrder
					// at stageIndex and the flow jumps to step 2. When that opponent number is 8
					// or higher, it goes straight to step 4 with a 30-call pause and portraits
					// taken from the chosen palettes.
					if (game.player1.progress != 0 && game.versusMode == 0) {
						game.setSpriteImage(game.selectSprites[0], game.selectImages[0], 0);
						game.setSpriteFlags(game.selectSprites[1], 0x00000002);
						game.setSpritePosition(game.selectSprites[1], game.screenWidth - 42 * game.screenWidth / 240,
							game.screenHeight - 88 * game.screenHeight / 240);
						game.player2.character = (byte) game.opponentOrder[game.stageIndex];
						game.menuStep = 2;
						if (game.opponentOrder[game.stageIndex] >= 8) {
							game.cursor = game.player2.character;
							game.countdown = 30;
							game.menuStep = 4;
							game.player1.palette = game.player2.palette = 0;
							if (game.player1.character == game.cursor)
								game.player2.palette = 1;
							if (game.player1.palette == 0)
								game.setSpriteImage(game.selectSprites[0],
									game.portraitIds[game.player1.character][0],
									0);
							else
								game.setSpriteImage(game.selectSprites[0],
									game.portraitIds[game.player1.character][1],
									0);
							if (game.player2.palette == 0)
								game.setSpriteImage(game.selectSprites[1],
									game.portraitIds[game.cursor][0],
									0);
							else
								game.setSpriteImage(game.selectSprites[1],
									game.portraitIds[game.cursor][1],
									0);
						}
						// This break sits inside the continued-run branch; in every other case
						// execution falls into step 1 on the same call, so a new pick starts at
						// once.
						break;
					}
				case 1:
					// Mask 16448 moves forward along a row: the top row runs 0, 1, 2, 3, 10, 11
					// and back to 0, and the bottom row 4, 5, 6, 7, 9, 8 and back to 4. The
					// general case keeps bit 2 from the old value, read before ++ changes it, and
					// adds one to the low bits: from 5 it gives 4 | (6 & 3) = 6.
					if (game.keyTriggered(16448) != 0) {
						if (game.cursor == 3) game.cursor += 7;
						else if (game.cursor == 7) game.cursor += 2;
						else if (game.cursor == 8) game.cursor = 4;
						else if (game.cursor == 9) game.cursor -= 1;
						else if (game.cursor == 10) game.cursor += 1;
						else game.cursor = (game.cursor & 4) | ((++game.cursor) & 3);
					}
					// Mask 8208 walks the same rows backwards: 0 to 11, 11 to 10, 10 to 3, and 4
					// to 8, 8 to 9, 9 to 7. From 6, the general case gives 4 | (5 & 3) = 5.
					if (game.keyTriggered(8208) != 0) {
						if (game.cursor == 10) game.cursor -= 7;
						else if (game.cursor == 9) game.cursor -= 2;
						else if (game.cursor == 11) game.cursor -= 1;
						else if (game.cursor == 8) game.cursor += 1;
						else if (game.cursor == 0) game.cursor = 11;
						else if (game.cursor == 4) game.cursor = 8;
						else game.cursor = (game.cursor & 4) | ((--game.cursor) & 3);
					}
					// Mask 37124 switches rows: slots 0–7 flip bit 2, so 2 becomes 6, while the
					// extra columns pair 10 with 9 and 11 with 8.
					if (game.keyTriggered(37124) != 0) {
						if (game.cursor == 10) game.cursor -= 1;
						else if (game.cursor == 11) game.cursor -= 3;
						else if (game.cursor == 9) game.cursor += 1;
						else if (game.cursor == 8) game.cursor += 3;
						else game.cursor ^= 4;
					}
					// The preview always shows palette 0 of the fighter under the cursor.
					game.setSpriteImage(game.selectSprites[0], game.portraitIds[game.cursor][0], 0);
					game.setSpritePosition(game.selectSprites[0], 42 * game.screenWidth / 240,
						game.screenHeight - 88 * game.screenHeight / 240);
					// A short press picks palette 0 and a hold longer than 20 calls picks palette
					// 1. The first trigger starts holdFrames, which counts up while the mask stays
					// held; a release before the limit takes the else branch. Either way, the
					// fighter is set, its defeated entry becomes 2 if it was 0, countdown is set
					// to 20 and the step advances.
					if (game.holdFrames == 0) {
						if (game.keyTriggered(0x00010020) != 0)
							game.holdFrames++;
					} else if (game.keyHeld(0x00010020) != 0) {
						game.holdFrames++;
						if (game.holdFrames > 20) {
							game.player1.character = (byte) game.cursor;
							game.player1.palette = 0;
							if (game.defeated[game.cursor] == 0)
								game.defeated[game.cursor] = 2;
							game.countdown = 20;
							game.menuStep++;
							// The palette was just set to 0, so this sets bit 0 and gives palette
							// 1.
							if ((game.player1.palette & 1) == 0)
								game.player1.palette |= 1;
							if (game.versusMode != 0 && game.player1.character ==
								game.player2.character)
								game.player2.palette = (byte) (game.
									player1.palette ^ 1);
							if (game.player1.palette == 0)
								game.setSpriteImage(game.selectSprites[0],
									game.portraitIds[game.
										player1.character][0], 0);
							else
								game.setSpriteImage(game.selectSprites[0],
									game.portraitIds[game.
										player1.character][1], 0);
							game.setSpriteFlags(game.selectSprites[0],
								0x00000002);
						}
					} else {
						game.player1.character = (byte) game.cursor;
						game.player1.palette = game.player2.palette = 0;
						if (game.defeated[game.cursor] == 0)
							game.defeated[game.cursor] = 2;
						game.countdown = 20;
						game.menuStep++;
						if (game.versusMode != 0 && game.player1.character ==
							game.player2.character)
							game.player2.palette = (byte) (game.player1.palette ^ 1);
						if (game.player1.palette == 0)
							game.setSpriteImage(game.selectSprites[0], game.portraitIds[
								game.player1.character][0], 0);
						else
							game.setSpriteImage(game.selectSprites[0], game.portraitIds[
								game.player1.character][1], 0);
						game.setSpriteFlags(game.selectSprites[0], 0x00000002);
					}
					// In versus, the right side shows player 2's portrait and name at the mirrored
					// x.
					if (game.versusMode != 0) {
						if (game.player2.palette == 0)
							game.setSpriteImage(game.selectSprites[1],
								game.portraitIds[game.
									player2.character][0], 0);
						else
							game.setSpriteImage(game.selectSprites[1],
								game.portraitIds[game.
									player2.character][1], 0);
						game.setSpriteFlags(game.selectSprites[1],
							0x00000002);
						game.drawShadowText(
							game.screenWidth - 48 * game.screenWidth / 240 -
							game.textWidth(names[game.player2.character], 0,
								names[game.player2.character]
								.length(), 1) / 2, 44 *
							game.screenHeight / 240, 0x00ff6020, 0,
							names[game.player2.character], 0);
					}
					// Mask 131072 abandons the selection: sprites are hidden, sound stops, the
					// saved run is erased and written out, and the title menu sprites are
					// restored. The call then returns before anything else is drawn.
					if (game.keyTriggered(131072) != 0) {
						for (int i = 0; i < 12; i++)
							game.clearSpriteFlags(game.menuSprites[i + 1], 2);
						game.clearSpriteFlags(game.selectSprites[0], 2);
						game.clearSpriteFlags(game.selectSprites[1], 2);
						game.clearSpriteFlags(game.menuSprites[15], 2);
						game.cursor = 0;
						game.countdown = 0;
						game.menuState = 1;
						stopSounds();
						game.saveData[14] = 0;
						game.writeSave();
						if (!game.leftLabel.equals(game.texts[0])) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[0];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
						game.setSpritePosition(game.menuSprites[0], 0, 0);
						game.setSpriteFlags(game.menuSprites[0], 0x00000002);
						game.spriteModes[game.menuSprites[13]] = 0x00000002;
						game.spriteModes[game.menuSprites[14]] = 0x00000002;
						game.setSpriteFlags(game.menuSprites[13], 0x00001004);
						game.setSpriteFlags(game.menuSprites[14], 0x00001000);
						game.drawText(0, 186 * game.screenHeight / 220 + 1, 0x00cf6110,
							game.texts[6 + game.cursor], 266);
						game.setSpritePosition(game.menuSprites[13], 32 * game.screenWidth / 240,
							182 * game.screenHeight / 220 + (game.labelHeight + 8) / 2);
						game.setSpritePosition(game.menuSprites[14],
							game.screenWidth - 32 * game.screenWidth / 240,
							182 * game.screenHeight / 220 + (game.labelHeight + 8) / 2);
						game.setSpritePosition(game.menuSprites[0], 0, 0);
						game.setSpriteOffset(game.menuSprites[0], 0, 0);
						return;
					}
					// The name is centred on x = 48 × width / 240, which is 48 on a 240-wide
					// screen, using its measured width.
					game.drawShadowText(48 * game.screenWidth / 240 - game.textWidth(names[
						game.cursor], 0, names[game.cursor].length(),
						1) / 2, 44 * game.screenHeight / 240, 0x00ff6020, 0,
						names[game.cursor], 0);
					break;
				// Step 2 chooses player 2. In arcade with a regular opponent (number below 8), the
				// order is rebuilt and the first unbeaten slot is taken. In versus, or with a boss
				// number, opponentOrder[stageIndex] is used as it stands and the roulette in step
				// 3 is skipped.
				case 2:
					if (!game.leftLabel.equals("")) {
						game.setCommandListener(null);
						game.leftLabel = "";
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					}
					// For a new run or in versus, holding the confirm mask when this step runs
					// also sets palette bit 0.
					if ((game.player1.progress == 0 || game.versusMode != 0) &&
						game.keyHeld(0x00010020) != 0 && (game.player1.palette &
						1) == 0)
						game.player1.palette |= 1;
					if (game.player1.palette == 0)
						game.setSpriteImage(game.selectSprites[0], game.portraitIds[game.player1.character][
							0], 0);
					else
						game.setSpriteImage(game.selectSprites[0], game.portraitIds[game.player1.character][
							1], 0);
					game.setSpriteFlags(game.selectSprites[0], 0x00000002);
					game.drawShadowText(48 * game.screenWidth / 240 - game.textWidth(names[game.cursor],
						0, names[game.cursor].length(), 1) / 2, 44 *
						game.screenHeight / 240, 0x00ff6020, 0, names[game.cursor],
						0);
					if (game.versusMode != 0) {
						game.setSpriteFlags(game.selectSprites[1], 0x00000002);
						game.drawShadowText(
							game.screenWidth - 48 * game.screenWidth / 240 -
							game.textWidth(names[game.player2.character], 0,
								names[game.player2.character].length(), 1) /
							2, 44 * game.screenHeight / 240, 0x00ff6020, 0,
							names[game.player2.character], 0);
					}
					if (game.versusMode == 0 && game.opponentOrder[game.stageIndex] < 8) {
						// A new run waits here for the 20-call countdown set in step 1 before
						// drawing the opponent; a continued run, with progress set, goes straight
						// on.
						if ((game.saveData[14] == 0 || game.versusMode != 0) &&
							game.player1.progress == 0) {
							game.countdown--;
							if (game.countdown != 0) break;
						}
						// shuffle the eight regular opponents, the four bosses come last
						for (int i = 0; i < 8; i++)
							game.opponentOrder[i] = i;
						int slot = 0;
						int other = 0;
						// Each slot i from 0 to 6 swaps with a random slot in i..7; for i = 3 the
						// draw is from 3 to 7. The & 255 keeps the value non-negative before the
						// modulo.
						for (int i = 0; i < 7; i++) {
							other = ((game.random.nextInt() & 255) %
								(8 - i)) + i;
							slot = game.opponentOrder[i];
							game.opponentOrder[i] = game.opponentOrder[other];
							game.opponentOrder[other] = slot;
						}
						// Slots 8 to 11 always get the order 10, 11, 9, 8, after the shuffled
						// regular opponents.
						game.opponentOrder[8] = 10;
						game.opponentOrder[9] = 11;
						game.opponentOrder[10] = 9;
						game.opponentOrder[11] = 8;
						// Takes the first slot, in the new order, whose opponent does not have bit
						// 0 set in defeated.
						for (slot = 0; (game.defeated[game.opponentOrder[slot]] & 1) != 0;) slot++;
						game.stageIndex = slot;
						// For a regular slot, or once defeated[12] is set, a mirror match in slots
						// 0 to 6 is avoided. The first slot whose opponent is not marked exactly 1
						// and differs from player 1 is swapped into stageIndex, and setting i to 9
						// ends the search.
						if (slot < 8 || game.defeated[12] != 0) {
							game.player2.character = (byte) game.opponentOrder[slot];
							if (slot < 7 && game.player2.character ==
								game.player1.character)
								for (int i = 0; i < 8; i++) {
									if (game.defeated[game.opponentOrder[i]] != 1 &&
										game.player1.character != game.
											opponentOrder[i]) {
										other = game.opponentOrder[i];
										game.opponentOrder[i] = game.opponentOrder[
											game.stageIndex];
										game.opponentOrder[game.stageIndex] = other;
										game.player2.character = (byte) game.
											opponentOrder[game.stageIndex];
										i = 9;
									}
								}
						} else game.player2.character = (byte) game.opponentOrder[slot];
						// Player 2 gets palette 0, or the opposite of player 1's palette in a
						// mirror match.
						game.setSpriteFlags(game.selectSprites[1], 0x00000002);
						game.player2.palette = 0;
						if (game.player1.character == game.player2.character)
							game.player2.palette = (byte) (game.player1.palette ^ 1);
						// Sets up 20 roulette moves, 8 calls apart.
						game.countdown = 20;
						game.rouletteDelay = 8;
						game.menuStep++;
					} else {
						game.player2.character = (byte) game.opponentOrder[game.stageIndex];
						game.cursor = game.player2.character;
						game.player2.palette = 0;
						if (game.player1.character == game.player2.character)
							game.player2.palette = (byte) (game.player1.palette ^ 1);
						game.menuStep += 2;
						game.countdown = 30;
						game.rouletteDelay = 8;
					}
					break;
				// Roulette: confirming skips straight to step 4. Otherwise, every 8 calls the
				// highlight moves one place left or right among slots 0–7, up to seven tries,
				// looking for one with defeated 0, and goes back to the previous slot if it lands
				// on one with bit 0 set. Each move uses one count of countdown, so from 20 the
				// roulette ends after 20 × 8 = 160 calls, with the cursor set to the real
				// opponent.
				case 3:
					game.setSpriteFlags(game.selectSprites[0], 0x00000002);
					game.setSpriteFlags(game.selectSprites[1], 0x00000002);
					if (game.keyTriggered(0x00010020) != 0) {
						game.cursor = game.player2.character;
						game.countdown = 30;
						// The pause after the roulette is 30 calls, cut to 10 once stageIndex
						// passes 5.
						if (game.stageIndex > 5) game.countdown = 10;
						game.menuStep++;
					} else {
						if (game.player2.palette == 0)
							game.setSpriteImage(game.selectSprites[1], game.portraitIds[game.
								cursor][0], 0);
						else
							game.setSpriteImage(game.selectSprites[1], game.portraitIds[game.
								cursor][1], 0);
						game.rouletteDelay--;
						if (game.rouletteDelay == 0) {
							// roulette cursor jumps to a random neighbour that is still open
							game.rouletteDelay = 8;
							// Bit 0 of a random int picks the direction: 1 steps +1 and 0 is
							// turned into −1; the & 7 below turns −1 from slot 0 into 7.
							game.tempValue = game.random.nextInt() & 1;
							int previousCursor = game.cursor;
							if (game.tempValue == 0) game.tempValue = -1;
							for (int i = 0; i < 7; i++) {
								game.cursor += game.tempValue;
								game.cursor &= 7;
								if (game.defeated[game.cursor] == 0) break;
							}
							// openSlots is 8 minus the sum of defeated[0..7]; when it is 0, the
							// roulette ends on this move with the real opponent.
							int openSlots = 8;
							for (int i = 0; i < 8; i++)
								openSlots -= game.defeated[i];
							if (openSlots == 0) {
								game.cursor = game.player2.character;
								game.countdown = 1;
							}
							if ((game.defeated[game.cursor] & 1) != 0)
								game.cursor = previousCursor;
							game.countdown--;
							if (game.countdown == 0) {
								game.cursor = game.player2.character;
								game.countdown = 30;
								if (game.stageIndex > 5) game.countdown = 10;
								game.menuStep = 4;
							}
						}
					}
					break;
				// Pause before the fight. Triggering or holding the confirm mask, or the countdown
				// reaching 0, sets humanControl to 1 for player 1 and 0 for player 2, stores both
				// names, starts fade 2 over 20 and advances. Only the key path rereads player 2
				// from opponentOrder.
				case 4:
					if (game.keyTriggered(0x00010020) != 0 ||
						game.keyHeld(0x00010020) != 0) {
						game.countdown = 0;
						game.player1.humanControl = 1;
						game.player2.humanControl = 0;
						game.player2.character = (byte) game.opponentOrder[game.stageIndex];
						game.player2.palette = 0;
						if (game.player1.character == game.player2.character)
							game.player2.palette = (byte) (game.player1.palette ^ 1);
						game.player1Name = names[game.player1.character];
						game.player2Name = names[game.player2.character];
						if (game.versusMode == 0) {
							if (game.player2.palette == 0)
								game.setSpriteImage(game.selectSprites[1], game.portraitIds[
									game.cursor][0], 0);
							else
								game.setSpriteImage(game.selectSprites[1], game.portraitIds[
									game.cursor][1], 0);
						}
						game.startFade(2, 20);
						game.menuStep++;
					} else {
						game.setSpriteFlags(game.selectSprites[1], 0x00000002);
						if (game.versusMode == 0) {
							if (game.player2.palette == 0)
								game.setSpriteImage(game.selectSprites[1], game.portraitIds[
									game.cursor][0], 0);
							else
								game.setSpriteImage(game.selectSprites[1], game.portraitIds[
									game.cursor][1], 0);
						}
						game.countdown--;
						if (game.countdown == 0) {
							game.player1.humanControl = 1;
							game.player2.humanControl = 0;
							game.player2.palette = 0;
							if (game.player1.character == game.player2.character)
								game.player2.palette = (byte) (game.
									player1.palette ^ 1);
							game.player1Name = names[game.player1.character];
							game.player2Name = names[game.player2.character];
							if (game.versusMode == 0) {
								if (game.player2.palette == 0)
									game.setSpriteImage(game.selectSprites[
										1],
											game.portraitIds[
												game.
												cursor][
												0],
											0);
								else
									game.setSpriteImage(game.selectSprites[
										1],
											game.portraitIds[
												game.
												cursor][
												1],
											0);
							}
							game.startFade(2, 20);
							game.menuStep++;
						}
					}
					break;
				// Waits for fadeState −1 before handing over to state 2 for battle setup.
				case 5:
					if (game.fadeState == -1) {
						game.clearSpriteFlags(game.menuSprites[0], 2);
						game.clearSpriteFlags(game.menuSprites[15], 2);
						game.cursor = 0;
						game.menuState = 2;
						game.menuStep = 0;
						return;
					}
					break;
				}
				// From step 3 on, both names are drawn; the right one follows the cursor, so
				// during the roulette it shows the current highlight.
				if (game.menuStep >= 3) {
					game.drawShadowText(48 * game.screenWidth / 240 - game.textWidth(names[game.player1.character],
						0, names[game.player1.character].length(), 1) / 2, 44 *
						game.screenHeight / 240, 0x00ff6020, 0, names[game.player1.character],
						0);
					game.drawShadowText(game.screenWidth - 48 * game.screenWidth / 240 - game.textWidth(names[
						game.cursor], 0, names[game.cursor].length(), 1) / 2,
						44 * game.screenHeight / 240, 0x00ff6020, 0, names[game.cursor],
						0);
				}
				// Each fighter marked exactly 1 in defeated gets a red drawText call with null
				// text at its grid slot, except player 1's fighter and, in versus, player 2's.
				for (int i = 0; i < 12; i++)
					if (game.player1.character != i && game.defeated[i] == 1 && (game.versusMode
						== 0 || game.player2.character != i))
						game.drawText(game.gridPositions[i][0], game.gridPositions[i][1],
							0x00ff0000, null, 2);
				game.drawText(0, 14 * game.screenHeight / 240, 0x00ffffff, game.texts[12], 10);
				// The grey box starts 11 pixels left of and 13 above slot 0 and spans 122 × 50
				// across the grid; the 22 × 26 red box marks the cursor's slot with the same
				// offset.
				game.fillBox(game.gridPositions[0][0] - 10 - 1, game.gridPositions[0][1] - 12 - 1, 122,
					50, 0x00a0a0a0);
				game.fillBox(game.gridPositions[game.cursor][0] - 10 - 1,
					game.gridPositions[game.cursor][1] - 12 - 1, 22, 26, 0x00ff0000);
				break;
			// Battle start: battleStep is reset and startBattle is called on each call while this
			// state lasts.
			case 5:
				game.battleStep = 0;
				game.startBattle();
				break;
			// Records show four fighters per page over three pages. The first call creates the
			// corner icon from menuImages[16], set to a 9 × 9 frame grid and shown at frame 2.
			// Even menuSteps create the four row icons; odd menuSteps draw names and scores and
			// wait for keys.
			case 6:
				if (!game.recordsReady) {
					game.menuStep = 0;
					if (!game.leftLabel.equals(game.texts[1])) {
						game.setCommandListener(null);
						game.leftLabel = game.texts[1];
						game.rightLabel = "";
						game.labelsChanged = true;
						game.setSoftkeys(game.leftLabel, game.rightLabel);
					}
					game.iconSprites = new int[1];
					game.setImageGrid(game.menuImages[16], 9, 9);
					game.iconSprites[0] = game.createSprite(game.menuImages[16]);
					game.setSpritePosition(game.iconSprites[0], game.screenWidth - 10, game.screenHeight - 6);
					game.setSpriteFrame(game.iconSprites[0], 2);
					game.setSpriteFlags(game.iconSprites[0], 2);
					game.recordsReady = true;
				}
				game.drawShadowText(0, 24 * game.screenHeight / 240, 0x00ffffff, 0x00808080,
					game.texts[287], 10);
				// Row spacing, 54 on a 240-high screen; icons and text rows sit at multiples of
				// it.
				int height = 54 * game.screenHeight / 240;
				switch (game.menuStep) {
				default:
					break;
				case 0:
					game.recordIconFourth = game.recordIconThird = game.recordIconSecond = game.recordIconFirst = 0;
					int bx = 215 * game.screenWidth / 240;
					int by = 47 * game.screenHeight / 240;
					game.recordIconFirst = game.createSprite(game.menuImages[1]);
					game.setSpritePosition(game.recordIconFirst, bx, by);
					game.recordIconSecond = game.createSprite(game.menuImages[5]);
					game.setSpritePosition(game.recordIconSecond, bx, by + height);
					game.recordIconThird = game.createSprite(game.menuImages[6]);
					game.setSpritePosition(game.recordIconThird, bx, by + (height << 1));
					game.recordIconFourth = game.createSprite(game.menuImages[4]);
					game.setSpritePosition(game.recordIconFourth, bx, by + (height * 3));
					game.menuStep++;
					break;
				case 1:
					int nameX = 16 * game.screenWidth / 240;
					int scoreX = 180 * game.screenWidth / 240;
					int y = 55 * game.screenHeight / 240;
					game.drawText(nameX, y, 0x00ff0000, "RYU", 0);
					int sc = 0;
					// Each score is four bytes of highScores, most significant first, starting at
					// 4 × the fighter's number in names: RYU (0) uses bytes 0–3 and KEN (4) uses
					// 16–19. Bytes 0, 0, 0x27, 0x10 give 10000.
					sc |= (game.highScores[0] & 255) << 24;
					sc |= (game.highScores[1] & 255) << 16;
					sc |= (game.highScores[2] & 255) << 8;
					sc |= game.highScores[3] & 255;
					game.drawText(scoreX, y, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + height, 0x00ff0000, "KEN", 0);
					sc = 0;
					sc |= (game.highScores[16] & 255) << 24;
					sc |= (game.highScores[17] & 255) << 16;
					sc |= (game.highScores[18] & 255) << 8;
					sc |= game.highScores[19] & 255;
					game.drawText(scoreX, y + height, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height << 1), 0x00ff0000, "CHUN LI", 0);
					sc = 0;
					sc |= (game.highScores[20] & 255) << 24;
					sc |= (game.highScores[21] & 255) << 16;
					sc |= (game.highScores[22] & 255) << 8;
					sc |= game.highScores[23] & 255;
					game.drawText(scoreX, y + (height << 1), 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height * 3), 0x00ff0000, "GUILE", 0);
					sc = 0;
					sc |= (game.highScores[12] & 255) << 24;
					sc |= (game.highScores[13] & 255) << 16;
					sc |= (game.highScores[14] & 255) << 8;
					sc |= game.highScores[15] & 255;
					game.drawText(scoreX, y + (height * 3), 0x00ffffff, "" + sc, 5);
					// Mask 131072 returns to the title menu, releasing this page's four icons and
					// the corner icon; mask 262144 releases the icons and moves on to the next
					// page.
					if (game.keyTriggered(131072) != 0) {
						game.menuStep = 0;
						game.menuState = 1;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
						game.setSpriteOffset(game.menuSprites[0], 0, 0);
						game.setSpritePosition(game.menuSprites[0], 0, 0);
						game.setSpriteFlags(game.menuSprites[0], 2);
						game.clearSpriteFlags(game.iconSprites[0], 2);
						game.releaseSprite(game.iconSprites[0]);
						game.iconSprites = null;
						if (!game.leftLabel.equals("")) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[0];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
					} else if (game.keyTriggered(262144) != 0) {
						game.menuStep++;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
					}
					break;
				case 2:
					game.recordIconFourth = game.recordIconThird = game.recordIconSecond = game.recordIconFirst = 0;
					bx = 215 * game.screenWidth / 240;
					by = 47 * game.screenHeight / 240;
					game.recordIconFirst = game.createSprite(game.menuImages[8]);
					game.setSpritePosition(game.recordIconFirst, bx, by);
					game.recordIconSecond = game.createSprite(game.menuImages[3]);
					game.setSpritePosition(game.recordIconSecond, bx, by + height);
					game.recordIconThird = game.createSprite(game.menuImages[2]);
					game.setSpritePosition(game.recordIconThird, bx, by + (height << 1));
					game.recordIconFourth = game.createSprite(game.menuImages[7]);
					game.setSpritePosition(game.recordIconFourth, bx, by + (height * 3));
					game.menuStep++;
					break;
				case 3:
					nameX = 16 * game.screenWidth / 240;
					scoreX = 180 * game.screenWidth / 240;
					y = 55 * game.screenHeight / 240;
					game.drawText(nameX, y, 0x00ff0000, "DHALSIM", 0);
					sc = 0;
					sc |= (game.highScores[28] & 255) << 24;
					sc |= (game.highScores[29] & 255) << 16;
					sc |= (game.highScores[30] & 255) << 8;
					sc |= game.highScores[31] & 255;
					game.drawText(scoreX, y, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + height, 0x00ff0000, "BLANKA", 0);
					sc = 0;
					sc |= (game.highScores[8] & 255) << 24;
					sc |= (game.highScores[9] & 255) << 16;
					sc |= (game.highScores[10] & 255) << 8;
					sc |= game.highScores[11] & 255;
					game.drawText(scoreX, y + height, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height << 1), 0x00ff0000, "E.HONDA", 0);
					sc = 0;
					sc |= (game.highScores[4] & 255) << 24;
					sc |= (game.highScores[5] & 255) << 16;
					sc |= (game.highScores[6] & 255) << 8;
					sc |= game.highScores[7] & 255;
					game.drawText(scoreX, y + (height << 1), 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height * 3), 0x00ff0000, "ZANGIEF", 0);
					sc = 0;
					sc |= (game.highScores[24] & 255) << 24;
					sc |= (game.highScores[25] & 255) << 16;
					sc |= (game.highScores[26] & 255) << 8;
					sc |= game.highScores[27] & 255;
					game.drawText(scoreX, y + (height * 3), 0x00ffffff, "" + sc, 5);
					// Here 262144 is tested first, so a call with both masks turns the page
					// instead of leaving.
					if (game.keyTriggered(262144) != 0) {
						game.menuStep++;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
					} else if (game.keyTriggered(131072) != 0) {
						game.menuStep = 0;
						game.menuState = 1;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
						game.setSpriteOffset(game.menuSprites[0], 0, 0);
						game.setSpritePosition(game.menuSprites[0], 0, 0);
						game.setSpriteFlags(game.menuSprites[0], 2);
						game.clearSpriteFlags(game.iconSprites[0], 2);
						game.releaseSprite(game.iconSprites[0]);
						game.iconSprites = null;
						if (!game.leftLabel.equals("")) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[0];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
					}
					break;
				case 4:
					game.recordIconFourth = game.recordIconThird = game.recordIconSecond = game.recordIconFirst = 0;
					bx = 215 * game.screenWidth / 240;
					by = 47 * game.screenHeight / 240;
					game.recordIconFirst = game.createSprite(game.menuImages[11]);
					game.setSpritePosition(game.recordIconFirst, bx, by);
					game.recordIconSecond = game.createSprite(game.menuImages[12]);
					game.setSpritePosition(game.recordIconSecond, bx, by + height);
					game.recordIconThird = game.createSprite(game.menuImages[10]);
					game.setSpritePosition(game.recordIconThird, bx, by + (height << 1));
					game.recordIconFourth = game.createSprite(game.menuImages[9]);
					game.setSpritePosition(game.recordIconFourth, bx, by + (height * 3));
					game.menuStep++;
					break;
				case 5:
					nameX = 16 * game.screenWidth / 240;
					scoreX = 180 * game.screenWidth / 240;
					y = 55 * game.screenHeight / 240;
					game.drawText(nameX, y, 0x00ff0000, "BALROG", 0);
					sc = 0;
					sc |= (game.highScores[40] & 255) << 24;
					sc |= (game.highScores[41] & 255) << 16;
					sc |= (game.highScores[42] & 255) << 8;
					sc |= game.highScores[43] & 255;
					game.drawText(scoreX, y, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + height, 0x00ff0000, "VEGA", 0);
					sc = 0;
					sc |= (game.highScores[44] & 255) << 24;
					sc |= (game.highScores[45] & 255) << 16;
					sc |= (game.highScores[46] & 255) << 8;
					sc |= game.highScores[47] & 255;
					game.drawText(scoreX, y + height, 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height << 1), 0x00ff0000, "SAGAT", 0);
					sc = 0;
					sc |= (game.highScores[36] & 255) << 24;
					sc |= (game.highScores[37] & 255) << 16;
					sc |= (game.highScores[38] & 255) << 8;
					sc |= game.highScores[39] & 255;
					game.drawText(scoreX, y + (height << 1), 0x00ffffff, "" + sc, 5);
					game.drawText(nameX, y + (height * 3), 0x00ff0000, "M.BISON", 0);
					sc = 0;
					sc |= (game.highScores[32] & 255) << 24;
					sc |= (game.highScores[33] & 255) << 16;
					sc |= (game.highScores[34] & 255) << 8;
					sc |= game.highScores[35] & 255;
					game.drawText(scoreX, y + (height * 3), 0x00ffffff, "" + sc, 5);
					// The last page wraps to menuStep 0, which rebuilds the first page's icons.
					if (game.keyTriggered(262144) != 0) {
						game.menuStep = 0;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
					} else if (game.keyTriggered(131072) != 0) {
						game.menuStep = 0;
						game.menuState = 1;
						game.releaseSprite(game.recordIconFirst);
						game.releaseSprite(game.recordIconSecond);
						game.releaseSprite(game.recordIconThird);
						game.releaseSprite(game.recordIconFourth);
						game.setSpriteOffset(game.menuSprites[0], 0, 0);
						game.setSpritePosition(game.menuSprites[0], 0, 0);
						game.setSpriteFlags(game.menuSprites[0], 2);
						game.clearSpriteFlags(game.iconSprites[0], 2);
						game.releaseSprite(game.iconSprites[0]);
						game.iconSprites = null;
						if (!game.leftLabel.equals("")) {
							game.setCommandListener(null);
							game.leftLabel = game.texts[0];
							game.rightLabel = "";
							game.labelsChanged = true;
							game.setSoftkeys(game.leftLabel, game.rightLabel);
						}
					}
					break;
				}
				break;
			case 7:
				updateStory();
				break;
			}
		} catch (Throwable t) {}
	}

	/**
	 * Draws help page game.countdown: a title, the page heading from pageTitles through
	 * pageTitleIndices, and pageLineCounts lines, each made of a heading and a body line. Icon
	 * sprites are placed in gaps of the body text, and a footer closes the page. Mask 131072
	 * leaves: cursor takes the page number, optionStep becomes 7 and flags 4098 are cleared on
	 * iconSprites 0 to 6.
	 */
	public static void drawHelpPage()
	{
		if (integrityKey8 != IntegrityTable.keys[8]) {
			return;
		}
		if (!game.leftLabel.equals(game.texts[3])) {
			game.setCommandListener(null);
			game.leftLabel = game.texts[3];
			game.rightLabel = "";
			game.labelsChanged = true;
			game.setSoftkeys(game.leftLabel, game.rightLabel);
		}
		if (game.keyTriggered(131072) != 0) {
			game.cursor = game.countdown;
			game.countdown = 0;
			game.optionStep = 7;
			for (int i = 0; i < 7; i++)
				game.clearSpriteFlags(game.iconSprites[i], 4098);
			return;
		}
		game.drawText(0, 16 * game.screenHeight / 240, 0x00ffffff, game.texts[124], 10);
		game.drawText(0, 40 * game.screenHeight / 240, 0x00ffff00, game.pageTitles[game.pageTitleIndices[
			game.countdown]], 10);
		// Index of page p's first body line; body line i is texts[bodyStarts[p] + i].
		int[] bodyStarts =
			{ 71, 74, 76, 78, 80, 82, 84,
				86, 89, 92, 95 };
		// icon frame pairs per page line; 8 means the line has no icons
		byte[] iconFrames =
			{ 3, 2, 2, 3, 3, 0, 8, 8, 0,
				2, 8, 8, 8, 8, 0, 2, 8, 8,
				8, 8, 3, 1, 8, 8, 0, 2, 3,
				1, 8, 8, 3, 2, 0, 2, 8, 8,
				3, 1, 8, 8, 8, 8, 0, 2, 0,
				2, 8, 8, 3, 1, 3, 1, 0, 2,
				3, 2, 3, 2, 2, 3, 0, 2, 0,
				2, 3, 1 };
		int[] gapXs = new int[2];
		int[] iconXs = new int[2];
		for (int i = 0; i < game.pageLineCounts[game.countdown]; i++) {
			game.drawText(24 * game.screenWidth / 240, 76 * game.screenHeight / 240 + 44 * i, 0x00ffffff,
				game.texts[game.pageTextStarts[game.countdown] + i], 0);
			game.drawText(12 * game.screenWidth / 240, 76 * game.screenHeight / 240 + 44 * i + 20,
				0x00ffffff, game.texts[bodyStarts[game.countdown] + i], 1);
			// Two icon frames per line and three lines per page. For example page 2, line 1 uses
			// iconFrames[14] and iconFrames[15].
			int frameIndex = (game.countdown * 3 << 1) + (i << 1);
			if (iconFrames[frameIndex] != 8) {
				gapXs[0] = gapXs[1] = 0;
				int cnt = 0;
				// icons go where a word follows a double space in the line
				for (int k = 2; k < game.texts[bodyStarts[game.countdown] + i].length(); k++) {
					// A gap is any position k whose character is not a space while the two before
					// it are. Its x is the margin 12 × width / 240, plus half the free width
					// around the centred line, plus the width of the text before k − 1, less 5.
					// gapXs has room for two gaps.
					if (!game.texts[bodyStarts[game.countdown] + i].regionMatches(true, k, " ",
						0, 1) && game.texts[bodyStarts[game.countdown] + i].regionMatches(
						true, k - 2, "  ", 0, 2)) {
						gapXs[cnt] = 12 * game.screenWidth / 240;
						gapXs[cnt] += (game.screenWidth - game.textWidth(game.texts[bodyStarts[game.countdown] + i],
							0, game.texts[bodyStarts[game.countdown] + i].length(), 1)) / 2;
						gapXs[cnt] += game.textWidth(game.texts[bodyStarts[game.countdown] + i], 0, k - 1,
							1) - 9 + 4;
						cnt++;
					}
				}
				iconXs[0] = gapXs[0];
				iconXs[1] = gapXs[1];
				// On pages 0 and 5 to 10, both icons share the first gap, the first one 9 pixels
				// to its left; other pages use one gap per icon.
				if (game.countdown == 0 || game.countdown == 5 || game.countdown == 6 ||
					game.countdown == 7 || game.countdown == 8 || game.countdown == 9 || game.countdown ==
					10) {
					iconXs[0] = gapXs[0] - 1 - 8;
					iconXs[1] = gapXs[0];
				}
				// Icons sit 5 pixels right of their x and 10 pixels below the line's reference y
				// of 75 × height / 240 + 44i.
				game.setSpritePosition(game.iconSprites[i << 1], iconXs[0] + 5, 75 * game.screenHeight / 240 +
					10 + 44 * i);
				game.setSpriteFrame(game.iconSprites[i << 1], iconFrames[frameIndex]);
				game.setSpriteFlags(game.iconSprites[i << 1], 4096 + 2);
				game.setSpritePosition(game.iconSprites[(i << 1) + 1], iconXs[1] + 5, 75 * game.screenHeight / 240 +
					10 + 44 * i);
				game.setSpriteFrame(game.iconSprites[(i << 1) + 1], iconFrames[frameIndex + 1]);
				game.setSpriteFlags(game.iconSprites[(i << 1) + 1], 4096 + 2);
				// Page 8's second line also gets a third icon, sprite 6 at frame 0, at its second
				// gap.
				if (game.countdown == 8 && i == 1) {
					game.setSpritePosition(game.iconSprites[6], gapXs[1] + 5, 75 * game.screenHeight / 240 +
						10 + 44);
					game.setSpriteFrame(game.iconSprites[6], 0);
					game.setSpriteFlags(game.iconSprites[6], 4096 + 2);
				}
			}
		}
		// The footer text sits 20 pixels above the bottom edge.
		game.drawText(0, game.screenHeight - 20, 0x00ffffff, game.texts[117], 1);
	}

	/**
	 * Draws the two choices texts[15] and texts[16]. index 0 shows the first in white and the
	 * second in grey; any other index reverses them. Each is drawn over a black copy one pixel
	 * left and one down. The pointer is menuSprites[14] moved to the chosen row, or ">>" text when
	 * menuSprites is null.
	 */
	public static void drawConfirmChoice(int index)
	{
		if (integrityKey13 != IntegrityTable.keys[13]) {
			return;
		}
		try {
			if (index == 0) {
				game.drawText(game.screenWidth / 2 - 21, 106 * game.screenHeight / 240, 0, game.texts[15], 10);
				game.drawText(game.screenWidth / 2 - 21, 120 * game.screenHeight / 240, 0, game.texts[16], 10);
				game.drawText(game.screenWidth / 2 - 20, 105 * game.screenHeight / 240, 0x00ffffff,
					game.texts[15], 10);
				game.drawText(game.screenWidth / 2 - 20, 119 * game.screenHeight / 240, 0x00808080,
					game.texts[16], 10);
			} else {
				game.drawText(game.screenWidth / 2 - 21, 106 * game.screenHeight / 240, 0, game.texts[15], 10);
				game.drawText(game.screenWidth / 2 - 21, 120 * game.screenHeight / 240, 0, game.texts[16], 10);
				game.drawText(game.screenWidth / 2 - 20, 105 * game.screenHeight / 240, 0x00808080,
					game.texts[15], 10);
				game.drawText(game.screenWidth / 2 - 20, 119 * game.screenHeight / 240, 0x00ffffff,
					game.texts[16], 10);
			}
			// Pointer y is the first row's 106 × height / 240, plus the row gap times index, plus
			// 2; on a 240-high screen, index 1 gives 106 + 14 + 2 = 122.
			if (game.menuSprites != null) {
				game.setSpriteFlags(game.menuSprites[14], 0x00000002);
				game.setSpritePosition(game.menuSprites[14], game.screenWidth / 2 - 22, 106 * game.screenHeight /
					240 + (120 * game.screenHeight / 240 - 106 * game.screenHeight / 240) * index + 1 +
					1);
			} else {
				// The text pointer moves 14 × height / 240 per index.
				game.drawText(-10 * game.screenWidth / 240, 105 * game.screenHeight / 240 + index * 14 * game.screenHeight / 240,
					0x00ffffff, ">>       ", 1);
			}
		} catch (Throwable t) {}
	}

	// Story scene: portraits and typed-out text pages for the current stage.
	private static void updateStory()
	{
		// Called by updateMenu on each call while menuState is 7; the switch advances phase, then
		// every call draws the portraits and the text revealed so far.
		if (integrityKey13 != IntegrityTable.keys[13]) {
			return;
		}
		switch (phase) {
		// Phase 0 starts fade 1 over 29 and loads portrait slot 0 from entry 2 × stage, or all
		// four slots from entries 16 to 19 for stages above 7, then waits in phase 3.
		case 0:
			frameTimer = 0;
			phase = 3;
			game.startFade(1, 29);
			if (stage > 7) {
				loadPortrait(8 << 1, 0);
				loadPortrait(8 << 1, 1);
				loadPortrait(8 << 1, 2);
				loadPortrait(8 << 1, 3);
				break;
			}
			loadPortrait(stage << 1, 0);
			break;
		case 1:
			// A page lasts 420 calls; on the last page, the closing prompt (phase 4) follows
			// instead of a page change.
			if (frameTimer == 420) {
				if (pageIndex == pageCounts[stage] - 1) {
					phase = 4;
					break;
				}
				// A page whose pagePortraits entry differs from the next one switches portrait with
				// a fade, except on stage 4, which switches at once.
				if (pagePortraits[stage][pageIndex] != pagePortraits[stage][pageIndex + 1]) {
					// Stage 4 changes portrait at once, loading entry 9 into slot 0 with no fade.
					if (stage == 4) {
						frameTimer = 0;
						phase = 1;
						pageIndex++;
						loadPortrait((stage << 1) + 1, 0);
						break;
					}
					// Otherwise the screen fades out, and phase 2 then turns the page and loads
					// the second portrait.
					phase = 2;
					game.startFade(2, 29);
					break;
				}
				// With the same portrait key, the page turns with the timer reset and no fade.
				frameTimer = 0;
				phase = 1;
				pageIndex++;
			}
			break;
		case 2:
			// Phase 2 acts once fadeState is −1. After the last page, it returns to the title menu
			// (menuState 1), releases all four portraits, starts fade 1 over 176 and calls
			// resetAfterEnding. Otherwise the next page fades in through phase 3, and stages below
			// 8 load entry 2 × stage + 1 into slot 0.
			if (game.fadeState == -1) if (pageIndex == pageCounts[stage] - 1) {
				game.cursor = 0;
				game.countdown = 0;
				game.menuState = 1;
				for (int i = 0; i < 4; i++) {
					game.releaseSprite(portraitHandles[i]);
					portraitHandles[i] = -1;
				}
				game.startFade(1, 176);
				game.resetAfterEnding();
				game.redrawRequested = true;
				game.loadTicks = 0;
			} else {
				frameTimer = 0;
				phase = 3;
				game.startFade(1, 29);
				pageIndex++;
				if (stage < 8) loadPortrait(
					(stage << 1) + 1, 0);
			}
			break;
		// Phase 3 waits for fadeState 0, then shows the page from a zero timer.
		case 3:
			if (game.fadeState == 0) {
				frameTimer = 0;
				phase = 1;
			}
			break;
		// The closing prompt ends on mask 65536 or after 500 calls, fading out through phase 2.
		case 4:
			if (game.keyTriggered(65536) != 0 || frameTimer == 500) {
				phase = 2;
				game.startFade(2, 29);
			}
			break;
		default:
			break;
		}
		// The timer advances after the switch, so a phase that just reset it draws with frameTimer
		// at 1.
		frameTimer++;
		game.fillBox(0, 0, game.screenWidth, game.screenHeight, 0);
		if (stage > 7) {
			// Stage s above 7 reads slotOrder from (s − 8) × 4. Stage 10 uses entries 8 to 11 (1,
			// 2, 0, 3), so portrait slot 1 goes to (88, 28) and slot 3 to (88, 76).
			int offset = (stage - 8) << 2;
			for (int i = 0; i < 4; i++) {
				game.setSpritePosition(portraitHandles[slotOrder[offset + i]],
					slotPositions[i << 1], slotPositions[(i << 1) + 1]);
				game.setSpriteFlags(portraitHandles[slotOrder[offset + i]], 2);
			}
		} else {
			// Stages below 8 show one portrait at the unscaled position (88, 58).
			game.setSpritePosition(portraitHandles[0], 88, 58);
			game.setSpriteFlags(portraitHandles[0], 2);
		}
		if (phase == 4) game.drawShadowText(0, game.screenHeight / 3, 0x000044aa,
			0, game.texts[288], 4);
		int textX = 3;
		// Eight lines, 11 pixels apart, start at 71% of the screen height less 25; on a 240-high
		// screen that is 170 − 25 = 145.
		int textY = 71 * game.screenHeight / 100 - 25;
		if (phase == 1 || phase == 2 || phase == 4) {
			// reveal one character every two frames
			int charsLeft = frameTimer / 2;
			for (int i = 0; i < 8; i++) {
				String line = game.texts[textOffsets[stage] + (pageIndex << 3) + i];
				int lineLen = line.length();
				// The strict test sends a line exactly as long as the budget through substring,
				// which draws it whole and sets the budget to zero.
				if (lineLen < charsLeft) {
					charsLeft -= lineLen;
					game.drawText(textX, textY + i * (9 + 2), 0x00ffffff, line, 0);
				} else {
					game.drawText(textX, textY + i * (9 + 2), 0x00ffffff, line
						.substring(0, charsLeft), 0);
					charsLeft = 0;
				}
			}
		}
		// The story screen runs with both softkey labels empty.
		if (!game.leftLabel.equals("")) {
			game.setCommandListener(null);
			game.leftLabel = "";
			game.rightLabel = "";
			game.labelsChanged = true;
			game.setSoftkeys(game.leftLabel, game.rightLabel);
		}
	}

	/**
	 * Loads imageFileNames[offset + slot] into image slot 1 + slot and makes a sprite for it in
	 * portraitHandles[slot]; offset 16 with slot 2 loads entry 18 into image slot 3. The old
	 * sprite is released and the old image dropped before the new one loads. A failure before
	 * createSprite is swallowed and leaves the slot at −1.
	 */
	private static void loadPortrait(int offset, int slot)
	{
		if (integrityKey11 != IntegrityTable.keys[11]) {
			return;
		}
		try {
			if (portraitHandles[slot] != -1) {
				game.releaseSprite(portraitHandles[slot]);
				portraitHandles[slot] = -1;
			}
			int idx = 1 + slot;
			game.imageFlags[idx] |= 1;
			// Clearing the reference and collecting before createImage lets the old portrait's
			// memory be reclaimed before the new one is decoded.
			game.images[idx] = null;
			System.gc();
			game.images[idx] = Image.createImage("/" + imageFileNames[offset + slot]);
			game.imageIds[idx] = -1;
			game.imageColumns[idx] = 1;
			game.imageRows[idx] = 1;
			// The size is taken from the decoded image, which is treated as a single frame, one
			// column by one row.
			game.imageWidths[idx] = game.images[idx].getWidth();
			game.imageHeights[idx] = game.images[idx].getHeight();
			portraitHandles[slot] = game.createSprite(idx);
			game.setSpriteImage(portraitHandles[slot], idx, 0);
		} catch (Throwable t) {}
	}

}
