/*
 * Runs a word-guessing game on a Java ME canvas. The player uncovers the cells of a hidden word by
 * choosing keys on an on-screen keyboard, and six sprite animations play out as misses use up the
 * six tries in remaining. Around the game sit the menus, the score count-up, the achievements and
 * the saved progress. All state lives in static fields shared by every method, and screenState
 * decides what update, paintGame, onKey, onMenuKey and onPointer do, so a round is a chain of
 * numbered states that update steps through frame by frame. Resources arrive through the numbered
 * steps of loadMenuStep and loadStep, and both must have run before beginRound, because layout and
 * painting index the fonts, images and sprite tables those steps fill. Progress is read once by
 * the constructor and written in seventeen numbered chunks through saveStep or loadMenuStep, in
 * the same field order that loadSaveData reads it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that runs the word-guessing game together with its menus and saved progress.
 */
public final class WordGameScreen extends GameScreen {

	/**
	 * Number of save chunks written so far in the current save. saveStep raises it by one per
	 * call, and the loading screen in paintGame shows chunkCounter * 100 / 18 as its percentage,
	 * so 9 chunks show 50.
	 */
	private static int chunkCounter;
	/**
	 * Screen that state 110 switches to once the loading flag is set and saveStep has passed chunk
	 * 17. It is 26 after a finished round and 107 after the achievement pages.
	 */
	private static int pendingState;
	private static Image[] frameImages;
	/**
	 * Frame (0 to 4) and millisecond clock of the wrong-guess animation from frameImages; state 92
	 * advances one frame per 100 ms.
	 */
	private static int frameIndex;
	private static int frameTimer;
	/**
	 * Seven images of the right-guess mark. Frames 0 to 6 play over 700 ms in state 91, and image
	 * 6 stays on a solved key afterwards.
	 */
	private static Image[] markImages;
	private static int markFrame;
	private static int markTimer;
	/**
	 * Six blink frames of the hint highlight, indexed by blinkFrame while hintPhase is 3.
	 */
	private static Image[] cursorImages;
	private static int blinkFrame;
	/**
	 * Countdown in ms before the next hint, or -1 right after the player chose a letter. In
	 * hintPhase 3 the same field counts up as the blink clock.
	 */
	private static int delayLeft;
	/**
	 * Keyboard key the hint points at, or -1 when a new one must be picked.
	 */
	private static int hintIndex;
	/**
	 * Hint cycle: 0 off, 1 schedule, 2 count down, 3 blink. beginRound enables it only when
	 * difficultyLevel is below 2.
	 */
	private static int hintPhase;
	/**
	 * Hints scheduled so far. It starts at -1 and rises each time the player chooses a letter,
	 * which doubles the wait: 5000, then 10000, then 20000 ms. At 3 the hints stop.
	 */
	private static int hintCount;
	/**
	 * Set by skipScoreCount so the count-up page jumps straight to its final rows.
	 */
	private static boolean pageDone;
	/**
	 * Step of the score count-up on page 26: 0 start, 1 next bucket, 2 counting, 3 pause, 4
	 * finished.
	 */
	private static int pageStep;
	/**
	 * Step that follows the 1500 ms pause of step 3.
	 */
	private static int pageNext;
	/**
	 * Four point buckets of a round: 5 per right guess, 10 per streak bonus, 20 for a solved word
	 * and 20 more when no try was lost. The result page counts them down into totalScore.
	 */
	private static int[] scoreParts;
	/**
	 * Bucket of scoreParts being counted, -1 before the first.
	 */
	private static int partIndex;
	/**
	 * Time shown on the result row, with a leading space, built by buildResultScreen.
	 */
	private static String timeText;
	/**
	 * Keyboard key whose right or wrong animation is playing, -1 when none; paintKeyMark animates
	 * only this key.
	 */
	private static int activeSlot;
	/**
	 * Three pieces drawn behind the moving rope head and over the rope animation in state 91.
	 */
	private static Image[] pointerImages;
	/**
	 * Five flash frames drawn on a cell that has just been uncovered.
	 */
	private static Image[] markerImages;
	/**
	 * Clock, frame, flag and cell of the uncover flash; updateRope plays five 100 ms frames.
	 */
	private static int flashTimer;
	private static int flashFrame;
	private static boolean flashing;
	private static int flashIndex;
	/**
	 * Sprite set handle from loadSprite, -1 while not loaded. States 94 and 95 play row 5 -
	 * remaining of it.
	 */
	private static int buttonSet = -1;
	/**
	 * Animation slot of that buttonSet animation, which paintGame checks in state 95.
	 */
	private static int spriteRef;
	/**
	 * Position of the buttonSet animation, 21 pixels up and left of baseX and baseY.
	 */
	private static int spawnX;
	private static int spawnY;
	/**
	 * Sprite set handle of the rope. Its image 0 is the head drawn while dragging, and each
	 * reached cell plays the row given by that cell's cellPoints.
	 */
	private static int ropeSet = -1;
	/**
	 * Animation slot of the rope animation at the current cell, -1 right after startRope.
	 */
	private static int activeIndex;
	/**
	 * Six sprite set handles whose animations start at firstSlot; part p uses slot firstSlot + p.
	 */
	private static int[] slotIds;
	/**
	 * Where the six part animations are drawn, copied from figureX and figureY in beginRound.
	 */
	private static int baseX;
	private static int baseY;
	/**
	 * Slot of the first of the six consecutive part animations spawned in beginRound.
	 */
	private static int firstSlot;
	/**
	 * Set during a lost try so paintGame already counts the just-lost part; state 96 clears it.
	 */
	private static boolean filled;
	/**
	 * Keyboard characters from text 451, with text 458 appended while custom words are edited.
	 */
	private static String alphabet;
	private static int letterCount;
	/**
	 * Characters a custom word may contain, loaded once from text 452; an allowedLength of -1
	 * means not loaded yet.
	 */
	private static String allowedLetters;
	private static int allowedLength = -1;
	/**
	 * Word of the round, upper case and trimmed. While custom words are edited it is the text
	 * being typed.
	 */
	private static String currentWord;
	/**
	 * Centre of each keyboard key in unscrolled coordinates; painting adds scrollCur.
	 */
	private static int[] letterX;
	private static int[] letterY;
	/**
	 * Centre of each word cell, filled by layoutWord.
	 */
	private static int[] cellX;
	private static int[] cellY;
	/**
	 * The 200 text ids of one word bank, read by pickWord and dropped once the word is chosen.
	 */
	private static int[] chunkData;
	/**
	 * Per keyboard key: 0 not tried, 1 right, 2 wrong. Keys not at 0 cannot be chosen again.
	 */
	private static int[] solvedState;
	/**
	 * Per word cell: true once its character is shown.
	 */
	private static boolean[] tileDone;
	/**
	 * Right guesses in a row. A miss in state 92 resets it, and the streak bonus needs it above 0.
	 */
	private static int streakCount;
	private static int bannerTextId;
	/**
	 * Clock of the count-up; one point moves every 75 ms.
	 */
	private static int countTimer;
	/**
	 * One-character strings of alphabet, one per key.
	 */
	private static String[] letters;
	private static String[] cellLetters;
	private static String[] savedLetters;
	/**
	 * Five letter groups from texts 453 to 457. The first character of a group is the key that any
	 * other character of that group maps to.
	 */
	private static String groupOne;
	private static String[] groupOneChars;
	private static String groupTwo;
	private static String[] groupTwoChars;
	private static String groupThree;
	private static String[] groupThreeChars;
	private static String groupFour;
	private static String[] groupFourChars;
	private static String groupFive;
	private static String[] groupFiveChars;
	/**
	 * Keyboard key of each cell. The value letterCount marks a character with no key; such a cell
	 * is shown from the start and never has to be guessed.
	 */
	private static int[] cellIndex;
	/**
	 * Per-cell value from letterPoints, found through the cell character's position in
	 * letterOrder. It selects the row of the rope animation played on that cell.
	 */
	private static int[] cellPoints;
	/**
	 * Characters in the order of letterPoints. A character not found here leaves its cell's value
	 * at 0.
	 */
	private static String letterOrder = "A\u00c3\u00c2\u00c1\u00c0\u00c4??B\u00dfCGO\u00d4\u00d3\u00d2\u00d5\u00d6Q\u00c7????DEF??HI\u00cd\u00cc\u00ce\u00cfJLMN\u00d1RSTU\u00d9\u00da\u00dc\u00dbVWXY?Z??";
	/**
	 * One value per position of letterOrder; it needs at least as many entries as letterOrder has
	 * characters, because the lookup indexes it by that position.
	 */
	private static int[] letterPoints = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 4, 4,
			5, 6, 6, 6, 6, 6, 7, 8, 9, 10, 10, 11, 12, 13, 14, 14, 14, 14, 14, 15, 16, 17, 18, 18, 19, 20, 21};
	/**
	 * 1000 flags, 200 per word bank, marking words already played. pickWord skips them and clears
	 * a difficulty range once all of it has been used.
	 */
	private static boolean[] usedSlots;
	/**
	 * Index of the current word: into usedSlots for bank words (bank * 200 + entry), or into
	 * wordList and slotLetters for custom words.
	 */
	private static int wordIndex;
	/**
	 * The 50 custom words, ten per group; empty ones hold text 440.
	 */
	private static String[] wordList;
	/**
	 * Per group, which of its ten custom words plays next; -1 until the group is first played.
	 */
	private static int[] slotRounds;
	// -4 marks an empty custom word slot
	private static int[] slotLetters;
	/**
	 * Custom word sub-mode: 41 plays the custom words, 42 edits them, -1 for neither.
	 */
	private static int puzzleType;
	/**
	 * Chosen custom word group (0 to 4) and level (0 to 9).
	 */
	private static int groupIndex;
	private static int levelIndex;
	/**
	 * Fixed high score values, parsed from texts 500 to 508 for the nine table rows.
	 */
	private static int[] scoreTable;
	private static Image[] tokenImages;
	/**
	 * 0 for the normal token, 1 for the bouncing token after a right guess.
	 */
	private static int tokenState;
	/**
	 * Bounce offset in 8.8 fixed point, between minus a quarter of the token height and 0.
	 */
	private static int tokenOffset;
	private static int tokenVelocity;
	/**
	 * Index of the keyboard key under the cursor, or of the word cell while state 8 picks a cell.
	 */
	private static int cursorIndex;
	private static Image selectImage;
	/**
	 * Cells the rope visits, in order; pathStep is the next one, and -1 means there is no rope.
	 */
	private static int[] pathCells;
	private static int pathStep;
	/**
	 * Which of the two challenge players is taking a turn, 0 or 1.
	 */
	private static int challengeIndex;
	/**
	 * Per challenge player: whether the word was solved, and the seconds it took.
	 */
	private static boolean[] challengeWon;
	private static int[] challengeTime;
	/**
	 * 0 to 2. Selects the range of a word bank: entries 0-49, 50-149 or 150-199.
	 */
	private static int difficultyLevel;
	/**
	 * Wins and losses in a row, in modes 0 and 2; each resets the other.
	 */
	private static int winStreak;
	private static int lossStreak;
	/**
	 * Counts the first lost try of a cell picked in state 8, so that such a pick takes two tries.
	 */
	private static int fillCount;
	private static int solvedTotal;
	/**
	 * Rewards already returned by nextReward, each given at most once.
	 */
	private static boolean perfectGiven;
	private static boolean solvedGiven;
	private static boolean topRankGiven;
	/**
	 * Bitmap fonts built in load step 12: smallFont for the word cells, letterFont for the keys.
	 */
	public static Command smallFont;
	public static Command letterFont;
	/**
	 * Screen to return to when the stats page closes.
	 */
	private static int savedState;
	private static int bestStreak;
	private static int winPercent;
	private static int gamesPlayed;
	private static int winsTotal;
	private static int bestWinStreak;
	private static int bestLossStreak;
	private static int playerOneWins;
	private static int playerTwoWins;
	private static int[] categoryWins;
	private static int[] modePlays;
	/**
	 * Achievements earned for good, and those found in this round and not yet shown.
	 */
	private static boolean[] achievementsEarned;
	private static boolean[] achievementsPending;
	/**
	 * Step of achievement page 27: 0 evaluate, 1 show the next pending one, 2 wait for the player.
	 */
	private static int statusStep;
	private static int statusIndex;
	/**
	 * Category of the previous flawless mode-0 win, and the number of flawless wins taken in
	 * category order, both for achievement 17.
	 */
	private static int lastSlot;
	private static int slotRun;
	/**
	 * The game field is painted only while this is true.
	 */
	private static boolean needsRedraw;
	private static Image[] spriteImages;
	private static Image[] tileImages;
	/**
	 * Points counted up so far on the result page.
	 */
	private int totalScore;
	private static int waitTimer;
	/**
	 * Time spent in the round on non-overlay screens. It is shown on the result page, and
	 * achievement 10 needs 20000 ms or less.
	 */
	private static int elapsedMillis;
	/**
	 * Time played against timeLimit; only modes 1 and 2 run this clock.
	 */
	private static int playMillis;
	private static int timeLimit;
	/**
	 * Current screen. Values below 86 also index menus, and update, painting and input all branch
	 * on it.
	 */
	public static int screenState;
	/**
	 * Screen (89 keys or 8 cells) that game menu 7 returns to.
	 */
	private static int returnScreen;
	/**
	 * Action id of the chosen category, 35 to 40; many per-category arrays are indexed by
	 * selectedItem - 35.
	 */
	private static int selectedItem;
	private static String selectedLabel;
	/**
	 * Per category. While false, modes 0 and 2 always give entry 0 of the bank instead of a random
	 * word.
	 */
	private static boolean[] earnedFlags;
	/**
	 * Per category: whether menu 2 lets it be chosen.
	 */
	private static boolean[] unlockedFlags;
	/**
	 * Per category, remaining * 100 / 6 of the last win, shown above the category menu.
	 */
	private static int[] pctResults;
	/**
	 * -1 none, 0 plain, 2 timed, 1 two players taking turns, 3 custom words, 4 the score table
	 * opened from the main menu.
	 */
	private static int gameMode;
	/**
	 * Tries left, 6 at the start. Each miss takes one, a picked cell takes two, the clock running
	 * out sets 0, and 0 loses the round.
	 */
	private static int remaining;
	/**
	 * True while a cell picked in state 8 is being paid for; the right-guess points and streak are
	 * skipped then.
	 */
	private static boolean firstPass = true;
	/**
	 * Key the cursor was on before cell picking started, put back by command 11.
	 */
	private static int savedCursor;
	private static Image backdropImage;
	private static int bgWidth;
	private static int bgHeight;
	/**
	 * True when the backdrop is smaller than the screen in either direction, so the area around it
	 * must be filled.
	 */
	public boolean hasSmallBackdrop;
	private static Image[] iconImages;
	private static int iconX;
	private static int iconY;
	private static int closeOffsetX;
	private static int closeOffsetY;
	private static int closeIndex;
	private static Image[] closeImages;
	/**
	 * Position in the scripted tutorial moves; in states 18, 20 and 22 it counts the steps that
	 * follow the one select.
	 */
	private static int tutorialStep;
	private static boolean inTutorial;
	/**
	 * Saved flag, true until the first tutorial has been finished; beginRound starts the tutorial
	 * while it is set.
	 */
	private static boolean tutorialPending;
	/**
	 * Saved total of points over all rounds, compared with scoreTable for the player's rank.
	 */
	private static int bonusPoints;
	/**
	 * Copies of the round taken by startTutorial and put back by endTutorial.
	 */
	private static int savedRemaining;
	private static int savedIndex;
	private static boolean[] savedTileDone;
	private static int[] savedCellX;
	private static int[] savedCellY;
	private static int[] savedCellIndex;
	private static String savedWord;
	private static int[] savedSolvedState;
	private static int[] savedCellPoints;
	private static int savedBestStreak;
	private static int savedStreakCount;
	/**
	 * Menus by screen number; with 86 entries, screens 86 and above have no menu.
	 */
	private static Menu[] menus;
	/**
	 * Set by the last menu building step; loadMenuStep then skips all steps that do not save.
	 */
	private static boolean exitPending;
	/**
	 * When true, the token follows the keyboard cursor and direction keys move it.
	 */
	private static boolean trackPointer;
	/**
	 * Drawn cursor position, which glides from cursorFrom to the target over 100 ms of
	 * cursorMoveTime.
	 */
	private static int cursorX;
	private static int cursorY;
	private static int cursorFromX;
	private static int cursorFromY;
	private static int cursorMoveTime;
	/**
	 * Rope head in 8.8 fixed point, moving from ropeFrom to ropeTo.
	 */
	private static int ropeX;
	private static int ropeY;
	private static int ropeFromX;
	private static int ropeFromY;
	private static int ropeToX;
	private static int ropeToY;
	/**
	 * True while the rope head travels between cells.
	 */
	private static boolean dragging;
	/**
	 * Vertical offset of a field taller than the screen: scrollTop shows its top, scrollMax its
	 * bottom, and scrollRest centres the word cells. scrollCur moves to scrollTarget over 500 ms.
	 */
	private static int scrollMax;
	private static int scrollRest;
	private static int scrollTop;
	private static int scrollCur;
	private static int scrollTarget;
	private static int scrollFrom;
	private static boolean scrollable;
	private static int scrollTime;
	/**
	 * Screens that are menus over the field: update runs updateMenu, onKey runs onMenuKey, and
	 * paintGame paints the menu on top.
	 */
	private static boolean[] overlayStates;
	/**
	 * Size of one keyboard key.
	 */
	private static int slotW;
	private static int slotH;
	/**
	 * Size of one word cell.
	 */
	private static int cellW;
	private static int cellH;
	/**
	 * Keys per keyboard row.
	 */
	private static int perRow;
	/**
	 * Cells that fit on one word row.
	 */
	private static int maxWordCells;
	private static int rowCount;
	private static int cellRows;
	private static int keyboardH;
	private static int cellRowsH;
	private static int gridW;
	private static int cellRowW;
	private static int originX;
	private static int originY;
	/**
	 * Width of the play area, at most 127 pixels.
	 */
	private static int screenW;
	/**
	 * Height of the play area, at least 141 pixels.
	 */
	private static int bottomY;
	private static int figureY;
	private static int figureX;
	private static int cellRowsY;
	private static int cellRowX;
	private static int keyboardY;
	private static int gridX;
	private static int gapPx;
	/**
	 * Banner state: per-letter hop timers and positions, total run time barTotal and elapsed time
	 * barElapsed.
	 */
	private static boolean barActive;
	private static int contentY;
	private static int contentX;
	private static int[] letterTimes;
	private static int barMax;
	private static int barTotal;
	private static int barElapsed;
	private static int msgId;
	private static int[] letterXs;
	private static int[] letterYs;
	private static int msgLen;
	private static int barH;
	private static boolean barDone;
	/**
	 * Text id tables of the score names, result rows, combo banners and achievements.
	 */
	private static int[] scoreNameIds;
	private static int[] scorePartTextIds;
	private static int[] resultTextIds;
	private static int[] comboTextIds;
	private static int[] achievementTitleIds;
	private static int[] achievementTextIds;
	/**
	 * Set when a custom word session ends; loadMenuStep then writes the save chunks in its steps 1
	 * to 17.
	 */
	private static boolean saving;
	/**
	 * Row to select when the level grid opens.
	 */
	private static int splitIndex;
	/**
	 * Number of cells on the first word row.
	 */
	private static int wordSplit;
	/**
	 * Screen covered by page 30, restored when that page closes.
	 */
	private static int savedScreenId;
	/**
	 * Sprite sets by handle: their images, resource ids, six-byte frame records, frames per row
	 * and row stride.
	 */
	private static Image[][] spriteSets;
	private static int[] spriteIds;
	private static byte[][] spriteData;
	private static int[][] frameTable;
	private static int[] frameCount;
	/**
	 * Highest sprite set handle in use, -1 when none.
	 */
	private static int loadedCount;
	/**
	 * Animation slots: set, row, frame (-1 when free), clock, position, active flag, loop flag and
	 * whether the slot scrolls with the field.
	 */
	private static int[] spriteSetIdx;
	private static int[] animRow;
	private static int[] animFrame;
	private static int[] animClock;
	private static int[] animX;
	private static int[] animY;
	public static int[] animActive;
	public static int[] animLoop;
	public static boolean[] animScrolls;
	private static int spriteCount;
	/**
	 * Set once tickAnimations has run in the current update, so later calls in the same update do
	 * not tick again.
	 */
	private static boolean animTicked;
	/**
	 * Buffer and stream of the save being written, alive from chunk 1 to chunk 17.
	 */
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream saveStream;

	/**
	 * Allocates the arrays that are not rebuilt per round, reads the saved progress, and starts
	 * with no game mode.
	 */
	public WordGameScreen() {
		menus = new Menu[86];
		spriteImages = new Image[21];
		tileImages = new Image[3];
		challengeWon = new boolean[2];
		challengeTime = new int[2];
		loadSaveData();
		gameMode = -1;
	}

	/**
	 * Sets up a round for currentWord: lays out keys and cells, resets the per-round state and
	 * spawns the six part animations hidden. layoutCells must run first, because layoutWordSlots
	 * and layoutKeys use the letterCount, sizes and rows it computes. Challenge mode opens turn
	 * dialog 28 first; other modes go straight to screen 89, scrolled to scrollMax. Challenge and
	 * timed mode both get 60000 ms.
	 */
	public final void beginRound() {
		// The exit item appears in the pause menu only in modes 0, 1 and 2 and in custom word
		// play.
		setPauseExitItem(gameMode == 0 || gameMode == 1 || gameMode == 3 && puzzleType == 41 || gameMode == 2);
		Platform.clearSoftKeys();
		// Built once; the listed screens are menus drawn over the field.
		if (overlayStates == null) {
			overlayStates = new boolean[111];
			overlayStates[59] = true;
			overlayStates[7] = true;
			overlayStates[9] = true;
			overlayStates[10] = true;
			overlayStates[11] = true;
			overlayStates[13] = true;
			overlayStates[14] = true;
			overlayStates[15] = true;
			overlayStates[17] = true;
			overlayStates[19] = true;
			overlayStates[21] = true;
			overlayStates[23] = true;
			overlayStates[24] = true;
			overlayStates[58] = true;
			overlayStates[83] = true;
			overlayStates[28] = true;
			overlayStates[29] = true;
			overlayStates[27] = true;
			overlayStates[26] = true;
			overlayStates[30] = true;
		}
		if (scorePartTextIds == null) {
			scorePartTextIds = new int[4];
			scorePartTextIds[0] = 528;
			scorePartTextIds[1] = 529;
			scorePartTextIds[2] = 530;
			scorePartTextIds[3] = 531;
		}
		if (resultTextIds == null) {
			resultTextIds = new int[7];
			resultTextIds[0] = 527;
			resultTextIds[1] = 532;
			resultTextIds[2] = 533;
			resultTextIds[3] = 534;
			resultTextIds[4] = 535;
			resultTextIds[5] = 536;
			resultTextIds[6] = 537;
		}
		if (comboTextIds == null) {
			comboTextIds = new int[5];
			comboTextIds[0] = 461;
			comboTextIds[1] = 462;
			comboTextIds[2] = 463;
			comboTextIds[3] = 464;
			comboTextIds[4] = 465;
		}
		trackPointer = true;
		tokenState = 0;
		layoutCells();
		layoutWordSlots();
		layoutKeys();
		if (gameMode == 1) {
			rebuildTurnDialog();
			screenState = 28;
			menus[28].open();
		} else {
			screenState = 89;
			scrollTarget = scrollMax;
		}
		rebuildGameMenu();
		remaining = 6;
		playMillis = 0;
		if (gameMode == 2) {
			timeLimit = 60000;
		} else if (gameMode == 1) {
			timeLimit = 60000;
		}
		cursorMoveTime = 0;
		// Starts the cursor on the middle key; with 26 keys that is key 13.
		cursorIndex = letterCount >> 1;
		cursorX = letterX[cursorIndex];
		cursorY = letterY[cursorIndex];
		cursorFromX = cursorX;
		cursorFromY = cursorY;
		solvedState = new int[letterCount];
		for (int key = 0; key < letterCount; key++) {
			solvedState[key] = 0;
		}
		tileDone = new boolean[currentWord.length()];
		cellX = new int[currentWord.length()];
		cellY = new int[currentWord.length()];
		cellPoints = new int[currentWord.length()];
		// cellPoints stays 0 for a character that letterOrder lacks.
		for (int cell = 0; cell < currentWord.length(); cell++) {
			int pos;
			for (pos = 0; pos < letterOrder.length() && cellLetters[cell].compareTo(letterOrder.substring(pos, pos + 1)) != 0; pos++) {}
			if (pos < letterOrder.length()) {
				cellPoints[cell] = letterPoints[pos];
			}
		}
		dragging = false;
		inTutorial = false;
		// Editing a custom word: every typed cell is shown, delete command 8 appears only when
		// there is text, and command 10 stores the word.
		if (puzzleType == 42) {
			if (allowedLength == -1) {
				allowedLetters = Platform.getText(452);
				allowedLength = allowedLetters.length();
			}
			if (currentWord.length() > 0) {
				Platform.setSoftKey(8, 3);
			}
			Platform.setSoftKey(10, 1);
			for (int cell = 0; cell < currentWord.length(); cell++) {
				tileDone[cell] = true;
			}
			layoutWord();
		} else {
			// Playing: scores, timers, animation state and the cell-to-key map start fresh.
			if (gameMode != 1) {
				Platform.setSoftKey(9, 0);
				Platform.setSoftKey(27, 0);
			}
			totalScore = 0;
			if (scoreParts == null) {
				scoreParts = new int[4];
			}
			for (int part = 0; part < 4; part++) {
				scoreParts[part] = 0;
			}
			for (int cell = 0; cell < currentWord.length(); cell++) {
				tileDone[cell] = false;
			}
			cellIndex = new int[currentWord.length()];
			// A character with no key of its own but in a letter group uses its group's base key.
			// Otherwise cellIndex stays letterCount and the cell counts as shown.
			for (int cell = 0; cell < currentWord.length(); cell++) {
				int key;
				for (key = 0; key < letterCount && cellLetters[cell].compareTo(letters[key]) != 0; key++) {}
				cellIndex[cell] = key;
				if (key >= letterCount && hasAccentVariant(cell)) {
					cellIndex[cell] = baseLetterIndex(cell);
				}
			}
			layoutWord();
			firstPass = false;
			filled = false;
			fillCount = 0;
			streakCount = 0;
			tutorialStep = 0;
			waitTimer = 0;
			markFrame = 0;
			frameIndex = 0;
			markTimer = 0;
			frameTimer = 0;
			activeSlot = -1;
			elapsedMillis = 0;
			baseX = figureX;
			baseY = figureY;
			spawnX = baseX - 21;
			spawnY = baseY - 21;
			// With delayLeft at -1, the first phase-1 step raises hintCount from -1 to 0, so the
			// first hint waits 5000 ms.
			if (difficultyLevel < 2) {
				hintPhase = 1;
				delayLeft = -1;
				hintIndex = -1;
				hintCount = -1;
			} else {
				hintPhase = 0;
			}
			flashing = false;
			// On a first run the tutorial word replaces the round until endTutorial restores it.
			if (tutorialPending) {
				startTutorial();
			}
		}
		streakCount = 0;
		barActive = false;
		if (achievementsPending == null) {
			achievementsPending = new boolean[20];
		}
		for (int achievement = 0; achievement < 20; achievement++) {
			achievementsPending[achievement] = false;
		}
		// Freeing every slot first makes the six spawns take slots 0 to 5 in order, which the
		// firstSlot + part indexing relies on.
		stopAnimations(true);
		firstSlot = -1;
		for (int part = 0; part < 6; part++) {
			// Part p plays row 6 - p; it stays hidden until a lost try restarts it.
			int slot = spawnHiddenAnimation(slotIds[part], 6 - part, baseX, baseY, 1, true);
			if (firstSlot == -1) {
				firstSlot = slot;
			}
		}
		needsRedraw = true;
	}

	/**
	 * Picks the menu shown when the menu side opens. The challenge gets category menu 2, custom
	 * words get the group menu or the level grid, no mode gets main menu 1, and modes 0 and 2 get
	 * the score table.
	 */
	public final void buildMenu() {
		super.buildMenu();
		if (gameMode != 0 && gameMode != 2) {
			if (gameMode == 1) {
				screenState = 2;
			} else if (gameMode == 3) {
				if (puzzleType == 41) {
					updateGroupLocks();
					screenState = 4;
				} else if (puzzleType == 42) {
					showLevelGrid();
				}
			} else {
				screenState = 1;
			}
			menus[screenState].open();
			return;
		}
		showHighScores();
	}

	/**
	 * Computes every size and position of the field from the two fonts and the screen size: the
	 * key grid, the word rows, the 53-pixel band above them, and whether the field must scroll. It
	 * also splits alphabet, the five letter groups and currentWord into one-character strings.
	 */
	private static void layoutCells() {
		slotH = letterFont.getHeight() + 0;
		cellH = smallFont.getHeight();
		// The play area is at most 127 pixels wide and at least 141 high, and originX and originY
		// centre it on the screen.
		screenW = Math.min(Platform.getWidth(), 127);
		bottomY = 141;
		originX = (Platform.getWidth() >> 1) - 57;
		originY = (Platform.getHeight() >> 1) - 75;
		slotW = 0;
		cellW = 0;
		alphabet = Platform.getText(451);
		if (puzzleType == 42) {
			alphabet = new StringBuffer().append(alphabet).append(Platform.getText(458)).toString();
		}
		letterCount = alphabet.length();
		letters = null;
		letters = new String[letterCount];
		for (int key = 0; key < letterCount; key++) {
			letters[key] = alphabet.substring(key, key + 1);
		}
		groupOne = Platform.getText(453);
		groupOneChars = new String[groupOne.length()];
		for (int pos = 0; pos < groupOne.length(); pos++) {
			groupOneChars[pos] = groupOne.substring(pos, pos + 1);
		}
		groupTwo = Platform.getText(454);
		groupTwoChars = new String[groupTwo.length()];
		for (int pos = 0; pos < groupTwo.length(); pos++) {
			groupTwoChars[pos] = groupTwo.substring(pos, pos + 1);
		}
		groupThree = Platform.getText(455);
		groupThreeChars = new String[groupThree.length()];
		for (int pos = 0; pos < groupThree.length(); pos++) {
			groupThreeChars[pos] = groupThree.substring(pos, pos + 1);
		}
		groupFour = Platform.getText(456);
		groupFourChars = new String[groupFour.length()];
		for (int pos = 0; pos < groupFour.length(); pos++) {
			groupFourChars[pos] = groupFour.substring(pos, pos + 1);
		}
		groupFive = Platform.getText(457);
		groupFiveChars = new String[groupFive.length()];
		for (int pos = 0; pos < groupFive.length(); pos++) {
			groupFiveChars[pos] = groupFive.substring(pos, pos + 1);
		}
		cellLetters = null;
		cellLetters = new String[currentWord.length()];
		for (int cell = 0; cell < currentWord.length(); cell++) {
			cellLetters[cell] = currentWord.substring(cell, cell + 1);
		}
		for (int key = 0; key < letterCount; key++) {
			slotW = Math.max(slotW, letterFont.stringWidth(letters[key]));
			cellW = Math.max(cellW, smallFont.stringWidth(letters[key]));
		}
		// Balances the key grid: first find how many rows are needed at the widest key, then
		// spread the keys evenly over those rows. With 26 keys, 10-pixel keys and screenW 127: 12
		// per row needs 3 rows, 26 / 3 rounds up to 9 per row, and slotW becomes 127 / 9 = 14.
		perRow = screenW / slotW;
		rowCount = letterCount / perRow;
		if (letterCount % perRow > 0) {
			rowCount++;
		}
		perRow = letterCount / rowCount;
		if (letterCount % rowCount > 0) {
			perRow++;
		}
		slotW = screenW / perRow;
		gridW = slotW * perRow;
		keyboardH = slotH * rowCount;
		// Centres the grid inside the play area.
		gridX = originX + (screenW - gridW >> 1);
		maxWordCells = 8;
		// Widens the word cells by half when eight widened cells still fit; 8-pixel cells become
		// 12 and take 96 pixels.
		if ((cellW + (cellW >> 1)) * maxWordCells < screenW || (cellW + (cellW >> 1)) * maxWordCells < Platform.getWidth()) {
			cellW += (cellW >> 1) - 0;
		}
		cellRows = 2;
		cellRowW = cellW * maxWordCells;
		cellRowsH = cellH * cellRows;
		cellRowX = originX + (screenW - cellRowW >> 1);
		figureX = originX + (screenW - 53 >> 1) + 0;
		// needed is the key rows, plus the two word rows, plus 53 pixels above them.
		int needed = keyboardH + cellRowsH + 53;
		// No scrolling when the screen is at least 141 high and everything fits in 141.
		if (141 <= Platform.getHeight() && 141 >= needed) {
			scrollable = false;
			scrollTop = 0;
			scrollMax = 0;
			scrollCur = 0;
			scrollTarget = 0;
		} else {
			// Otherwise the area grows to fit and its bottom is aligned with the screen bottom.
			// scrollTop shifts it back to show its top, and scrollMax keeps its bottom above the
			// soft key bar when the bar would cover it.
			bottomY = Math.max(bottomY, needed);
			originY = Platform.getHeight() - bottomY;
			scrollable = true;
			scrollTop = -originY;
			if (originY + bottomY > Platform.getHeight() - Platform.getSoftKeyBarHeight()) {
				scrollMax = -(originY + bottomY - (Platform.getHeight() - Platform.getSoftKeyBarHeight()));
			} else {
				scrollMax = -(originY + bottomY - Platform.getHeight());
			}
			scrollCur = scrollTop;
			scrollTarget = scrollCur;
			// rebuildGameMenu releases menus[7] first, so that menu must already be built.
			if (scrollable) {
				rebuildGameMenu();
			}
		}
		// The spare height is split into gaps of a quarter each. With 3 key rows of 12 pixels, two
		// word rows of 10 and needed 109, gapPx is 8: the keys start 44 pixels above the bottom,
		// the word rows 28 above the keys, and the band 61 above the word rows.
		gapPx = bottomY - needed >> 2;
		keyboardY = originY + bottomY - gapPx - keyboardH;
		cellRowsY = keyboardY - gapPx - cellRowsH;
		figureY = cellRowsY - gapPx - 53 - 0;
		if (scrollable) {
			// middle is the vertical centre of the two word rows; scrollRest brings it to the
			// screen centre while a cell is picked.
			int middle = cellRowsY + cellRowsY + cellRowsH >> 1;
			scrollRest = -middle + (Platform.getHeight() >> 1);
		}
	}

	/**
	 * Places the key centres row by row from gridX and keyboardY. Each column is raised key %
	 * perRow * 45 / 100 pixels, so with 9 per row the last column sits 3 pixels higher.
	 */
	private static void layoutKeys() {
		letterX = new int[letterCount];
		letterY = new int[letterCount];
		for (int key = 0; key < letterCount; key++) {
			letterX[key] = gridX + 0;
			letterX[key] += slotW * (key % perRow);
			letterX[key] += slotW >> 1;
			letterY[key] = keyboardY + 0;
			letterY[key] += slotH * (key / perRow);
			letterY[key] += slotH >> 1;
			letterY[key] -= key % perRow * 45 / 100;
		}
	}

	/**
	 * Rebuilds the cell arrays for currentWord with every cell shown, as needed while a custom
	 * word is typed, then positions them.
	 */
	private static void layoutWordSlots() {
		tileDone = null;
		cellX = null;
		cellY = null;
		cellLetters = null;
		cellIndex = null;
		tileDone = new boolean[currentWord.length()];
		cellX = new int[currentWord.length()];
		cellY = new int[currentWord.length()];
		cellLetters = new String[currentWord.length()];
		cellIndex = new int[currentWord.length()];
		for (int cell = 0; cell < currentWord.length(); cell++) {
			tileDone[cell] = true;
			cellLetters[cell] = currentWord.substring(cell, cell + 1);
			int key;
			for (key = 0; key < letterCount && cellLetters[cell].compareTo(letters[key]) != 0; key++) {}
			cellIndex[cell] = key;
			if (key >= letterCount && hasAccentVariant(cell)) {
				cellIndex[cell] = baseLetterIndex(cell);
			}
		}
		layoutWord();
	}

	/**
	 * Positions the cells on one row, or on two when the word has more than maxWordCells
	 * characters. In the two-row case the split is the last space at or before index 8, and that
	 * space begins the second row; in "NEW YORK CITY" the space at index 8 gives wordSplit 8. Each
	 * column rises by its column number * 65 / 100 pixels, so the cells slant slightly upward to
	 * the right.
	 */
	private static void layoutWord() {
		wordSplit = maxWordCells;
		int top = cellRowsY;
		if (cellIndex != null && cellIndex.length > wordSplit) {
			// break the word at the last space that fits on the first row
			while (currentWord.substring(wordSplit, wordSplit + 1).compareTo(" ") != 0) {
				if (wordSplit > 1) {
					wordSplit--;
				}
			}
		} else {
			// A single row is lowered by half a cell height so it sits between the two row
			// positions.
			wordSplit = currentWord.length();
			top += cellH >> 1;
		}
		// firstRowX centres the first row within the eight-cell width.
		int firstRowX = cellRowX + ((maxWordCells - wordSplit) * cellW >> 1);
		int secondRowX = cellRowX + ((maxWordCells - (currentWord.length() - wordSplit + 1)) * cellW >> 1);
		for (int cell = 0; cell < currentWord.length(); cell++) {
			cellY[cell] = top;
			if (cell < wordSplit) {
				cellX[cell] = firstRowX + 0;
				cellX[cell] += cellW * (cell % wordSplit);
				cellY[cell] = top;
				cellY[cell] -= cell % wordSplit * 65 / 100;
			} else {
				cellX[cell] = secondRowX + 0;
				cellX[cell] += cellW * (cell - wordSplit);
				cellY[cell] += cellH;
				cellY[cell] -= (cell - wordSplit) * 65 / 100;
			}
			cellX[cell] += cellW >> 1;
			cellY[cell] += (cellH >> 1) + 0;
		}
	}

	/**
	 * Frees the round's images and sprite sets and stops all animations. releaseSprite returns -1,
	 * so each handle is reset to not loaded.
	 */
	public final void releaseResources() {
		gameMode = -1;
		stopAnimations(true);
		scorePartTextIds = null;
		resultTextIds = null;
		comboTextIds = null;
		chunkData = null;
		backdropImage = null;
		iconImages = null;
		tokenImages = null;
		frameImages = null;
		markImages = null;
		tokenImages = null;
		pathCells = null;
		scoreParts = null;
		closeImages = null;
		ropeSet = releaseSprite(ropeSet);
		buttonSet = releaseSprite(buttonSet);
		if (slotIds != null) {
			for (int part = 0; part < slotIds.length; part++) {
				releaseSprite(slotIds[part]);
			}
			slotIds = null;
		}
		cellPoints = null;
		pointerImages = null;
		markerImages = null;
		cursorImages = null;
		cellIndex = null;
	}

	/**
	 * Runs one of the 66 numbered loading steps of a round. Each image step loads only into an
	 * empty slot, so a reload skips what is still held. Step 11 picks the word and step 12 builds
	 * the two fonts. Step 35 must come before 36 to 38, 39 before 40 to 42, and 43 before 44 to
	 * 53, because the later steps index the sets those loadSprite calls return. loadSprite in turn
	 * needs the tables that menu step 42 builds through initSprites.
	 */
	public final void loadStep(int step) {
		if (step == 1) {
			if (backdropImage == null) {
				backdropImage = Platform.loadImage(65554);
				bgWidth = backdropImage.getWidth();
				bgHeight = backdropImage.getHeight();
				// A backdrop smaller than the screen makes paintBackdrop fill and frame the area
				// around it.
				hasSmallBackdrop = bgHeight < Platform.getHeight() || bgWidth < Platform.getWidth();
			}
		} else if (step == 8) {
			if (tokenImages == null) {
				tokenImages = new Image[2];
			}
			if (tokenImages[0] == null) {
				tokenImages[0] = Platform.loadImage(65573);
			}
			if (tokenImages[1] == null) {
				tokenImages[1] = Platform.loadImage(65574);
			}
		} else if (step == 9) {
			if (selectImage == null) {
				selectImage = Platform.loadImage(65575);
			}
		} else if (step == 11) {
			pickWord();
		} else if (step == 12) {
			Image smallImage = Platform.loadImage(131081);
			Image letterImage = Platform.loadImage(131082);
			Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// An IOException is dropped, leaving any font not built yet as it was.
			try {
				smallFont = new Command(smallImage, Platform.openResource(65537), font);
				letterFont = new Command(letterImage, Platform.openResource(65536), font);
			} catch (IOException e) {
			}
		} else if (step == 13) {
			if (cursorImages == null) {
				cursorImages = new Image[6];
			}
			if (cursorImages[0] == null) {
				cursorImages[0] = Platform.loadImage(131088);
			}
		} else if (step == 14) {
			if (cursorImages[1] == null) {
				cursorImages[1] = Platform.loadImage(196608);
			}
		} else if (step == 15) {
			if (cursorImages[2] == null) {
				cursorImages[2] = Platform.loadImage(196609);
			}
		} else if (step == 16) {
			if (cursorImages[3] == null) {
				cursorImages[3] = Platform.loadImage(196610);
			}
		} else if (step == 17) {
			if (cursorImages[4] == null) {
				cursorImages[4] = Platform.loadImage(196611);
			}
		} else if (step == 18) {
			if (cursorImages[5] == null) {
				cursorImages[5] = Platform.loadImage(196612);
			}
		} else if (step == 19) {
			if (markImages == null) {
				markImages = new Image[7];
			}
		} else if (step == 20) {
			if (frameImages == null) {
				frameImages = new Image[5];
			}
		} else if (step == 21) {
			if (markImages[0] == null) {
				markImages[0] = Platform.loadImage(131074);
			}
		} else if (step == 22) {
			if (markImages[1] == null) {
				markImages[1] = Platform.loadImage(131075);
			}
		} else if (step == 23) {
			if (markImages[2] == null) {
				markImages[2] = Platform.loadImage(131076);
			}
		} else if (step == 24) {
			if (markImages[3] == null) {
				markImages[3] = Platform.loadImage(131077);
			}
		} else if (step == 25) {
			if (markImages[4] == null) {
				markImages[4] = Platform.loadImage(131078);
			}
		} else if (step == 26) {
			if (markImages[5] == null) {
				markImages[5] = Platform.loadImage(131079);
			}
		} else if (step == 27) {
			if (markImages[6] == null) {
				markImages[6] = Platform.loadImage(131080);
			}
		} else if (step == 28) {
			if (frameImages[0] == null) {
				frameImages[0] = Platform.loadImage(65576);
			}
		} else if (step == 29) {
			if (frameImages[1] == null) {
				frameImages[1] = Platform.loadImage(65577);
			}
		} else if (step == 30) {
			if (frameImages[2] == null) {
				frameImages[2] = Platform.loadImage(65578);
			}
		} else if (step == 31) {
			if (frameImages[3] == null) {
				frameImages[3] = Platform.loadImage(131072);
			}
		} else if (step == 32) {
			if (frameImages[4] == null) {
				frameImages[4] = Platform.loadImage(131073);
			}
		} else if (step == 33) {
			loadCategoryIcons();
		} else if (step == 35) {
			buttonSet = loadSprite(65538);
		} else if (step == 36) {
			if (spriteSets[buttonSet][0] == null) {
				spriteSets[buttonSet][0] = Platform.loadImage(196613);
			}
		} else if (step == 37) {
			if (spriteSets[buttonSet][1] == null) {
				spriteSets[buttonSet][1] = Platform.loadImage(196614);
			}
		} else if (step == 38) {
			if (spriteSets[buttonSet][2] == null) {
				spriteSets[buttonSet][2] = Platform.loadImage(196615);
			}
		} else if (step == 39) {
			ropeSet = loadSprite(65539);
		} else if (step == 40) {
			if (spriteSets[ropeSet][0] == null) {
				spriteSets[ropeSet][0] = Platform.loadImage(196616);
			}
		} else if (step == 41) {
			if (spriteSets[ropeSet][1] == null) {
				spriteSets[ropeSet][1] = Platform.loadImage(196617);
			}
		} else if (step == 42) {
			if (spriteSets[ropeSet][2] == null) {
				spriteSets[ropeSet][2] = Platform.loadImage(196618);
			}
		} else if (step == 43) {
			if (slotIds == null) {
				slotIds = new int[6];
			}
			slotIds[0] = loadSprite(65540);
			slotIds[1] = loadSprite(65541);
			slotIds[2] = loadSprite(65542);
			slotIds[3] = loadSprite(65543);
			slotIds[4] = loadSprite(65544);
			slotIds[5] = loadSprite(65545);
		} else if (step == 44) {
			if (spriteSets[slotIds[0]][0] == null) {
				spriteSets[slotIds[0]][0] = Platform.loadImage(65563);
			}
		} else if (step == 45) {
			if (spriteSets[slotIds[1]][0] == null) {
				spriteSets[slotIds[1]][0] = Platform.loadImage(65564);
			}
		} else if (step == 46) {
			if (spriteSets[slotIds[1]][1] == null) {
				spriteSets[slotIds[1]][1] = Platform.loadImage(65565);
			}
		} else if (step == 47) {
			if (spriteSets[slotIds[1]][2] == null) {
				spriteSets[slotIds[1]][2] = Platform.loadImage(65566);
			}
		} else if (step == 48) {
			if (spriteSets[slotIds[1]][3] == null) {
				spriteSets[slotIds[1]][3] = Platform.loadImage(65567);
			}
		} else if (step == 49) {
			if (spriteSets[slotIds[1]][4] == null) {
				spriteSets[slotIds[1]][4] = Platform.loadImage(65568);
			}
		} else if (step == 50) {
			if (spriteSets[slotIds[2]][0] == null) {
				spriteSets[slotIds[2]][0] = Platform.loadImage(65569);
			}
		} else if (step == 51) {
			if (spriteSets[slotIds[3]][0] == null) {
				spriteSets[slotIds[3]][0] = Platform.loadImage(65570);
			}
		} else if (step == 52) {
			if (spriteSets[slotIds[4]][0] == null) {
				spriteSets[slotIds[4]][0] = Platform.loadImage(65571);
			}
		} else if (step == 53) {
			if (spriteSets[slotIds[5]][0] == null) {
				spriteSets[slotIds[5]][0] = Platform.loadImage(65572);
			}
		} else if (step == 54) {
			if (pointerImages == null) {
				pointerImages = new Image[3];
			}
			if (pointerImages[0] == null) {
				pointerImages[0] = Platform.loadImage(196619);
			}
		} else if (step == 55) {
			if (pointerImages[1] == null) {
				pointerImages[1] = Platform.loadImage(196620);
			}
		} else if (step == 56) {
			if (pointerImages[2] == null) {
				pointerImages[2] = Platform.loadImage(196621);
			}
		} else if (step == 59) {
			if (markerImages == null) {
				markerImages = new Image[5];
			}
			if (markerImages[0] == null) {
				markerImages[0] = Platform.loadImage(131083);
			}
		} else if (step == 60) {
			if (markerImages[1] == null) {
				markerImages[1] = Platform.loadImage(131084);
			}
		} else if (step == 61) {
			if (markerImages[2] == null) {
				markerImages[2] = Platform.loadImage(131085);
			}
		} else if (step == 62) {
			if (markerImages[3] == null) {
				markerImages[3] = Platform.loadImage(131086);
			}
		} else if (step == 63) {
			if (markerImages[4] == null) {
				markerImages[4] = Platform.loadImage(131087);
			}
		} else if (step == 64) {
			// Label drawn beside the category icon: texts 407 to 412 for categories 35 to 40.
			int textId = -1;
			switch (selectedItem - 35) {
				case 0:
					textId = 407;
					break;
				case 1:
					textId = 408;
					break;
				case 2:
					textId = 409;
					break;
				case 3:
					textId = 410;
					break;
				case 4:
					textId = 411;
					break;
				case 5:
					textId = 412;
					break;
				default:
					break;
			}
			selectedLabel = Platform.getText(textId);
		} else if (step == 65) {
			screenState = 89;
		}
	}

	/**
	 * Loads the images drawn on the backdrop for the chosen category and places them against its
	 * edges. Categories 35 to 37 get one corner image at the left, the others a different one at
	 * the right, and the icon goes to a corner that depends on the category. The offsets are set
	 * only when the backdrop is loaded.
	 */
	private static void loadCategoryIcons() {
		if (iconImages == null) {
			iconImages = new Image[1];
		}
		if (closeImages == null) {
			closeImages = new Image[1];
		}
		if (selectedItem != 35 && selectedItem != 36 && selectedItem != 37) {
			closeIndex = 0;
			closeImages[closeIndex] = Platform.loadImage(65560);
			if (backdropImage != null) {
				closeOffsetX = backdropImage.getWidth() - closeImages[closeIndex].getWidth();
			}
		} else {
			closeIndex = 0;
			closeImages[0] = Platform.loadImage(65559);
			if (backdropImage != null) {
				closeOffsetX = 0;
			}
		}
		if (backdropImage != null) {
			closeOffsetY = 0;
		}
		if (selectedItem == 35) {
			iconImages[0] = Platform.loadImage(65556);
			if (backdropImage != null) {
				iconX = backdropImage.getWidth() - iconImages[0].getWidth();
				iconY = backdropImage.getHeight() - iconImages[0].getHeight();
			}
		} else if (selectedItem == 36) {
			iconImages[0] = Platform.loadImage(65555);
			if (backdropImage != null) {
				iconX = backdropImage.getWidth() - iconImages[0].getWidth();
			}
			iconY = 0;
		} else if (selectedItem == 37) {
			iconImages[0] = Platform.loadImage(65561);
			if (backdropImage != null) {
				iconX = backdropImage.getWidth() - iconImages[0].getWidth();
				iconY = backdropImage.getHeight() - iconImages[0].getHeight();
			}
		} else if (selectedItem == 38) {
			iconImages[0] = Platform.loadImage(65557);
			iconY = 0;
			iconX = 0;
		} else if (selectedItem == 39) {
			iconImages[0] = Platform.loadImage(65558);
			iconY = 0;
			iconX = 0;
		}
	}

	/**
	 * Sets currentWord for the round, upper case and trimmed. Custom word play takes the group's
	 * next filled word; otherwise it reads the 200 text ids of the chosen word bank from a
	 * resource and picks one. Any exception leaves currentWord as it was.
	 */
	private static void pickWord() {
		try {
			int category = (selectedItem - 35) * 10;
			if (puzzleType == 41) {
				// In custom word play selectedItem is 35, so slot is the group and category is 0.
				int slot = groupIndex * 1 + (selectedItem - 35);
				int first = groupIndex * 10;
				// The first play of a group starts at its first filled word.
				if (slotRounds[slot] == -1) {
					int offset;
					for (offset = 0; offset < 10 && slotLetters[first + category + offset] == -4; offset++) {}
					slotRounds[slot] = offset;
				}
				wordIndex = first + category + slotRounds[slot];
				currentWord = wordList[wordIndex];
			} else {
				// Category 40 draws one of the five banks at random.
				DataInputStream stream = Platform.openResource(524322);
				int item;
				if (selectedItem == 40) {
					item = randomInt(5) + 35;
				} else {
					item = selectedItem;
				}
				int marker;
				int bank;
				switch (item) {
					case 35:
						marker = 984;
						bank = 0;
						break;
					case 36:
						marker = 1184;
						bank = 1;
						break;
					case 37:
						marker = 1384;
						bank = 2;
						break;
					case 38:
						marker = 584;
						bank = 3;
						break;
					case 39:
						marker = 784;
						bank = 4;
						break;
					default:
						marker = 584;
						bank = 3;
						break;
				}
				chunkData = new int[200];
				// Skips ints until the bank's marker id. The marker and the 199 ints after it are
				// the bank's 200 text ids.
				while (stream.readInt() != marker) {}
				chunkData[0] = marker;
				for (int entry = 1; entry < 200; entry++) {
					chunkData[entry] = stream.readInt();
				}
				stream.close();
				// Editing: the word of the chosen level, or empty text for an empty slot.
				if (puzzleType == 42) {
					wordIndex = groupIndex * 10 + category + levelIndex;
					currentWord = slotLetters[wordIndex] == -4 ? "" : wordList[wordIndex];
				} else {
					// Until the category is earned, modes 0 and 2 always give entry 0 of the bank;
					// other modes always pick at random.
					if (gameMode != 0 && gameMode != 2 || earnedFlags[selectedItem - 35]) {
						int span = 0;
						int offset = 0;
						// Every third win in a row raises the difficulty by one and every second
						// loss in a row lowers it, staying within 0 to 2.
						if (winStreak > 0 && winStreak % 3 == 0 && difficultyLevel < 2) {
							if (difficultyLevel == 0) {
								difficultyLevel = 1;
							} else if (difficultyLevel == 1) {
								difficultyLevel = 2;
							}
						}
						if (lossStreak > 0 && lossStreak % 2 == 0 && difficultyLevel > 0) {
							if (difficultyLevel == 2) {
								difficultyLevel = 1;
							} else if (difficultyLevel == 1) {
								difficultyLevel = 0;
							}
						}
						// Difficulty picks the range of the bank: level 0 entries 0-49, level 1
						// entries 50-149, level 2 entries 150-199.
						if (difficultyLevel == 0) {
							span = 50;
							offset = 0;
						} else if (difficultyLevel == 1) {
							span = 100;
							offset = 50;
						} else if (difficultyLevel == 2) {
							span = 50;
							offset = 150;
						}
						// usedSlots holds 200 flags per bank, so bank 2 with offset 50 starts at
						// 450.
						int base = bank * 200 + offset;
						int[] free = new int[span];
						int freeCount = 0;
						// second pass clears the used marks when every word of the range was used
						for (int pass = 0; freeCount == 0 && pass < 2; pass++) {
							for (int entry = 0; entry < span; entry++) {
								int slot = base + entry;
								if (pass == 1) {
									usedSlots[slot] = false;
								}
								if (!usedSlots[slot]) {
									free[freeCount++] = entry;
								}
							}
						}
						// free holds offsets within the range. Adding offset gives the chunkData
						// index, and adding bank * 200 after the lookup gives the usedSlots index
						// kept in wordIndex.
						wordIndex = free[randomInt(freeCount)];
						wordIndex += offset;
					} else {
						wordIndex = 0;
					}
					currentWord = Platform.getText(chunkData[wordIndex]);
					wordIndex += bank * 200;
					chunkData = null;
				}
			}
			currentWord = currentWord.toUpperCase();
			currentWord = currentWord.trim();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reduces nextRandom() modulo bound; a bound of 0 would throw ArithmeticException.
	 */
	private static int randomInt(int bound) {
		return nextRandom() % bound;
	}

	/**
	 * Runs one of the 97 numbered menu loading steps. While saving is set, steps 1 to 17 write
	 * save chunks 1 to 17 instead, and the save ends at 17. Once step 95 has set exitPending, the
	 * other steps do nothing. Step 42 builds the sprite tables for 15 sets and 15 slots. Steps 70
	 * to 95 build the menus through buildMenuStep, which uses the images of steps 18 to 38 and 67
	 * to 69.
	 */
	public final void loadMenuStep(int step) {
		if (step > 0 && step < 18) {
			if (saving) {
				writeSaveChunk(false, step);
				if (step == 17) {
					saving = false;
				}
			}
		} else {
			if (exitPending) {
				return;
			}
			if (step == 18) {
				Platform.loadImage(65562);
				Platform.defineCommand(27, 399, 0);
				Platform.defineCommand(10000, 541, 3);
				if (spriteImages[0] == null) {
					spriteImages[0] = Platform.loadImage(196628);
				}
			} else if (step == 19) {
				if (spriteImages[1] == null) {
					spriteImages[1] = Platform.loadImage(196627);
				}
			} else if (step == 20) {
				if (spriteImages[2] == null) {
					spriteImages[2] = Platform.loadImage(196629);
				}
			} else if (step == 21) {
				if (spriteImages[7] == null) {
					spriteImages[7] = Platform.loadImage(196622);
				}
			} else if (step == 22) {
				if (spriteImages[6] == null) {
					spriteImages[6] = Platform.loadImage(196623);
				}
			} else if (step == 23) {
				if (spriteImages[4] == null) {
					spriteImages[4] = Platform.loadImage(196624);
				}
			} else if (step == 24) {
				if (spriteImages[3] == null) {
					spriteImages[3] = Platform.loadImage(196625);
				}
			} else if (step == 25) {
				if (spriteImages[5] == null) {
					spriteImages[5] = Platform.loadImage(196626);
				}
			} else if (step == 26) {
				if (spriteImages[8] == null) {
					spriteImages[8] = Platform.loadImage(196642);
				}
			} else if (step == 27) {
				if (spriteImages[9] == null) {
					spriteImages[9] = Platform.loadImage(196630);
				}
			} else if (step == 28) {
				if (spriteImages[10] == null) {
					spriteImages[10] = Platform.loadImage(196631);
				}
			} else if (step == 29) {
				if (spriteImages[11] == null) {
					spriteImages[11] = Platform.loadImage(196632);
				}
			} else if (step == 30) {
				if (spriteImages[12] == null) {
					spriteImages[12] = Platform.loadImage(196633);
				}
			} else if (step == 31) {
				if (spriteImages[13] == null) {
					spriteImages[13] = Platform.loadImage(196634);
				}
			} else if (step == 32) {
				if (spriteImages[14] == null) {
					spriteImages[14] = Platform.loadImage(196635);
				}
			} else if (step == 33) {
				if (spriteImages[15] == null) {
					spriteImages[15] = Platform.loadImage(196636);
				}
			} else if (step == 34) {
				if (spriteImages[16] == null) {
					spriteImages[16] = Platform.loadImage(196637);
				}
			} else if (step == 35) {
				if (spriteImages[17] == null) {
					spriteImages[17] = Platform.loadImage(196638);
				}
			} else if (step == 36) {
				if (spriteImages[18] == null) {
					spriteImages[18] = Platform.loadImage(196639);
				}
			} else if (step == 37) {
				if (spriteImages[19] == null) {
					spriteImages[19] = Platform.loadImage(196640);
				}
			} else if (step == 38) {
				if (spriteImages[20] == null) {
					spriteImages[20] = Platform.loadImage(196641);
				}
			} else if (step == 42) {
				initSprites(15, 15);
			} else if (step == 67) {
				if (tileImages[0] == null) {
					tileImages[0] = Platform.loadImage(262144);
				}
			} else if (step == 68) {
				if (tileImages[1] == null) {
					tileImages[1] = Platform.loadImage(262145);
				}
			} else if (step == 69) {
				if (tileImages[2] == null) {
					tileImages[2] = Platform.loadImage(262146);
				}
			} else if (step > 69 && step < 96) {
				buildMenuStep(step);
			}
		}
	}

	/**
	 * Moves scrollCur linearly from scrollFrom to scrollTarget over 500 ms; from 0 to -40, 250 ms
	 * in gives -20. On arrival scrollFrom takes the new position and the clock restarts for the
	 * next move.
	 */
	private static void updateScroll(int delta) {
		if (scrollable) {
			if (scrollCur != scrollTarget) {
				scrollTime += delta;
				scrollTime = Math.min(scrollTime, 500);
				scrollCur = scrollFrom + (scrollTarget - scrollFrom) * scrollTime / 500;
				needsRedraw = true;
				return;
			}
			scrollTime = 0;
			scrollFrom = scrollCur;
		}
	}

	/**
	 * A result of 1 from the base class opens page 30 over any screen except the main menu and
	 * keeps the covered screen in savedScreenId. A press while screen 31 is up returns to the main
	 * menu with result 1.
	 */
	public final int onKeyPress(int delta) {
		int result = super.onKeyPress(delta);
		if (screenState != 1 && result == 1) {
			savedScreenId = screenState;
			screenState = 30;
			menus[screenState].open();
			m_state = 4;
			result = 0;
		} else if (screenState == 31) {
			screenState = 1;
			m_state = 2;
			result = 1;
		}
		return result;
	}

	/**
	 * Advances the game by delta ms. Scrolling, the token bounce and the cursor glide clock run
	 * first. Then overlay screens go to updateMenu, screens 26 and 29 wait for keys, and every
	 * other screen steps the round. A guess runs through 90 (check the key), 91 (right) or 92
	 * (wrong), 93 to 96 (take a try and play the parts) and 98 (check for a solved word). 100 to
	 * 103 reveal a lost word, and 104 and 110 build the result and save.
	 */
	public final int update(int delta) {
		animTicked = false;
		updateScroll(delta);
		if (trackPointer) {
			if (letterX[cursorIndex] != cursorX || letterY[cursorIndex] != cursorY) {
				cursorMoveTime += delta;
			}
			// The token bounces between its rest position and a quarter of its height above it,
			// turning at each end.
			if (tokenState == 1) {
				tokenOffset += tokenVelocity * delta;
				if (tokenOffset >> 8 < -(tokenImages[1].getHeight() / 4)) {
					tokenOffset = -(tokenImages[1].getHeight() / 4 << 8);
					tokenVelocity *= -1;
				} else if (tokenOffset > 0) {
					tokenOffset = 0;
					tokenVelocity *= -1;
				}
			}
		}
		if (overlayStates[screenState]) {
			updateMenu(delta);
		} else if (screenState != 26 && screenState != 29) {
			elapsedMillis += delta;
			updateBanner(delta);
			// States 89, 16, 18, 20 and 22 wait for the player or the tutorial script; the others
			// advance by themselves.
			if (screenState != 89 && screenState != 16 && screenState != 18 && screenState != 20 && screenState != 22) {
				if (screenState == 8) {
					if (cellX[cursorIndex] != cursorX || cellY[cursorIndex] != cursorY) {
						cursorMoveTime += delta;
					}
				} else if (screenState == 90) {
					// Editing a custom word: the chosen key appends its letter, or a space for the
					// last key, unless the word is already full.
					if (puzzleType == 42) {
						// Eight or more characters already follow the split space, so message 442
						// is shown.
						if (currentWord.length() > wordSplit && currentWord.substring(wordSplit + 1).length() >= 8) {
							menus[58].clearRow(0);
							menus[58].setItem(0, 1, Platform.getText(442), (Image[]) null, 0);
							menus[58].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
							screenState = 58;
							menus[screenState].open();
						} else if (currentWord.trim().length() == 8 && currentWord.lastIndexOf(32) == -1 && cursorIndex != letterCount - 1) {
							menus[58].clearRow(0);
							menus[58].setItem(0, 1, Platform.getText(441), (Image[]) null, 0);
							menus[58].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
							screenState = 58;
							menus[screenState].open();
						} else {
							// The last key appends a space. There is never one at the start or two
							// in a row, since trim drops a trailing one before the append.
							if (cursorIndex == letterCount - 1) {
								if (currentWord.length() > 0) {
									currentWord = currentWord.trim();
									currentWord = new StringBuffer().append(currentWord).append(" ").toString();
								}
							} else {
								if (currentWord.length() == 0) {
									Platform.setSoftKey(8, 3);
								}
								currentWord = new StringBuffer().append(currentWord).append(letters[cursorIndex]).toString();
							}
							layoutWordSlots();
							screenState = 89;
							scrollTarget = scrollMax;
						}
					} else {
						// Playing: guessLetter starts the rope over the matching cells when the
						// key's letter is in the word.
						if (guessLetter()) {
							markTimer = 0;
							solvedState[cursorIndex] = 1;
							pathStep = 0;
							Platform.stopSound();
							Platform.playSound(65548, 1);
							if (tokenState != 1) {
								tokenState = 1;
								tokenOffset = 0;
								// Velocity that lifts the token a quarter of its height in 200 ms;
								// for a 16-pixel token it is -(4 << 8) / 200 = -5 per ms.
								tokenVelocity = -(tokenImages[1].getHeight() / 4 << 8) / 200;
							}
							screenState = 91;
						} else {
							frameTimer = 0;
							solvedState[cursorIndex] = 2;
							Platform.stopSound();
							Platform.playSound(65547, 1);
							screenState = 92;
						}
						activeSlot = cursorIndex;
					}
					if (!inTutorial) {
						trackPointer = true;
					}
				} else if (screenState == 91) {
					// The right-guess mark plays seven frames of 100 ms each.
					if (activeSlot != -1) {
						markTimer += delta;
						markFrame = markTimer / 100;
						if (markFrame >= 7) {
							activeSlot = -1;
							markFrame = 0;
							markTimer = 0;
						}
					}
					// The step ends only once the mark and the rope have both finished; pathStep
					// -1 means a picked cell, which has no rope.
					boolean done = activeSlot == -1;
					if (pathStep > -1) {
						done = updateRope(delta) && done;
					}
					if (done) {
						pathCells = null;
						// 5 points per right guess, and 10 more when the previous guess was right
						// as well. Challenge and custom modes score nothing but still show the
						// streak banner.
						if (!firstPass && gameMode != 1 && gameMode != 3) {
							addTally(5, true);
							scoreParts[0] += 5;
						}
						if (streakCount > 0 && !firstPass) {
							if (gameMode != 1 && gameMode != 3) {
								addTally(10, true);
								scoreParts[1] += 10;
							}
							// Combo texts go from the first entry for a streak of 1 up to the
							// fifth, which longer streaks keep; the banner leads to state 97.
							bannerTextId = comboTextIds[Math.min(streakCount - 1, 4)];
							showBanner(bannerTextId, 97);
							// bestStreak is tracked outside challenge mode, and also in the
							// tutorial, where endTutorial restores it.
							if ((gameMode != 1 || inTutorial) && streakCount > bestStreak) {
								bestStreak = streakCount;
							}
						} else if (firstPass) {
							// A picked cell goes on to pay its tries in state 93.
							screenState = 93;
						} else {
							screenState = 98;
						}
						if (!firstPass) {
							streakCount++;
						}
					}
				} else if (screenState == 98) {
					// Solved: 20 points. In modes 0 and 2 the win counters also rise, each held at
					// Integer.MAX_VALUE.
					if (wordComplete()) {
						addTally(20, true);
						scoreParts[2] += 20;
						if (gameMode == 0 || gameMode == 2) {
							if (winsTotal < Integer.MAX_VALUE) {
								winsTotal++;
							}
							if (gamesPlayed < Integer.MAX_VALUE) {
								gamesPlayed++;
							}
							// winPercent is an integer percentage: 7 wins in 9 games gives 77.
							winPercent = winsTotal * 100 / gamesPlayed;
							if (winStreak < Integer.MAX_VALUE) {
								winStreak++;
								lossStreak = 0;
							}
							if (bestWinStreak < Integer.MAX_VALUE && winStreak > bestWinStreak) {
								bestWinStreak = winStreak;
							}
							if (solvedTotal < Integer.MAX_VALUE) {
								solvedTotal++;
							}
							if (categoryWins[selectedItem - 35] < Integer.MAX_VALUE) {
								categoryWins[selectedItem - 35]++;
							}
						}
						// A win unlocks the next category of menu 2 and selects it there; category
						// 40 gives 6, which is past the last.
						if (gameMode != 3 && gameMode != 1) {
							int next = selectedItem + 1 - 35;
							if (next < 6 && !unlockedFlags[next]) {
								unlockedFlags[next] = true;
								refreshCategoryLocks();
								menus[2].setSelected(next);
							}
						}
						// A word solved with no try lost gets text 468, 20 more points and
						// achievement 16 queued.
						if (remaining < 6) {
							bannerTextId = 467;
						} else {
							bannerTextId = 468;
							addTally(20, true);
							scoreParts[3] += 20;
							if (!achievementsEarned[16]) {
								achievementsPending[16] = true;
							}
						}
						if (gameMode == 0 || gameMode == 2) {
							if (!earnedFlags[selectedItem - 35]) {
								// A category stays earned once set. pctResults keeps the last win
								// as a share of tries left, 4 of 6 giving 66.
								earnedFlags[selectedItem - 35] = remaining > 0;
							}
							pctResults[selectedItem - 35] = remaining * 100 / 6;
						}
						// showBanner switches to 103 at once, so state 103 runs while the banner
						// still plays.
						showBanner(bannerTextId, 103);
					} else if (inTutorial) {
						screenState = 21;
						menus[screenState].open();
					} else {
						// Not solved yet: back to choosing keys.
						tokenState = 0;
						screenState = 89;
						scrollTarget = scrollMax;
					}
				} else if (screenState == 92) {
					// The wrong-guess animation plays five 100 ms frames, then a try is taken and
					// the streak ends.
					frameTimer += delta;
					frameIndex = frameTimer / 100;
					if (frameIndex >= 5) {
						activeSlot = -1;
						frameIndex = 0;
						frameTimer = 0;
						screenState = 93;
						streakCount = 0;
					}
				} else if (screenState == 93) {
					// Takes one try and scrolls to the top of the field, where the part animations
					// are.
					remaining--;
					scrollTarget = scrollTop;
					filled = false;
					// A picked cell passes through here twice. The first pass raises fillCount to
					// 1 and state 95 loops back; the second sets filled and clears fillCount. From
					// 6 tries that leaves 4, and from 1 it stops at 0 after one pass.
					if (firstPass) {
						if (fillCount > 0) {
							filled = true;
							fillCount = 0;
						} else {
							fillCount++;
						}
					}
					if (!inTutorial) {
						Platform.clearSoftKeys();
						Platform.setSoftKey(9, 0);
					}
					screenState = 94;
				} else if (screenState == 94) {
					// With fewer than 5 tries left it waits until the animations finish, or until
					// the first part is at frame 0 or at half its row length.
					boolean ready = true;
					if (remaining < 5) {
						ready = tickAnimations(delta, false) || animFrame[firstSlot] == 0
								|| animFrame[firstSlot] == frameTable[spriteSetIdx[firstSlot]][animRow[firstSlot]] >> 1;
					}
					if (ready) {
						for (int part = 0; part < 6; part++) {
							animActive[firstSlot + part] = 0;
						}
						filled = true;
						// Plays row 5 - remaining of the buttonSet: row 0 after the first lost
						// try, row 5 after the last.
						spriteRef = spawnAnimation(buttonSet, 5 - remaining, spawnX, spawnY, 0, true);
						Platform.stopSound();
						Platform.playSound(65548, 1);
						screenState = 95;
					}
				} else if (screenState == 95) {
					// When that ends, a first picked-cell pass loops back to 93. Otherwise the
					// parts of every lost try start, part p on row 5 - remaining - p.
					if (tickAnimations(delta, true)) {
						if (fillCount > 0) {
							screenState = remaining > 0 ? 93 : 96;
						} else {
							if (remaining < 6) {
								for (int part = 0; part < 6 - remaining; part++) {
									spawnAnimation(slotIds[part], 5 - remaining - part, baseX, baseY, 0, true);
								}
							}
							screenState = 96;
						}
					}
				} else if (screenState == 96) {
					// With fewer than 5 tries left, or on a scrolling field, it waits for those
					// animations first.
					boolean ready = true;
					if (remaining < 5 || scrollable) {
						ready = tickAnimations(delta, true);
					}
					if (ready) {
						// Restarts the first 6 - remaining of the looping parts that beginRound
						// spawned.
						for (int part = 0; part < 6 - remaining; part++) {
							restartAnimation(firstSlot + part);
						}
						filled = false;
						// No tries left: the loss banner leads to state 100, and modes 0 and 2
						// count a lost game.
						if (remaining == 0) {
							showBanner(460, 100);
							if (gameMode == 0 || gameMode == 2) {
								if (lossStreak < Integer.MAX_VALUE) {
									lossStreak++;
									winStreak = 0;
								}
								if (bestLossStreak < Integer.MAX_VALUE && lossStreak > bestLossStreak) {
									bestLossStreak = lossStreak;
								}
								if (gamesPlayed < Integer.MAX_VALUE) {
									gamesPlayed++;
								}
								winPercent = winsTotal * 100 / gamesPlayed;
							}
						} else if (inTutorial) {
							screenState = 19;
							menus[screenState].open();
						} else {
							Platform.setSoftKey(27, 0);
							// After a picked cell the word may now be complete, so state 98 checks
							// it.
							if (firstPass) {
								screenState = 98;
								firstPass = false;
							} else {
								screenState = 89;
								scrollTarget = scrollMax;
							}
						}
					}
				} else if (screenState == 101) {
					// A lost round: the rope uncovers the hidden cells, then the field stays for
					// 3000 ms before state 103.
					trackPointer = false;
					if (updateRope(delta)) {
						Platform.stopSound();
						Platform.playSound(65547, 1);
						startWait(3000);
						screenState = 102;
					}
				} else if (screenState == 102) {
					if (waitElapsed(delta)) {
						pathCells = null;
						screenState = 103;
					}
				} else if (screenState == 103) {
					// Marks the word as played: custom word play moves the group to its next word,
					// and bank words are flagged in usedSlots.
					trackPointer = false;
					if (puzzleType == 41) {
						advanceCustomWord();
					} else {
						usedSlots[wordIndex] = true;
					}
					if (remaining > 0) {
						// Challenge mode records each player's result and seconds. After player 0
						// the round starts again for player 1; after player 1 result dialog 29
						// opens.
						if (gameMode == 1) {
							challengeWon[challengeIndex] = true;
							challengeTime[challengeIndex] = playMillis / 1000;
							if (challengeIndex == 0) {
								challengeIndex = 1;
								beginRound();
							} else {
								challengeIndex = 0;
								showChallengeResult();
								screenState = 29;
								menus[screenState].open();
							}
						} else {
							// State 99 has no step of its own; bannerFinished moves it on to 104
							// when the win banner ends.
							screenState = 99;
						}
					} else if (gameMode == 1) {
						challengeWon[challengeIndex] = false;
						challengeTime[challengeIndex] = playMillis / 1000;
						if (challengeIndex == 0) {
							challengeIndex = 1;
							beginRound();
						} else {
							challengeIndex = 0;
							showChallengeResult();
							screenState = 29;
							menus[screenState].open();
						}
					} else {
						// A lost round outside challenge mode goes straight to the result page.
						buildResultScreen();
						screenState = 104;
					}
				} else if (screenState == 106) {
					// Modes 0 and 2 save through the loading screen first and then go on to 107.
					// Other modes set saving, and loadMenuStep writes that save.
					if (gameMode != 3 && gameMode != 1) {
						Platform.clearSoftKeys();
						screenState = 110;
						chunkCounter = 0;
						DCLassoWonder.loadingDone = false;
						pendingState = 107;
					} else {
						saving = true;
						chooseOptionOne();
					}
				} else if (screenState == 107) {
					chooseOptionTwo();
					stopAnimations(true);
				} else if (screenState == 104) {
					// After the pause, modes 0 and 2 add the round's buckets to bonusPoints before
					// the page counts them up.
					if (waitElapsed(delta)) {
						if (gameMode == 0 || gameMode == 2) {
							for (int part = 0; part < 4; part++) {
								bonusPoints += scoreParts[part];
							}
						}
						buildResultScreen();
						Platform.clearSoftKeys();
						screenState = 110;
						pendingState = 26;
						chunkCounter = 0;
						DCLassoWonder.loadingDone = false;
					}
				} else if (screenState == 110 && DCLassoWonder.loadingDone && saveStep(pendingState == 26)) {
					screenState = pendingState;
					if (screenState < 86 && menus[screenState] != null) {
						menus[screenState].open();
					}
				}
			} else {
				// Screen 89: timed and challenge modes run the clock, and running out ends the
				// round with no tries left, which timed mode counts as a loss.
				if (screenState == 89) {
					if ((gameMode == 2 || gameMode == 1) && remaining > 0) {
						playMillis += delta;
						if (playMillis > timeLimit) {
							if (gameMode == 2) {
								if (gamesPlayed < Integer.MAX_VALUE) {
									gamesPlayed++;
								}
								if (lossStreak < Integer.MAX_VALUE) {
									lossStreak++;
									winStreak = 0;
								}
								if (bestLossStreak < Integer.MAX_VALUE && lossStreak > bestLossStreak) {
									bestLossStreak = lossStreak;
								}
								winPercent = winsTotal * 100 / gamesPlayed;
							}
							if (gameMode == 2 || gameMode == 1) {
								remaining = 0;
							}
							showBanner(466, 100);
						}
					}
				} else {
					// The tutorial states act once the glide of the last move has run its 100 ms,
					// or at once when the cursor did not move.
					if (cursorMoveTime >= 100) {
						cursorMoveTime = 0;
					}
					if (cursorMoveTime == 0) {
						if (screenState == 18) {
							if (tutorialStep == 0) {
								moveKeyCursor(Canvas.KEY_NUM5);
							}
							tutorialStep++;
						} else if (screenState == 20) {
							if (tutorialStep == 0) {
								moveKeyCursor(Canvas.KEY_NUM5);
							}
							tutorialStep++;
						} else if (screenState == 22) {
							if (tutorialStep == 0) {
								moveKeyCursor(Canvas.KEY_NUM5);
							}
							tutorialStep++;
						} else if (screenState == 16) {
							// scripted cursor moves of the tutorial
							if (tutorialStep < "33332222001".length()) {
								// Digits map to keys: 0 up, 1 down, 2 left, 3 right, 4 select. The
								// script goes right four times, left four times, up twice and down
								// once.
								String move = "33332222001".substring(tutorialStep, tutorialStep + 1);
								if (move.compareTo("0") == 0) {
									moveKeyCursor(Canvas.KEY_NUM2);
								} else if (move.compareTo("1") == 0) {
									moveKeyCursor(Canvas.KEY_NUM8);
								} else if (move.compareTo("2") == 0) {
									moveKeyCursor(Canvas.KEY_NUM4);
								} else if (move.compareTo("3") == 0) {
									moveKeyCursor(Canvas.KEY_NUM6);
								} else if (move.compareTo("4") == 0) {
									moveKeyCursor(Canvas.KEY_NUM5);
								}
								tutorialStep++;
							} else {
								// After the script, the cursor is placed by a search over the keys
								// that the word's cells use, and screen 17 opens.
								boolean found = false;
								int key;
								for (key = 0; key < letterCount && !found; key++) {
									for (int cell = 0; cell < currentWord.length() && !found; cell++) {
										if (cellIndex[cell] == key) {
											found = true;
										}
									}
								}
								if (found) {
									cursorIndex = key;
								}
								screenState = 17;
								tutorialStep = 0;
								cursorMoveTime = 0;
								menus[screenState].open();
							}
						}
					}
				}
				// While the token does not follow the keys, the glide clock still runs.
				if (!trackPointer && (letterX[cursorIndex] != cursorX || letterY[cursorIndex] != cursorY)) {
					cursorMoveTime += delta;
				}
				// Hint cycle, outside the tutorial only. Phase 1 sets the wait, but hintCount
				// rises only when delayLeft is -1, which happens only after the player chooses a
				// letter. Repeated hints between two choices therefore wait the same time, and
				// after 3 hints the cycle stops.
				if (!inTutorial) {
					if (hintPhase == 1) {
						if (delayLeft == -1) {
							hintCount++;
						}
						if (hintCount < 3) {
							delayLeft = 5000;
							for (int step = 0; step < hintCount; step++) {
								delayLeft *= 2;
							}
							hintPhase = 2;
						} else {
							hintPhase = 0;
						}
					} else if (hintPhase == 2) {
						delayLeft -= delta;
						if (delayLeft <= 0) {
							// Picks a random key among the letters of cells still hidden. The same
							// key blinks again each cycle until the player chooses a letter and
							// hintIndex is reset.
							if (hintIndex == -1) {
								int length = currentWord.length();
								int[] candidates = new int[length];
								int last = -1;
								for (int cell = 0; cell < length; cell++) {
									if (!tileDone[cell] && cellIndex[cell] != letterCount) {
										last++;
										candidates[last] = cell;
									}
								}
								for (int candidate = 0; candidate <= last; candidate++) {
									int key;
									for (key = 0; key < letterCount && cellLetters[candidates[candidate]].compareTo(letters[key]) != 0; key++) {}
									candidates[candidate] = key;
								}
								if (last > -1) {
									hintIndex = last == 0 ? candidates[0] : candidates[randomInt(last + 1)];
								} else {
									hintIndex = -1;
								}
							}
							if (hintIndex > -1) {
								blinkFrame = 0;
								delayLeft = 0;
								hintPhase = 3;
							} else {
								hintPhase = 0;
							}
						}
					} else if (hintPhase == 3) {
						// Six blink frames of 100 ms, then back to phase 1.
						delayLeft += delta;
						blinkFrame = delayLeft / 100;
						if (blinkFrame >= 6) {
							hintPhase = 1;
						}
					}
				}
			}
		}
		// Ticks the animations once per update when no state did.
		if (!animTicked) {
			tickAnimations(delta, false);
		}
		return 0;
	}

	/**
	 * Starts a countdown of millis ms that waitElapsed runs down.
	 */
	private static void startWait(int millis) {
		waitTimer = millis;
	}

	/**
	 * Counts waitTimer down by delta and returns true once it reaches 0 or below; later calls keep
	 * returning true.
	 */
	private static boolean waitElapsed(int delta) {
		waitTimer -= delta;
		if (waitTimer <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Steps the animated pages, then acts on the open menu's result. Page 26 counts the score
	 * buckets into totalScore one at a time, with a 1500 ms pause before each and one point per 75
	 * ms. Page 27 first evaluates the achievements, then shows each pending one until none is left
	 * and moves to 106. A selection result acts on its action id, the last argument that was given
	 * to setItem.
	 */
	public final int updateMenu(int delta) {
		if (screenState == 26) {
			switch (pageStep) {
				case 0:
					partIndex = -1;
					pageDone = false;
					pageStep = 1;
					break;
				case 1:
					// Skips empty buckets. Past the last, the page shows text 524 and the result
					// text for the number of tries left.
					do {
						partIndex++;
					} while (partIndex < 4 && scoreParts[partIndex] == 0);
					if (partIndex >= 4) {
						menus[26].setItem(0, 1, Platform.getText(524), (Image[]) null, 0);
						menus[26].setItem(2, 1, Platform.getText(resultTextIds[remaining]), (Image[]) null, 0);
						pageNext = 4;
						Platform.clearSoftKeys();
						Platform.setSoftKey(1, 1);
						if (gameMode != 3) {
							Platform.setSoftKey(10000, 3);
						}
					} else {
						menus[26].setItem(0, 1, Platform.getText(scorePartTextIds[partIndex]), (Image[]) null, 0);
						countTimer = 0;
						pageNext = 2;
					}
					// Unless skipped, each bucket waits 1500 ms in step 3 before going on to step
					// pageNext.
					if (!pageDone) {
						startWait(1500);
						pageStep = 3;
						break;
					}
					pageStep = pageNext;
					if (pageDone) {
						menus[26].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					}
					break;
				case 2:
					if (scoreParts[partIndex] <= 0) {
						pageStep = 1;
					} else {
						countTimer += delta;
						// One point per 75 ms, so a 20-point bucket takes 1500 ms.
						if (countTimer >= 75) {
							countTimer -= 75;
							totalScore += scoreParts[partIndex] < 1 ? scoreParts[partIndex] : 1;
							scoreParts[partIndex]--;
						}
					}
					updateResultRow();
					break;
				case 3:
					if (waitElapsed(delta)) {
						pageStep = pageNext;
					}
					menus[26].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					break;
				default:
					break;
			}
		} else if (screenState == 27) {
			switch (statusStep) {
				case 0:
					// Custom word editing: achievement 8 when all ten words of the group are
					// filled, 15 when all 50 are.
					if (puzzleType == 42) {
						if (currentWord.length() > 0) {
							int first = groupIndex * 10 + (selectedItem - 35) * 10;
							if (!achievementsEarned[8]) {
								int offset;
								for (offset = 0; offset < 10 && slotLetters[first + offset] != -4; offset++) {}
								achievementsPending[8] = offset == 10;
							}
							if (!achievementsEarned[15]) {
								int slot;
								for (slot = 0; slot < slotLetters.length && slotLetters[slot] != -4; slot++) {}
								achievementsPending[15] = slot == slotLetters.length;
							}
						}
					} else {
						// Achievement 10: a round won in mode 0 or 2 within 20000 ms.
						if ((gameMode == 0 || gameMode == 2) && !achievementsEarned[10] && remaining > 0) {
							achievementsPending[10] = elapsedMillis <= 20000;
						}
						// Counts plays per mode; a challenge counts once, on player 0's turn.
						if ((gameMode != 1 || gameMode == 1 && challengeIndex == 0) && modePlays[gameMode] < Integer.MAX_VALUE) {
							modePlays[gameMode]++;
						}
						if (!achievementsEarned[1]) {
							int mode;
							// Achievement 1: each of the four modes played at least once.
							for (mode = 0; mode < 4 && modePlays[mode] > 0; mode++) {}
							achievementsPending[1] = mode == 4;
						}
						if (!achievementsEarned[11]) {
							achievementsPending[11] = modePlays[2] >= 10;
						}
						if (!achievementsEarned[12]) {
							achievementsPending[12] = modePlays[1] >= 10;
						}
						if (!achievementsEarned[13] && playerOneWins >= 10) {
							achievementsPending[13] = true;
						}
						if (!achievementsEarned[14] && playerTwoWins >= 10) {
							achievementsPending[14] = true;
						}
						if (!achievementsEarned[0]) {
							achievementsPending[0] = bestWinStreak >= 3;
						}
						// Achievements 2 to 7 need ten wins in the matching category, and 18 and
						// 19 need 500 and 1000 wins over all categories.
						int totalWins = 0;
						for (int category = 0; category < 6; category++) {
							if (!achievementsEarned[category + 2]) {
								achievementsPending[category + 2] = categoryWins[category] >= 10;
							}
							totalWins += categoryWins[category];
						}
						if (!achievementsEarned[18]) {
							achievementsPending[18] = totalWins >= 500;
						}
						if (!achievementsEarned[19]) {
							achievementsPending[19] = totalWins >= 1000;
						}
						if (!achievementsEarned[9]) {
							achievementsPending[9] = bestStreak >= 15;
						}
						// Achievement 17: each flawless mode-0 win in the category after the last
						// one, (lastSlot + 1) % 6, adds one to slotRun. A win in another category
						// restarts the run at 0 from that category, and a lost try resets lastSlot
						// to -1. The achievement needs slotRun 6.
						if (gameMode == 0) {
							if (remaining == 6) {
								if (selectedItem - 35 == (lastSlot + 1) % 6) {
									slotRun++;
								} else {
									slotRun = 0;
								}
								lastSlot = selectedItem - 35;
							} else {
								lastSlot = -1;
								slotRun = 0;
							}
							if (!achievementsEarned[17]) {
								achievementsPending[17] = slotRun == 6;
							}
						}
					}
					// Finds the first pending achievement; with none pending the round moves on to
					// 106.
					statusIndex = 0;
					while (statusIndex < 20 && !achievementsPending[statusIndex]) {
						statusIndex++;
					}
					if (statusIndex < 20) {
						Platform.clearSoftKeys();
						menus[27].setCommand(1, 0);
						statusStep = 1;
						break;
					}
					screenState = 106;
					break;
				case 1:
					// Shows the next pending achievement, marks it earned and waits in step 2;
					// onMenuKey sets step 1 again on select.
					while (statusIndex < 20 && !achievementsPending[statusIndex]) {
						statusIndex++;
					}
					if (statusIndex < 20) {
						achievementsPending[statusIndex] = false;
						achievementsEarned[statusIndex] = true;
						statusStep = 2;
						menus[27].clearRow(0);
						menus[27].setItem(0, 1, Platform.getText(achievementTitleIds[statusIndex]), (Image[]) null, 0);
						// The tile image cycles with the index, so achievement 4 uses tile 1.
						Image[] icons = {tileImages[statusIndex % 3], tileImages[statusIndex % 3], null};
						menus[27].setItem(1, 1, null, icons, 0);
						menus[27].clearRow(2);
						String text;
						if (achievementTextIds[statusIndex] == 571) {
							text = Platform.format(Platform.getText(achievementTextIds[statusIndex]), new String[]{"16"});
						} else {
							text = Platform.getText(achievementTextIds[statusIndex]);
						}
						menus[27].setItem(2, 1, text, (Image[]) null, 0);
						menus[27].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
						menus[27].open();
						needsRedraw = true;
						break;
					}
					needsRedraw = false;
					screenState = 106;
					break;
				default:
					break;
			}
		}
		int[] result;
		// Actions by the id given to setItem: 2, 108 and 109 choose modes 0, 2 and 1; 35 to 40 a
		// category; 3 custom words; 41 and 42 the sub-mode; 43 to 47 a group; 48 to 57 a level; 59
		// and 60 the score and achievement lists; 61 to 80 one achievement; 8 to 14 the items of
		// game menu 7; 25 toggles the scroll.
		if (screenState < menus.length && (result = menus[screenState].update(delta)) != null && result[0] == 1) {
			if (result[1] == 2) {
				gameMode = 0;
				screenState = 2;
				refreshCategoryLocks();
				menus[screenState].open();
			} else if (result[1] == 108) {
				gameMode = 2;
				screenState = 2;
				refreshCategoryLocks();
				menus[screenState].open();
			} else if (result[1] == 109) {
				gameMode = 1;
				screenState = 2;
				refreshCategoryLocks();
				menus[screenState].open();
			} else if (result[1] < 41 && result[1] >= 35) {
				selectedItem = result[1];
				// A locked category is remembered in selectedItem but does not start.
				if (unlockedFlags[result[1] - 35]) {
					chooseOptionTwo();
				}
			} else if (result[1] == 3) {
				updatePuzzleTypeLocks();
				gameMode = 3;
				screenState = 3;
				menus[screenState].open();
			} else if (result[1] != 41 && result[1] != 42) {
				if (result[1] == 4) {
					updateGroupLocks();
					screenState = 4;
					menus[screenState].open();
				} else if (result[1] < 48 && result[1] >= 43) {
					groupIndex = result[1] - 43;
					// Only an enabled group (item state 0) opens.
					if (menus[4].getItemState(groupIndex) == 0) {
						selectedItem = 35;
						if (puzzleType == 41) {
							chooseOptionTwo();
						} else if (puzzleType == 42) {
							splitIndex = 0;
							showLevelGrid();
						}
						menus[screenState].open();
					}
				} else if (result[1] == 5) {
					screenState = 5;
					menus[screenState].open();
				} else if (result[1] < 58 && result[1] >= 48) {
					levelIndex = result[1] - 48;
					chooseOptionTwo();
				} else if (result[1] == 58) {
					screenState = 58;
					menus[screenState].open();
				} else if (result[1] == 59) {
					gameMode = 4;
					showHighScores();
				} else if (result[1] == 60) {
					refreshAchievementList();
					menus[60].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					menus[60].setSelected(0);
					screenState = 60;
					menus[screenState].open();
				} else if (result[1] < 81 && result[1] >= 61) {
					screenState = 81;
					String text;
					if (achievementTextIds[result[1] - 61] == 571) {
						text = Platform.format(Platform.getText(achievementTextIds[result[1] - 61]), new String[]{"16"});
					} else {
						text = Platform.getText(achievementTextIds[result[1] - 61]);
					}
					menus[81].clearRow(0);
					menus[81].setItem(0, 1, text, (Image[]) null, 0);
					menus[81].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					menus[81].open();
				} else if (result[1] == 8) {
					trackPointer = false;
					startLetterPick();
				} else if (result[1] == 9) {
					screenState = 9;
					menus[screenState].open();
				} else if (result[1] == 10 && screenState == 7) {
					screenState = 10;
					menus[screenState].open();
				} else if (result[1] == 11) {
					screenState = 11;
					menus[screenState].open();
				} else if (result[1] == 13) {
					screenState = 13;
					menus[screenState].open();
				} else if (result[1] == 14) {
					startTutorial();
				} else if (result[1] == 25) {
					if (scrollable) {
						scrollTarget = scrollMax == scrollTarget ? scrollTop : scrollMax;
					}
					Platform.clearSoftKeys();
					Platform.setSoftKey(9, 0);
					Platform.setSoftKey(27, 0);
					screenState = 89;
				}
			} else if (result[1] == 42 || menus[3].getItemState(0) == 0) {
				puzzleType = result[1];
				updateGroupLocks();
				screenState = 4;
				menus[screenState].open();
			}
		}
		return 0;
	}

	/**
	 * Builds the nine-row score table with the player inserted at rankOfScore, then selects that
	 * row. Rows above keep their table entries and the entries from rank on move down one, so the
	 * ninth table score drops off. The name falls back to text scoreNameIds[8] when no name of at
	 * least three characters is set, and the shown score is at least scoreTable[8].
	 */
	private void showHighScores() {
		String playerName = null;
		if (hasPlayerName()) {
			playerName = DCLassoWonder.settings.playerName;
		}
		if (playerName == null || playerName.length() < 3) {
			playerName = Platform.getText(scoreNameIds[8]);
		}
		int rank = rankOfScore();
		int playerScore = scoreTable[8];
		if (bonusPoints > playerScore) {
			playerScore = bonusPoints;
		}
		String suffix = new StringBuffer().append(" ").append(Platform.getText(522)).toString();
		int[] widths = {100, -1};
		int[] aligns = {2, 6};
		for (int row = 0; row < rank; row++) {
			menus[59].clearRow(row);
			menus[59].setRow(row, widths, aligns,
					new String[]{new StringBuffer().append(row + 1).append(Platform.getText(520)).append(" ").append(Platform.getText(scoreNameIds[row]))
					.toString(), new StringBuffer().append(scoreTable[row]).append(suffix).toString()}, null);
			System.gc();
		}
		int playerRow = rank;
		menus[59].clearRow(playerRow);
		menus[59].setRow(playerRow, widths, aligns,
				new String[]{new StringBuffer().append(rank + 1).append(Platform.getText(520)).append(" ").append(playerName).toString(),
				new StringBuffer().append(playerScore).append(suffix).toString()}, null);
		for (int entry = rank; entry < 8; entry++) {
			int row = entry + 1;
			menus[59].clearRow(row);
			menus[59].setRow(row, widths, aligns,
					new String[]{new StringBuffer().append(entry + 2).append(Platform.getText(520)).append(" ").append(Platform.getText(scoreNameIds[entry]))
					.toString(), new StringBuffer().append(scoreTable[entry]).append(suffix).toString()}, null);
		}
		menus[59].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
		screenState = 59;
		menus[screenState].open();
		menus[59].setSelected(playerRow);
	}

	/**
	 * Returns the 0-based table row for bonusPoints: the first row whose score is not higher, or 8
	 * when bonusPoints does not beat the last row. With scores 900, 800, 700 and so on, 850 points
	 * give rank 1.
	 */
	private static int rankOfScore() {
		int rank;
		if (bonusPoints > scoreTable[8]) {
			for (rank = 0; rank < 9 && scoreTable[rank] > bonusPoints; rank++) {}
		} else {
			rank = 9;
		}
		if (rank == 9) {
			rank--;
		}
		return rank;
	}

	/**
	 * Draws the loading bar in state 110, only the menu on pages 26, 83 and 30, and otherwise the
	 * field while needsRedraw is set. The field is drawn in this order: backdrop, parts, cells,
	 * keys, hint, flash, rope, animations, cursor, banner, category label, timer and any overlay
	 * menu.
	 */
	public final void paintGame(Graphics graphics) {
		if (screenState == 110) {
			DCLassoWonder.paintLoading(graphics, chunkCounter * 100 / 18, false);
			return;
		}
		if (screenState != 26 && screenState != 83 && screenState != 30) {
			if (needsRedraw) {
				int midX = Platform.getWidth() >> 1;
				paintBackdrop(graphics, midX, Platform.getHeight() >> 1);
				// shown is the number of tries to count as left when the still parts are drawn. In
				// state 95 it drops to remaining once the buttonSet animation passes half its row,
				// and elsewhere once filled is set.
				if (remaining < 6) {
					int shown = remaining + 1;
					if (screenState == 95) {
						if (animFrame[spriteRef] > frameTable[spriteSetIdx[spriteRef]][animRow[spriteRef]] >> 1) {
							shown = remaining;
						}
					} else if (filled) {
						shown = remaining;
					}
					if (shown > -1) {
						boolean showSlots;
						// For a picked cell the still parts are drawn from state 93 or 95 up to
						// 96, and in 94 only once filled is set; otherwise they are drawn only in
						// state 95.
						if (firstPass) {
							int from = fillCount > 0 ? 93 : 95;
							if (screenState != 94) {
								showSlots = screenState >= from && screenState < 96;
							} else if (filled) {
								showSlots = true;
								shown = remaining + 1;
							} else {
								showSlots = false;
							}
						} else {
							showSlots = screenState == 95;
						}
						if (showSlots) {
							for (int part = 0; part < 6 - shown; part++) {
								// Each lost part is drawn from frame 0 of row 0 of its own set.
								paintSpriteFrame(graphics, slotIds[part], 0, 0, baseX, baseY + scrollCur);
							}
						}
					}
				}
				int cell = currentWord.length();
				// Hidden cells show an underscore; shown cells and cells without a key show their
				// character.
				while (--cell >= 0) {
					if (!tileDone[cell] && cellIndex[cell] != letterCount) {
						smallFont.drawString(graphics, "_", cellX[cell], cellY[cell] - (smallFont.getHeight() >> 1) + scrollCur, 17);
						continue;
					}
					smallFont.drawString(graphics, cellLetters[cell], cellX[cell], cellY[cell] - (smallFont.getHeight() >> 1) + scrollCur, 17);
				}
				int key = letterCount;
				while (--key >= 0) {
					letterFont.drawString(graphics, letters[key], letterX[key], letterY[key] - (letterFont.getHeight() >> 1) + scrollCur, 17);
					// Right and wrong marks are left out while custom words are edited.
					if (puzzleType != 42) {
						paintKeyMark(key, graphics);
					}
				}
				if (hintPhase == 3) {
					graphics.drawImage(cursorImages[blinkFrame], letterX[hintIndex], letterY[hintIndex] + scrollCur, 3);
				}
				if (flashing) {
					graphics.drawImage(markerImages[flashFrame], cellX[flashIndex], cellY[flashIndex], 3);
				}
				if (dragging) {
					// The rope trails three pieces behind its head: to the left when it moves
					// right, to the right otherwise.
					int direction = 1;
					int headX = ropeX >> 8;
					int tailX;
					if (ropeFromX < ropeToX) {
						direction = -1;
						tailX = headX - pointerImages[0].getWidth();
					} else {
						tailX = headX + (spriteSets[ropeSet][0].getWidth() >> 1);
					}
					int headY = ropeY >> 8;
					for (int piece = 0; piece < 3; piece++) {
						graphics.drawImage(pointerImages[piece], tailX + direction * piece * (piece > 0 ? pointerImages[0].getWidth() : 0), headY, 3);
					}
					graphics.drawImage(spriteSets[ropeSet][0], ropeX >> 8, ropeY >> 8, 3);
				}
				paintAnimations(graphics);
				// While the rope animation plays on a cell, up to three pieces follow its frames,
				// piece p at the position of frame minus p in the frame records.
				if (screenState == 91 && activeIndex > -1) {
					for (int piece = 0; piece < animFrame[activeIndex] && piece < 3; piece++) {
						int offset = (animFrame[activeIndex] - piece + frameCount[spriteSetIdx[activeIndex]] * animRow[activeIndex]) * 6;
						graphics.drawImage(pointerImages[piece], spriteData[spriteSetIdx[activeIndex]][offset] + animX[activeIndex],
								spriteData[spriteSetIdx[activeIndex]][offset + 1] + animY[activeIndex], 20);
					}
				}
				paintSelection(graphics);
				paintCursor(graphics);
				paintBanner(graphics);
				if (gameMode != 3) {
					int icon = 3 + (selectedItem - 35);
					// The margin is an eighth of the category icon's width, or half a digit width
					// when there is no icon.
					int margin = spriteImages != null && spriteImages[icon] != null ? spriteImages[icon].getWidth() / 8 : MenuFactory.font.charWidth('0') / 2;
					if (spriteImages[icon] != null) {
						graphics.drawImage(spriteImages[icon], margin, scrollable ? originY + margin + scrollCur : margin, 20);
					}
					MenuFactory.font.drawString(graphics, selectedLabel, spriteImages[icon] != null ? spriteImages[icon].getWidth() + (margin << 1) : margin,
							(scrollable ? originY + scrollCur : margin) + 0, 20);
				}
				if (gameMode == 2 || gameMode == 1) {
					// Time left as mm:ss with zero padding; 44500 ms left shows 00:44.
					int seconds = (timeLimit - playMillis) / 1000 % 60;
					int minutes = (timeLimit - playMillis) / 60000;
					int width = MenuFactory.font.stringWidth(new StringBuffer().append(minutes).append(":").append(seconds).toString());
					int top = Platform.getHeight() - MenuFactory.font.getHeight() - 0;
					// On a scrolling field the timer moves with it, shifted down by the height of
					// the soft key bar.
					if (scrollable) {
						top += scrollCur + Platform.getSoftKeyBarHeight();
					}
					if (minutes < 10) {
						if (seconds < 10) {
							MenuFactory.font.drawString(graphics,
									new StringBuffer().append("0").append(minutes).append(":0").append(seconds).toString(),
									midX - (width >> 1), top, 20);
						} else {
							MenuFactory.font.drawString(graphics,
									new StringBuffer().append("0").append(minutes).append(":").append(seconds).toString(),
									midX - (width >> 1), top, 20);
						}
					} else if (seconds < 10) {
						MenuFactory.font.drawString(graphics, new StringBuffer().append(minutes).append(":0").append(seconds).toString(),
								midX - (width >> 1), top, 20);
					} else {
						MenuFactory.font.drawString(graphics, new StringBuffer().append(minutes).append(":").append(seconds).toString(),
								midX - (width >> 1), top, 20);
					}
				}
				if (overlayStates[screenState]) {
					paintMenu(graphics);
				}
			}
			return;
		}
		paintMenu(graphics);
	}

	/**
	 * Without a backdrop image it paints a grid of lines every 8 pixels, with rows that move with
	 * scrollCur, plus a line at x 24. With one, it centres the image on (midX, midY), fills and
	 * frames the screen around a smaller backdrop, and adds the category icon and the corner
	 * image. The icon is left out for category 40 and for custom words.
	 */
	private void paintBackdrop(Graphics graphics, int midX, int midY) {
		if (backdropImage == null) {
			int width = Platform.getWidth();
			int height = Platform.getHeight();
			graphics.setColor(14737648);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(10526975);
			for (int x = 0; x < width; x += 8) {
				graphics.fillRect(x, 0, 1, height);
				for (int y = scrollCur % 8; y < height; y += 8) {
					graphics.fillRect(0, y, width, 1);
				}
			}
			graphics.setColor(16752800);
			graphics.fillRect(24, 0, 1, height);
			return;
		}
		if (backdropImage != null) {
			int left = midX - (backdropImage.getWidth() >> 1);
			int top = midY - (backdropImage.getHeight() >> 1);
			if (hasSmallBackdrop) {
				drawBackground(graphics);
				graphics.setColor(0);
				graphics.drawRect(left - 1, top - 1, bgWidth + 1, bgHeight + 1);
			}
			graphics.drawImage(backdropImage, left, top, 20);
			if (gameMode != 3 && selectedItem != 40 && iconImages[0] != null) {
				graphics.drawImage(iconImages[0], left + iconX, top + iconY, 20);
			}
			if (closeImages[closeIndex] != null) {
				graphics.drawImage(closeImages[closeIndex], left + closeOffsetX, top + closeOffsetY, 20);
			}
		}
	}

	/**
	 * Draws the mark of a tried key: the playing animation for activeSlot, otherwise the last
	 * frame, image 6 of markImages for right or image 4 of frameImages for wrong.
	 */
	private static void paintKeyMark(int key, Graphics graphics) {
		if (solvedState[key] == 1 || solvedState[key] == 2) {
			if (activeSlot == key) {
				if (solvedState[key] == 1) {
					graphics.drawImage(markImages[markFrame], letterX[key] - (markImages[markFrame].getWidth() >> 1),
							letterY[key] - (markImages[markFrame].getHeight() >> 1) + scrollCur, 20);
					return;
				}
				if (solvedState[key] == 2) {
					graphics.drawImage(frameImages[frameIndex], letterX[key] - (frameImages[frameIndex].getWidth() >> 1),
							letterY[key] - (frameImages[frameIndex].getHeight() >> 1) + scrollCur + 0, 20);
				}
			} else {
				if (solvedState[key] == 1) {
					graphics.drawImage(markImages[6], letterX[key] + -(markImages[6].getWidth() >> 1),
							letterY[key] - (markImages[6].getHeight() >> 1) + scrollCur, 20);
					return;
				}
				if (solvedState[key] == 2) {
					graphics.drawImage(frameImages[4], letterX[key] - (frameImages[4].getWidth() >> 1),
							letterY[key] - (frameImages[4].getHeight() >> 1) + scrollCur + 0, 20);
				}
			}
		}
	}

	/**
	 * On screen 89 highlights the key under the cursor, unless it has been tried, and redraws its
	 * letter over the highlight in the small font.
	 */
	private static void paintSelection(Graphics graphics) {
		if (screenState == 89 && solvedState[cursorIndex] != 1 && solvedState[cursorIndex] != 2) {
			int top = letterY[cursorIndex] + scrollCur;
			graphics.drawImage(selectImage, letterX[cursorIndex] - (selectImage.getWidth() >> 1), top - (selectImage.getHeight() >> 1), 20);
			smallFont.drawString(graphics, letters[cursorIndex], letterX[cursorIndex] - (smallFont.stringWidth(letters[cursorIndex]) >> 1),
					top - (smallFont.getHeight() >> 1), 20);
		}
	}

	/**
	 * Draws the token under the cursor, gliding linearly toward the target over 100 ms; from x 20
	 * to 34, 50 ms in gives 27. Over the keys it follows letterX and adds the bounce. In state 8
	 * without tracking it follows the cell positions, and other untracked states draw nothing.
	 */
	private static void paintCursor(Graphics graphics) {
		if (!trackPointer && screenState != 89 && screenState != 16 && screenState != 18 && screenState != 20 && screenState != 22) {
			if (screenState == 8) {
				if (cursorX != cellX[cursorIndex] || cursorY != cellY[cursorIndex]) {
					int dx = cellX[cursorIndex] - cursorFromX;
					int dy = cellY[cursorIndex] - cursorFromY;
					if (cursorMoveTime > 100) {
						cursorMoveTime = 100;
					}
					cursorX = cursorFromX + dx * cursorMoveTime / 100;
					cursorY = cursorFromY + dy * cursorMoveTime / 100;
				}
				graphics.drawImage(tokenImages[tokenState], cursorX - (tokenImages[tokenState].getWidth() >> 1),
						cursorY + smallFont.getHeight() - (tokenImages[tokenState].getHeight() >> 1) + scrollCur, 20);
			}
			return;
		}
		if (cursorX != letterX[cursorIndex] || cursorY != letterY[cursorIndex]) {
			int dx = letterX[cursorIndex] - cursorFromX;
			int dy = letterY[cursorIndex] - cursorFromY;
			if (cursorMoveTime > 100) {
				cursorMoveTime = 100;
			}
			cursorX = cursorFromX + dx * cursorMoveTime / 100;
			cursorY = cursorFromY + dy * cursorMoveTime / 100;
		}
		int drawY = cursorY;
		if (tokenState == 1) {
			drawY += tokenOffset >> 8;
		}
		graphics.drawImage(tokenImages[tokenState], cursorX - (tokenImages[tokenState].getWidth() >> 1),
				drawY + smallFont.getHeight() - (tokenImages[tokenState].getHeight() >> 1) + scrollCur, 20);
	}

	/**
	 * Starts the hopping banner for textId and switches to nextState at once, so that state's
	 * steps run while the banner plays. Each letter keeps its x from the centred text. The run
	 * takes 500 ms for one hop, 100 ms more per extra letter and a 1000 ms hold, so five letters
	 * take 1900 ms. Soft key 15 skips it, and 9 is added except before states 103 and 100.
	 */
	private static void showBanner(int textId, int nextState) {
		Platform.clearSoftKeys();
		if (nextState != 103 && nextState != 100) {
			Platform.setSoftKey(9, 0);
		}
		Platform.setSoftKey(15, 0);
		msgId = textId;
		contentX = Platform.getWidth() - MenuFactory.font.stringWidth(Platform.getText(textId)) >> 1;
		contentY = Platform.getHeight() - MenuFactory.font.getHeight() >> 1;
		barMax = MenuFactory.font.getHeight() - 1;
		msgLen = Platform.getText(textId).length();
		letterTimes = new int[msgLen];
		letterXs = new int[msgLen];
		letterYs = new int[msgLen];
		for (int pos = 0; pos < msgLen; pos++) {
			letterTimes[pos] = 0;
			letterXs[pos] = contentX + MenuFactory.font.stringWidth(Platform.getText(msgId).substring(0, pos));
			letterYs[pos] = contentY;
		}
		barTotal = 500 + 100 * (msgLen - 1) + 1000;
		barElapsed = 0;
		barH = MenuFactory.font.getHeight();
		screenState = nextState;
		barDone = false;
		barActive = true;
	}

	/**
	 * Ends the banner when its time is up or it has been skipped.
	 */
	private void updateBanner(int delta) {
		if (barActive) {
			barElapsed += delta;
			if (barElapsed > barTotal || barDone) {
				bannerFinished();
				return;
			}
			// each letter hops once, starting from the last one
			for (int pos = 0; pos < msgLen; pos++) {
				// Letter pos hops from 100 * (msgLen - 1 - pos) ms for 500 ms: up by the font
				// height over 250 ms, then back down over 250.
				int start = 100 * (msgLen - 1 - pos);
				if (barElapsed >= start && barElapsed < start + 500) {
					letterTimes[pos] += delta;
					if (letterTimes[pos] <= 250) {
						letterYs[pos] = contentY - barH * letterTimes[pos] / 250;
					} else {
						letterYs[pos] = contentY - barH + barH * (letterTimes[pos] - 250) / 250;
					}
				}
				if (barElapsed >= start + 500) {
					letterYs[pos] = contentY;
				}
			}
		}
	}

	/**
	 * The bar grows to barMax over the first half of the run. Letters in their first 250 ms are
	 * drawn before it and later ones over it, so a letter rises from behind the bar and comes down
	 * in front of it.
	 */
	private static void paintBanner(Graphics graphics) {
		if (barActive) {
			int height;
			if (barElapsed < barTotal >> 1) {
				height = barMax * barElapsed / (barTotal >> 1);
			} else {
				height = barMax;
			}
			for (int pos = 0; pos < msgLen; pos++) {
				if (letterTimes[pos] <= 250) {
					MenuFactory.font.drawString(graphics, Platform.getText(msgId).substring(pos, pos + 1), letterXs[pos], letterYs[pos], 20);
				}
			}
			graphics.setColor(6985735);
			int offset = barMax - height >> 1;
			graphics.fillRect(0, contentY - 4 + offset, Platform.getWidth(), height + 8);
			graphics.setColor(16765492);
			graphics.fillRect(0, contentY - 2 + offset, Platform.getWidth(), height + 4);
			// An ArithmeticException from the gradient is dropped, and the letters are still
			// drawn.
			try {
				Menu.fillGradient(graphics, 0, contentY + offset, Platform.getWidth(), height, 6985735, 10341940, 4);
			} catch (ArithmeticException e) {}
			for (int pos = 0; pos < msgLen; pos++) {
				if (letterTimes[pos] > 250) {
					MenuFactory.font.drawString(graphics, Platform.getText(msgId).substring(pos, pos + 1), letterXs[pos], letterYs[pos], 20);
				}
			}
		}
	}

	/**
	 * Moves on when a banner ends, by the state it had set. 100 collects the hidden cells for the
	 * uncovering rope, 97 returns to 98 or the tutorial, a challenge records the player's result,
	 * and any other state goes to 104 with a 1500 ms pause.
	 */
	private void bannerFinished() {
		barActive = false;
		if (screenState == 100) {
			trackPointer = false;
			int count = 0;
			int[] hidden = new int[currentWord.length()];
			for (int cell = 0; cell < currentWord.length(); cell++) {
				if (!tileDone[cell] && cellIndex[cell] != letterCount) {
					hidden[count] = cell;
					count++;
				}
			}
			pathStep = 0;
			pathCells = new int[count];
			System.arraycopy(hidden, 0, pathCells, 0, count);
			screenState = 101;
			Platform.stopSound();
			Platform.playSound(65548, 1);
		} else if (screenState == 97) {
			if (inTutorial) {
				screenState = 23;
				menus[screenState].open();
			} else {
				screenState = 98;
			}
		} else if (gameMode == 1) {
			challengeWon[challengeIndex] = true;
			challengeTime[challengeIndex] = playMillis / 1000;
			if (challengeIndex == 0) {
				beginRound();
			} else {
				challengeIndex = 0;
				showChallengeResult();
				screenState = 29;
				menus[screenState].open();
			}
		} else {
			screenState = 104;
			startWait(1500);
			Platform.stopSound();
			Platform.playSound(65546, 1);
		}
		// States 104 and 101 run with no soft keys; all others get the keys of their screen.
		if (screenState != 104 && screenState != 101) {
			refreshSoftKeys(false);
			return;
		}
		Platform.clearSoftKeys();
	}

	/**
	 * Draws the open menu centred in a gradient box. The menu pages fill the background first, the
	 * category menu shows the selected category's last result percentage above the box, and an
	 * open pause menu is drawn instead of the page.
	 */
	public final void paintMenu(Graphics graphics) {
		int left = Platform.getWidth() - MenuScreen.contentWidth >> 1;
		int top = Platform.getHeight() - MenuScreen.contentHeight >> 1;
		if (screenState == 1 || screenState == 2 || screenState == 3 || screenState == 5 || screenState == 4 || screenState == 59 || screenState == 60 || screenState == 81
				|| screenState == 26 || screenState == 83 || screenState == 27 || screenState == 30) {
			drawBackground(graphics);
		}
		if (screenState == 2) {
			int percent = pctResults[menus[screenState].selection];
			graphics.setColor(16777215);
			MenuFactory.font.drawString(graphics, Platform.format(Platform.getText(413), new String[]{new StringBuffer().append("").append(percent).toString()}),
					Platform.getWidth() >> 1, top - MenuFactory.font.getHeight() >> 1, 17);
		}
		graphics.setColor(11712334);
		Menu.fillGradient(graphics, left, top, MenuScreen.contentWidth, MenuScreen.contentHeight, 10397814, 12632627, 4);
		if (m_menu_open) {
			m_menu.paint(graphics, left, top);
			return;
		}
		GameScreen.drawFrameBorder(graphics, left, top, MenuScreen.contentWidth, MenuScreen.contentHeight);
		menus[screenState].paint(graphics, left, top);
	}

	/**
	 * Drops the menu images, sprite tables and score tables, and clears exitPending so the next
	 * menu load runs all its steps.
	 */
	public final void unloadMenus() {
		spriteImages = null;
		tileImages = null;
		clearSprites();
		scoreTable = null;
		scoreNameIds = null;
		achievementTitleIds = null;
		achievementTextIds = null;
		exitPending = false;
	}

	/**
	 * Count of loadStep steps; loadStep acts on steps up to 65.
	 */
	public final int getGameLoadSteps() {
		return 66;
	}

	/**
	 * Count of loadMenuStep steps; loadMenuStep acts on steps up to 95.
	 */
	public final int getMenuLoadSteps() {
		return 97;
	}

	/**
	 * Taps act only on press (type 0) while no pause menu is open. Menu screens pass them to their
	 * menu. On screen 89 a tap on a key moves the cursor there, and a second tap on the same key
	 * chooses it; in cell picking the same holds for hidden cells.
	 */
	public final void onPointer(int x, int y, int type) {
		super.onPointer(x, y, type);
		if (type == 0 && !m_menu_open) {
			if (m_state == 2) {
				menus[screenState].onPointer(x, y, type);
				return;
			}
			if (m_state == 4) {
				if (overlayStates[screenState]) {
					menus[screenState].onPointer(x, y, type);
					return;
				}
				if (screenState == 89) {
					for (int key = 0; key < letterCount; key++) {
						if (x > letterX[key] - (slotW >> 1) && x < letterX[key] + (slotW >> 1) && y > letterY[key] - (slotH >> 1)
								&& y < letterY[key] + (slotH >> 1)) {
							if (cursorIndex != key) {
								cursorIndex = key;
								cursorMoveTime = 0;
							} else {
								moveKeyCursor(Canvas.KEY_NUM5);
							}
						}
					}
				} else if (screenState == 8) {
					for (int cell = 0; cell < currentWord.length(); cell++) {
						if (x > cellX[cell] - (cellW >> 1) && x < cellX[cell] + (cellW >> 1) && y > cellY[cell] - (cellH >> 1)
								&& y < cellY[cell] + (cellH >> 1) && !tileDone[cell] && cellIndex[cell] != letterCount) {
							if (cursorIndex != cell) {
								cursorIndex = cell;
								cursorMoveTime = 0;
							} else {
								moveCellCursor(Canvas.KEY_NUM5);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Overlay screens send keys to onMenuKey. Type 3 carries the command ids set with
	 * Platform.setSoftKey, and type 0 carries keys, which are turned into game actions.
	 */
	public final void onKey(int type, int code) {
		if (overlayStates[screenState]) {
			onMenuKey(type, code);
			return;
		}
		if (type == 3) {
			// Command 9 stops the sound and resets the soft keys.
			if (code == 9) {
				Platform.stopSound();
				refreshSoftKeys(true);
			} else if (code == 27) {
				// Command 27 opens game menu 7 from the keys or the cells, remembering which.
				if (screenState == 89 || screenState == 8) {
					returnScreen = screenState;
					screenState = 7;
					menus[screenState].open();
				}
			} else if (code == 8) {
				// Command 8 deletes the last typed character; once nothing is left, only command
				// 10 remains.
				if (currentWord.length() > 0) {
					currentWord = currentWord.substring(0, currentWord.length() - 1);
					layoutWordSlots();
				}
				if (currentWord.length() == 0) {
					Platform.clearSoftKeys();
					Platform.setSoftKey(10, 1);
				}
			} else if (code == 14) {
				if (inTutorial) {
					endTutorial();
				}
			} else if (code == 11) {
				// Command 11 leaves cell picking: the cursor glides back from the cell to the key
				// it was on.
				screenState = 89;
				cursorFromX = cellX[cursorIndex];
				cursorFromY = cellY[cursorIndex];
				cursorMoveTime = 0;
				cursorIndex = savedCursor;
				trackPointer = true;
				scrollTarget = scrollMax;
				Platform.clearSoftKeys();
				Platform.setSoftKey(9, 0);
				Platform.setSoftKey(27, 0);
			} else if (code == 15) {
				barDone = true;
			} else if (code == 10) {
				// Command 10 stores the typed custom word: trimmed, with double spaces collapsed,
				// and with every character checked against allowedLetters.
				splitIndex = wordIndex % 10;
				currentWord = currentWord.trim();
				// Each pass removes one space of a pair: "A   B" becomes "A  B" and then "A B".
				for (int gap = currentWord.indexOf("  "); gap != -1; gap = currentWord.indexOf("  ")) {
					currentWord = new StringBuffer().append(currentWord.substring(0, gap)).append(currentWord.substring(gap + 1))
							.toString();
				}
				boolean valid = true;
				int pos = 0;
				int allowed;
				// Every character must be in allowedLetters. An empty word counts as valid and clears
				// the slot.
				for (; pos < currentWord.length() && valid; valid = allowed < allowedLength, pos++) {
					String letter = currentWord.substring(pos, pos + 1);
					for (allowed = 0; allowed < allowedLength && !allowedLetters.substring(allowed, allowed + 1).equals(letter); allowed++) {}
				}
				if (!valid) {
					menus[58].clearRow(0);
					menus[58].setItem(0, 1, Platform.getText(470), (Image[]) null, 0);
					menus[58].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					screenState = 58;
					menus[screenState].open();
				} else {
					int first = groupIndex * 10 + (selectedItem - 35) * 10;
					// An empty word empties its slot and moves the group on; when no filled word
					// is left, the group's ten slots are all set empty.
					if (currentWord.length() == 0) {
						slotLetters[wordIndex] = -4;
						wordList[wordIndex] = Platform.getText(440);
						if (advanceCustomWord()) {
							for (int offset = 0; offset < 10; offset++) {
								slotLetters[first + offset] = -4;
							}
						}
					} else {
						slotLetters[wordIndex] = 1;
						wordList[wordIndex] = currentWord;
						advanceCustomWord();
					}
					// The achievement page then checks the custom word achievements.
					statusStep = 0;
					screenState = 27;
				}
			}
		}
		if (type == 0) {
			int action = Platform.getGameAction(code);
			// While the token follows the keys, direction keys move it; select also skips a
			// running banner.
			if (trackPointer) {
				moveKeyCursor(action);
			}
			if (barActive && action == Canvas.KEY_NUM5) {
				barDone = true;
			}
			if (screenState == 89) {
				// Key 1 on the keys screen starts cell picking, which uncovers a chosen letter for
				// two tries. It is not offered in challenge mode or while editing.
				if (gameMode != 1 && puzzleType != 42 && action == Canvas.KEY_NUM1) {
					trackPointer = false;
					if (scrollable) {
						scrollTarget = scrollTop;
					}
					startLetterPick();
					return;
				}
			} else if (screenState == 8) {
				moveCellCursor(action);
			}
		}
	}

	/**
	 * Moves the key cursor. Left and right wrap around all keys, up leaves the first row alone,
	 * and down moves only when a key exists below: with 26 keys at 9 per row, fullRows is 2 and
	 * missing 1, so keys 0 to 16 move down and 8 goes to 17. Select on a key not yet tried goes to
	 * state 90 and restarts the hint wait. Each move restarts the glide from the old key.
	 */
	private static void moveKeyCursor(int action) {
		if (action == Canvas.KEY_NUM6) {
			cursorFromX = letterX[cursorIndex];
			cursorFromY = letterY[cursorIndex];
			cursorMoveTime = 0;
			cursorIndex = (cursorIndex + 1) % letterCount;
		} else if (action == Canvas.KEY_NUM4) {
			cursorFromX = letterX[cursorIndex];
			cursorFromY = letterY[cursorIndex];
			cursorMoveTime = 0;
			if (cursorIndex == 0) {
				cursorIndex = letterCount - 1;
			} else {
				cursorIndex = (cursorIndex - 1) % letterCount;
			}
		}
		if (action == Canvas.KEY_NUM2) {
			cursorFromX = letterX[cursorIndex];
			cursorFromY = letterY[cursorIndex];
			cursorMoveTime = 0;
			if (cursorIndex >= perRow) {
				cursorIndex = (cursorIndex - perRow) % letterCount;
				return;
			}
		} else if (action == Canvas.KEY_NUM8) {
			cursorFromX = letterX[cursorIndex];
			cursorFromY = letterY[cursorIndex];
			cursorMoveTime = 0;
			int fullRows = letterCount / perRow;
			int missing = perRow - letterCount % perRow;
			if (cursorIndex < fullRows * perRow - missing) {
				cursorIndex = (cursorIndex + perRow) % letterCount;
				return;
			}
		} else if (action == Canvas.KEY_NUM5 && (screenState == 89 || screenState == 8 || inTutorial) && solvedState[cursorIndex] == 0) {
			if (!inTutorial) {
				trackPointer = false;
			}
			screenState = 90;
			if (hintPhase != 0) {
				delayLeft = -1;
				hintIndex = -1;
				hintPhase = 1;
			}
		}
	}

	/**
	 * Switches to picking a word cell. It remembers the key in savedCursor, puts the cursor on the
	 * first hidden cell that has a key, scrolls so the cells are centred, and shows commands 11
	 * and 27.
	 */
	private static void startLetterPick() {
		if (hintPhase == 3) {
			hintIndex = -1;
			hintPhase = 1;
		}
		cursorFromX = letterX[cursorIndex];
		cursorFromY = letterY[cursorIndex];
		cursorMoveTime = 0;
		savedCursor = cursorIndex;
		cursorIndex = 0;
		while ((tileDone[cursorIndex] || cellIndex[cursorIndex] == letterCount) && cursorIndex < currentWord.length()) {
			cursorIndex++;
		}
		scrollTarget = scrollRest;
		Platform.clearSoftKeys();
		Platform.setSoftKey(11, 0);
		Platform.setSoftKey(27, 0);
		screenState = 8;
	}

	/**
	 * Moves the cell cursor in state 8. Left and right wrap around the word and skip shown cells
	 * and cells without a key. Up from the second row takes the rightmost hidden cell at or left
	 * of the same x on the first row, else the first hidden one; down takes the leftmost hidden
	 * cell at or right of that x on the second row. Select uncovers every cell with that letter,
	 * marks its key right, and runs state 91 with no rope and firstPass set, so state 93 takes two
	 * tries.
	 */
	private static void moveCellCursor(int action) {
		if (action == Canvas.KEY_NUM6) {
			cursorFromX = cellX[cursorIndex];
			cursorFromY = cellY[cursorIndex];
			cursorMoveTime = 0;
			do {
				cursorIndex = (cursorIndex + 1) % currentWord.length();
			} while (tileDone[cursorIndex] || cellIndex[cursorIndex] == letterCount);
		} else if (action == Canvas.KEY_NUM4) {
			cursorFromX = cellX[cursorIndex];
			cursorFromY = cellY[cursorIndex];
			cursorMoveTime = 0;
			do {
				if (cursorIndex == 0) {
					cursorIndex = currentWord.length() - 1;
				} else {
					cursorIndex = (cursorIndex - 1) % currentWord.length();
				}
			} while (tileDone[cursorIndex] || cellIndex[cursorIndex] == letterCount);
		}
		if (action == Canvas.KEY_NUM2) {
			if (cursorIndex >= wordSplit) {
				cursorFromX = cellX[cursorIndex];
				cursorFromY = cellY[cursorIndex];
				cursorMoveTime = 0;
				int target;
				for (target = wordSplit - 1; target > 0 && (cellX[target] > cellX[cursorIndex] || cellIndex[target] == letterCount || tileDone[target]); target--) {}
				if (target == 0 && (tileDone[target] || cellIndex[target] == letterCount)) {
					for (; target < wordSplit && (cellIndex[target] == letterCount || tileDone[target]); target++) {}
				}
				if (target < wordSplit) {
					cursorIndex = target;
					return;
				}
			}
		} else if (action == Canvas.KEY_NUM8) {
			if (cursorIndex <= wordSplit - 1 && currentWord.length() > wordSplit) {
				cursorFromX = cellX[cursorIndex];
				cursorFromY = cellY[cursorIndex];
				cursorMoveTime = 0;
				int target;
				for (target = wordSplit; target < currentWord.length() - 1 && (cellX[target] < cellX[cursorIndex] || cellIndex[target] == letterCount || tileDone[target]); target++) {}
				if (target == currentWord.length() - 1 && (tileDone[target] || cellIndex[target] == letterCount)) {
					for (; target > wordSplit - 1 && (cellIndex[target] == letterCount || tileDone[target]); target--) {}
				}
				if (target > wordSplit - 1) {
					cursorIndex = target;
					return;
				}
			}
		} else if (action == Canvas.KEY_NUM5) {
			cursorFromX = cellX[cursorIndex];
			cursorFromY = cellY[cursorIndex];
			cursorMoveTime = 0;
			tileDone[cursorIndex] = true;
			// Takes the last key whose letter matches, or key 0 when none does.
			int key = 0;
			for (int candidate = 0; candidate < letterCount; candidate++) {
				if (cellLetters[cursorIndex].compareTo(letters[candidate]) == 0) {
					key = candidate;
				}
			}
			cursorIndex = key;
			for (int cell = 0; cell < currentWord.length(); cell++) {
				if (cellLetters[cell].compareTo(letters[cursorIndex]) == 0) {
					tileDone[cell] = true;
				}
			}
			trackPointer = true;
			firstPass = true;
			filled = false;
			fillCount = 0;
			markTimer = 0;
			solvedState[key] = 1;
			pathStep = -1;
			screenState = 91;
			Platform.clearSoftKeys();
			Platform.setSoftKey(9, 0);
			Platform.setSoftKey(27, 0);
		}
	}

	/**
	 * Keys on menu screens: the menu handles the key first, then commands and select move between
	 * screens. Command 5 goes back one level, 13 returns to the main menu, 14 ends the tutorial or
	 * skips the count-up, 10 closes the stats page and 10000 opens it. Select or command 1 steps
	 * through the score, achievement, tutorial and message pages.
	 */
	public final void onMenuKey(int type, int code) {
		menus[screenState].handleKey(code, type);
		boolean select = type == 0 && Platform.getGameAction(code) == Canvas.KEY_NUM5;
		if (type == 3) {
			if (code == 5) {
				menus[screenState].setSelected(0);
				if (screenState != 2 && screenState != 3 && screenState != 60) {
					if (screenState == 81) {
						screenState = 60;
						menus[screenState].open();
					} else if (screenState == 4) {
						updatePuzzleTypeLocks();
						puzzleType = -1;
						screenState = 3;
						menus[screenState].open();
					} else if (screenState == 5) {
						updateGroupLocks();
						screenState = 4;
						menus[screenState].open();
					} else if (screenState == 7) {
						screenState = returnScreen;
						if (screenState == 89) {
							Platform.clearSoftKeys();
							Platform.setSoftKey(9, 0);
							Platform.setSoftKey(27, 0);
							scrollTarget = scrollMax;
						} else {
							Platform.clearSoftKeys();
							Platform.setSoftKey(11, 0);
							Platform.setSoftKey(27, 0);
							scrollTarget = scrollRest;
						}
					} else if (screenState != 9 && screenState != 10 && screenState != 11 && screenState != 13) {
						gameMode = -1;
						chooseOptionOne();
					} else {
						screenState = 7;
						menus[screenState].open();
					}
				} else {
					screenState = 1;
					menus[screenState].open();
				}
			} else if (code == 13) {
				chooseOptionOne();
				m_state = 2;
				screenState = 1;
				menus[screenState].open();
				gameMode = -1;
				chooseOptionOne();
			} else if (code == 14) {
				if (inTutorial) {
					endTutorial();
				} else if (screenState == 26) {
					skipScoreCount();
				}
			} else if (code == 10) {
				if (screenState == 83) {
					returnFromStats();
				}
			} else if (screenState == 30 && (code == 2 || select)) {
				screenState = 31;
			} else if (screenState == 30 && code == 7) {
				m_menu_open = true;
				Platform.clearSoftKeys();
				Platform.setSoftKey(0, 1);
				Platform.setSoftKey(13, 3);
				screenState = savedScreenId;
			}
		}
		if (type == 3 && code == 1 || select) {
			if (screenState == 59) {
				screenState = gameMode == 4 ? 1 : 2;
				menus[screenState].open();
				return;
			}
			// On the count-up page the first select finishes the count, and the next one goes to
			// the achievements.
			if (screenState == 26 || screenState == 29) {
				if (screenState == 26 && pageStep != 4) {
					skipScoreCount();
					return;
				}
				needsRedraw = false;
				statusStep = 0;
				screenState = 27;
				return;
			}
			if (screenState == 27) {
				statusStep = 1;
				return;
			}
			if (screenState == 14) {
				screenState = 15;
				menus[screenState].open();
				return;
			}
			// Screen 16 runs the scripted moves from update.
			if (screenState == 15) {
				screenState = 16;
				tutorialStep = 0;
				cursorMoveTime = 0;
				Platform.clearSoftKeys();
				Platform.setSoftKey(14, 2);
				return;
			}
			if (screenState == 17) {
				tutorialStep = 0;
				cursorMoveTime = 0;
				screenState = 18;
				Platform.clearSoftKeys();
				Platform.setSoftKey(14, 2);
				return;
			}
			// Screens 20 and 22 start with the cursor on the key of the first hidden cell.
			if (screenState == 19) {
				tutorialStep = 0;
				cursorMoveTime = 0;
				boolean found = false;
				for (int cell = 0; cell < currentWord.length() && !found; cell++) {
					for (int key = 0; key < letterCount && !found; key++) {
						if (cellIndex[cell] == key && !tileDone[cell]) {
							cursorIndex = key;
							found = true;
						}
					}
				}
				screenState = 20;
				Platform.clearSoftKeys();
				Platform.setSoftKey(14, 2);
				return;
			}
			if (screenState == 21) {
				tutorialStep = 0;
				cursorMoveTime = 0;
				boolean found = false;
				for (int cell = 0; cell < currentWord.length() && !found; cell++) {
					for (int key = 0; key < letterCount && !found; key++) {
						if (cellIndex[cell] == key && !tileDone[cell]) {
							cursorIndex = key;
							found = true;
						}
					}
				}
				screenState = 22;
				Platform.clearSoftKeys();
				Platform.setSoftKey(14, 2);
				return;
			}
			if (screenState == 23) {
				screenState = 24;
				menus[screenState].open();
				return;
			}
			if (screenState == 24) {
				endTutorial();
				return;
			}
			// After a custom word message, typing resumes with its commands.
			if (screenState == 58) {
				screenState = 89;
				scrollTarget = scrollMax;
				if (currentWord.length() > 0) {
					Platform.setSoftKey(8, 3);
				}
				Platform.setSoftKey(10, 1);
				return;
			}
			if (screenState == 28) {
				screenState = 89;
				scrollTarget = scrollMax;
				Platform.clearSoftKeys();
				Platform.setSoftKey(9, 0);
				Platform.setSoftKey(27, 0);
				return;
			}
			if (screenState == 83) {
				returnFromStats();
				return;
			}
		} else if (type == 3 && code == 10000) {
			showStats();
		}
	}

	/**
	 * Sets the soft keys for the current screen during a game (m_state 4), after the base class
	 * has set its own. When m_state is 101, 103 or 104 nothing changes, and a forced refresh on
	 * the loading screen is skipped.
	 */
	public final void refreshSoftKeys(boolean force) {
		if (force && screenState == 110 && m_state == 4) {
			return;
		}
		if (m_state != 103 && m_state != 104 && m_state != 101) {
			super.refreshSoftKeys(force);
			if (m_state == 4 && !m_menu_open) {
				Platform.clearSoftKeys();
				if (screenState == 7) {
					Platform.setSoftKey(0, 1);
					Platform.setSoftKey(5, 3);
					return;
				}
				if (screenState == 9 || screenState == 10 || screenState == 11 || screenState == 13) {
					Platform.setSoftKey(5, 3);
					return;
				}
				if (screenState == 83) {
					Platform.setSoftKey(10, 3);
					return;
				}
				if (screenState == 26) {
					Platform.setSoftKey(gameMode != 3 && pageStep != 4 ? 14 : 1, 1);
					if (gameMode != 3) {
						Platform.setSoftKey(10000, 3);
					}
				} else {
					if (screenState == 58) {
						Platform.setSoftKey(1, 1);
						return;
					}
					if (screenState == 28 || screenState == 29 || screenState == 27) {
						Platform.setSoftKey(1, 1);
						return;
					}
					if (screenState == 30) {
						Platform.setSoftKey(2, 1);
						Platform.setSoftKey(7, 3);
						return;
					}
					if (puzzleType == 42) {
						if (currentWord.length() > 0) {
							Platform.setSoftKey(8, 3);
						}
						Platform.setSoftKey(10, 1);
						return;
					}
					if (screenState == 103) {
						Platform.clearSoftKeys();
						return;
					}
					if (screenState == 8) {
						Platform.setSoftKey(11, 3);
					} else {
						Platform.setSoftKey(9, 0);
					}
					if (barActive) {
						Platform.setSoftKey(15, 0);
						return;
					}
					if (inTutorial) {
						Platform.setSoftKey(14, 3);
						if (screenState == 23 || screenState == 24 || screenState == 14 || screenState == 15 || screenState == 17 || screenState == 19
								|| screenState == 21) {
							Platform.setSoftKey(1, 1);
						}
					} else if (screenState != 104 && screenState != 101 && (screenState < 94 || screenState > 96)) {
						Platform.setSoftKey(27, 0);
					}
				}
			} else if (m_menu_open && screenState == 30) {
				screenState = savedScreenId;
			}
		}
	}

	/**
	 * Handles the pause menu. Action 85, the exit item, ends the round with no tries left: outside
	 * challenge mode it counts a loss and goes to state 103, while in challenge mode it returns to
	 * the category menu. Result 1 also counts a loss and clears the mode.
	 */
	public final void onPauseResult(int[] result) {
		if (result[1] == 85) {
			remaining = 0;
			if (gameMode == 1) {
				challengeIndex = 0;
				screenState = 2;
				menus[screenState].open();
				stopAnimations(true);
				chooseOptionOne();
			} else {
				screenState = 103;
				if (gamesPlayed < Integer.MAX_VALUE) {
					gamesPlayed++;
				}
				if (lossStreak < Integer.MAX_VALUE) {
					lossStreak++;
					winStreak = 0;
				}
				if (bestLossStreak < Integer.MAX_VALUE && lossStreak > bestLossStreak) {
					bestLossStreak = lossStreak;
				}
				winPercent = winsTotal * 100 / gamesPlayed;
			}
			refreshSoftKeys(false);
			needsRedraw = false;
			return;
		}
		if (result[1] == 1) {
			if (gamesPlayed < Integer.MAX_VALUE) {
				gamesPlayed++;
			}
			if (lossStreak < Integer.MAX_VALUE) {
				lossStreak++;
				winStreak = 0;
			}
			if (bestLossStreak < Integer.MAX_VALUE && lossStreak > bestLossStreak) {
				bestLossStreak = lossStreak;
			}
			winPercent = winsTotal * 100 / gamesPlayed;
			gameMode = -1;
		}
	}

	/**
	 * Returns the next reward id not yet given, at most one per call: 0 when all categories are
	 * unlocked, 1 after 50 solved words, 2 when bonusPoints ranks first. Returns -1 when none
	 * applies.
	 */
	public final int nextReward() {
		int reward = -1;
		boolean allUnlocked = true;
		for (int category = 0; category < unlockedFlags.length && allUnlocked; category++) {
			if (!unlockedFlags[category]) {
				allUnlocked = false;
			}
		}
		if (!perfectGiven && allUnlocked) {
			reward = 0;
			perfectGiven = true;
		} else if (!solvedGiven && solvedTotal >= 50) {
			reward = 1;
			solvedGiven = true;
		} else if (!topRankGiven && rankOfScore() == 0) {
			reward = 2;
			topRankGiven = true;
		}
		return reward;
	}

	public final int getOverlayPageCount() {
		return -1;
	}

	/**
	 * Builds stats page 83 from the best streak, win percentage, games played and best win and
	 * loss streaks, remembering the screen to return to.
	 */
	public final void showStats() {
		menus[83] = new Menu();
		menus[83].init(1, 6, 1);
		menus[83].setTitle(Platform.getText(473), (Image) null, 1);
		String streakText = Platform.format(Platform.getText(474), new String[]{new StringBuffer().append("").append(bestStreak).toString()});
		String percentText = Platform.format(Platform.getText(475), new String[]{new StringBuffer().append("").append(winPercent).toString()});
		String playedText = Platform.format(Platform.getText(476), new String[]{new StringBuffer().append("").append(gamesPlayed).toString()});
		String winText = Platform.format(Platform.getText(477), new String[]{new StringBuffer().append("").append(bestWinStreak).toString()});
		String lossText = Platform.format(Platform.getText(478), new String[]{new StringBuffer().append("").append(bestLossStreak).toString()});
		menus[83].setItem(0, 1, streakText, (Image[]) null, 0);
		menus[83].setItem(1, 1, percentText, (Image[]) null, 0);
		menus[83].setItem(2, 1, playedText, (Image[]) null, 0);
		menus[83].setItem(3, 1, winText, (Image[]) null, 0);
		menus[83].setItem(4, 1, lossText, (Image[]) null, 0);
		menus[83].setCommand(10, 0);
		menus[83].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
		savedState = screenState;
		screenState = 83;
		menus[screenState].open();
	}

	public final int getTypeId() {
		return 1;
	}

	public final void paintOverlay(Graphics graphics) {
		paintMenu(graphics);
	}

	public final void onOverlayKey(int type, int code) {
		onMenuKey(type, code);
	}

	public final void updateOverlay(int delta) {
		updateMenu(delta);
	}

	/**
	 * Closes the stats page: back to the keys or cells with their commands, or to count-up page 26
	 * keeping its progress; from other screens nothing changes.
	 */
	private static void returnFromStats() {
		if (savedState != 89 && savedState != 8) {
			if (savedState == 26) {
				screenState = 26;
				Platform.setSoftKey(gameMode != 3 && pageStep != 4 ? 14 : 1, 1);
				if (gameMode != 3) {
					Platform.setSoftKey(10000, 3);
				}
			}
			return;
		}
		screenState = savedState;
		Platform.clearSoftKeys();
		if (savedState == 89) {
			Platform.setSoftKey(9, 0);
		} else {
			Platform.setSoftKey(11, 0);
		}
		Platform.setSoftKey(27, 0);
	}

	/**
	 * Clears the mode and sub-mode and selects the first item of every built menu.
	 */
	public final void resetMenus() {
		gameMode = -1;
		puzzleType = -1;
		for (int index = 0; index < menus.length; index++) {
			if (menus[index] != null) {
				menus[index].setSelected(0);
			}
		}
	}

	/**
	 * Restores the starting progress, advances the save by one chunk and relocks the categories.
	 */
	public final void resetProgress() {
		resetSaveData();
		saveStep(false);
		refreshCategoryLocks();
	}

	/**
	 * Adds the exit item with action 85, which onPauseResult handles.
	 */
	public final void addExitItem(Menu menu, int row) {
		menu.setItem(row, 0, Platform.getText(540), new Image[]{spriteImages[2], spriteImages[2], null}, 85);
	}

	/**
	 * Shows or removes row 7 of the pause menu, which holds the exit item.
	 */
	private void setPauseExitItem(boolean show) {
		if (show) {
			m_menu.setItem(7, 0, Platform.getText(540), new Image[]{spriteImages[2], spriteImages[2], null}, 85);
		} else {
			m_menu.clearRow(7);
		}
		m_menu.setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
		m_menu.setSelected(0);
	}

	/**
	 * Builds one menu per step 70 to 95, with case = step - 70. It builds main menu 1, categories
	 * 2, custom word menus 3 to 5, message 58, score table 59, achievement pages 60, 81 and 27,
	 * game menu 7, help and tutorial pages, challenge dialogs 28 and 29, and page 30. The last
	 * argument of each setItem is the action id updateMenu acts on.
	 */
	private static void buildMenuStep(int step) {
		step -= 70;
		switch (step) {
			case 0:
				menus[1] = MenuScreen.createPage(0, 6, 381);
				menus[1].setItem(0, 0, Platform.getText(400), new Image[]{spriteImages[9], spriteImages[9], null}, 2);
				menus[1].setItem(1, 0, Platform.getText(401), new Image[]{spriteImages[10], spriteImages[10], null}, 109);
				menus[1].setItem(2, 0, Platform.getText(402), new Image[]{spriteImages[11], spriteImages[11], null}, 108);
				menus[1].setItem(3, 0, Platform.getText(403), new Image[]{spriteImages[12], spriteImages[12], null}, 3);
				menus[1].setItem(4, 0, Platform.getText(404), new Image[]{spriteImages[13], spriteImages[13], null}, 59);
				menus[1].setItem(5, 0, Platform.getText(405), new Image[]{spriteImages[13], spriteImages[13], null}, 60);
				menus[1].setCommand(0, 0);
				menus[1].setCommand(13, 1);
				menus[1].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 1:
				menus[2] = MenuScreen.createPage(0, 6, 406);
				menus[2].setItem(0, 0, Platform.getText(407), new Image[]{spriteImages[3], spriteImages[3], spriteImages[17]}, 35);
				menus[2].setItem(1, 0, Platform.getText(408), new Image[]{spriteImages[4], spriteImages[4], spriteImages[17]}, 36);
				menus[2].setItem(2, 0, Platform.getText(409), new Image[]{spriteImages[5], spriteImages[5], spriteImages[17]}, 37);
				menus[2].setItem(3, 0, Platform.getText(410), new Image[]{spriteImages[6], spriteImages[6], spriteImages[17]}, 38);
				menus[2].setItem(4, 0, Platform.getText(411), new Image[]{spriteImages[7], spriteImages[7], spriteImages[17]}, 39);
				menus[2].setItem(5, 0, Platform.getText(412), new Image[]{spriteImages[8], spriteImages[8], spriteImages[17]}, 40);
				menus[2].setCommand(0, 0);
				menus[2].setCommand(5, 1);
				menus[2].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				refreshCategoryLocks();
				return;
			case 2:
				menus[3] = MenuScreen.createPage(0, 2, 433);
				menus[3].setItem(0, 0, Platform.getText(437), new Image[]{spriteImages[0], spriteImages[0], spriteImages[17]}, 41);
				// Custom word play starts disabled until updatePuzzleTypeLocks finds a filled
				// word.
				menus[3].setItemState(0, 1);
				menus[3].setItem(1, 0, Platform.getText(438), new Image[]{spriteImages[0], spriteImages[0], spriteImages[17]}, 42);
				menus[3].setCommand(0, 0);
				menus[3].setCommand(5, 1);
				menus[3].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 3:
				menus[4] = MenuScreen.createPage(0, 5, 434);
				for (int group = 0; group < 5; group++) {
					menus[4].setItem(group, 0, new StringBuffer().append(Platform.getText(439)).append(" ").append(group + 1).toString(),
							new Image[]{spriteImages[0], spriteImages[0], spriteImages[17]}, 43 + group);
					menus[4].setItemState(0, 1);
				}
				menus[4].setCommand(0, 0);
				menus[4].setCommand(5, 1);
				menus[4].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 4:
				menus[5] = MenuScreen.createPage(0, 10, 435);
				for (int level = 0; level < 10; level++) {
					menus[5].setItem(level, 0, "", (Image[]) null, 48 + level);
				}
				menus[5].setCommand(0, 0);
				menus[5].setCommand(5, 1);
				menus[5].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 5:
				menus[58] = MenuScreen.createMenuPage(436, -1, null, 1, 0);
				menus[58].setItem(0, 1, Platform.getText(441), (Image[]) null, 0);
				menus[58].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 6:
				menus[59] = MenuScreen.createPage(1, 2, 404);
				menus[59].init(1, 9, 0);
				menus[59].setTitle(Platform.getText(404), (Image) null, 1);
				return;
			case 7:
				if (scoreNameIds == null) {
					scoreNameIds = new int[]{480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 493, 494, 495, 496,
							497, 498, 499};
				}
				scoreTable = new int[]{500, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516,
						517, 518, 519};
				// Only the first nine of the twenty entries are parsed, since the table shows nine
				// rows.
				for (int row = 0; row < 9; row++) {
					scoreTable[row] = Integer.parseInt(Platform.getText(scoreTable[row]));
					menus[59].setItem(row, 1,
							new StringBuffer().append(row + 1).append(Platform.getText(520)).append(" ").append(Platform.getText(scoreNameIds[row]))
							.append(" ").append(Platform.getText(521)).append(" ").append(scoreTable[row]).append(" ").append(Platform.getText(522))
							.toString(), (Image[]) null, 0);
				}
				menus[59].setCommand(1, 0);
				menus[59].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 8:
				if (achievementTitleIds == null) {
					achievementTitleIds = new int[]{542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558,
							559, 560, 561};
				}
				if (achievementTextIds == null) {
					achievementTextIds = new int[]{562, 563, 564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577, 578,
							579, 580, 581};
				}
				menus[60] = MenuScreen.createPage(0, 20, 405);
				for (int achievement = 0; achievement < 20; achievement++) {
					menus[60].setItem(achievement, 0, Platform.getText(achievementTitleIds[achievement]),
							new Image[]{spriteImages[17], spriteImages[17], tileImages[achievement % 3]}, 61 + achievement);
				}
				menus[60].setCommand(0, 0);
				menus[60].setCommand(5, 1);
				menus[60].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 9:
				menus[81] = MenuScreen.createPage(1, 1, 405);
				menus[81].init(1, 1, 0);
				menus[81].setItem(0, 1, Platform.getText(583), (Image[]) null, 0);
				menus[81].setTitle(Platform.getText(583), (Image) null, 1);
				menus[81].setCommand(5, 0);
				menus[81].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 10:
				{
					menus[27] = MenuScreen.createPage(1, 1, 405);
					menus[27].init(1, 3, 3);
					menus[27].setItem(0, 1, Platform.getText(583), (Image[]) null, 0);
					Image[] icons = {tileImages[0], tileImages[0], null};
					menus[27].setItem(1, 1, null, icons, 0);
					menus[27].setItem(2, 1, Platform.getText(583), (Image[]) null, 0);
					menus[27].setTitle(Platform.getText(583), (Image) null, 1);
					menus[27].setCommand(1, 0);
					menus[27].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
					return;
				}
			case 11:
				menus[7] = MenuScreen.createPage(0, 6, 414);
				menus[7].setItem(0, 0, Platform.getText(415), new Image[]{spriteImages[14], spriteImages[14], null}, 8);
				menus[7].setItem(1, 0, Platform.getText(416), new Image[]{spriteImages[1], spriteImages[1], null}, 9);
				menus[7].setItem(2, 0, Platform.getText(417), new Image[]{spriteImages[1], spriteImages[1], null}, 10);
				menus[7].setItem(3, 0, Platform.getText(418), new Image[]{spriteImages[1], spriteImages[1], null}, 11);
				menus[7].setItem(4, 0, Platform.getText(419), new Image[]{spriteImages[1], spriteImages[1], null}, 13);
				menus[7].setItem(5, 0, Platform.getText(420), new Image[]{spriteImages[1], spriteImages[1], null}, 14);
				menus[7].setCommand(0, 0);
				menus[7].setCommand(5, 1);
				menus[7].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 12:
				menus[9] = MenuScreen.createMenuPage(416, -1, null, 0, 5);
				menus[9].setItem(0, 1, Platform.getText(388), (Image[]) null, 0);
				menus[9].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 13:
				menus[10] = MenuScreen.createMenuPage(417, -1, null, 0, 5);
				menus[10].setItem(0, 1, Platform.getText(386), (Image[]) null, 0);
				menus[10].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 14:
				menus[11] = MenuScreen.createMenuPage(418, -1, null, 0, 5);
				menus[11].setItem(0, 1, Platform.getText(390), (Image[]) null, 0);
				menus[11].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 15:
				menus[13] = MenuScreen.createMenuPage(419, -1, null, 0, 5);
				menus[13].setItem(0, 1, Platform.getText(392), (Image[]) null, 0);
				menus[13].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 16:
				menus[14] = MenuScreen.createMenuPage(422, -1, null, 1, 14);
				menus[14].setItem(0, 1, Platform.getText(423), (Image[]) null, 0);
				menus[14].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 17:
				menus[15] = MenuScreen.createMenuPage(422, 424, null, 1, 14);
				menus[15].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 18:
				menus[17] = MenuScreen.createMenuPage(422, 425, null, 1, 14);
				menus[17].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 19:
				menus[19] = MenuScreen.createMenuPage(422, 426, null, 1, 14);
				menus[19].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 20:
				menus[21] = MenuScreen.createMenuPage(422, 427, null, 1, 14);
				menus[21].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 21:
				menus[23] = MenuScreen.createMenuPage(422, 428, null, 1, 14);
				menus[23].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 22:
				menus[24] = MenuScreen.createMenuPage(422, 429, null, 1, 14);
				menus[24].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 23:
				menus[28] = MenuScreen.createMenuPage(443, -1, null, 1, 0);
				menus[28].setItem(0, 1, Platform.getText(444), (Image[]) null, 0);
				menus[28].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 24:
				menus[29] = MenuScreen.createMenuPage(460, -1, null, 1, 0);
				menus[29].setItem(0, 1, Platform.getText(446), (Image[]) null, 0);
				menus[29].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				return;
			case 25:
				menus[30] = MenuScreen.createMenuPage(381, -1, null, 2, 7);
				menus[30].setItem(0, 1, Platform.getText(469), (Image[]) null, 0);
				menus[30].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
				// This is the last menu step, so later menu steps that do not save are skipped.
				exitPending = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds game menu 7; challenge mode leaves out item 8, cell picking.
	 */
	private static void rebuildGameMenu() {
		menus[7].release();
		if (gameMode == 1) {
			menus[7] = MenuScreen.createPage(0, 5, 414);
			menus[7].setItem(0, 0, Platform.getText(416), new Image[]{spriteImages[1], spriteImages[1], null}, 9);
			menus[7].setItem(1, 0, Platform.getText(417), new Image[]{spriteImages[1], spriteImages[1], null}, 10);
			menus[7].setItem(2, 0, Platform.getText(418), new Image[]{spriteImages[1], spriteImages[1], null}, 11);
			menus[7].setItem(3, 0, Platform.getText(419), new Image[]{spriteImages[1], spriteImages[1], null}, 13);
			menus[7].setItem(4, 0, Platform.getText(420), new Image[]{spriteImages[1], spriteImages[1], null}, 14);
			menus[7].setCommand(0, 0);
			menus[7].setCommand(5, 1);
			menus[7].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
			return;
		}
		menus[7] = MenuScreen.createPage(0, 6, 414);
		menus[7].setItem(0, 0, Platform.getText(415), new Image[]{spriteImages[14], spriteImages[14], null}, 8);
		menus[7].setItem(1, 0, Platform.getText(416), new Image[]{spriteImages[1], spriteImages[1], null}, 9);
		menus[7].setItem(2, 0, Platform.getText(417), new Image[]{spriteImages[1], spriteImages[1], null}, 10);
		menus[7].setItem(3, 0, Platform.getText(418), new Image[]{spriteImages[1], spriteImages[1], null}, 11);
		menus[7].setItem(4, 0, Platform.getText(419), new Image[]{spriteImages[1], spriteImages[1], null}, 13);
		menus[7].setItem(5, 0, Platform.getText(420), new Image[]{spriteImages[1], spriteImages[1], null}, 14);
		menus[7].setCommand(0, 0);
		menus[7].setCommand(5, 1);
		menus[7].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
	}

	/**
	 * Disables each locked category of menu 2; the first category is never disabled here.
	 */
	private static void refreshCategoryLocks() {
		if (menus[2] != null) {
			for (int category = 1; category < menus[2].itemCount; category++) {
				menus[2].setItemState(category, unlockedFlags[category] ? 0 : 1);
			}
		}
	}

	/**
	 * Turn dialog 28 uses text 444 before player 0's turn and text 445 before player 1's.
	 */
	private static void rebuildTurnDialog() {
		menus[28].release();
		if (challengeIndex == 0) {
			menus[28] = createDialog(3, 443, 444, null, 1, 0);
			return;
		}
		menus[28] = createDialog(3, 443, 445, null, 1, 0);
	}

	/**
	 * Fills level menu 5 with the group's ten custom words, using text 440 for empty ones, selects
	 * splitIndex and opens it.
	 */
	private static void showLevelGrid() {
		int first = groupIndex * 10 + (selectedItem - 35) * 10;
		for (int level = 0; level < 10; level++) {
			menus[5].clearRow(level);
			menus[5].setItem(level, 0, slotLetters[first + level] == -4 ? Platform.getText(440) : wordList[first + level], (Image[]) null, 48 + level);
		}
		menus[5].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
		menus[5].setSelected(splitIndex);
		menus[5].open();
		screenState = 5;
	}

	/**
	 * Marks earned achievements with item state 1.
	 */
	private static void refreshAchievementList() {
		for (int achievement = 0; achievement < 20; achievement++) {
			menus[60].setItemState(achievement, achievementsEarned[achievement] ? 1 : 0);
		}
	}

	/**
	 * Builds a one-item dialog. A titleId or textId of -1 leaves that part out, args fill the
	 * text's placeholders, and a command id of 0 means no command on that side.
	 */
	private static Menu createDialog(int layout, int titleId, int textId, String[] args, int leftCommand, int rightCommand) {
		Menu menu = new Menu();
		menu.init(1, 1, layout);
		if (titleId != -1) {
			menu.setTitle(Platform.getText(titleId), (Image) null, 1);
		}
		if (textId != -1) {
			String text = Platform.getText(textId);
			if (args != null) {
				text = Platform.format(text, args);
			}
			menu.setItem(0, 1, text, (Image[]) null, 0);
		}
		menu.setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
		menu.setSkin(MenuFactory.skin);
		if (rightCommand != 0) {
			menu.setCommand(rightCommand, 1);
		}
		if (leftCommand != 0) {
			menu.setCommand(leftCommand, 0);
		}
		return menu;
	}

	/**
	 * Compares the two challenge turns. A player who alone solved the word, or who took fewer
	 * seconds when both did, gets the win and text 446 or 447; both failing, or equal times, give
	 * text 448. Player 0 solving in 30 s against 42 s counts for playerOneWins.
	 */
	private void showChallengeResult() {
		setPauseExitItem(false);
		barActive = false;
		menus[29].release();
		if (!challengeWon[0] && !challengeWon[1] || challengeWon[0] && challengeWon[1] && challengeTime[0] == challengeTime[1]) {
			menus[29] = createDialog(3, 460, 448, null, 1, 0);
			return;
		}
		if (challengeWon[0] && !challengeWon[1] || challengeWon[0] && challengeWon[1] && challengeTime[0] < challengeTime[1]) {
			if (playerOneWins < Integer.MAX_VALUE) {
				playerOneWins++;
			}
			menus[29] = createDialog(3, 460, 446, null, 1, 0);
			return;
		}
		if (!challengeWon[0] && challengeWon[1] || challengeWon[0] && challengeWon[1] && challengeTime[0] > challengeTime[1]) {
			if (playerTwoWins < Integer.MAX_VALUE) {
				playerTwoWins++;
			}
			menus[29] = createDialog(3, 460, 447, null, 1, 0);
		}
	}

	/**
	 * Enables custom word play only when at least one of the 50 custom words is filled.
	 */
	private static void updatePuzzleTypeLocks() {
		int slot;
		for (slot = 0; slot < slotLetters.length && slotLetters[slot] == -4; slot++) {}
		menus[3].setItemState(0, slot < slotLetters.length ? 0 : 1);
	}

	/**
	 * In custom word play, disables groups whose ten words are all empty; editing keeps all five
	 * groups enabled.
	 */
	private static void updateGroupLocks() {
		for (int group = 0; group < 5; group++) {
			boolean enabled = true;
			if (puzzleType == 41) {
				int first = group * 10;
				int offset;
				for (offset = 0; offset < 10 && slotLetters[first + offset] == -4; offset++) {}
				enabled = offset < 10;
			}
			menus[4].setItemState(group, enabled ? 0 : 1);
		}
	}

	/**
	 * Builds result page 26. Custom word play gets a one-line text and is finished at once; other
	 * modes get a score row that counts up and a time. Timed mode shows the time left, others the
	 * time taken as [hh:]mm:ss, so 125000 ms gives " 02:05".
	 */
	private void buildResultScreen() {
		setPauseExitItem(false);
		menus[26] = new Menu();
		int rows;
		if (puzzleType == 41) {
			rows = 2;
		} else {
			rows = 3;
		}
		menus[26].init(1, rows, 3);
		menus[26].setTitle(Platform.getText(523), (Image) null, 1);
		if (puzzleType == 41) {
			// Text 527 after a loss, 526 after a win.
			menus[26].setItem(0, 1, Platform.getText(remaining == 0 ? 527 : 526), (Image[]) null, 0);
			pageStep = 4;
		} else {
			menus[26].setItem(0, 1, (String) null, (Image[]) null, 0);
			int hours = 0;
			int seconds;
			int minutes;
			if (gameMode == 2) {
				seconds = (timeLimit - playMillis) / 1000 % 60;
				minutes = (timeLimit - playMillis) / 60000;
			} else {
				seconds = elapsedMillis / 1000 % 60;
				minutes = elapsedMillis / 60000 % 60;
				hours = elapsedMillis / 3600000;
			}
			timeText = "";
			if (hours > 0) {
				if (hours > 9) {
					timeText = new StringBuffer().append(timeText).append(hours).append(":").toString();
				} else {
					timeText = new StringBuffer().append("0").append(timeText).append(hours).append(":").toString();
				}
			}
			if (minutes > 9) {
				timeText = new StringBuffer().append(timeText).append(minutes).append(":").toString();
			} else {
				timeText = new StringBuffer().append(timeText).append("0").append(minutes).append(":").toString();
			}
			if (seconds > 9) {
				timeText = new StringBuffer().append(timeText).append(seconds).toString();
			} else {
				timeText = new StringBuffer().append(timeText).append("0").append(seconds).toString();
			}
			timeText = new StringBuffer().append(" ").append(timeText).toString();
			updateResultRow();
			menus[26].setItem(2, 1, " ", (Image[]) null, 0);
			pageStep = 0;
		}
		menus[26].setCommand(14, 0);
		if (gameMode != 3) {
			menus[26].setCommand(14, 0);
			menus[26].setCommand(10000, 1);
		} else {
			menus[26].setCommand(1, 0);
		}
		menus[26].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
	}

	/**
	 * Writes the score row: totalScore padded to three digits (45 shows 045), its icons and
	 * timeText.
	 */
	private void updateResultRow() {
		String score;
		for (score = new StringBuffer().append("").append(totalScore).toString(); score.length() < 3; score = new StringBuffer()
				.append("0").append(score).toString()) {}
		menus[26].setRow(1, new int[]{25, 15, 15, 10, 35}, new int[]{6, 3, 3, 3, 2}, new String[]{null, score, null, null, timeText},
				new Image[]{spriteImages[19], null, spriteImages[20], spriteImages[18], null});
		menus[26].setSize(MenuScreen.contentWidth, MenuScreen.contentHeight);
	}

	/**
	 * Adds what is left in every bucket, from the current one on, to totalScore at once, and lets
	 * step 1 jump to the final rows.
	 */
	private void skipScoreCount() {
		for (partIndex = Math.max(partIndex, 0); partIndex < 4; ) {
			totalScore += scoreParts[partIndex];
			partIndex++;
		}
		if (menus[26] != null) {
			updateResultRow();
		}
		pageDone = true;
		pageStep = 1;
	}

	/**
	 * True when the cell's character appears in any of the five letter groups.
	 */
	private static boolean hasAccentVariant(int cell) {
		boolean found = false;
		for (int pos = 0; pos < groupOne.length(); pos++) {
			if (groupOneChars[pos].compareTo(cellLetters[cell]) == 0) {
				found = true;
			}
		}
		for (int pos = 0; pos < groupTwo.length(); pos++) {
			if (groupTwoChars[pos].compareTo(cellLetters[cell]) == 0) {
				found = true;
			}
		}
		for (int pos = 0; pos < groupThree.length(); pos++) {
			if (groupThreeChars[pos].compareTo(cellLetters[cell]) == 0) {
				found = true;
			}
		}
		for (int pos = 0; pos < groupFour.length(); pos++) {
			if (groupFourChars[pos].compareTo(cellLetters[cell]) == 0) {
				found = true;
			}
		}
		for (int pos = 0; pos < groupFive.length(); pos++) {
			if (groupFiveChars[pos].compareTo(cellLetters[cell]) == 0) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Returns the key of the first character of the first group holding the cell's character, or
	 * -1 when no group holds it or that base character has no key.
	 */
	private static int baseLetterIndex(int cell) {
		int key = -1;
		String base = null;
		for (int pos = 0; pos < groupOne.length(); pos++) {
			if (groupOneChars[pos].compareTo(cellLetters[cell]) == 0) {
				base = groupOneChars[0];
			}
		}
		for (int pos = 0; pos < groupTwo.length() && base == null; pos++) {
			if (groupTwoChars[pos].compareTo(cellLetters[cell]) == 0) {
				base = groupTwoChars[0];
			}
		}
		for (int pos = 0; pos < groupThree.length() && base == null; pos++) {
			if (groupThreeChars[pos].compareTo(cellLetters[cell]) == 0) {
				base = groupThreeChars[0];
			}
		}
		for (int pos = 0; pos < groupFour.length() && base == null; pos++) {
			if (groupFourChars[pos].compareTo(cellLetters[cell]) == 0) {
				base = groupFourChars[0];
			}
		}
		for (int pos = 0; pos < groupFive.length() && base == null; pos++) {
			if (groupFiveChars[pos].compareTo(cellLetters[cell]) == 0) {
				base = groupFiveChars[0];
			}
		}
		if (base != null) {
			for (int candidate = 0; candidate < letterCount && key == -1; candidate++) {
				if (letters[candidate].compareTo(base) == 0) {
					key = candidate;
				}
			}
		}
		return key;
	}

	/**
	 * True when any cell maps to the key under the cursor; the rope then starts over those cells
	 * in word order.
	 */
	private static boolean guessLetter() {
		boolean found = false;
		int count = 0;
		int[] cells = new int[currentWord.length()];
		for (int cell = 0; cell < currentWord.length(); cell++) {
			if (cellIndex[cell] == cursorIndex) {
				found = true;
				if (!firstPass) {
					cells[count] = cell;
					count++;
				}
			}
		}
		if (found) {
			startRope(count, cells);
		}
		return found;
	}

	/**
	 * True when every cell that has a key is shown; cells without a key never block it.
	 */
	private static boolean wordComplete() {
		boolean complete = true;
		for (int cell = 0; cell < currentWord.length(); cell++) {
			if (!tileDone[cell] && cellIndex[cell] != letterCount) {
				complete = false;
			}
		}
		return complete;
	}

	/**
	 * Makes empty tables for setCount sprite sets and slotCount animation slots; every slot starts
	 * free with frame -1.
	 */
	private static void initSprites(int setCount, int slotCount) {
		clearSprites();
		spriteSets = new Image[setCount][];
		spriteIds = new int[setCount];
		spriteData = new byte[setCount][];
		frameTable = new int[setCount][];
		frameCount = new int[setCount];
		loadedCount = -1;
		spriteSetIdx = new int[slotCount];
		animRow = new int[slotCount];
		animFrame = new int[slotCount];
		animClock = new int[slotCount];
		animX = new int[slotCount];
		animY = new int[slotCount];
		spriteCount = slotCount;
		animActive = new int[slotCount];
		animLoop = new int[slotCount];
		animScrolls = new boolean[slotCount];
		for (int slot = 0; slot < slotCount; slot++) {
			animFrame[slot] = -1;
			animActive[slot] = 0;
			animLoop[slot] = 0;
		}
	}

	/**
	 * Stops and drops all sprite sets and animation slots.
	 */
	private static void clearSprites() {
		stopAnimations(true);
		spriteSets = (Image[][]) null;
		spriteIds = null;
		spriteData = (byte[][]) null;
		frameTable = (int[][]) null;
		frameCount = null;
		spriteSetIdx = null;
		animRow = null;
		animFrame = null;
		animClock = null;
		animX = null;
		animY = null;
		animActive = null;
		animLoop = null;
		animScrolls = null;
		loadedCount = -1;
		spriteCount = 0;
	}

	/**
	 * Empties the tables of a set handle and returns -1 for the caller to store; handles outside 0
	 * to 14 are ignored.
	 */
	private static int releaseSprite(int set) {
		if (set > -1 && set < 15) {
			spriteSets[set] = null;
			spriteData[set] = null;
			spriteIds[set] = -1;
			if (loadedCount > -1) {
				loadedCount--;
			}
		}
		return -1;
	}

	/**
	 * Returns the handle of the set with this resource id, loading it into the next handle on
	 * first use. The last record whose visible flag is 0 names the separator image, and frames
	 * using that image split the records into rows. frameTable holds each row's frame count, and
	 * frameCount the longest row plus one, which is the stride that finds frame f of row r at
	 * record f + frameCount * r. Records with images 1, 2, S, 3, where S is the separator, give
	 * rows of 2 and 1 frames and a stride of 3.
	 */
	private static int loadSprite(int id) {
		int set;
		for (set = 0; set <= loadedCount && spriteIds[set] != id; set++) {}
		if (set > loadedCount) {
			loadedCount++;
			spriteIds[loadedCount] = id;
			spriteData[loadedCount] = Platform.loadBytes(id);
			// six bytes per frame: x, y, visible flag, ?, image index, ?
			int frames = spriteData[loadedCount].length / 6;
			int maxImage = 0;
			int marker = 0;
			for (int frame = 0; frame < frames; frame++) {
				int image = spriteData[loadedCount][frame * 6 + 4] & 0xff;
				if (maxImage < image) {
					maxImage = image;
				}
				if ((spriteData[loadedCount][frame * 6 + 2] & 0xff) == 0) {
					marker = spriteData[loadedCount][frame * 6 + 4] & 0xff;
				}
			}
			spriteSets[loadedCount] = new Image[maxImage + 1];
			int[] lengths = new int[frames];
			int run = 0;
			int rows = 0;
			int pos = 0;
			while (pos < frames) {
				if (marker == (spriteData[loadedCount][pos * 6 + 4] & 0xff)) {
					lengths[rows] = run;
					int next;
					for (next = pos; next < frames && marker == (spriteData[loadedCount][next * 6 + 4] & 0xff); next++) {}
					pos = next;
					rows++;
					// A trailing separator keeps run for the last row, which the line after the loop writes
					if (pos == frames) {
						continue;
					}
					run = 0;
					continue;
				}
				run++;
				pos++;
			}
			// The last row, when no separator follows it
			lengths[rows] = run;
			frameTable[loadedCount] = new int[rows + 1];
			System.arraycopy(lengths, 0, frameTable[loadedCount], 0, rows + 1);
			frameCount[loadedCount] = frameTable[loadedCount][0];
			for (int row = 1; row < frameTable[loadedCount].length; row++) {
				if (frameTable[loadedCount][row] > frameCount[loadedCount]) {
					frameCount[loadedCount] = frameTable[loadedCount][row];
				}
			}
			frameCount[loadedCount]++;
			return loadedCount;
		}
		return set;
	}

	/**
	 * Frees every animation slot, or, with all false, only those that do not loop.
	 */
	private static void stopAnimations(boolean all) {
		for (int slot = 0; slot < spriteCount; slot++) {
			if (all || animLoop[slot] != 1) {
				animFrame[slot] = -1;
			}
		}
	}

	/**
	 * Plays a slot again from frame 0 and makes it active.
	 */
	private static void restartAnimation(int slot) {
		animActive[slot] = 1;
		animFrame[slot] = 0;
		animClock[slot] = 0;
	}

	/**
	 * Spawns an animation but keeps it inactive, so it neither ticks nor draws until
	 * restartAnimation.
	 */
	private static int spawnHiddenAnimation(int set, int row, int x, int y, int loop, boolean scrolls) {
		int slot = spawnAnimation(set, row, x, y, loop, scrolls);
		animActive[slot] = 0;
		return slot;
	}

	/**
	 * Starts an animation in the first free slot and returns that slot; when every slot is busy it
	 * returns spriteCount and sets nothing.
	 */
	private static int spawnAnimation(int set, int row, int x, int y, int loop, boolean scrolls) {
		int slot;
		for (slot = 0; slot < spriteCount && animFrame[slot] > -1; slot++) {}
		if (slot < spriteCount) {
			animClock[slot] = 0;
			spriteSetIdx[slot] = set;
			animRow[slot] = row;
			animFrame[slot] = 0;
			animX[slot] = x;
			animY[slot] = y;
			animLoop[slot] = loop;
			animActive[slot] = 1;
			animScrolls[slot] = scrolls;
		}
		return slot;
	}

	/**
	 * Advances every active animation by delta, one frame per 100 ms. A looping one restarts at
	 * the end of its row and any other frees its slot. Returns true when none is still playing,
	 * ignoring looping ones when ignoreLooping is set. Only the first call in an update ticks;
	 * later calls return true without ticking.
	 */
	private static boolean tickAnimations(int delta, boolean ignoreLooping) {
		boolean finished = true;
		if (!animTicked) {
			animTicked = true;
			for (int slot = 0; slot < spriteCount; slot++) {
				if (animFrame[slot] > -1 && animActive[slot] == 1) {
					animClock[slot] += delta;
					animFrame[slot] = animClock[slot] / 100;
					if (animFrame[slot] >= frameTable[spriteSetIdx[slot]][animRow[slot]]) {
						if (animLoop[slot] == 1) {
							restartAnimation(slot);
						} else {
							animFrame[slot] = -1;
						}
					} else if (!ignoreLooping || animLoop[slot] != 1) {
						finished = false;
					}
				}
			}
		}
		return finished;
	}

	/**
	 * Draws the current frame record of each active slot, skipping records whose visible flag is
	 * 0; slots spawned with scrolls move with scrollCur.
	 */
	private static void paintAnimations(Graphics graphics) {
		for (int slot = 0; slot < spriteCount; slot++) {
			if (animActive[slot] != 0 && animFrame[slot] > -1 && animFrame[slot] < frameTable[spriteSetIdx[slot]][animRow[slot]]) {
				int offset = (animFrame[slot] + frameCount[spriteSetIdx[slot]] * animRow[slot]) * 6;
				if (spriteData[spriteSetIdx[slot]][offset + 2] != 0) {
					graphics.drawImage(spriteSets[spriteSetIdx[slot]][spriteData[spriteSetIdx[slot]][offset + 4] & 0xff], spriteData[spriteSetIdx[slot]][offset] + animX[slot],
							spriteData[spriteSetIdx[slot]][offset + 1] + animY[slot] + (animScrolls[slot] ? scrollCur : 0), 20);
				}
			}
		}
	}

	/**
	 * Draws one frame record of a set at (x, y) with no scroll added; the caller adds any scroll.
	 */
	private static void paintSpriteFrame(Graphics graphics, int set, int row, int frame, int x, int y) {
		int offset = (frame + frameCount[set] * row) * 6;
		if (spriteData[set][offset + 2] != 0) {
			graphics.drawImage(spriteSets[set][spriteData[set][offset + 4] & 0xff], spriteData[set][offset] + x, spriteData[set][offset + 1] + y, 20);
		}
	}

	/**
	 * Reads the saved progress in the field order of writeSaveChunk chunks 2 to 13. With no save
	 * it restores the starting values and advances the save by one chunk. A failed read keeps the
	 * values read up to that point.
	 */
	private void loadSaveData() {
		DataInputStream stream = null;
		if (hasSaveData()) {
			stream = openSaveStream();
		}
		if (earnedFlags == null) {
			earnedFlags = new boolean[6];
		}
		if (unlockedFlags == null) {
			unlockedFlags = new boolean[6];
		}
		if (pctResults == null) {
			pctResults = new int[6];
		}
		if (usedSlots == null) {
			usedSlots = new boolean[1000];
		}
		if (slotRounds == null) {
			slotRounds = new int[5];
		}
		if (slotLetters == null) {
			slotLetters = new int[50];
		}
		if (wordList == null) {
			wordList = new String[50];
		}
		if (categoryWins == null) {
			categoryWins = new int[6];
		}
		if (modePlays == null) {
			modePlays = new int[4];
		}
		if (achievementsEarned == null) {
			achievementsEarned = new boolean[20];
		}
		if (stream == null) {
			resetSaveData();
			saveStep(false);
			return;
		}
		try {
			bonusPoints = stream.readInt();
			tutorialPending = stream.readBoolean();
			perfectGiven = stream.readBoolean();
			solvedGiven = stream.readBoolean();
			topRankGiven = stream.readBoolean();
			for (int category = 0; category < 6; category++) {
				earnedFlags[category] = stream.readBoolean();
				unlockedFlags[category] = stream.readBoolean();
				pctResults[category] = stream.readInt();
			}
			solvedTotal = stream.readInt();
			winStreak = stream.readInt();
			lossStreak = stream.readInt();
			difficultyLevel = stream.readInt();
			for (int slot = 0; slot < 1000; slot++) {
				usedSlots[slot] = stream.readBoolean();
			}
			for (int slot = 0; slot < 5; slot++) {
				slotRounds[slot] = stream.readInt();
			}
			for (int slot = 0; slot < 50; slot++) {
				slotLetters[slot] = stream.readInt();
			}
			for (int slot = 0; slot < 50; slot++) {
				wordList[slot] = stream.readUTF();
			}
			bestStreak = stream.readInt();
			winPercent = stream.readInt();
			gamesPlayed = stream.readInt();
			winsTotal = stream.readInt();
			bestWinStreak = stream.readInt();
			bestLossStreak = stream.readInt();
			for (int category = 0; category < 6; category++) {
				categoryWins[category] = stream.readInt();
			}
			for (int mode = 0; mode < 4; mode++) {
				modePlays[mode] = stream.readInt();
			}
			for (int achievement = 0; achievement < 20; achievement++) {
				achievementsEarned[achievement] = stream.readBoolean();
			}
			playerOneWins = stream.readInt();
			playerTwoWins = stream.readInt();
			lastSlot = stream.readInt();
			slotRun = stream.readInt();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starting progress: only category 0 unlocked, only category 5 earned so that category 40
	 * picks at random from the first game, no custom words, and the tutorial pending.
	 */
	private static void resetSaveData() {
		bonusPoints = 0;
		tutorialPending = true;
		perfectGiven = false;
		solvedGiven = false;
		topRankGiven = false;
		unlockedFlags[0] = true;
		for (int category = 0; category < 6; category++) {
			earnedFlags[category] = category == 5;
			if (category > 0) {
				unlockedFlags[category] = false;
			}
			pctResults[category] = 0;
		}
		solvedTotal = 0;
		winStreak = 0;
		lossStreak = 0;
		difficultyLevel = 0;
		for (int slot = 0; slot < 1000; slot++) {
			usedSlots[slot] = false;
		}
		for (int slot = 0; slot < 5; slot++) {
			slotRounds[slot] = -1;
		}
		for (int slot = 0; slot < 50; slot++) {
			slotLetters[slot] = -4;
		}
		for (int slot = 0; slot < 50; slot++) {
			wordList[slot] = Platform.getText(440);
		}
		bestStreak = 0;
		winPercent = 0;
		gamesPlayed = 0;
		winsTotal = 0;
		bestWinStreak = 0;
		bestLossStreak = 0;
		for (int category = 0; category < 6; category++) {
			categoryWins[category] = 0;
		}
		for (int mode = 0; mode < 4; mode++) {
			modePlays[mode] = 0;
		}
		for (int achievement = 0; achievement < 20; achievement++) {
			achievementsEarned[achievement] = false;
		}
		playerOneWins = 0;
		playerTwoWins = 0;
		lastSlot = -1;
		slotRun = 0;
	}

	/**
	 * Writes the next save chunk. It returns true on the call after chunk 17, when chunkCounter
	 * reaches 18; callers set chunkCounter to 0 to start a save.
	 */
	private boolean saveStep(boolean full) {
		chunkCounter++;
		if (chunkCounter < 18) {
			writeSaveChunk(full, chunkCounter);
		}
		if (chunkCounter >= 18) {
			return true;
		}
		return false;
	}

	// writes the save data in steps, in the order loadSaveData reads it
	private void writeSaveChunk(boolean full, int chunk) {
		// Chunk 1 opens a new buffer and later chunks append to it, so the chunks must come in
		// order from 1.
		if (chunk == 1) {
			saveBuffer = new ByteArrayOutputStream();
			saveStream = new DataOutputStream(saveBuffer);
		}
		try {
			if (chunk == 2) {
				saveStream.writeInt(bonusPoints);
				saveStream.writeBoolean(tutorialPending);
				saveStream.writeBoolean(perfectGiven);
				saveStream.writeBoolean(solvedGiven);
				saveStream.writeBoolean(topRankGiven);
			} else if (chunk == 3) {
				for (int category = 0; category < unlockedFlags.length; category++) {
					saveStream.writeBoolean(earnedFlags[category]);
					saveStream.writeBoolean(unlockedFlags[category]);
					saveStream.writeInt(pctResults[category]);
				}
			} else if (chunk == 4) {
				saveStream.writeInt(solvedTotal);
				saveStream.writeInt(winStreak);
				saveStream.writeInt(lossStreak);
				saveStream.writeInt(difficultyLevel);
			} else if (chunk == 5) {
				for (int slot = 0; slot < 1000; slot++) {
					saveStream.writeBoolean(usedSlots[slot]);
				}
			} else if (chunk == 6) {
				for (int slot = 0; slot < 5; slot++) {
					saveStream.writeInt(slotRounds[slot]);
				}
			} else if (chunk == 7) {
				for (int slot = 0; slot < 50; slot++) {
					saveStream.writeInt(slotLetters[slot]);
				}
			} else if (chunk == 8) {
				for (int slot = 0; slot < 50; slot++) {
					saveStream.writeUTF(wordList[slot]);
				}
			} else if (chunk == 9) {
				saveStream.writeInt(bestStreak);
				saveStream.writeInt(winPercent);
				saveStream.writeInt(gamesPlayed);
				saveStream.writeInt(winsTotal);
				saveStream.writeInt(bestWinStreak);
				saveStream.writeInt(bestLossStreak);
			} else if (chunk == 10) {
				for (int category = 0; category < 6; category++) {
					saveStream.writeInt(categoryWins[category]);
				}
			} else if (chunk == 11) {
				for (int mode = 0; mode < 4; mode++) {
					saveStream.writeInt(modePlays[mode]);
				}
			} else if (chunk == 12) {
				for (int achievement = 0; achievement < 20; achievement++) {
					saveStream.writeBoolean(achievementsEarned[achievement]);
				}
			} else if (chunk == 13) {
				saveStream.writeInt(playerOneWins);
				saveStream.writeInt(playerTwoWins);
				saveStream.writeInt(lastSlot);
				saveStream.writeInt(slotRun);
			} else if (chunk == 14) {
				// Chunk 14 hands the bytes to m_scores, 15 runs saveAll, 16 writes the record
				// store only for a full save, and 17 closes it and drops the buffer.
				m_scores = saveBuffer.toByteArray();
			} else if (chunk == 15) {
				saveAll();
			} else if (chunk == 16 && full) {
				DCLassoWonder.saveRecords(true);
			} else if (chunk == 17) {
				DCLassoWonder.closeRecords();
				saveStream = null;
				saveBuffer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps the round for the tutorial word of text 430. It copies the cell arrays, solvedState,
	 * tries, cursor and streaks so endTutorial can restore them, builds the tutorial's cells,
	 * hides the six parts and opens page 14.
	 */
	private static void startTutorial() {
		inTutorial = true;
		savedRemaining = remaining;
		savedIndex = cursorIndex;
		remaining = 6;
		cursorMoveTime = 0;
		cursorIndex = letterCount >> 1;
		cursorX = letterX[cursorIndex];
		cursorY = letterY[cursorIndex];
		cursorFromX = cursorX;
		cursorFromY = cursorY;
		savedTileDone = new boolean[currentWord.length()];
		System.arraycopy(tileDone, 0, savedTileDone, 0, tileDone.length);
		savedCellX = new int[currentWord.length()];
		System.arraycopy(cellX, 0, savedCellX, 0, cellX.length);
		savedCellY = new int[currentWord.length()];
		System.arraycopy(cellY, 0, savedCellY, 0, cellY.length);
		savedCellIndex = new int[currentWord.length()];
		System.arraycopy(cellIndex, 0, savedCellIndex, 0, cellIndex.length);
		savedLetters = new String[currentWord.length()];
		System.arraycopy(cellLetters, 0, savedLetters, 0, cellLetters.length);
		savedCellPoints = new int[currentWord.length()];
		System.arraycopy(cellPoints, 0, savedCellPoints, 0, cellPoints.length);
		savedWord = currentWord;
		currentWord = Platform.getText(430).toUpperCase();
		currentWord = currentWord.toUpperCase();
		currentWord = currentWord.trim();
		cellLetters = new String[currentWord.length()];
		for (int cell = 0; cell < currentWord.length(); cell++) {
			cellLetters[cell] = currentWord.substring(cell, cell + 1);
		}
		cellPoints = new int[currentWord.length()];
		tileDone = new boolean[currentWord.length()];
		cellX = new int[currentWord.length()];
		cellY = new int[currentWord.length()];
		cellIndex = new int[currentWord.length()];
		for (int cell = 0; cell < currentWord.length(); cell++) {
			int key;
			for (key = 0; key < letterCount && cellLetters[cell].compareTo(letters[key]) != 0; key++) {}
			cellIndex[cell] = key;
			if (key >= letterCount && hasAccentVariant(cell)) {
				cellIndex[cell] = baseLetterIndex(cell);
			}
		}
		layoutWord();
		savedSolvedState = new int[letterCount];
		System.arraycopy(solvedState, 0, savedSolvedState, 0, solvedState.length);
		for (int key = 0; key < letterCount; key++) {
			solvedState[key] = 0;
		}
		screenState = 14;
		menus[screenState].open();
		for (int cell = 0; cell < currentWord.length(); cell++) {
			int pos;
			for (pos = 0; pos < letterOrder.length() && cellLetters[cell].compareTo(letterOrder.substring(pos, pos + 1)) != 0; pos++) {}
			if (pos < letterOrder.length()) {
				cellPoints[cell] = letterPoints[pos];
			}
		}
		savedBestStreak = bestStreak;
		savedStreakCount = streakCount;
		for (int part = 0; part < 6; part++) {
			animActive[firstSlot + part] = 0;
		}
		trackPointer = false;
	}

	/**
	 * Restores the round saved by startTutorial. After the first tutorial the game itself starts,
	 * with the turn dialog first in challenge mode; otherwise game menu 7 reopens. The part
	 * animations show again for every try already lost.
	 */
	private static void endTutorial() {
		remaining = savedRemaining;
		cursorIndex = savedIndex;
		cursorX = letterX[cursorIndex];
		cursorY = letterY[cursorIndex];
		cursorFromX = cursorX;
		cursorFromY = cursorY;
		trackPointer = true;
		tokenState = 0;
		flashing = false;
		dragging = false;
		currentWord = savedWord;
		cellIndex = new int[currentWord.length()];
		System.arraycopy(savedCellIndex, 0, cellIndex, 0, savedCellIndex.length);
		tileDone = new boolean[currentWord.length()];
		cellX = new int[currentWord.length()];
		cellY = new int[currentWord.length()];
		System.arraycopy(savedTileDone, 0, tileDone, 0, savedTileDone.length);
		System.arraycopy(savedCellX, 0, cellX, 0, savedCellX.length);
		System.arraycopy(savedCellY, 0, cellY, 0, savedCellY.length);
		System.arraycopy(savedSolvedState, 0, solvedState, 0, savedSolvedState.length);
		cellLetters = new String[currentWord.length()];
		System.arraycopy(savedLetters, 0, cellLetters, 0, savedLetters.length);
		cellPoints = new int[currentWord.length()];
		System.arraycopy(savedCellPoints, 0, cellPoints, 0, savedCellPoints.length);
		inTutorial = false;
		bestStreak = savedBestStreak;
		streakCount = savedStreakCount;
		if (tutorialPending) {
			tutorialPending = false;
			if (gameMode == 1) {
				rebuildTurnDialog();
				screenState = 28;
				menus[screenState].open();
			} else {
				screenState = 89;
				scrollTarget = scrollMax;
				Platform.clearSoftKeys();
				Platform.setSoftKey(27, 0);
				Platform.setSoftKey(9, 0);
			}
		} else {
			screenState = 7;
			menus[screenState].open();
		}
		stopAnimations(false);
		if (remaining < 6) {
			for (int part = 0; part < 6 - remaining; part++) {
				restartAnimation(firstSlot + part);
			}
		} else {
			for (int part = 0; part < 6; part++) {
				animActive[firstSlot + part] = 0;
			}
		}
	}

	/**
	 * Starts the rope at the right screen edge on the first cell's row, heading for that cell;
	 * positions are in 8.8 fixed point.
	 */
	private static void startRope(int count, int[] cells) {
		pathStep = 0;
		pathCells = new int[count];
		System.arraycopy(cells, 0, pathCells, 0, count);
		ropeFromX = Platform.getWidth();
		ropeFromY = cellY[pathCells[pathStep]];
		ropeToX = cellX[pathCells[pathStep]];
		ropeToY = cellY[pathCells[pathStep]];
		ropeX = ropeFromX << 8;
		ropeY = ropeFromY << 8;
		dragging = true;
		activeIndex = -1;
	}

	/**
	 * Runs the rope over pathCells. It moves to a cell, plays the rope animation there, and
	 * halfway through uncovers the cell and starts the flash. When the animation ends it sets off
	 * for the next cell, and after the last one for the right screen edge. Returns true once it
	 * has reached the edge and the flash is over.
	 */
	private static boolean updateRope(int delta) {
		boolean done = false;
		boolean ready = true;
		if (flashing) {
			flashTimer += delta;
			flashFrame = flashTimer / 100;
			if (flashFrame >= 5) {
				flashing = false;
			}
		}
		if (pathStep <= pathCells.length) {
			if (!dragging && pathStep > 0) {
				ready = tickAnimations(delta, true);
				if (!ready && animFrame[activeIndex] > frameTable[spriteSetIdx[activeIndex]][animRow[activeIndex]] >> 1) {
					tileDone[pathCells[pathStep - 1]] = true;
					flashIndex = pathCells[pathStep - 1];
					flashFrame = 0;
					flashTimer = 0;
					flashing = true;
				}
				if (ready) {
					ropeFromX = cellX[pathCells[pathStep - 1]];
					ropeFromY = cellY[pathCells[pathStep - 1]];
					if (pathCells.length - pathStep > 0) {
						ropeToX = cellX[pathCells[pathStep]];
						ropeToY = cellY[pathCells[pathStep]];
					} else {
						ropeToX = Platform.getWidth();
						ropeToY = cellY[pathCells[pathStep - 1]];
					}
					ropeX = ropeFromX << 8;
					ropeY = ropeFromY << 8;
					dragging = true;
				}
			}
			if (pathStep < pathCells.length) {
				if (ready) {
					if (moveRope(delta)) {
						// The animation is drawn 32 pixels up and left of the cell centre, on the
						// row given by the cell's cellPoints.
						activeIndex = spawnAnimation(ropeSet, cellPoints[pathCells[pathStep]], cellX[pathCells[pathStep]] - 32, cellY[pathCells[pathStep]] - 32, 0, true);
						pathStep++;
					}
				}
			} else {
				done = ready;
				if (!moveRope(delta)) {
					done = false;
				}
				if (done) {
					pathStep++;
					done = !flashing;
				}
			}
		} else {
			done = !flashing;
		}
		return done;
	}

	/**
	 * Moves the group's pointer on to its next filled word, wrapping at 10; returns true when none
	 * of the ten words is filled.
	 */
	private static boolean advanceCustomWord() {
		int first = groupIndex * 10 + (selectedItem - 35) * 10;
		int slot = groupIndex * 1 + (selectedItem - 35);
		int tries = -1;
		do {
			tries++;
			slotRounds[slot]++;
			slotRounds[slot] %= 10;
		} while (tries < 10 && slotLetters[first + slotRounds[slot]] == -4);
		if (tries == 10) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the rope head 64/256 pixel per ms on each axis toward ropeTo and clamps at it, so 40
	 * ms moves 10 pixels. Returns true only on the call after it has arrived, which also ends
	 * dragging.
	 */
	private static boolean moveRope(int delta) {
		boolean arrived = true;
		if (ropeX >> 8 == ropeToX && ropeY >> 8 == ropeToY) {
			dragging = false;
		} else {
			arrived = false;
			int stepX = ropeFromX <= ropeToX ? 1 : -1;
			int stepY = ropeFromY <= ropeToY ? 1 : -1;
			ropeX += stepX * 64 * delta;
			ropeY += stepY * 64 * delta;
			if (stepX > 0 && ropeX >> 8 > ropeToX || stepX < 0 && ropeX >> 8 < ropeToX) {
				ropeX = ropeToX << 8;
			}
			if (stepY > 0 && ropeY >> 8 > ropeToY || stepY < 0 && ropeY >> 8 < ropeToY) {
				ropeY = ropeToY << 8;
			}
		}
		return arrived;
	}
}
