/*
 * Runs a small-screen action game on one MIDP canvas: a game thread ticks the current screen,
 * handles queued key actions and repaints at a fixed step, while the platform key callbacks fill
 * the queue and held-key table it drains. Numbered screens switch through changeScreen, which runs
 * an exit handler for the old screen and then an enter handler for the new one. The play screen
 * loads a tile map, collision cells, objects and routes from packed resources, then runs movement,
 * targeting, bullets and a following camera. Sprites come from a shared table of frame drawing
 * commands, text from bitmap fonts and UI strings from a per-language table; progress and scores
 * persist in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Frame-rate bookkeeping for updateFps: each second's frame count is folded into the running
     * totals totalElapsed and totalFrames.
     */
    long fpsStartTime = 0L;
    int framesThisSecond = 0;
    long totalElapsed = 0L;
    int totalFrames = 0;
    /**
     * Log sink; the constructor points it at standard output, and logLine falls back to the
     * bounded logBuffer only while it is null.
     */
    static OutputStream logStream;
    static StringBuffer logBuffer = new StringBuffer();
    /**
     * Names joined by callStackPath for the error report built in showError.
     */
    static Stack callStack = new Stack();
    /**
     * Scratch rectangles shared by drawFrameFlipped: drawBounds holds the frame's left, top, right
     * and bottom, and clipBounds holds the current clip in the same form; being static, they are
     * overwritten by every call.
     */
    public static int[] drawBounds = new int[5];
    public static int[] clipBounds = new int[5];
    protected static Random random = new Random();
    /**
     * Sine values for a quarter turn at 33 evenly spaced angles, in 16.16 fixed point; sinTableMax
     * is the last index, 32.
     */
    private static final int[] SIN_TABLE;
    private static final int sinTableMax;
    /**
     * Velocity components produced by setShotDirection and copied straight into a new bullet by
     * shootBullet.
     */
    public static int shotDx;
    public static int shotDy;
    /**
     * Resource-name table read once by openResource; an id indexes this table to pick the resource
     * to open.
     */
    protected static String[] resourceStrings;
    static String[] imageNames;
    /**
     * Per-image reference counts and loaded images, both sized 11 by loadFrames; an image stays in
     * memory while its count is above zero.
     */
    static byte[] imageRefCounts;
    static Image[] images;
    /**
     * Frame table: frameStart[f] to frameStart[f + 1] bounds frame f's commands in frameCommands,
     * and frameRects holds four shorts per frame (x offset, y offset, width, height).
     */
    static short[] frameStart;
    static short[] frameCommands;
    static short[] frameRects;
    String[] strings;
    /**
     * Per-font glyph data, indexed by font id and then by a character's low byte; only one font
     * slot is allocated.
     */
    short[][] fontWidths = new short[1][];
    short[][] fontGlyphX = new short[1][];
    int[] fontHeights = new int[1];
    int[] fontSpacing = new int[1];
    Image[] fontImages = new Image[1];
    /**
     * Shared argument array for formatOne, so each formatted call overwrites the previous
     * argument.
     */
    Object[] argBuffer = new Object[4];
    /**
     * Animation clips as [clip][direction][frame] frame ids, read by loadClips.
     */
    short[][][] clipFrames;
    Player[] sounds;
    boolean[] soundLoop;
    boolean soundMuted;
    /**
     * Profile fields saved and loaded together by writeStats and readStats; stats holds the
     * current level's counters and statTotals the sums over finished levels.
     */
    String playerName;
    int score;
    int level;
    int[] stats;
    int[] statTotals;
    boolean hardMode;
    int maxLevel;
    int currentLevel;
    /**
     * Current screen id, and a screen change deferred to the next tickScreen; -1 means none is
     * pending.
     */
    int screenId = -1;
    int pendingScreen = -1;
    boolean loading;
    int introTimer;
    /**
     * Main-menu string ids; initMainMenu may replace this array, and menuMove compares menuRoot
     * against it by identity to recognise the top-level menu.
     */
    static int[] menuItems;
    /**
     * menuCurrent is the list shown and moved through; menuRoot is the list the screen started
     * with, used to decide where back leads.
     */
    int[] menuCurrent;
    int[] menuRoot;
    int menuCursor;
    int menuScroll;
    String title;
    String message;
    /**
     * Wrapped message lines, with lineTop up to lineBottom as the visible window and lineCursor as
     * the scroll position used by moveLines.
     */
    Vector wrappedLines;
    int lineCount;
    int lineCursor;
    int lineTop;
    int lineBottom;
    /**
     * Tile map geometry; the offsets are the map's top-left in world pixels after loadLevel shifts
     * them by half a tile.
     */
    short mapOffsetX;
    short mapOffsetY;
    short tileW;
    short tileH;
    short tileCols;
    short tileRows;
    byte[] tileMap;
    Image[] tileImages;
    /**
     * Collision grid with one byte per cell, sized by the tile size but read without the map
     * offset; lineStepX and lineStepY set the sampling step of isPathBlocked.
     */
    short cellCols;
    short cellRows;
    int lineStepX;
    int lineStepY;
    byte[] cellData;
    /**
     * When true, setCell, setTile and replaceCells append their edits to recordBuffer, the log
     * that saveState stores in a checkpoint.
     */
    boolean recording = true;
    ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream(256);
    DataOutputStream recordWriter = new DataOutputStream(recordBuffer);
    /**
     * Game objects as int arrays of 17 slots (laid out above loadObjects); player is objects[0],
     * itemIndices lists the item objects, and drawOrder is the y-sorted drawing order.
     */
    int[][] objects;
    int[] itemIndices;
    int[] drawOrder;
    /**
     * Routes read per level; each point holds x and y, the running path length in slot 3 and a
     * byte from the file in slot 4.
     */
    int[][][] routes;
    int[] player;
    /**
     * Static scratch vectors reused by movement, firing and hit tests; their contents do not
     * survive from one call to the next.
     */
    static int[] tmpVecA;
    static int[] tmpVecB;
    static int[] vecPA;
    static int[] vecAB;
    static int[] vecPB;
    static int[] tmpVecD;
    /**
     * Milliseconds between shots for weapon 0 and weapon 1.
     */
    static final int[] fireDelays;
    /**
     * Player-only state kept beside the player's object array: shield points, the collision cell
     * last entered, the movement state (0 idle, 1 walking, 2 operating a switch), the target
     * object index or -1, the weapon, and its two ammo counters.
     */
    int shield;
    int playerTile;
    int playerState;
    int targetIndex;
    int weaponType;
    int[] ammo = new int[2];
    /**
     * Frame ids for item types 2 to 5, indexed by type minus 2.
     */
    static final int[] itemFrameIds;
    /**
     * Per-type starting health and animation rows of [animation id, clip, length in ms], read by
     * loadItemTypes.
     */
    short[] typeHealth;
    short[][][] typeAnimations;
    /**
     * Four unit offsets used to draw a one-pixel halo around each bullet line.
     */
    static final int[][] DIRS;
    /**
     * Fixed pool of 16 bullets (layout above initBullets); kind -1 marks a free slot.
     */
    protected int[][] bullets;
    /**
     * True while the pause menu shows a scrolling message instead of its item list.
     */
    boolean messageMode = false;
    /**
     * Menu lists of string ids; the pause menu items are dispatched in handlePauseKey.
     */
    static final int[] pauseMenu;
    static final int[] retryConfirmMenu;
    static final int[] quitConfirmMenu;
    static final int[] exitConfirmMenu;
    /**
     * Game-screen overlays that handleGameKey checks in priority order: death menu, hint dialog,
     * pause menu.
     */
    boolean inMenu;
    boolean inDialog;
    boolean showHintFooter;
    static int[] deathMenu;
    boolean inDeathMenu;
    /**
     * Stack of menu arrays for nested pause menus; the top is the current menu, and menuTitleLines
     * holds the wrapped title of a pushed confirm menu.
     */
    Stack menuStack = new Stack();
    Vector menuTitleLines;
    /**
     * Tile sheet image ids loaded while tiles are pre-rendered; level 1 uses the alternative list.
     */
    static final int[] levelTileImages;
    static final int[] levelTileImagesAlt;
    boolean worldVisible;
    /**
     * Camera position in world pixels; screenCenterX and screenCenterY place it at the middle of
     * the 132 by 176 screen, and targetX and targetY are where it heads.
     */
    int cameraX;
    int cameraY;
    int screenCenterX = 66;
    int screenCenterY = 88;
    int targetX;
    int targetY;
    /**
     * Checkpoint snapshot written by saveState and replayed when the level restarts; null means
     * the level restarts from the beginning.
     */
    byte[] savedState;
    /**
     * Set each tick while a menu or dialog is open; it freezes play and stops setMenuMode from
     * opening the pause menu again.
     */
    boolean gameSuspended;
    /**
     * Bonus points for each of the finished-level stat rows 0 to 3.
     */
    static final int[] bonusValues;
    String[] statTexts;
    int levelBonus;
    boolean retryConfirm;
    static int[] optionsMenu;
    public boolean nameEntered = false;
    /**
     * Name-entry state: the committed text, the key and time of the last digit press, the length
     * limit, and the multi-tap character not yet committed ('\0' for none).
     */
    StringBuffer inputText;
    int lastKey;
    long lastKeyTime;
    int maxTextLength;
    char pendingChar;
    /**
     * Prompt screen state: the string id of the question and the string ids of the two soft-key
     * labels; the label ids are passed back as the choice.
     */
    int promptId;
    int softLeftLabel;
    int softRightLabel;
    /**
     * High-score table, kept in descending score order by insertScore.
     */
    String[] slotNames;
    int[] slotScores;
    static int[] gameMenuItems;
    /**
     * Level chosen on the level-select screen, or -1 for the campaign level stored in level.
     */
    int selectedLevel;
    int[] levelButtons;
    static final int[] difficultyMenu;
    /**
     * Load progress in percent, stored in a byte.
     */
    byte loadProgress = 0;
    /**
     * Singleton references set in the constructor; openResource uses instance to find resources.
     */
    static MIDlet midlet;
    static GameCanvas instance;
    static Display display;
    /**
     * Game clock in ms, advanced by the run loop and used by timed frame commands, blinking
     * markers and key timeouts.
     */
    static long nowMillis;
    boolean paused;
    boolean wasPaused;
    /**
     * quit ends the run loop, which then destroys the MIDlet.
     */
    boolean quit;
    boolean soundOn;
    /**
     * When true, keys 2, 4, 5, 6 and 8 act as directions and fire; name entry turns it off so
     * those keys type.
     */
    boolean numericKeys = true;
    /**
     * Held state per action (0 to 19), and a queue of up to eight pressed actions handled on the
     * next tick.
     */
    boolean[] keyDown = new boolean[20];
    int[] keyQueue = new int[8];
    int keyQueueLength = 0;
    /**
     * Tick length in ms; while key code 16 is held it is 0, so ticks run back to back.
     */
    int frameDelay = 100;
    public Image langImage;
    public Image langHighlightImage;
    public static int languageIndex;
    private int screenWidth = 132;
    private int screenHeight = 176;
    private int langBoxWidth = 48;
    private int langBoxHeight = 70;
    /**
     * Language list box centred on the screen: with the sizes above it starts at (42, 53), and
     * each of the five rows is 14 pixels tall.
     */
    private int langBoxX = (screenWidth - langBoxWidth) / 2;
    private int langBoxY = (screenHeight - langBoxHeight) / 2;
    private int langRowHeight = 14;
    public boolean languageSelect = true;
    /**
     * Language file picked on the selection screen; the first entry matches the table already
     * inside the main data file.
     */
    public static String selectedLangFile;
    public static String[] langFiles;

    static {
        // factorials 0! .. 8! in 16.16 fixed point
        int[] fixedFactorials = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
        // sin(0 .. PI/2) in 16.16 fixed point
        SIN_TABLE = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
                39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714,
                63571, 64276, 64826, 65220, 65457, 65536};
        // sinFixed and atan2Fixed split a quarter turn into sinTableMax (32) equal steps between
        // neighbouring table entries.
        sinTableMax = SIN_TABLE.length - 1;
        // The menu arrays below hold string ids that the menus show and that menuMove returns.
        menuItems = new int[]{32, 37, 21, 30, 31, 19};
        tmpVecA = new int[3];
        tmpVecB = new int[3];
        vecPA = new int[3];
        vecAB = new int[3];
        vecPB = new int[3];
        tmpVecD = new int[3];
        // Shot cooldowns for the two weapons in ms; fireWeapon copies the current weapon's value
        // into the player's timer.
        fireDelays = new int[]{250, 2200};
        itemFrameIds = new int[]{165, 159, 157, 158};
        DIRS = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        pauseMenu = new int[]{20, 44, 35, 30, 22, 19};
        retryConfirmMenu = new int[]{23, 42};
        quitConfirmMenu = new int[]{23, 40};
        exitConfirmMenu = new int[]{23, 41};
        deathMenu = new int[]{36, 35, 22};
        // Tile sheet ids for loadLevel; level 1 uses a different second sheet.
        levelTileImages = new int[]{7, 2};
        levelTileImagesAlt = new int[]{7, 4};
        // Bonus per stat row: nothing for row 0, then 50, 20 and 100 points per counted event.
        bonusValues = new int[]{0, 50, 20, 100};
        optionsMenu = new int[]{24, 48, 49};
        gameMenuItems = new int[]{34, 33, 38};
        difficultyMenu = new int[]{46, 47};
        languageIndex = 0;
        selectedLangFile = null;
        // Language data files in the order of the selection list; index 0 matches the table
        // already in the main data file, so initGame skips loading it.
        langFiles = new String[]{"Strings_EN.bin", "Strings_FR.bin", "Strings_IT.bin", "Strings_DE.bin",
                "Strings_ES.bin"};
    }

    /**
     * Sends log output to standard output, so logLine writes immediately instead of buffering.
     */
    static final void initLogStream() {
        logStream = System.out;
    }

    /**
     * Whenever at least a second has passed since fpsStartTime, adds the elapsed span and that
     * second's frame count to the totals and starts a new second; each call counts one frame.
     */
    final void updateFps(int elapsed) {
        if (nowMillis - fpsStartTime >= 1000L) {
            long span = nowMillis - fpsStartTime;
            totalElapsed += span;
            totalFrames += framesThisSecond;
            fpsStartTime = nowMillis;
            framesThisSecond = 0;
        }
        framesThisSecond++;
    }

    /**
     * Writes the text to logStream and flushes it; with no stream, keeps only the newest text in
     * logBuffer, trimming it to its last 2000 characters before appending, so it can reach 2000
     * plus the new line's length.
     */
    static final void logLine(String line) {
        if (null != logStream) {
            try {
                logStream.write(line.getBytes());
                logStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (logBuffer.length() > 2000) {
            logBuffer.delete(0, logBuffer.length() - 2000);
        }
        logBuffer.append(line);
    }

    static final void logLineNewline(String line) {
        logLine(line + "\r\n");
    }

    /**
     * Logs the throwable, then replaces the display with a text box holding the call path and the
     * buffered log; the box capacity is the text length, at least 1, so the TextBox can hold the
     * whole text.
     */
    static final void showError(Throwable e) {
        logLineNewline(e.toString());
        e.printStackTrace();
        String text = "--- CONTEXT:\r\n";
        text += callStackPath();
        text += "\r\n";
        text += "--- LOG:\r\n";
        text += logBuffer.toString();
        display.setCurrent(new TextBox("Error", text, Math.max(1, text.length()), 0));
    }

    /**
     * Joins the entries of callStack from bottom to top, each followed by a dot.
     */
    static final String callStackPath() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < callStack.size(); i++) {
            buffer.append(callStack.elementAt(i)).append(".");
        }
        return buffer.toString();
    }

    /**
     * Draws from the one shared Random, so all random game values come from a single sequence.
     */
    public static final int nextRandomInt() {
        return random.nextInt();
    }

    /**
     * Gets a random integer between 0 (inclusive) and the given maxValue (exclusive).
     */
    public static final int randomBelow(int maxValue) {
        // Keeps 31 non-negative bits and takes the remainder; the loop rejects draws from the
        // incomplete last block of size maxValue, detected when bits - result + maxValue - 1
        // overflows to a negative value, so every remainder is equally likely. A maxValue of 0 or
        // less gives 0.
        int result = 0;
        if (maxValue > 0) {
            int bits;
            do {
                bits = nextRandomInt() & 0x7fffffff;
                result = bits % maxValue;
            } while (bits - result + maxValue - 1 < 0);
        }
        return result;
    }

    /**
     * Remainder with the sign of a positive b: mod(-1, 6) is 5, where -1 % 6 is -1.
     */
    public static final int mod(int a, int b) {
        int m = a % b;
        if (m < 0) {
            m += b;
        }
        return m;
    }

    /**
     * Linear map of x from [x0, x1] onto [l0, l1], with a 64-bit product to avoid overflow;
     * returns l0 when either range is empty and extrapolates outside the range. Example: lerp(0,
     * 100, 0, 10, 5) is 50.
     */
    public static final int lerp(int l0, int l1, int x0, int x1, int x) {
        int out = l0;
        int dl = l1 - l0;
        int dx = x1 - x0;
        if (dl != 0 && dx != 0) {
            out += (int) ((long) dl * (x - x0) / dx);
        }
        return out;
    }

    /**
     * Narrows to int, giving 0 instead of a wrapped value when x is out of range.
     */
    public static final int toIntOrZero(long x) {
        if (x <= Integer.MAX_VALUE && x >= Integer.MIN_VALUE) {
            return (int) x;
        }
        return 0;
    }

    /**
     * Multiplies two 16.16 values and adds half a unit before the shift to round: mulFixed(98304,
     * 131072), 1.5 times 2, gives 196608, which is 3.0.
     */
    public static final int mulFixed(int a, int b) {
        return toIntOrZero((long) a * b + 32768L >> 16);
    }

    /**
     * Estimates the vector length without a square root: the larger component plus about 0.31 of
     * the smaller, from the shifts 1 - 1/2 - 1/4 + 1/16. For (30, 40) it gives 70 - 15 - 7 + 1 =
     * 49, where the true length is 50.
     */
    public static final int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small = dx;
        if (dy < dx) {
            small = dy;
        }
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 4);
    }

    /**
     * Copies x, y and z; objects and bullets keep their position in slots 0 to 2, so they can be
     * passed in directly.
     */
    public static final void copyVec3(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    /**
     * Two-component difference a - b into dst; slot 2 is left untouched.
     */
    public static final void subVec2(int[] dst, int[] a, int[] b) {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
    }

    public static final int vecLength(int[] p) {
        return approxLength(p[0], p[1]);
    }

    // Angles are 16.16 fixed point radians: 102944 = PI / 2, 411776 = 2 * PI.
    public static final int sinFixed(int angle) {
        // Folds the angle into the first quarter: after taking it mod 2 PI, the second half is
        // shifted back with a negated sign and the second quarter is mirrored, then the table step
        // holding the angle is interpolated. Example: 51472 (PI / 4) lands at the end of step 15
        // and gives table entry 16, 46340 (about 0.7071).
        angle = mod(angle, 411776);
        int sign = 1;
        if (angle > 205888) {
            angle -= 205888;
            sign = -1;
        }
        if (angle > 102944) {
            angle = 205888 - angle;
        }
        int t0 = 0;
        // Step i spans t0 to t1 = 102944 * (i + 1) / 32, so its ends match table entries i and i +
        // 1; an angle exactly on a boundary is taken by the lower step.
        for (int i = 0; i < sinTableMax; i++) {
            int t1 = 102944 * (i + 1) / sinTableMax;
            if (angle >= t0 && angle <= t1) {
                return lerp(SIN_TABLE[i], SIN_TABLE[i + 1], t0, t1, angle) * sign;
            }
            t0 = t1;
        }
        // Reached only if the folded angle falls outside every step.
        return 0;
    }

    /**
     * Cosine as the sine a quarter turn later.
     */
    public static final int cosFixed(int angle) {
        return sinFixed(angle + 102944);
    }

    /**
     * Returns the angle of (dx, dy) in the same units, so setShotDirection with it points along
     * the vector: (100, 0) gives 0 and (0, 100) gives 102944. Returns Integer.MIN_VALUE for (0,
     * 0).
     */
    public static final int atan2Fixed(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return Integer.MIN_VALUE;
        }
        // Reflects the vector into the first quadrant; sign and base then map that quadrant's
        // steps back onto the right range of angles.
        int sign = -1;
        int base = 102944;
        if (dx < 0) {
            sign = 1;
            dx = -dx;
        }
        if (dy < 0) {
            sign = -sign;
            base = -base;
            dy = -dy;
        }
        // det is the cross product of (dx, dy) with the table direction of each step; walking the
        // 33 directions, the step where it goes from non-positive to non-negative contains the
        // vector, and lerp finds where it crosses zero.
        int det = mulFixed(dy, SIN_TABLE[0]) - mulFixed(dx, SIN_TABLE[sinTableMax]);
        for (int i = 0; i < sinTableMax; i++) {
            int next = mulFixed(dy, SIN_TABLE[1 + i]) - mulFixed(dx, SIN_TABLE[sinTableMax - 1 - i]);
            if (det <= 0 && next >= 0) {
                return lerp(base + sign * 102944 * i / sinTableMax, base + sign * 102944 * (i + 1) / sinTableMax,
                        det, next, 0);
            }
            det = next;
        }
        // Reached only when no sign change is found in the table.
        return Integer.MIN_VALUE;
    }

    /**
     * Sets shotDx and shotDy to a vector of length scale at the given angle: scale 8 at angle 0
     * gives (8, 0).
     */
    public static final void setShotDirection(int angle, int scale) {
        shotDx = mulFixed(scale, cosFixed(angle));
        shotDy = mulFixed(scale, sinFixed(angle));
    }

    /**
     * The first call reads the name table from the given file; every later call ignores name and
     * opens resourceStrings[id] through the instance's class.
     */
    public static final DataInputStream openResource(String name, int id) {
        if (null == resourceStrings) {
            try {
                DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(name));
                resourceStrings = readStringArray(in);
                in.close();
            } catch (Exception e) {
                showError(e);
            }
        }
        return new DataInputStream(instance.getClass().getResourceAsStream(resourceStrings[id]));
    }

    /**
     * Reads a short count followed by that many modified-UTF strings; writeStringArray writes the
     * same layout.
     */
    public static final String[] readStringArray(DataInputStream in) throws IOException {
        String[] a = new String[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readUTF();
        }
        return a;
    }

    public static final void writeStringArray(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeUTF(a[i]);
        }
    }

    /**
     * The array readers below share one layout, a short count followed by the elements; nested
     * arrays repeat it for each element.
     */
    public static final short[] readShortArray(DataInputStream in) throws IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static final short[][] readShortArray2(DataInputStream in) throws IOException {
        short[][] a = new short[in.readShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readShortArray(in);
        }
        return a;
    }

    public static final short[][][] readShortArray3(DataInputStream in) throws IOException {
        short[][][] a = new short[in.readShort()][][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readShortArray2(in);
        }
        return a;
    }

    /**
     * The count is a short, so at most 32767 ints; writeIntArray writes the same layout.
     */
    public static final int[] readIntArray(DataInputStream in) throws IOException {
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    public static final void writeIntArray(DataOutputStream out, int[] ia) throws IOException {
        out.writeShort(ia.length);
        for (int i = 0; i < ia.length; i++) {
            out.writeInt(ia[i]);
        }
    }

    /**
     * Reads the frame table: a count, then for each frame its rectangle and the end offset of its
     * commands, then the command shorts and the image names. frameStart[0] stays 0, so frame f's
     * commands run from frameStart[f] to frameStart[f + 1], and the last end offset is the total
     * command count.
     */
    final void loadFrames(DataInputStream in) throws IOException {
        short count = in.readShort();
        frameStart = new short[count + 1];
        frameRects = new short[count * 4];
        int k = 0;
        for (int i = 1; i <= count; i++) {
            frameRects[k++] = in.readShort();
            frameRects[k++] = in.readShort();
            frameRects[k++] = in.readShort();
            frameRects[k++] = in.readShort();
            frameStart[i] = in.readShort();
        }
        short commandCount = frameStart[frameStart.length - 1];
        frameCommands = new short[commandCount];
        for (int i = 0; i < commandCount; i++) {
            frameCommands[i] = in.readShort();
        }
        // Image slots are fixed at 11; images are created later on demand by loadImage.
        imageRefCounts = new byte[11];
        images = new Image[11];
        imageNames = readStringArray(in);
    }

    /**
     * Counts one more user of the image and creates it from its name only for the first user; a
     * failed load still counts the use and leaves the slot null, which makes drawFrameFlipped
     * return false.
     */
    final void loadImage(int imageIndex) {
        if (imageRefCounts[imageIndex]++ == 0) {
            try {
                logLineNewline("Loading image: " + imageNames[imageIndex]);
                images[imageIndex] = Image.createImage(imageNames[imageIndex]);
            } catch (Exception e) {
                showError(e);
            }
        }
    }

    /**
     * Drops one use, ignoring images with no users, and releases the image when the last user is
     * gone; loads and unloads must come in pairs.
     */
    public static final void unloadImage(int imageIndex) {
        if (imageRefCounts[imageIndex] == 0) {
            return;
        }
        if (--imageRefCounts[imageIndex] == 0) {
            logLineNewline("Unloading image: " + imageNames[imageIndex]);
            images[imageIndex] = null;
        }
    }

    /**
     * Writes the frame's rectangle at (dx, dy) as left, top, right and bottom into rect. Bit 1 of
     * mods mirrors the x offset around the anchor and bit 2 the y offset: x = -4 with w = 8 at dx
     * = 0 becomes left -3, right 5.
     */
    final void computeFrameRect(int frameId, int dx, int dy, int[] rect, int mods) {
        int d = frameId * 4;
        int x = frameRects[d++];
        int y = frameRects[d++];
        short w = frameRects[d++];
        short h = frameRects[d];
        if (0 != (mods & 1)) {
            x = -(x + w - 1);
        }
        if (0 != (mods & 2)) {
            y = -(y + h - 1);
        }
        x += dx;
        y += dy;
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
    }

    /**
     * Frame x offset; loadLevel negates it and frameY's value so that a tile frame's top-left
     * lands at 0, 0.
     */
    final short frameX(int frame) {
        return frameRects[frame * 4 + 0];
    }

    final short frameY(int frame) {
        return frameRects[frame * 4 + 1];
    }

    /**
     * Draws without mirroring; returns false when an image the frame needs is not loaded.
     */
    final boolean drawFrame(Graphics g, int frame, int x, int y) {
        return drawFrameFlipped(g, frame, x, y, 0);
    }

    // flags: 1 = mirrored horizontally, 2 = mirrored vertically, 4 = skip nested frames
    final boolean drawFrameFlipped(Graphics g, int frame, int x, int y, int flags) {
        // Skips the whole frame when its rectangle misses the clip, which counts as success.
        // Otherwise runs the commands: the low byte is the opcode and, for images, the high byte
        // is the image slot. Command 3 sets an offset from (x, y) for later lines, shapes and
        // nested frames, and the mirror bits turn offsets and sizes around. Returns false as soon
        // as an image command finds its image unloaded, including inside nested frames.
        computeFrameRect(frame, x, y, drawBounds, flags);
        clipBounds[0] = g.getClipX();
        clipBounds[1] = g.getClipY();
        clipBounds[2] = clipBounds[0] + g.getClipWidth();
        clipBounds[3] = clipBounds[1] + g.getClipHeight();
        if (Math.max(drawBounds[0], clipBounds[0]) >= Math.min(drawBounds[2], clipBounds[2])
                || Math.max(drawBounds[1], clipBounds[1]) >= Math.min(drawBounds[3], clipBounds[3])) {
            // not on screen
            return true;
        }
        int dx = 0;
        int dy = 0;
        int pc = frameStart[frame];
        int pcEnd = frameStart[frame + 1];
        while (pc != pcEnd) {
            short command = frameCommands[pc++];
            switch (command & 0xff) {
                case 0: {
                    // image part, clipped to the frame rectangle
                    Image image = images[command >> 8];
                    if (null == image) {
                        return false;
                    }
                    // The current clip is saved and restored so that the frame rectangle limits
                    // only this image; (ix, iy) is the top-left of the part within the image
                    // sheet.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    short ix = frameCommands[pc++];
                    short iy = frameCommands[pc++];
                    int left = drawBounds[0];
                    int top = drawBounds[1];
                    g.setClip(left, top, drawBounds[2] - drawBounds[0], drawBounds[3] - drawBounds[1]);
                    g.drawImage(image, left - ix, top - iy, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 1:
                    // Opcodes 1 and 2 toggle mirroring for the rest of this frame and the frames
                    // nested in it.
                    flags ^= 1;
                    break;
                case 2:
                    flags ^= 2;
                    break;
                case 3:
                    // anchor point for the following commands
                    dx = 0 != (flags & 1) ? -frameCommands[pc++] : frameCommands[pc++];
                    dy = 0 != (flags & 2) ? -frameCommands[pc++] : frameCommands[pc++];
                    break;
                case 4:
                    if (0 == (flags & 4)) {
                        // A nested frame is drawn at the anchor with the current mirror flags;
                        // when a timed condition has set bit 4 it is skipped, but its id is still
                        // consumed.
                        if (!drawFrameFlipped(g, frameCommands[pc++], x + dx, y + dy, flags)) {
                            return false;
                        }
                        break;
                    }
                    pc++;
                    break;
                case 5: {
                    // timed condition for the nested frames that follow
                    long value = frameCommands[pc++];
                    // The nested frames show only when (nowMillis / divisor) % modulus equals the
                    // given value. With value 0, divisor 250 and modulus 2, they show for 250 ms
                    // and hide for the next 250 ms.
                    long ticks = nowMillis / frameCommands[pc++];
                    if (value == ticks % frameCommands[pc++]) {
                        flags &= ~4;
                    } else {
                        flags |= 4;
                    }
                    break;
                }
                case 6: {
                    // The color comes from two shorts: the first gives the high 16 bits and the
                    // second the low 16.
                    int high = frameCommands[pc++] << 16;
                    g.setColor(high | frameCommands[pc++] & 0xffff);
                    break;
                }
                case 10: {
                    int lineX = x + dx;
                    int lineY = y + dy;
                    // Line from the anchor to an end point given as an offset; the end point is
                    // mirrored with the frame.
                    int endX = x + dx + (0 == (flags & 1) ? frameCommands[pc++] : -frameCommands[pc++]);
                    int endY = y + dy + (0 == (flags & 2) ? frameCommands[pc++] : -frameCommands[pc++]);
                    g.drawLine(lineX, lineY, endX, endY);
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 14: {
                    short w = frameCommands[pc++];
                    short h = frameCommands[pc++];
                    // When mirrored, the shape's origin moves left or up by its size, so the shape
                    // covers the mirrored area.
                    int rx = x + dx + (0 == (flags & 1) ? 0 : -w);
                    int ry = y + dy + (0 == (flags & 2) ? 0 : -h);
                    switch (command & 0xff) {
                        case 11:
                            g.fillRect(rx, ry, w, h);
                            break;
                        case 12:
                            g.drawRect(rx, ry, w, h);
                            break;
                        case 13:
                            g.fillArc(rx, ry, w, h, 0, 360);
                            break;
                        case 14:
                            g.drawArc(rx, ry, w, h, 0, 360);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    // actions: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 star, 6 pound, 7 left soft, 8 right soft, 10-19 digits
    final int keyToAction(int key) {
        // In numeric mode keys 2, 4, 5, 6 and 8 become directions and fire before the digit
        // mapping, so they never report digits; with numericKeys off they fall through to digits
        // 10 to 19. Key codes -1 and -4 become the left and right soft keys, -10 is ignored, and
        // other keys use the canvas game action; unknown keys are logged and give -1, which
        // keyPressed drops.
        if (numericKeys) {
            switch (key) {
                case Canvas.KEY_NUM2:
                    return 0;
                case Canvas.KEY_NUM4:
                    return 3;
                case Canvas.KEY_NUM5:
                    return 4;
                case Canvas.KEY_NUM6:
                    return 1;
                case Canvas.KEY_NUM8:
                    return 2;
                default:
                    break;
            }
        }
        switch (key) {
            case -10:
                return -1;
            case -4:
                return 8;
            case -1:
                return 7;
            case Canvas.KEY_POUND:
                return 6;
            case Canvas.KEY_STAR:
                return 5;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Digits map to actions 10 to 19 in key order: KEY_NUM7 gives 17.
                return 10 + key - Canvas.KEY_NUM0;
            default:
                switch (getGameAction(key)) {
                    case Canvas.UP:
                        return 0;
                    case Canvas.LEFT:
                        return 3;
                    case Canvas.RIGHT:
                        return 1;
                    case Canvas.DOWN:
                        return 2;
                    case Canvas.FIRE:
                        return 4;
                    default:
                        logLineNewline("Unknown key: " + key);
                        return -1;
                }
        }
    }

    /**
     * Skips a short and an int, then replaces the whole string table; initGame calls it a second
     * time for a non-default language, so the later table wins.
     */
    final void loadLangHeader(DataInputStream in) throws IOException {
        in.readShort();
        in.readInt();
        strings = readStringArray(in);
    }

    /**
     * For each font, reads the glyph data from the stream and the glyph sheet image /Font<i>.png;
     * the font height is the sheet's height.
     */
    final void loadFonts(DataInputStream in) throws IOException {
        for (int i = 0; i < fontWidths.length; i++) {
            loadFontGlyphs(i, in);
            fontImages[i] = Image.createImage("/Font" + i + ".png");
            fontHeights[i] = fontImages[i].getHeight();
        }
    }

    /**
     * Reads seven fields per glyph but keeps only the glyph's x in the sheet and its width minus
     * the spacing; the spacing of the last glyph becomes the font's spacing, and one trailing
     * short is skipped.
     */
    final void loadFontGlyphs(int id, DataInputStream in) throws IOException {
        short charCount = in.readShort();
        short[] charWidths = fontWidths[id] = new short[charCount];
        short[] glyphX = fontGlyphX[id] = new short[charCount];
        short spacing = 0;
        for (int i = 0; i < charCount; i++) {
            glyphX[i] = in.readShort();
            in.readShort();
            charWidths[i] = in.readShort();
            in.readShort();
            spacing = in.readShort();
            in.readShort();
            in.readByte();
            charWidths[i] -= spacing;
        }
        fontSpacing[id] = spacing;
        in.readShort();
    }

    final int fontHeight(int id) {
        return fontHeights[id];
    }

    /**
     * Sums the glyph widths looked up by each character's low byte, plus one spacing at the end:
     * glyph widths 5 and 6 with spacing 1 give 12.
     */
    final int textWidth(int id, String text) {
        int width = 0;
        char[] chars = text.toCharArray();
        int length = chars.length;
        short[] charWidths = fontWidths[id];
        for (int i = 0; i < length; i++) {
            width += charWidths[chars[i] & 0xff];
        }
        return width + fontSpacing[id];
    }

    /**
     * Greedy wrapping by glyph width: a line breaks at its last space once it grows too wide, or
     * before the overflowing character when it has no space, and always at a newline. A newline is
     * assumed after the text so the final line is added, and lines are trimmed. With every glyph 5
     * wide and width 15, "ab cd" overflows at 'c' and becomes "ab" and "cd".
     */
    final Vector wrapText(String str, int id, int width) {
        short[] charWidths = fontWidths[id];
        Vector lines = new Vector();
        int start = 0;
        int lastSpacePos = 0;
        int lineWidth = 0;
        int stringLength = str.length();
        int i = 0;
        while (i <= stringLength) {
            boolean newLine = false;
            char c = '\n';
            if (i < stringLength) {
                c = str.charAt(i);
            }
            if (c == ' ') {
                lastSpacePos = i;
            }
            if (c == '\n') {
                newLine = true;
            } else if ((lineWidth += charWidths[c & 0xff]) > width) {
                newLine = true;
            }
            if (newLine) {
                // A newline, or a line without a space, breaks at the current character instead of
                // at a space.
                if (lastSpacePos == start || c == '\n') {
                    lastSpacePos = i;
                }
                if (lastSpacePos != start) {
                    // Rewinds to the space so that the characters after it start the next line and
                    // are measured again.
                    i = lastSpacePos;
                }
                if (c == '\n' || c == ' ') {
                    // skip line break or space
                    i++;
                }
                lines.addElement(str.substring(start, lastSpacePos).trim());
                start = i;
                lastSpacePos = i;
                lineWidth = 0;
                continue;
            }
            i++;
        }
        return lines;
    }

    /**
     * Draws length characters as glyph images, showing only the part of the text inside the source
     * window srcX to srcX + width and srcY to srcY + height, starting at screen (x, y). Each
     * visible glyph slice gets its own clip of its visible width plus spacing, and x advances by
     * the visible width only, so cut glyphs stay adjacent. The clip is left changed; drawText
     * restores it.
     */
    final void drawChars(Graphics g, int id, char[] chars, int offset, int length, int srcX, int srcY, int width,
            int height, int x, int y) {
        int bottom = Math.min(fontHeights[id], srcY + height);
        int top = Math.max(0, srcY);
        int visibleHeight = bottom - top;
        if (visibleHeight <= 0) {
            return;
        }
        Image image = fontImages[id];
        short[] charWidths = fontWidths[id];
        short[] glyphX = fontGlyphX[id];
        int spacing = fontSpacing[id];
        int xPos = 0;
        for (int i = 0; i < length; i++) {
            int c = chars[offset + i] & 0xff;
            short glyphLeft = glyphX[c];
            short charWidth = charWidths[c];
            int x1 = Math.max(xPos, srcX);
            int w = Math.min(xPos + charWidth, srcX + width) - x1;
            if (w > 0) {
                int srcClipX = glyphLeft + (x1 - xPos);
                g.setClip(x, y, w + spacing, visibleHeight);
                g.drawImage(image, x - srcClipX, y - top, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
            xPos += charWidths[c];
        }
    }

    /**
     * Moves (x, y) from the anchor to the top-left, intersects the text box with the current clip,
     * hands the visible window to drawChars and then restores the clip. With HCENTER, a 40-pixel
     * text at x = 66 starts at 46.
     */
    final void drawText(Graphics g, String str, int fontId, int x, int y, int anchor, int color) {
        int textWidth = textWidth(fontId, str);
        int textHeight = fontHeight(fontId);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int x1 = Math.max(clipX, x);
        int y1 = Math.max(clipY, y);
        int w = Math.min(clipX + clipWidth, x + textWidth) - x1;
        int h = Math.min(clipY + clipHeight, y + textHeight) - y1;
        drawChars(g, fontId, str.toCharArray(), 0, str.length(), x1 - x, y1 - y, w, h, x1, y1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Places a block of lines; for VCENTER the first line's centre is moved so the block is
     * centred, because drawText centres each line again. Three 10-pixel lines at y = 50 are
     * centred on 40, 50 and 60 and fill 35 to 65.
     */
    final void drawLines(Graphics g, Vector text, int fontId, int x, int y, int anchor, int color) {
        int h = fontHeight(fontId);
        int totalHeight = h * text.size();
        if ((anchor & Graphics.VCENTER) != 0) {
            y = y - totalHeight / 2 + h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - totalHeight + h;
        }
        for (int i = 0; i < text.size(); i++) {
            drawText(g, (String) text.elementAt(i), fontId, x, y + i * h, anchor, color);
        }
    }

    /**
     * Replaces the first occurrence of each %1 to %argCount with its argument's text, showing null
     * arguments as "null". Working from the highest index down keeps %1 from matching the front of
     * %10 or %11 before those are replaced. A null array returns a copy of the text.
     */
    final String formatMessage(String text, Object[] arguments, int argCount) {
        String output = new String(text);
        if (null == arguments) {
            return output;
        }
        for (int i = argCount - 1; i >= 0; i--) {
            String search = "%" + (i + 1);
            int pos = output.indexOf(search);
            if (pos >= 0) {
                String endText = output.substring(pos + search.length());
                String value = null == arguments[i] ? "null" : arguments[i].toString();
                output = output.substring(0, pos) + value + endText;
            }
        }
        return output;
    }

    /**
     * Formats a single %1 through the shared argBuffer.
     */
    final String formatOne(String text, Object value) {
        argBuffer[0] = value;
        return formatMessage(text, argBuffer, 1);
    }

    /**
     * Reads the clips as [clip][direction][frame] frame ids.
     */
    final void loadClips(DataInputStream in) throws IOException {
        clipFrames = readShortArray3(in);
        logLineNewline(clipFrames.length + " clips loaded");
    }

    /**
     * Creates players 0 and 1 from two MIDI resources, so the stream must list at least two
     * sounds; each entry's embedded data, a name and an int are read and skipped, and only its
     * loop flag is kept.
     */
    final void loadSounds(DataInputStream in) throws IOException {
        short count = in.readShort();
        System.out.println("soundNum = " + count);
        sounds = new Player[count];
        soundLoop = new boolean[count];
        try {
            sounds[0] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Main.mid"), "audio/midi");
            sounds[1] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Hint.mid"), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < count; i++) {
            int length = in.readInt();
            if (length > 0) {
                in.readFully(new byte[length]);
            }
            in.readUTF();
            in.readInt();
            soundLoop[i] = in.readBoolean();
        }
        logLineNewline("Sounds loaded: " + count);
    }

    final void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopAllSounds();
        }
    }

    /**
     * Plays only when sound is on and not muted and the slot holds a player. Player 0 is closed
     * and recreated with an endless loop count before each start, so starting sound 0 plays the
     * fresh looping player, while any other id leaves player 0 stopped. A slot whose loop flag is
     * set is emptied after starting.
     */
    final void playSound(int id) {
        if (!soundMuted && soundOn) {
            if (null == sounds[id]) {
                return;
            }
            try {
                if (null != sounds[0]) {
                    sounds[0].close();
                }
                sounds[0] = null;
                sounds[0] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Main.mid"),
                        "audio/midi");
                sounds[0].setLoopCount(-1);
                sounds[id].start();
                System.out.println(" sound started ");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (soundLoop[id]) {
                sounds[id] = null;
            }
        }
    }

    /**
     * Stops each existing player; a MediaException ends the loop early.
     */
    final void stopAllSounds() {
        System.out.println("sound stop ");
        try {
            for (int i = 0; i < sounds.length; i++) {
                if (null != sounds[i]) {
                    sounds[i].stop();
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * False for an empty slot, otherwise whether the player is in the STARTED state.
     */
    final boolean isSoundPlaying(int id) {
        if (null == sounds[id]) {
            return false;
        }
        return Player.STARTED == sounds[id].getState();
    }

    /**
     * Default profile: the player name from string 3, no progress, normal difficulty and fresh
     * five-row stat arrays.
     */
    final void resetStats() {
        playerName = strings[3];
        score = 0;
        level = 0;
        stats = new int[5];
        statTotals = new int[5];
        hardMode = false;
        maxLevel = 0;
    }

    /**
     * Reads the fields in the order writeStats writes them; both are part of the saved record.
     */
    final void readStats(DataInputStream in) throws IOException {
        playerName = in.readUTF();
        score = in.readInt();
        level = in.readInt();
        stats = readIntArray(in);
        statTotals = readIntArray(in);
        hardMode = in.readBoolean();
        maxLevel = in.readInt();
    }

    final void writeStats(DataOutputStream out) throws IOException {
        out.writeUTF(playerName);
        out.writeInt(score);
        out.writeInt(level);
        writeIntArray(out, stats);
        writeIntArray(out, statTotals);
        out.writeBoolean(hardMode);
        out.writeInt(maxLevel);
    }

    /**
     * Writes only the current level's stats, without a count, for a checkpoint; readStatsArray
     * reads them back into the existing array, so its length must match.
     */
    final void writeStatsArray(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
    }

    final void readStatsArray(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
    }

    /**
     * Per-level tag hooks; each returns whether it handled the cell.
     */
    final boolean handleTagLevel0(int[] obj, int tile) {
        return false;
    }

    final boolean handleTagLevel1(int[] obj, int tile) {
        return false;
    }

    final boolean handleTagLevel2(int[] obj, int tile) {
        return false;
    }

    /**
     * Cell value 100 ends the level in any level; other values go to the current level's hook.
     */
    final boolean handleLevelTag(int[] obj, int tile) {
        if (tile == 100) {
            requestLevelComplete();
            return true;
        }
        switch (currentLevel) {
            case 0:
                return handleTagLevel0(obj, tile);
            case 1:
                return handleTagLevel1(obj, tile);
            case 2:
                return handleTagLevel2(obj, tile);
            default:
                return false;
        }
    }

    final void resetProfile() {
        resetStats();
    }

    /**
     * Record body after the version byte: the profile, then the scores.
     */
    final void readSave(DataInputStream in) throws IOException {
        readStats(in);
        readScores(in);
    }

    final void writeSave(DataOutputStream out) throws IOException {
        writeStats(out);
        writeScores(out);
    }

    /**
     * Images 6 and 1 stay loaded for the intro and are released by exitScreen.
     */
    final void loadIntroImages() {
        loadImage(6);
        loadImage(1);
    }

    final void unloadIntroImages() {
        unloadImage(6);
        unloadImage(1);
    }

    final void tickIntro(int elapsed) {
        introTimer += elapsed;
    }

    /**
     * Shows three phases of 3 seconds each, chosen from introTimer, then moves to the title screen
     * from inside the draw call; an introTimer of 7500 is phase 2, the name splash.
     */
    final void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (introTimer / 3000) {
            case 0:
                drawFrame(g, 201, 66, 88);
                return;
            case 1:
                drawFrame(g, 200, 66, 88);
                return;
            case 2:
                drawSplashName(g);
                return;
            default:
                changeScreen(3);
                return;
        }
    }

    /**
     * Creates the splash image on every call.
     */
    final void drawSplashName(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        try {
            g.drawImage(Image.createImage("/SplashName.png"), 66, 68, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            // the splash stays blank without the image
        }
    }

    /**
     * Any key moves the intro 3 seconds ahead; action 9 also quits.
     */
    final void handleIntroKey(int action) {
        if (9 == action) {
            quitGame();
        }
        introTimer += 3000;
    }

    /**
     * In demo mode, or with the game link enabled for language 1, replaces the static main-menu
     * list with a larger one; the replacement persists, and setMenu makes it both current and
     * root.
     */
    final void initMainMenu() {
        if (RedFaction.demoMode) {
            if (RedFaction.gameLinkEnabled) {
                menuItems = new int[]{125, 124, 37, 21, 30, 31, 39, 19};
            } else {
                menuItems = new int[]{125, 124, 37, 21, 30, 31, 19};
            }
        } else if (RedFaction.gameLinkEnabled && languageIndex == 1) {
            menuItems = new int[]{32, 37, 21, 30, 31, 39, 19};
        }
        setMenu(menuItems);
    }

    final void clearMainMenu() {
        setMenu(null);
    }

    /**
     * Restarts music 0 whenever it is not playing; called every tick on menu screens.
     */
    final void tickMusic(int elapsed) {
        if (!isSoundPlaying(0)) {
            playSound(0);
        }
    }

    /**
     * Draws the panel background frame at the screen centre (frame 149 when alternate, else 147),
     * and optionally a boxed title bar from x 7 to 127 with the title centred in it.
     */
    final void drawPanel(Graphics g, String panelTitle, boolean alternate, boolean boxed) {
        if (alternate) {
            drawFrame(g, 149, 66, 88);
        } else {
            drawFrame(g, 147, 66, 88);
        }
        if (null != panelTitle) {
            if (boxed) {
                g.setColor(0);
                g.fillRect(7, 25, 120, 14);
                g.setColor(16618252);
                g.drawRect(7, 25, 119, 13);
            }
            // The title is centred on 67, 33.
            drawText(g, panelTitle, 0, 67, 33, Graphics.HCENTER | Graphics.VCENTER, 16618252);
        }
    }

    /**
     * The back label shows only when a list other than the root list is current.
     */
    final void drawTitleMenu(Graphics g) {
        drawPanel(g, null, false, false);
        drawMenuList(g, 18, 21, 97, 144);
        drawSoftKeys(g, strings[16], menuItems == menuRoot ? null : strings[11]);
    }

    /**
     * Acts on the item id that menuMove returns; items that ask a question set the prompt text id
     * and the soft-key label ids before switching to prompt screen 9, which reads them in
     * showPrompt.
     */
    final void handleTitleKey(int action) {
        switch (menuMove(action)) {
            case 19:
                title = strings[19];
                promptId = 54;
                softLeftLabel = 9;
                softRightLabel = 10;
                changeScreen(9);
                return;
            case 21:
                changeScreen(6);
                return;
            case 23:
                if (menuRoot != menuItems) {
                    setMenu(menuItems);
                }
                break;
            case 30:
                title = strings[30];
                message = strings[50];
                changeScreen(4);
                return;
            case 31: {
                // Shows the MIDlet-Version attribute from the application descriptor, or 1.0 when
                // it is absent.
                String version = midlet.getAppProperty("MIDlet-Version");
                if (null == version) {
                    version = "1.0";
                }
                title = strings[31];
                message = formatOne(strings[51], version);
                changeScreen(4);
                return;
            }
            case 32:
                changeScreen(11);
                return;
            case 37:
                changeScreen(10);
                return;
            case 39:
                title = strings[39];
                message = strings[39];
                changeScreen(4);
                return;
            case 124:
                title = strings[124];
                promptId = 127;
                softLeftLabel = 126;
                softRightLabel = 11;
                changeScreen(9);
                return;
            case 125:
                title = strings[122];
                promptId = 123;
                softLeftLabel = 17;
                softRightLabel = 11;
                changeScreen(9);
                return;
            default:
                break;
        }
    }

    /**
     * Starts a list as both current and root.
     */
    final void setMenu(int[] items) {
        setMenuItems(items, items);
    }

    /**
     * Resets the cursor and scroll so a new list starts on its first item.
     */
    final void setMenuItems(int[] items, int[] root) {
        this.menuRoot = root;
        menuCurrent = items;
        menuCursor = 0;
        menuScroll = 0;
    }

    /**
     * Lays the items out in 13-pixel rows centred vertically in h and boxes the selected one. Six
     * items in h = 144 take 78 pixels, so the first row starts 33 pixels down.
     */
    final void drawMenuList(Graphics g, int x, int y, int w, int h) {
        if (null == menuCurrent) {
            return;
        }
        int count = menuCurrent.length;
        int totalHeight = count * 13;
        for (int i = 0; i < count; i++) {
            int itemX = x;
            int itemY = y + (h - totalHeight) / 2 + i * 13;
            if (menuCursor == i) {
                int boxWidth = textWidth(0, strings[menuCurrent[i]]) + 4;
                g.setColor(0);
                g.fillRect(itemX + w / 2 - boxWidth / 2, itemY - 2, boxWidth, 15);
                g.setColor(16618252);
                g.drawRect(itemX + w / 2 - boxWidth / 2, itemY - 2, boxWidth - 1, 14);
            }
            drawCenteredText(g, strings[menuCurrent[i]], itemX, itemY, w, 13, menuCursor == i ? 6932848 : 6921417);
        }
    }

    /**
     * Centres the text on the middle of the box, (x + w / 2, y + h / 2).
     */
    final void drawCenteredText(Graphics g, String text, int x, int y, int w, int h, int color) {
        drawText(g, text, 0, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, 16777215);
    }

    /**
     * Soft-key labels sit in the bottom corners at y = 165.
     */
    final void drawSoftKeys(Graphics g, String left, String right) {
        if (null != left) {
            drawText(g, left, 0, 1, 165, Graphics.TOP | Graphics.LEFT, 16777215);
        }
        if (null != right) {
            drawText(g, right, 0, 131, 165, Graphics.TOP | Graphics.RIGHT, 16777215);
        }
    }

    /**
     * Up and down move the cursor with wrap-around (up from 0 among six items goes to 5) and
     * return -1. Fire and the left soft key return the selected item's id; the right soft key
     * returns 23 (back), and action 9 returns 19 on the main menu or 23 elsewhere.
     */
    final int menuMove(int action) {
        if (null == menuCurrent) {
            return -1;
        }
        if (action == 2) {
            menuCursor++;
        } else if (action == 0) {
            menuCursor--;
        } else {
            if (action == 4 || action == 7) {
                return menuCurrent[menuCursor];
            }
            if (menuRoot == menuItems && action == 9) {
                return 19;
            }
            if (action == 8 || action == 9) {
                return 23;
            }
        }
        menuCursor = mod(menuCursor, menuCurrent.length);
        return -1;
    }

    /**
     * Returns a new array without any occurrence of item; the input array is not changed.
     */
    final int[] removeItem(int[] items, int item) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (item != items[i]) {
                count++;
            }
        }
        int[] result = new int[count];
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (item != items[i]) {
                result[n++] = items[i];
            }
        }
        return result;
    }

    /**
     * Wraps message for the standard message area, 119 pixels wide and 102 tall.
     */
    final void wrapMessage() {
        setMessage(message, 0, 119, 102);
    }

    final void clearMessageText() {
        wrappedLines = null;
        message = null;
    }

    /**
     * Scroll arrows appear above and below when lines are hidden, except while a level is still
     * loading.
     */
    final void drawMessageText(Graphics g) {
        drawLinesArea(g, 0, 8, 43, 16777215);
        if (loading && loadProgress < 100) {
            return;
        }
        if (lineTop > 0) {
            drawFrame(g, 145, 64, 151);
        }
        if (lineBottom < lineCount) {
            drawFrame(g, 146, 64, 158);
        }
    }

    /**
     * The game-link entry, whose title is string 39, also gets an image and a select label.
     */
    final void drawMessageScreen(Graphics g) {
        drawPanel(g, title, false, true);
        drawMessageText(g);
        String select = null;
        if (title.equals(strings[39])) {
            drawConnectImage(g);
            select = strings[16];
        }
        drawSoftKeys(g, select, strings[11]);
    }

    final void drawConnectImage(Graphics g) {
        try {
            g.drawImage(Image.createImage("/connect.png"), 0, 0, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Up and down scroll first; on the game-link screen select opens a confirmation prompt, and
     * back returns to the title.
     */
    final void handleMessageKey(int action) {
        if (moveLines(action, false)) {
            return;
        }
        if ((action == 7 || action == 4) && title.equals(strings[39])) {
            promptId = 59;
            softLeftLabel = 9;
            softRightLabel = 10;
            changeScreen(9);
            return;
        }
        if (action == 8 || action == 9) {
            changeScreen(3);
        }
    }

    /**
     * Wraps text to width and shows as many whole lines as fit in height: 102 pixels of 12-pixel
     * lines is 8 lines.
     */
    final void setMessage(String text, int fontId, int width, int height) {
        wrappedLines = wrapText(text, fontId, width);
        lineCount = wrappedLines.size();
        lineTop = 0;
        lineBottom = Math.min(lineCount, lineTop + height / fontHeight(fontId));
    }

    final void drawLinesArea(Graphics g, int fontId, int x, int y, int color) {
        int h = fontHeight(fontId);
        for (int line = this.lineTop; line < lineBottom; line++) {
            drawText(g, (String) wrappedLines.elementAt(line), fontId, x, y + (line - this.lineTop) * h,
                    Graphics.TOP | Graphics.LEFT, color);
        }
    }

    final boolean moveLines(int action, boolean keepCursor) {
        if (action == 2) {
            if (!keepCursor) {
                lineCursor = lineBottom - 1;
            }
            if (lineCursor < lineCount - 1) {
                lineCursor++;
                if (lineCursor >= lineBottom) {
                    lineTop++;
                    lineBottom++;
                }
                return true;
            }
        } else if (action == 0) {
            if (!keepCursor) {
                lineCursor = lineTop;
            }
            if (lineCursor > 0) {
                lineCursor--;
                if (lineCursor < lineTop) {
                    lineTop--;
                    lineBottom--;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the terrain edit log; startLevel calls it after loading, so only edits made in play
     * are logged.
     */
    final void resetTerrainEdits() {
        recordBuffer.reset();
    }

    /**
     * Writes the edit log followed by the end marker 15 that readTerrainEdits stops at.
     */
    final void writeTerrain(DataOutputStream out) throws IOException {
        logLineNewline("Terrain Stream size: " + recordBuffer.size());
        out.write(recordBuffer.toByteArray());
        out.writeByte(15);
    }

    // replays the recorded terrain edits; 15 ends the stream
    final void readTerrainEdits(DataInputStream in) throws IOException {
        // Each record starts with an opcode byte: 0 and 1 carry a short index into the cell or
        // tile grid and a value, and 2 carries a from and a to value for replaceCells. An unknown
        // opcode is skipped by itself, and reading goes on with the next byte.
        int index;
        while (true) {
            switch (in.readByte()) {
                // Cell and tile edits go through setCell and setTile, so the log records them again
                // for the next checkpoint.
                case 0:
                    // The index is row * columns + col, so % and / split it back.
                    index = in.readShort();
                    setCell(index % cellCols, index / cellCols, in.readByte());
                    continue;
                case 1:
                    index = in.readShort();
                    setTile(index % tileCols, index / tileCols, in.readByte());
                    continue;
                case 2:
                    replaceCells(in.readByte(), in.readByte());
                    continue;
                case 15:
                    return;
                default:
                    continue;
            }
        }
    }

    /**
     * Reads the level header, the tile map and the collision grid, and pre-renders each distinct
     * tile into its own image. A tile value of -1 is empty; a tile's image index is its byte
     * value, which is also its frame id.
     */
    final void loadLevel(DataInputStream in, int[] imageIds, int progressFrom, int progressTo) throws IOException {
        in.readShort();
        mapOffsetX = in.readShort();
        mapOffsetY = in.readShort();
        tileW = in.readShort();
        tileH = in.readShort();
        tileCols = in.readShort();
        tileRows = in.readShort();
        // Half a tile is taken off so the offsets name the top-left of tile 0, 0.
        mapOffsetX -= tileW >> 1;
        mapOffsetY -= tileH >> 1;
        // Skips a block whose length is given by the unsigned byte before it.
        in.skip(in.readUnsignedByte());
        tileMap = new byte[tileCols * tileRows];
        in.readFully(tileMap);
        tileImages = new Image[120];
        // Sheets are loaded one at a time; a tile frame that needs a sheet not loaded yet fails to
        // render and is tried again with the next sheet, reusing the same scratch image.
        for (int i = 0; i < imageIds.length; i++) {
            loadImage(imageIds[i]);
            Thread.yield();
            Image image = null;
            int quarter = 1;
            for (int t = 0; t < tileMap.length; t++) {
                // Reports progress at each quarter of the map for each sheet: for two sheets, a
                // 400-tile map and the range 10 to 50, the first report, at t = 99, is 10 + 40 *
                // 99 / 800 = 14.
                if (tileMap.length / 4 * quarter == t + 1) {
                    setLoadProgress(progressFrom + (progressTo - progressFrom) * (i * tileMap.length + t)
                            / (imageIds.length * tileMap.length));
                    quarter++;
                }
                byte tile = tileMap[t];
                if (tile != -1) {
                    int index = tile & 0xff;
                    if (null == tileImages[index]) {
                        if (image == null) {
                            image = Image.createImage(tileW, tileH);
                        }
                        // The frame is drawn with its offsets negated so its rectangle starts at
                        // the image's top-left.
                        if (drawFrameFlipped(image.getGraphics(), index, -frameX(index), -frameY(index), 0)) {
                            tileImages[index] = image;
                            image = null;
                        }
                    }
                }
            }
            unloadImage(imageIds[i]);
        }
        cellCols = in.readShort();
        cellRows = in.readShort();
        lineStepX = in.readInt();
        lineStepY = in.readInt();
        // The collision grid is present only when this byte is positive; one more byte is then
        // skipped before the cells.
        if (in.readByte() > 0) {
            in.readByte();
            if (cellCols > 0 && cellRows > 0) {
                cellData = new byte[cellCols * cellRows];
                in.readFully(cellData);
            }
        }
    }

    final void unloadLevelData() {
        tileImages = null;
        tileMap = null;
        cellData = null;
    }

    /**
     * Draws only the tiles under the current clip, which is in world coordinates after drawGame's
     * translate; the column range covers the clip width rounded up plus one tile, clamped to the
     * map. Empty cells (-1 reads as 255) and indices without an image throw and are skipped by the
     * catch.
     */
    final void drawTerrain(Graphics g) {
        int col0 = Math.max(0, (g.getClipX() - mapOffsetX) / tileW);
        int row0 = Math.max(0, (g.getClipY() - mapOffsetY) / tileH);
        int col1 = Math.min(tileCols, col0 + (g.getClipWidth() + (tileW - 1)) / tileW + 1);
        int row1 = Math.min(tileRows, row0 + (g.getClipHeight() + (tileH - 1)) / tileH + 1);
        for (int row = row0; row < row1; row++) {
            int index = row * tileCols + col0;
            int px = mapOffsetX + tileW * col0;
            int py = mapOffsetY + tileH * row;
            int col = col0;
            while (col < col1) {
                try {
                    g.drawImage(tileImages[tileMap[index] & 0xff], px, py, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    // tiles without an image are skipped
                }
                col++;
                index++;
                px += tileW;
            }
        }
    }

    /**
     * Collision value at a world point; cells use the tile size but no map offset. Points outside
     * the grid read as 1, which isBlocking treats as a wall.
     */
    final int tileAt(int x, int y) {
        int col = x / tileW;
        int row = y / tileH;
        if (col >= 0 && row >= 0 && col < cellCols && row < cellRows) {
            return cellData[row * cellCols + col];
        }
        return 1;
    }

    /**
     * Changes one collision cell and, while recording, logs opcode 0 with the index and the value;
     * coordinates outside the grid are ignored.
     */
    final void setCell(int col, int row, int value) {
        if (col >= 0 && row >= 0 && col < cellCols && row < cellRows) {
            short index = (short) (row * cellCols + col);
            try {
                if (recording) {
                    recordWriter.writeByte(0);
                    recordWriter.writeShort(index);
                    recordWriter.writeByte((byte) value);
                }
            } catch (IOException e) {
                showError(e);
            }
            cellData[index] = (byte) value;
        }
    }

    /**
     * Changes one map tile and logs opcode 1 while recording; callers must pass coordinates inside
     * the map.
     */
    final void setTile(int col, int row, int tile) {
        short index = (short) (row * tileCols + col);
        try {
            if (recording) {
                recordWriter.writeByte(1);
                recordWriter.writeShort(index);
                recordWriter.writeByte((byte) tile);
            }
        } catch (IOException e) {
            showError(e);
        }
        tileMap[index] = (byte) tile;
    }

    /**
     * Rewrites every cell equal to from into to and logs opcode 2; trigger cells are turned into
     * floor this way once used.
     */
    final void replaceCells(int from, int to) {
        try {
            if (recording) {
                recordWriter.writeByte(2);
                recordWriter.writeByte((byte) from);
                recordWriter.writeByte((byte) to);
            }
        } catch (IOException e) {
            showError(e);
        }
        for (int i = 0; i < cellData.length; i++) {
            if (from == cellData[i]) {
                cellData[i] = (byte) to;
            }
        }
    }

    /**
     * Cell values 1 and 2 stop movement and line of sight.
     */
    final boolean isBlocking(int cell) {
        return cell == 1 || cell == 2;
    }

    /**
     * Samples the segment at steps + 1 evenly spaced points, steps being the larger of the
     * distances divided by lineStepX and lineStepY. From (0, 0) to (40, 10) with steps of 8 it
     * checks x = 0, 8, up to 40; shorter segments check only their two ends.
     */
    final boolean isPathBlocked(int[] from, int[] to) {
        int distX = Math.abs(to[0] - from[0]);
        int distY = Math.abs(to[1] - from[1]);
        int steps = Math.max(distX / lineStepX, distY / lineStepY);
        if (0 == steps) {
            if (!isBlocking(tileAt(from[0], from[1])) && !isBlocking(tileAt(to[0], to[1]))) {
                return false;
            }
            return true;
        }
        for (int i = 0; i <= steps; i++) {
            if (isBlocking(tileAt(lerp(from[0], to[0], 0, steps, i), lerp(from[1], to[1], 0, steps, i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Level part of a checkpoint: player position, player state, ammo, then each object's health
     * and flags, in the order readLevel reads them; the object count must match the loaded level.
     */
    final void writeLevel(DataOutputStream out) throws IOException {
        out.writeInt(player[0]);
        out.writeInt(player[1]);
        out.writeInt(shield);
        out.writeInt(playerTile);
        out.writeInt(targetIndex);
        out.writeInt(weaponType);
        for (int i = 0; i < ammo.length; i++) {
            out.writeInt(ammo[i]);
        }
        for (int i = 0; i < objects.length; i++) {
            out.writeInt(objects[i][12]);
            out.writeInt(objects[i][5]);
        }
    }

    final void readLevel(DataInputStream in) throws IOException {
        player[0] = in.readInt();
        player[1] = in.readInt();
        shield = in.readInt();
        playerTile = in.readInt();
        targetIndex = in.readInt();
        weaponType = in.readInt();
        for (int i = 0; i < ammo.length; i++) {
            ammo[i] = in.readInt();
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i][12] = in.readInt();
            objects[i][5] = in.readInt();
        }
    }

    // object slots: 0-2 position, 3 direction, 4 type, 5 flags, 6 frame, 10 index, 11 tag, 12 health,
    // 13-15 animation clip/time/length, 16 timer
    final void loadObjects(DataInputStream in) throws IOException {
        // Reads each object's type, x, y, tag and slot 7 byte. Types 1, 6 and 7 get flag 8, which
        // makes them targets that bullets can hit; types 2 to 5 get flag 4 as items. Objects with
        // a tag start hidden until setTagged shows them. typeHealth must be loaded first, since
        // each object's health comes from it.
        objects = new int[in.readUnsignedByte()][17];
        drawOrder = new int[objects.length];
        // Object 0 is the player.
        player = objects[0];
        int itemCount = 0;
        for (int i = 0; i < objects.length; i++) {
            int[] obj = objects[i];
            obj[4] = in.readUnsignedByte();
            obj[0] = in.readShort();
            obj[1] = in.readShort();
            obj[11] = in.readShort();
            obj[7] = in.readByte();
            obj[10] = i;
            obj[12] = typeHealth[obj[4]];
            obj[13] = -1;
            drawOrder[i] = i;
            if (1 == obj[4] || 6 == obj[4] || 7 == obj[4]) {
                obj[5] |= 8;
            }
            if (2 == obj[4] || 3 == obj[4] || 4 == obj[4] || 5 == obj[4]) {
                obj[5] |= 4;
            }
            if (isItem(obj)) {
                itemCount++;
            }
            if (0 != obj[11]) {
                setVisible(obj, false);
            }
        }
        logLineNewline("Objects loaded: " + objects.length);
        // Objects are initialised only after all of them are read and the routes are loaded.
        routes = new int[in.readShort()][][];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = readRoute(in);
        }
        logLineNewline("Routes loaded: " + routes.length);
        for (int i = 0; i < objects.length; i++) {
            initObject(objects[i]);
        }
        // A second pass fills itemIndices, since the count is known only after the first.
        itemIndices = new int[itemCount];
        int n = 0;
        for (int i = 0; i < objects.length; i++) {
            if (isItem(objects[i])) {
                itemIndices[n++] = i;
            }
        }
    }

    final void unloadObjects() {
        routes = null;
        player = null;
        objects = null;
        drawOrder = null;
        itemIndices = null;
    }

    /**
     * Living visible objects with flag 8 within 100 pixels of the player on both axes join the
     * camera average; the others get flag 0x20, which keeps them out of targeting, and lose the
     * target lock. Then every object is updated.
     */
    final void updateObjects(int elapsed) {
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < objects.length; i++) {
            if (0 == (objects[i][5] & 3) && 0 != (objects[i][5] & 8)) {
                int distX = Math.abs(objects[i][0] - player[0]);
                int distY = Math.abs(objects[i][1] - player[1]);
                if (distX <= 100 && distY <= 100) {
                    count++;
                    sumX += objects[i][0];
                    sumY += objects[i][1];
                    objects[i][5] &= ~0x20;
                } else {
                    if (i == targetIndex) {
                        targetIndex = -1;
                    }
                    objects[i][5] |= 0x20;
                }
            }
        }
        // the camera looks at the centre of the player and nearby enemies
        targetX = (player[0] + sumX) / (count + 1);
        targetY = (player[1] + sumY) / (count + 1);
        int offsetX = targetX - player[0];
        int offsetY = targetY - player[1];
        int absX = Math.abs(offsetX);
        int absY = Math.abs(offsetY);
        // Each axis is limited to 50 pixels from the player: a player at 0 with two enemies at x =
        // 100 averages to 66, which is cut to 50.
        if (absX > 50) {
            targetX = player[0] + 50 * (offsetX / absX);
        }
        if (absY > 50) {
            targetY = player[1] + 50 * (offsetY / absY);
        }
        for (int i = 0; i < objects.length; i++) {
            updateObject(objects[i], elapsed);
        }
    }

    /**
     * Bubble-sorts drawOrder by y so that objects lower on the screen are drawn later, in front;
     * drawOrder persists between frames, so each call starts from the previous order.
     */
    final void drawObjects(Graphics g) {
        int length = objects.length;
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (objects[drawOrder[i]][1] > objects[drawOrder[i + 1]][1]) {
                    int tmp = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped);
        for (int i = 0; i < length; i++) {
            drawObject(objects[drawOrder[i]], g);
        }
    }

    /**
     * Shows or hides every object whose tag equals tag.
     */
    final void setTagged(int tag, boolean visible) {
        for (int i = 0; i < objects.length; i++) {
            if (tag == objects[i][11]) {
                setVisible(objects[i], visible);
            }
        }
    }

    final void initObject(int[] obj) {
        switch (obj[4]) {
            case 0:
                initPlayer(obj);
                return;
            case 1:
                initEnemy(obj);
                return;
            case 7:
            case 8:
                initDestructible(obj);
                break;
            default:
                break;
        }
    }

    /**
     * Hidden objects are skipped. A dying object (flag 2) is hidden once its timer in slot 16
     * reaches 0; the timer counts down by elapsed and stops at 0 before the per-type update runs.
     */
    final void updateObject(int[] obj, int elapsed) {
        if (0 != (obj[5] & 1)) {
            return;
        }
        tickAnimation(obj, elapsed);
        if (0 != (obj[5] & 2) && 0 == obj[16]) {
            obj[5] |= 1;
        }
        obj[16] = Math.max(0, obj[16] - elapsed);
        switch (obj[4]) {
            case 0:
                updatePlayer(obj, elapsed);
                return;
            case 1:
                updateEnemy(obj, elapsed);
                return;
            case 7:
            case 8:
                updateDestructible(obj, elapsed);
                break;
            default:
                break;
        }
    }

    /**
     * A running animation replaces the type's normal drawing.
     */
    final void drawObject(int[] obj, Graphics g) {
        if (0 != (obj[5] & 1)) {
            return;
        }
        if (drawAnimation(g, obj)) {
            return;
        }
        switch (obj[4]) {
            case 0:
                drawPlayer(obj, g);
                return;
            case 1:
                drawEnemy(obj, g);
                return;
            case 6:
                drawBarrel(obj, g);
                return;
            case 8:
                drawBomb(obj, g);
                return;
            default:
                if (isItem(obj)) {
                    drawItem(obj, g);
                }
                return;
        }
    }

    /**
     * Looks up the animation id in the type's rows and sets clip, length and time 0; an id the
     * type lacks leaves the current animation unchanged.
     */
    final void startAnimation(int[] obj, int animation) {
        short[][] animations = typeAnimations[obj[4]];
        for (int i = 0; i < animations.length; i++) {
            if (animation == animations[i][0]) {
                obj[13] = animations[i][1];
                obj[15] = animations[i][2];
                obj[14] = 0;
                return;
            }
        }
    }

    /**
     * Advances the animation time, stopping at length - 1; there the animation ends, except for
     * dying objects, which keep showing the last frame.
     */
    final void tickAnimation(int[] obj, int elapsed) {
        if (-1 != obj[13]) {
            obj[14] = Math.min(obj[15] - 1, obj[14] + elapsed);
            if (obj[15] - 1 == obj[14] && 0 == (obj[5] & 2)) {
                obj[13] = -1;
            }
        }
    }

    /**
     * Picks the frame from the elapsed time: time 150 in a 400 ms clip of 4 frames shows frame 1.
     * The frame count is taken from the clip's first direction.
     */
    final boolean drawAnimation(Graphics g, int[] obj) {
        int clip = obj[13];
        if (-1 == clip) {
            return false;
        }
        drawClip(g, obj, clip, obj[14] * clipFrames[clip][0].length / obj[15]);
        return true;
    }

    /**
     * The facing picks the clip row modulo the rows present, so a one-row clip serves all
     * directions, and the frame wraps modulo the row length. Returns the frame id drawn.
     */
    final int drawClip(Graphics g, int[] obj, int clip, int frame) {
        short[][] directions = clipFrames[clip];
        short[] frames = directions[obj[3] % directions.length];
        short frameId = frames[frame % frames.length];
        drawFrame(g, frameId, obj[0], obj[1]);
        return frameId;
    }

    /**
     * Starts death animation 5, sets flag 2 and a timer equal to the animation length so
     * updateObject hides the object when it ends, and clears the target lock. Enemies count in
     * stats[1]; barrels explode and, falling through, count in stats[2] as type 7 does; type 8
     * counts and explodes.
     */
    final void killObject(int[] obj) {
        startAnimation(obj, 5);
        obj[5] |= 2;
        obj[16] = obj[15];
        obj[6] = 0;
        logLineNewline("Die: " + obj[10] + "(" + obj[4] + "): " + obj[16]);
        if (targetIndex == obj[10]) {
            targetIndex = -1;
        }
        switch (obj[4]) {
            case 1:
                stats[1]++;
                break;
            case 6:
                explodeBarrel(obj);
                // a barrel also counts as destroyed
            case 7:
                stats[2]++;
                return;
            case 8:
                stats[2]++;
                explode(obj, 50, 150);
                return;
            default:
                break;
        }
    }

    /**
     * The player's shield absorbs up to 75% of the damage: 30 damage with 10 shield uses all 10
     * and leaves 20 for health. Health stops at 0; above 0 the hit animation 2 plays, at 0 the
     * object dies.
     */
    final void damageObject(int[] obj, int damage) {
        if (player == obj) {
            int absorbed = Math.min(damage * 75 / 100, shield);
            shield -= absorbed;
            damage -= absorbed;
        }
        obj[12] = Math.max(0, obj[12] - damage);
        if (obj[12] > 0) {
            startAnimation(obj, 2);
            return;
        }
        killObject(obj);
    }

    /**
     * Moves along the facing: 0 is +x, 1 +y, 2 -x and 3 -y, the same codes that directionOf
     * returns.
     */
    final void moveForward(int[] obj, int distance) {
        switch (obj[3]) {
            case 0:
                obj[0] += distance;
                return;
            case 1:
                obj[1] += distance;
                return;
            case 2:
                obj[0] -= distance;
                return;
            case 3:
                obj[1] -= distance;
                break;
            default:
                break;
        }
    }

    /**
     * Sets two probe points 5 pixels ahead and 5 to either side of the facing: facing 0 from (10,
     * 10) gives (15, 5) and (15, 15).
     */
    final void computeSidePoints(int[] obj, int[] left, int[] right) {
        left[0] = obj[0];
        left[1] = obj[1];
        right[0] = obj[0];
        right[1] = obj[1];
        switch (obj[3]) {
            case 0:
            case 2:
                if (0 == obj[3]) {
                    left[0] += 5;
                    right[0] += 5;
                } else {
                    left[0] -= 5;
                    right[0] -= 5;
                }
                left[1] -= 5;
                right[1] += 5;
                return;
            case 1:
            case 3:
                if (1 == obj[3]) {
                    left[1] += 5;
                    right[1] += 5;
                } else {
                    left[1] -= 5;
                    right[1] -= 5;
                }
                left[0] -= 5;
                right[0] += 5;
                break;
            default:
                break;
        }
    }

    /**
     * Circular search for the next object of the type after start, wrapping past the end. With
     * start -1 it searches once from 0 and returns -1 when none matches; otherwise it returns
     * start when no other object matches, whatever start's type. From start 2 among five objects
     * it tries 3, 4, 0 and 1.
     */
    final int findObjectOfType(int type, int start) {
        if (0 == objects.length) {
            return -1;
        }
        for (int i = start + 1; i != start; i++) {
            if (i == objects.length) {
                if (-1 == start) {
                    return -1;
                }
                i = -1;
            } else if (objects[i][4] == type) {
                return i;
            }
        }
        return start;
    }

    /**
     * Same circular search, matching objects with a required flag and none of the excluded flags.
     */
    final int findObjectWithKeys(int required, int excluded, int start) {
        if (0 == objects.length) {
            return -1;
        }
        for (int i = start + 1; i != start; i++) {
            if (i == objects.length) {
                if (-1 == start) {
                    return -1;
                }
                i = -1;
            } else if (0 == (objects[i][5] & excluded) && 0 != (objects[i][5] & required)) {
                return i;
            }
        }
        return start;
    }

    /**
     * Flag 1 hides an object from updates, drawing, hits and pickup.
     */
    final void setVisible(int[] obj, boolean visible) {
        if (visible) {
            obj[5] &= ~1;
            return;
        }
        obj[5] |= 1;
    }

    /**
     * The dominant axis picks the facing; ties go to the vertical direction, and a zero offset
     * gives 1.
     */
    final int directionOf(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx >= 0) {
                return 0;
            }
            return 2;
        }
        if (dy >= 0) {
            return 1;
        }
        return 3;
    }

    /**
     * Types 2 to 5 are pickups.
     */
    final boolean isItem(int[] obj) {
        return 2 <= obj[4] && 5 >= obj[4];
    }

    /**
     * The test |PA|² + |PB|² - 50 <= |AB|² equals PA · PB <= 25: the point lies in, or slightly
     * outside, the circle with AB as its diameter. With A at (0, 0) and B at (8, 0), a point at
     * (4, 6) gives -16 + 36 = 20 and hits, while (4, 7) gives 33 and misses.
     */
    final boolean isNearSegment(int[] point, int[] a, int[] b) {
        subVec2(vecAB, b, a);
        subVec2(vecPA, point, a);
        subVec2(vecPB, point, b);
        if (vecPA[0] * vecPA[0] + vecPA[1] * vecPA[1] + (vecPB[0] * vecPB[0] + vecPB[1] * vecPB[1]) - 50
                > vecAB[0] * vecAB[0] + vecAB[1] * vecAB[1]) {
            return false;
        }
        return true;
    }

    /**
     * Damages every other object within radius that is not hidden, dying or an item. Objects
     * killed here may explode in turn; a dying one has flag 2 and is skipped, so a chain does not
     * hit it twice.
     */
    final void explode(int[] obj, int radius, int damage) {
        for (int i = 0; i < objects.length; i++) {
            if (0 == (objects[i][5] & 7) && i != obj[10]
                    && approxLength(objects[i][0] - obj[0], objects[i][1] - obj[1]) < radius) {
                damageObject(objects[i], damage);
            }
        }
    }

    /**
     * Reads a byte count, then for each point x, y and a byte; the running lengths are added
     * afterwards.
     */
    final int[][] readRoute(DataInputStream in) throws IOException {
        int[][] points = new int[in.readByte()][5];
        for (int i = 0; i < points.length; i++) {
            points[i][0] = in.readShort();
            points[i][1] = in.readShort();
            points[i][4] = in.readUnsignedByte();
        }
        computeRouteLengths(points);
        return points;
    }

    /**
     * Stores in slot 3 the approximate path length from the first point; the first point keeps 0.
     */
    final void computeRouteLengths(int[][] points) {
        int total = 0;
        for (int i = 1; i < points.length; i++) {
            subVec2(tmpVecD, points[i], points[i - 1]);
            total += vecLength(tmpVecD);
            points[i][3] = total;
        }
    }

    /**
     * Player start: no shield, no target, weapon 1 except on level 0, and full ammo. In hard mode
     * health is scaled by 45875/65536, about 0.7, so 100 becomes 69.
     */
    final void initPlayer(int[] obj) {
        playerState = 0;
        playerTile = -1;
        shield = 0;
        targetIndex = -1;
        weaponType = currentLevel == 0 ? 0 : 1;
        ammo[0] = 50;
        ammo[1] = 12;
        if (hardMode) {
            obj[12] = obj[12] * 45875 / 65536;
        }
    }

    /**
     * Holding fire calls playerAction every tick; the fire timer in fireWeapon limits the shot
     * rate. Movement waits while any animation plays.
     */
    final void updatePlayer(int[] obj, int elapsed) {
        if (0 != (obj[5] & 2)) {
            return;
        }
        if (keyDown[4]) {
            playerAction();
        }
        updateTarget(obj, elapsed);
        if (-1 != obj[13]) {
            return;
        }
        switch (playerState) {
            case 0:
            case 1:
                handlePlayerMove(obj, elapsed);
                return;
            case 2:
                updatePlayerOperating(obj, elapsed);
                break;
            default:
                break;
        }
    }

    /**
     * Direction keys are checked right, down, left, up, mapping actions 1, 2, 3, 0 to facings 0,
     * 1, 2, 3. The player steps 3 pixels and picks up items, then the centre and both forward
     * probes are tested; if any is blocking, the step and the frame count are undone. A new
     * collision value under the player is handled once, until the player moves onto a different
     * value.
     */
    final void handlePlayerMove(int[] obj, int elapsed) {
        int direction = -1;
        if (keyDown[1]) {
            direction = 0;
        } else if (keyDown[2]) {
            direction = 1;
        } else if (keyDown[3]) {
            direction = 2;
        } else if (keyDown[0]) {
            direction = 3;
        }
        if (-1 != direction) {
            obj[3] = direction;
            obj[6]++;
            moveForward(obj, 3);
            pickUpItems(obj);
            playerState = 1;
            computeSidePoints(obj, tmpVecA, tmpVecB);
            int center = tileAt(obj[0], obj[1]);
            int left = tileAt(tmpVecA[0], tmpVecA[1]);
            int right = tileAt(tmpVecB[0], tmpVecB[1]);
            if (!isBlocking(center) && !isBlocking(left) && !isBlocking(right)) {
                if (center != playerTile) {
                    handleTile(obj, center);
                    playerTile = center;
                }
                return;
            }
            moveForward(obj, -3);
            obj[6]--;
            return;
        }
        playerState = 0;
    }

    /**
     * While operating, flag 0x80 lets bullets pass the player; any direction key ends the state.
     */
    final void updatePlayerOperating(int[] obj, int elapsed) {
        obj[5] |= 0x80;
        if (keyDown[3] || keyDown[1] || keyDown[0] || keyDown[2]) {
            obj[5] &= ~0x80;
            playerState = 0;
        }
    }

    /**
     * Fires only when the timer is 0 and the weapon has ammo. The muzzle moves off the player's
     * position by facing; with a target the player turns to it and aims with atan2Fixed, otherwise
     * the facing times a quarter turn gives the angle. Weapon 0 adds random spread, and the
     * weapon's delay becomes the timer.
     */
    final void fireWeapon(int[] obj) {
        if (0 == obj[16] && ammo[weaponType] > 0) {
            copyVec3(tmpVecA, obj);
            switch (obj[3]) {
                case 0:
                case 2:
                    tmpVecA[1] -= 5;
                    break;
                case 1:
                    tmpVecA[0] -= 2;
                    break;
                case 3:
                    tmpVecA[0] += 2;
                    break;
                default:
                    break;
            }
            int angle;
            if (-1 != targetIndex) {
                int dx = objects[targetIndex][0] - tmpVecA[0];
                int dy = objects[targetIndex][1] - tmpVecA[1];
                obj[3] = directionOf(dx, dy);
                angle = atan2Fixed(dx, dy);
            } else {
                angle = obj[3] * 102944;
            }
            obj[5] &= ~0x80;
            obj[16] = fireDelays[weaponType];
            ammo[weaponType]--;
            shootBullet(weaponType, tmpVecA, angle + randomSpread(weaponType), obj[10]);
            startAnimation(obj, 3);
        }
    }

    /**
     * Drops a target whose line of sight is blocked, then looks for a new one.
     */
    final void updateTarget(int[] obj, int elapsed) {
        if (-1 != targetIndex && isPathBlocked(obj, objects[targetIndex])) {
            targetIndex = -1;
        }
        if (-1 == targetIndex) {
            findNextTarget();
        }
    }

    /**
     * Clip 0, 1 or 2 for idle, walking or operating, with the step counter as the frame.
     */
    final void drawPlayer(int[] obj, Graphics g) {
        int clip;
        switch (playerState) {
            case 0:
                clip = 0;
                break;
            case 1:
                clip = 1;
                break;
            case 2:
                clip = 2;
                break;
            default:
                return;
        }
        drawClip(g, obj, clip, obj[6]);
    }

    /**
     * Checks in order: level tags, activation cells 50 to 99 that show tagged objects, hint cells
     * 10 to 29 that open strings 93 to 112, and checkpoint cells 40 to 44 while recording. Each
     * used value is set to 0 across the grid, so it fires once. Hint cell 17 maps to string 100,
     * which counts in stats[3] and opens without the hint footer.
     */
    final boolean handleTile(int[] obj, int tile) {
        if (handleLevelTag(obj, tile)) {
            return true;
        }
        if (tile >= 50 && tile <= 99) {
            logLineNewline("Activating Tag: " + tile);
            setTagged(tile, true);
            replaceCells(tile, 0);
            return true;
        }
        if (tile >= 10 && tile <= 29) {
            logLineNewline("Starting hint: " + tile);
            int hint = tile - 10 + 93;
            boolean lastHint = hint == 100;
            setDialog(hint, !lastHint);
            replaceCells(tile, 0);
            if (lastHint) {
                stats[3]++;
            }
            return true;
        }
        if (isCheckpoint(tile) && recording) {
            logLineNewline("Checkpoint: " + tile);
            replaceCells(tile, 0);
            saveState();
            setDialog(90, false);
            return true;
        }
        return false;
    }

    /**
     * Takes any item without flags 1, 2 or 0x20 within 10 pixels of the object (distance squared
     * below 100) that applyItem accepts; accepted items are hidden.
     */
    final void pickUpItems(int[] obj) {
        for (int i = 0; i < itemIndices.length; i++) {
            int[] item = objects[itemIndices[i]];
            if (0 == (item[5] & 0x23)) {
                int dx = item[0] - obj[0];
                int dy = item[1] - obj[1];
                if (dx <= 10 && dy <= 10 && dx * dx + dy * dy < 100 && applyItem(item)) {
                    item[5] |= 1;
                }
            }
        }
    }

    /**
     * While operating a switch, fire shoots. On a switch cell the player faces the switch's
     * direction and operates it for 400 ms; cells 30 and 31 also show a dialog and become switch
     * cells 6 and 7. On cell 35 a bomb is armed and the cells are cleared. Otherwise the weapon
     * fires.
     */
    final void playerAction() {
        if (0 != playerState && 1 != playerState) {
            fireWeapon(player);
            return;
        }
        if (isSwitchTile(playerTile)) {
            player[16] = 400;
            player[3] = switchDirection(playerTile);
            playerState = 2;
            if (30 == playerTile) {
                setDialog(95, true);
                replaceCells(playerTile, switchTileBase(playerTile));
            } else if (31 == playerTile) {
                setDialog(97, true);
                replaceCells(playerTile, switchTileBase(playerTile));
            }
            clearKeys();
            return;
        }
        if (35 == playerTile) {
            logLineNewline("Mining door");
            int col = player[0] / tileW;
            int row = player[1] / tileH;
            int bomb;
            // Starts from -1 and keeps searching until a visible type-8 object is found, so the
            // level must contain one.
            for (bomb = -1; -1 == bomb || 0 != (objects[bomb][5] & 1); bomb = findObjectOfType(8, bomb)) {
            }
            objects[bomb][16] = 2000;
            objects[bomb][5] |= 0x40;
            // Clears mining cells up to two columns either side on the player's row, then re-reads
            // the cell under the player.
            for (int c = col - 2; c <= col + 2; c++) {
                if (35 == cellData[row * cellCols + c]) {
                    setCell(c, row, 0);
                }
            }
            playerTile = tileAt(player[0], player[1]);
            clearKeys();
            return;
        }
        fireWeapon(player);
    }

    /**
     * Cell values 40 to 44 are checkpoints.
     */
    static final boolean isCheckpoint(int tile) {
        return tile >= 40 && tile <= 44;
    }

    /**
     * Cell values 4 to 7 are switches facing direction value - 4; 30 and 31 act as 6 and 7, so
     * they face 2 and 3.
     */
    static final boolean isSwitchTile(int tile) {
        return tile >= 4 && tile <= 7 || tile == 30 || tile == 31;
    }

    static final int switchDirection(int tile) {
        return switchTileBase(tile) - 4;
    }

    static final int switchTileBase(int tile) {
        if (30 == tile) {
            return 6;
        }
        if (31 == tile) {
            return 7;
        }
        return tile;
    }

    /**
     * On level 0 only weapon 0 is available.
     */
    final void toggleWeapon() {
        // Switches weapon 0 to 1 and weapon 1 back to 0.
        if (1 != weaponType && currentLevel != 0) {
            weaponType = 1;
            return;
        }
        weaponType = 0;
    }

    /**
     * Candidates have flag 8 and none of 1, 2 or 0x20 (mask 35). With a current target it keeps
     * cycling while the line of sight is blocked, until it wraps back to that target; from -1 it
     * takes the first candidate, and updateTarget drops it on the next tick if it is blocked.
     */
    final void findNextTarget() {
        int start = this.targetIndex;
        do {
            this.targetIndex = findObjectWithKeys(8, 35, this.targetIndex);
        } while (this.targetIndex != -1 && this.targetIndex != start && start != -1
                && isPathBlocked(player, objects[this.targetIndex]));
    }

    /**
     * Hard mode scales enemy health by 78643/65536, about 1.2, so 100 becomes 119.
     */
    final void initEnemy(int[] obj) {
        if (hardMode) {
            obj[12] = obj[12] * 78643 / 65536;
        }
    }

    /**
     * Dying or out-of-range enemies do nothing. Slot 8 counts shots: at values 0, 1 and 2 a shot
     * is fired at the player 250 ms apart; at 3 it resets and the enemy waits 1500 ms.
     */
    final void updateEnemy(int[] obj, int elapsed) {
        if (0 != (obj[5] & 0x22)) {
            return;
        }
        if (0 != obj[16]) {
            return;
        }
        // pause after every few shots
        if (obj[8]++ == 3) {
            obj[8] = 0;
            obj[16] = 1500;
            return;
        }
        int dx = player[0] - obj[0];
        int dy = player[1] - obj[1];
        obj[3] = directionOf(dx, dy);
        obj[16] = 250;
        shootBullet(0, obj, atan2Fixed(dx, dy) + randomSpread(0), obj[10]);
        startAnimation(obj, 3);
    }

    final void drawEnemy(int[] obj, Graphics g) {
        drawClip(g, obj, 6, 0);
    }

    /**
     * Item frame from the type: type 2 uses itemFrameIds[0].
     */
    final void drawItem(int[] obj, Graphics g) {
        drawFrame(g, itemFrameIds[obj[4] - 2], obj[0], obj[1]);
    }

    /**
     * Applies a pickup and returns false when it would change nothing, which leaves the item in
     * place. Health adds 100 up to the maximum (69, and 0.7 of the maximum, in hard mode); shield
     * is set to 400 (279), not added; ammo packs add 10 up to 50 or 4 up to 12.
     */
    final boolean applyItem(int[] item) {
        switch (item[4]) {
            case 2: {
                int maxHealth = typeHealth[0];
                int amount = 100;
                if (hardMode) {
                    maxHealth = maxHealth * 45875 / 65536;
                    amount = 69;
                }
                if (maxHealth == player[12]) {
                    return false;
                }
                player[12] = Math.min(player[12] + amount, maxHealth);
                break;
            }
            case 3: {
                int value = 400;
                if (hardMode) {
                    value = 279;
                }
                if (value == shield) {
                    return false;
                }
                shield = value;
                break;
            }
            case 4:
                if (50 == ammo[0]) {
                    return false;
                }
                ammo[0] = Math.min(ammo[0] + 10, 50);
                break;
            case 5:
                if (12 == ammo[1]) {
                    return false;
                }
                ammo[1] = Math.min(ammo[1] + 4, 12);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Saves the six map tiles around the object, replaces them with the object's tiles 14 to 19,
     * and sets flag 0x10 to mark that they are in place.
     */
    final void initDestructible(int[] obj) {
        saveObjectTiles(obj);
        placeObjectTiles(obj);
        obj[5] |= 0x10;
    }

    /**
     * Counts frames in slot 6. An armed object (flag 0x40) dies when its timer expires. While it
     * is dying with at least 600 ms left, the saved tiles come back once and the six cells become
     * floor.
     */
    final void updateDestructible(int[] obj, int elapsed) {
        obj[6]++;
        if (0 == obj[16] && 0 != (obj[5] & 0x40) && 0 == (obj[5] & 2)) {
            killObject(obj);
        }
        if (0 != (obj[5] & 2) && 0 != (obj[5] & 0x10) && obj[16] >= 600) {
            obj[5] &= ~0x10;
            restoreObjectTiles(obj);
        }
    }

    /**
     * Clip 12 while the fuse timer runs, clip 14 otherwise.
     */
    final void drawBomb(int[] obj, Graphics g) {
        if (0 == obj[16]) {
            drawClip(g, obj, 14, obj[6]);
            return;
        }
        drawClip(g, obj, 12, obj[6]);
    }

    /**
     * The tiles cover the object's tile and the row above it, three tiles wide.
     */
    final void placeObjectTiles(int[] obj) {
        int col = (obj[0] - mapOffsetX) / tileW;
        int row = (obj[1] - mapOffsetY) / tileH;
        setTile(col - 1, row - 1, 14);
        setTile(col, row - 1, 15);
        setTile(col + 1, row - 1, 16);
        setTile(col - 1, row, 17);
        setTile(col, row, 18);
        setTile(col + 1, row, 19);
    }

    // packs the six tiles under the object into slots 8 and 9
    final void saveObjectTiles(int[] obj) {
        // Each slot holds three tile bytes of 8 bits: top-left 3, top 4 and top-right 5 pack to
        // 0x030405.
        int col = (obj[0] - mapOffsetX) / tileW;
        int row = (obj[1] - mapOffsetY) / tileH;
        byte topLeft = tileMap[(row - 1) * tileCols + (col - 1)];
        byte top = tileMap[(row - 1) * tileCols + col];
        byte topRight = tileMap[(row - 1) * tileCols + (col + 1)];
        byte left = tileMap[row * tileCols + (col - 1)];
        byte center = tileMap[row * tileCols + col];
        byte right = tileMap[row * tileCols + (col + 1)];
        obj[8] = ((topLeft & 0xff) << 16) + ((top & 0xff) << 8) + ((topRight & 0xff) << 0);
        obj[9] = ((left & 0xff) << 16) + ((center & 0xff) << 8) + ((right & 0xff) << 0);
    }

    final void restoreObjectTiles(int[] obj) {
        int col = (obj[0] - mapOffsetX) / tileW;
        int row = (obj[1] - mapOffsetY) / tileH;
        // Cells use coordinates without the map offset, matching tileAt, while tiles use the
        // offset.
        int cellCol = obj[0] / tileW;
        int cellRow = obj[1] / tileH;
        byte topLeft = (byte) (obj[8] >> 16 & 0xff);
        byte top = (byte) (obj[8] >> 8 & 0xff);
        byte topRight = (byte) (obj[8] >> 0 & 0xff);
        byte left = (byte) (obj[9] >> 16 & 0xff);
        byte center = (byte) (obj[9] >> 8 & 0xff);
        byte right = (byte) (obj[9] >> 0 & 0xff);
        setTile(col - 1, row - 1, topLeft);
        setTile(col, row - 1, top);
        setTile(col + 1, row - 1, topRight);
        setTile(col - 1, row, left);
        setTile(col, row, center);
        setTile(col + 1, row, right);
        setCell(cellCol - 1, cellRow - 1, 0);
        setCell(cellCol, cellRow - 1, 0);
        setCell(cellCol + 1, cellRow - 1, 0);
        setCell(cellCol - 1, cellRow, 0);
        setCell(cellCol, cellRow, 0);
        setCell(cellCol + 1, cellRow, 0);
    }

    final void drawBarrel(int[] obj, Graphics g) {
        drawFrame(g, 160, obj[0], obj[1]);
    }

    final void explodeBarrel(int[] obj) {
        explode(obj, 50, 150);
    }

    /**
     * Per type: health, then rows of animation id, clip and length. The length is at least 1,
     * which keeps drawAnimation's division valid.
     */
    final void loadItemTypes(DataInputStream in) throws IOException {
        short count = in.readShort();
        logLineNewline(count + " types");
        typeHealth = new short[count];
        typeAnimations = new short[count][][];
        for (int i = 0; i < count; i++) {
            typeHealth[i] = in.readShort();
            typeAnimations[i] = new short[in.readShort()][3];
            for (int j = 0; j < typeAnimations[i].length; j++) {
                typeAnimations[i][j][0] = (short) in.readInt();
                typeAnimations[i][j][1] = (short) in.readInt();
                typeAnimations[i][j][2] = (short) Math.max(in.readShort(), 1);
            }
        }
    }

    // bullet slots: 0-2 position, 3-4 velocity, 5 shooter, 6 kind (-1 = free), 7 age, 8-9 start position
    protected final void initBullets() {
        // Creates the 16-slot pool; resetBullets marks every slot free before each level.
        bullets = new int[16][];
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new int[10];
        }
    }

    protected final void resetBullets() {
        for (int i = 0; i < bullets.length; i++) {
            bullets[i][6] = -1;
        }
    }

    /**
     * Takes the first free slot, or logs and drops the shot when all 16 are in use. Kind 0 moves 8
     * pixels per tick and other kinds 16; the start point is kept for the trail length, and the
     * shooter's index keeps the shot from hitting its shooter.
     */
    public final void shootBullet(int kind, int[] startPos, int angle, int shooterId) {
        int[] bullet = null;
        int i;
        for (i = 0; i < bullets.length; i++) {
            bullet = bullets[i];
            if (-1 == bullet[6]) {
                break;
            }
        }
        if (i == bullets.length) {
            logLineNewline("Bullets_Create: max number of bullets reached");
            return;
        }
        copyVec3(bullet, startPos);
        setShotDirection(angle, 0 == kind ? 8 : 16);
        bullet[8] = bullet[0];
        bullet[9] = bullet[1];
        bullet[3] = shotDx;
        bullet[4] = shotDy;
        bullet[5] = shooterId;
        bullet[6] = kind;
        bullet[7] = 0;
    }

    /**
     * A slot is freed when its update reports the bullet finished.
     */
    protected final void updateBullets(int elapsed) {
        for (int i = 0; i < bullets.length; i++) {
            int[] bullet = bullets[i];
            if (-1 != bullet[6] && updateProjectile(bullet, elapsed)) {
                bullet[6] = -1;
            }
        }
    }

    /**
     * Moves by one velocity step and tests the segment from the old position for hits, so fast
     * shots do not skip past targets. Returns true after 3000 ms or on any hit; object hits deal
     * 30 for kind 0 and 120 otherwise.
     */
    protected final boolean updateProjectile(int[] bullet, int elapsed) {
        copyVec3(tmpVecA, bullet);
        bullet[0] += bullet[3];
        bullet[1] += bullet[4];
        bullet[7] += elapsed;
        if (bullet[7] >= 3000) {
            return true;
        }
        int hit = findHitObject(bullet, tmpVecA);
        if (hit != -1) {
            if (hit != Integer.MAX_VALUE) {
                damageObject(objects[hit], 0 == bullet[6] ? 30 : 120);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws each shot as a line from its position back along its velocity, 6 pixels for kind 0 and
     * 50 for kind 1 but never longer than the distance travelled, 10 pixels above the position.
     * The glow color is drawn four times shifted by one pixel, then the core line.
     */
    protected final void drawBullets(Graphics g) {
        if (bullets == null) {
            return;
        }
        for (int i = 0; i < bullets.length; i++) {
            int[] bullet = bullets[i];
            if (bullet[6] != -1) {
                int vx = bullet[3];
                int vy = bullet[4];
                int speed = approxLength(vx, vy);
                int travelled = approxLength(bullet[0] - bullet[8], bullet[1] - bullet[9]);
                int x0 = 0;
                int y0 = 0;
                int x1 = 0;
                int y1 = 0;
                int color = 0;
                int glow = 0;
                switch (bullet[6]) {
                    case 0:
                        color = 16187136;
                        glow = 12262171;
                        x0 = bullet[0] - vx * Math.min(travelled, 6) / speed;
                        y0 = bullet[1] - 10 - vy * Math.min(travelled, 6) / speed;
                        x1 = bullet[0];
                        y1 = bullet[1] - 10;
                        break;
                    case 1:
                        color = 5832528;
                        glow = 16187136;
                        x0 = bullet[0] - vx * Math.min(travelled, 50) / speed;
                        y0 = bullet[1] - 10 - vy * Math.min(travelled, 50) / speed;
                        x1 = bullet[0];
                        y1 = bullet[1] - 10;
                        break;
                    default:
                        break;
                }
                g.setColor(glow);
                for (int j = 0; j < DIRS.length; j++) {
                    g.drawLine(x0 + DIRS[j][0], y0 + DIRS[j][1], x1 + DIRS[j][0], y1 + DIRS[j][1]);
                }
                g.setColor(color);
                g.drawLine(x0, y0, x1, y1);
            }
        }
    }

    // returns the hit object, Integer.MAX_VALUE for a wall hit or -1
    protected final int findHitObject(int[] bullet, int[] lastPos) {
        // Hittable objects are not the shooter, not hidden, dying or operating (mask 0x83), and
        // either flagged 8 or the player. The first one near the swept segment is returned; kind 0
        // shots then stop at wall cells of value 1.
        for (int i = 0; i < objects.length; i++) {
            if (i != bullet[5] && 0 == (objects[i][5] & 0x83) && (0 != (objects[i][5] & 8) || i == 0)
                    && isNearSegment(objects[i], bullet, lastPos)) {
                return i;
            }
        }
        if (bullet[6] == 0 && tileAt(bullet[0], bullet[1]) == 1) {
            return Integer.MAX_VALUE;
        }
        return -1;
    }

    protected final int randomSpread(int weapon) {
        // Other weapons fire straight along the aim.
        if (0 == weapon) {
            // Spread of up to +/-6881, about 0.105 rad or 6 degrees.
            return randomBelow(13762) - 6881;
        }
        return 0;
    }

    /**
     * Switches the pause menu into message mode with the given title and text strings.
     */
    final void setTitleAndMessage(int titleId, int messageId) {
        title = strings[titleId];
        message = strings[messageId];
        this.messageMode = true;
        wrapMessage();
    }

    /**
     * In message mode, scrolling comes first; back returns to the top level of the pause menu, and
     * other keys are ignored.
     */
    final boolean handleDialogKey(int action) {
        if (moveLines(action, false)) {
            return true;
        }
        if (action != 8 && action != 9) {
            return false;
        }
        title = null;
        message = null;
        this.messageMode = false;
        clearMessageText();
        clearMenuStack();
        showMenu(pauseMenu);
        return true;
    }

    final void drawDialogBox(Graphics g) {
        drawPanel(g, title, true, true);
        drawMessageText(g);
        drawSoftKeys(g, null, strings[11]);
    }

    final void drawPauseMenu(Graphics g) {
        if (messageMode) {
            drawDialogBox(g);
            return;
        }
        drawMenuPanel(g, strings[61]);
        drawSoftKeys(g, strings[16], null);
    }

    /**
     * Opening fails while play is suspended, so an open dialog or menu is not covered. Opening and
     * closing both reset the menu stack; closing also clears keys so held keys do not act when
     * play resumes.
     */
    final boolean setMenuMode(boolean on) {
        if (on && gameSuspended) {
            return false;
        }
        this.inMenu = on;
        clearMenuStack();
        if (this.inMenu) {
            showMenu(pauseMenu);
        } else {
            clearKeys();
        }
        return true;
    }

    /**
     * Returns true when the key is consumed. Left soft or action 9 opens the menu from play, and
     * right soft is always consumed. Inside the menu, items open confirm submenus, close the menu,
     * show help or level text, or act on a confirmation; 42 restarts the level through
     * pendingScreen, which applies it on the next tick.
     */
    final boolean handlePauseKey(int action) {
        if (this.messageMode) {
            return handleDialogKey(action);
        }
        if ((7 == action || 9 == action) && !inMenu) {
            return setMenuMode(!inMenu);
        }
        if (8 == action) {
            return true;
        }
        if (inMenu) {
            switch (menuMove(action)) {
                case 19:
                    pushMenu(exitConfirmMenu, strings[54]);
                    return true;
                case 20:
                    setMenuMode(!inMenu);
                    return true;
                case 22:
                    pushMenu(quitConfirmMenu, strings[57]);
                    return true;
                case 23:
                    if (menuDepth() == 0) {
                        setMenuMode(!inMenu);
                    } else {
                        popMenu();
                    }
                    return true;
                case 30:
                    setTitleAndMessage(30, 50);
                    return true;
                case 35:
                    pushMenu(retryConfirmMenu, strings[56]);
                    return true;
                case 40:
                    // Quitting to the title drops the checkpoint.
                    savedState = null;
                    inMenu = false;
                    changeScreen(3);
                    return true;
                case 41:
                    quitGame();
                    return true;
                case 42:
                    savedState = null;
                    setMenuMode(!inMenu);
                    pendingScreen = 5;
                    return true;
                case 44:
                    setTitleAndMessage(44, 106 + currentLevel);
                    return true;
                default:
                    break;
            }
        }
        return inMenu;
    }

    /**
     * Opens the in-game hint box with text wrapped to 128 by 31 pixels; showHint adds the footer
     * line.
     */
    final void setDialog(int stringId, boolean showHint) {
        inDialog = true;
        setMessage(strings[stringId], 0, 128, 31);
        this.showHintFooter = showHint;
    }

    /**
     * Closing clears keys so the closing press does not also act in play.
     */
    final void closeDialog() {
        inDialog = false;
        clearKeys();
    }

    final boolean isDialog(int elapsed) {
        return inDialog;
    }

    /**
     * Draws the hint box at the bottom of the screen with scroll arrows and a continue label.
     */
    final void drawHintDialog(Graphics g) {
        drawFrame(g, 153, 66, 148);
        drawLinesArea(g, 0, 2, 129, 16777215);
        if (showHintFooter) {
            drawText(g, strings[92], 0, 0, 109, Graphics.LEFT, 16777215);
        }
        if (lineTop > 0) {
            drawFrame(g, 145, 64, 124);
        }
        if (lineBottom < lineCount) {
            drawFrame(g, 146, 64, 161);
        }
        drawSoftKeys(g, strings[4], null);
    }

    /**
     * While a hint is open every key is consumed: up and down scroll, and fire or left soft closes
     * it.
     */
    final boolean handleDialogBoxKey(int action) {
        if (inDialog) {
            if (moveLines(action, false)) {
                return true;
            }
            switch (action) {
                case 4:
                case 7:
                    closeDialog();
                    return true;
                default:
                    break;
            }
        }
        return inDialog;
    }

    /**
     * Removes the resume item 36 when there is no checkpoint.
     */
    final void showDeathMenu() {
        inDeathMenu = true;
        int[] items = deathMenu;
        if (null == savedState) {
            items = removeItem(items, 36);
        }
        showMenu(items);
    }

    final void drawDeathMenu(Graphics g) {
        drawMenuPanel(g, strings[62]);
        drawSoftKeys(g, strings[16], null);
    }

    /**
     * Item 22 goes to the title and 35 restarts, both discarding the checkpoint; 36 restarts and
     * keeps it, so startLevel restores it.
     */
    final boolean handleDeathKey(int action) {
        if (inDeathMenu) {
            switch (menuMove(action)) {
                case 22:
                    savedState = null;
                    inDeathMenu = false;
                    changeScreen(3);
                    return true;
                case 35:
                    savedState = null;
                    inDeathMenu = false;
                    changeScreen(5);
                    return true;
                case 36:
                    inDeathMenu = false;
                    changeScreen(5);
                    return true;
                default:
                    break;
            }
        }
        return inDeathMenu;
    }

    final void clearMenuStack() {
        menuStack.removeAllElements();
        menuTitleLines = null;
        refreshMenu();
    }

    /**
     * Pushes a menu that becomes current with its cursor at the top; a title is wrapped to the
     * full 132-pixel width.
     */
    final void pushMenu(int[] menu, String menuTitle) {
        menuStack.push(menu);
        if (null != menuTitle) {
            menuTitleLines = wrapText(menuTitle, 0, 132);
        } else {
            menuTitleLines = null;
        }
        menuCursor = 0;
        menuScroll = 0;
        refreshMenu();
    }

    final void showMenu(int[] menu) {
        pushMenu(menu, null);
    }

    final void popMenu() {
        menuStack.pop();
        menuTitleLines = null;
        menuCursor = 0;
        menuScroll = 0;
        refreshMenu();
    }

    /**
     * Gives 0 when only one menu is on the stack.
     */
    final int menuDepth() {
        return menuStack.size() - 1;
    }

    final boolean hasMenu(int elapsed) {
        return null != menuCurrent;
    }

    /**
     * The current menu is the top of the stack, or null when the stack is empty.
     */
    final void refreshMenu() {
        if (menuStack.isEmpty()) {
            menuCurrent = null;
            return;
        }
        menuCurrent = (int[]) menuStack.peek();
    }

    /**
     * Draws the menu box at the bottom, the optional title near the top, the items and the
     * soft-key label.
     */
    final void drawMenuPanel(Graphics g, String softKey) {
        if (null == menuCurrent) {
            return;
        }
        drawFrame(g, 153, 66, 148);
        if (null != menuTitleLines) {
            drawFrame(g, 154, 66, 31);
            drawLines(g, menuTitleLines, 0, 66, 31, Graphics.HCENTER | Graphics.VCENTER, 16777215);
        }
        drawMenuItems(g);
        drawText(g, softKey, 0, 0, 109, Graphics.LEFT, 16777215);
    }

    /**
     * Shows at most two items, with the scroll clamped so the cursor stays visible: with four
     * items and the cursor on 3, the scroll becomes 2, so items 2 and 3 show.
     */
    final void drawMenuItems(Graphics g) {
        int count = Math.min(2, menuCurrent.length);
        // keep the cursor inside the visible window
        menuScroll = Math.max(menuScroll, menuCursor - count + 1);
        menuScroll = Math.min(menuScroll, menuCursor);
        for (int i = 0; i < count; i++) {
            int itemIndex = menuScroll + i;
            String text = strings[menuCurrent[itemIndex]];
            int y = 129 + i * 13;
            if (menuCursor == itemIndex) {
                int boxWidth = textWidth(0, text) + 4;
                g.setColor(0);
                g.fillRect(66 - boxWidth / 2, y - 2, boxWidth, 15);
                g.setColor(16618252);
                g.drawRect(66 - boxWidth / 2, y - 2, boxWidth - 1, 14);
            }
            drawText(g, text, 0, 66, y + 6, Graphics.HCENTER | Graphics.VCENTER, 16777215);
        }
        if (menuScroll > 0) {
            drawFrame(g, 145, 64, 124);
        }
        if (menuScroll + count < menuCurrent.length) {
            drawFrame(g, 146, 64, 161);
        }
    }

    /**
     * currentLevel is the level being played. A selectedLevel of -1 means the campaign level. The
     * level uses resource id currentLevel and its objects currentLevel + 4.
     */
    final void startLevel() {
        // Loads the chosen level while drawing the loading screen. Recording is off during
        // loading, so the tile edits of destructible setup are not logged; the log is then cleared
        // and turned on before a saved checkpoint is replayed. Image 3 is released during play and
        // brought back by unloadLevel.
        currentLevel = -1 != selectedLevel ? selectedLevel : level;
        stopAllSounds();
        startLoading();
        resetBullets();
        clearMenuStack();
        setLoadProgress(0);
        worldVisible = true;
        recording = false;
        stats = new int[5];
        unloadImage(3);
        try {
            setLoadProgress(10);
            // Both reads use the name table opened by the first openResource call; the objects
            // live at id currentLevel + 4.
            DataInputStream in = openResource("/Levels.bin", currentLevel);
            loadLevel(in, 1 == currentLevel ? levelTileImagesAlt : levelTileImages, 10, 50);
            in.close();
            setLoadProgress(50);
            loadImage(0);
            setLoadProgress(70);
            loadImage(5);
            loadImage(8);
            loadImage(10);
            setLoadProgress(90);
            repaintNow();
            DataInputStream objectsIn = openResource("/Levels.bin", currentLevel + 4);
            loadObjects(objectsIn);
            objectsIn.close();
            setLoadProgress(95);
        } catch (Exception e) {
            showError(e);
        }
        repaintNow();
        tickGame(100);
        recording = true;
        resetTerrainEdits();
        if (null != savedState) {
            restoreState();
        }
        // The camera snaps to the player instead of sliding from its old position.
        cameraX = player[0];
        cameraY = player[1];
        setLoadProgress(100);
    }

    /**
     * Reloads image 3 only when nothing else holds it, balancing the unload in startLevel.
     */
    final void unloadLevel() {
        clearMenuStack();
        unloadObjects();
        unloadLevelData();
        unloadImage(0);
        unloadImage(5);
        unloadImage(8);
        unloadImage(10);
        if (0 == imageRefCounts[3]) {
            loadImage(3);
        }
    }

    /**
     * Nothing runs while loading. Play pauses while a menu or dialog is open, and a dead player
     * opens the death menu. The camera moves at most 6 pixels per tick toward its target: for an
     * offset of (30, 40), approxLength gives 49, so it moves (3, 4).
     */
    final void tickGame(int elapsed) {
        if (loading) {
            return;
        }
        gameSuspended = hasMenu(elapsed) || isDialog(elapsed);
        if (!gameSuspended) {
            if (isPlayerDead()) {
                showDeathMenu();
                return;
            }
            targetX = player[0];
            targetY = player[1];
            updateObjects(elapsed);
            updateBullets(elapsed);
            int moveX = targetX - cameraX;
            int moveY = targetY - cameraY;
            if (moveX != 0 || moveY != 0) {
                int distance = approxLength(moveX, moveY);
                cameraX += moveX * Math.min(distance, 6) / distance;
                cameraY += moveY * Math.min(distance, 6) / distance;
            }
        }
    }

    /**
     * The translate is relative, so the current translation is subtracted to put the camera at the
     * screen centre. World layers are drawn translated, then the translation is reset for the HUD
     * and the overlays.
     */
    final void drawGame(Graphics g) {
        if (loading) {
            drawLoadingScreen(g);
            drawSoftKeys(g, strings[4], null);
            return;
        }
        if (worldVisible) {
            g.translate(screenCenterX - cameraX - g.getTranslateX(), screenCenterY - cameraY - g.getTranslateY());
            drawTerrain(g);
            drawObjects(g);
            drawBullets(g);
            drawWorldTop(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            drawGameHud(g);
        }
        if (inDialog) {
            drawHintDialog(g);
        }
        if (inMenu) {
            drawPauseMenu(g);
        }
        if (inDeathMenu) {
            drawDeathMenu(g);
        }
    }

    /**
     * Keys go to the first handler that consumes them: loading, death menu, hint, pause menu. If
     * none does, star cycles targets, pound toggles the weapon, and with cheats enabled 0 finishes
     * the level and 3 restores full health.
     */
    final void handleGameKey(int action) {
        if (loading) {
            handleLoadingKey(action);
            return;
        }
        if (handleDeathKey(action)) {
            return;
        }
        if (handleDialogBoxKey(action)) {
            return;
        }
        if (handlePauseKey(action)) {
            return;
        }
        switch (action) {
            case 5:
                findNextTarget();
                return;
            case 6:
                toggleWeapon();
                return;
            case 10:
                if (RedFaction.cheatsEnabled) {
                    requestLevelComplete();
                    return;
                }
                break;
            case 13:
                if (RedFaction.cheatsEnabled && null != player) {
                    player[12] = typeHealth[player[4]];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dead means dying with the death timer run out.
     */
    final boolean isPlayerDead() {
        return 0 != (player[5] & 2) && 0 == player[16];
    }

    /**
     * Draws the target marker, and a prompt over the player on switch or mining cells that shows
     * during the first half of each second.
     */
    final void drawWorldTop(Graphics g) {
        if (-1 != targetIndex) {
            drawFrame(g, 137, objects[targetIndex][0], objects[targetIndex][1]);
        }
        if ((0 == playerState || 1 == playerState) && (isSwitchTile(playerTile) || 35 == playerTile)
                && 0L == nowMillis % 1000L / 500L) {
            drawFrame(g, 138, player[0], player[1]);
        }
    }

    /**
     * The bars are 43 pixels when full: 50 of 100 health draws 21 pixels. The shield is measured
     * against 400.
     */
    final void drawGameHud(Graphics g) {
        drawFrame(g, 139, 66, 171);
        drawFrame(g, 0 == weaponType ? 141 : 142, 111, 171);
        g.setColor(0xff0000);
        g.fillRect(27, 168, 43 * player[12] / typeHealth[0], 3);
        g.setColor(0x0000ff);
        g.fillRect(27, 172, 43 * shield / 400, 3);
        drawText(g, "" + ammo[weaponType], 0, 81, 171, Graphics.HCENTER | Graphics.VCENTER, 16777215);
    }

    /**
     * Deferred so the screen change happens at the start of the next tick instead of inside the
     * object update.
     */
    final void requestLevelComplete() {
        savedState = null;
        pendingScreen = 7;
    }

    /**
     * Checkpoint layout: the terrain edit log with its end marker, the level state, then the
     * current stats; restoreState reads the same order.
     */
    final void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeTerrain(out);
            writeLevel(out);
            writeStatsArray(out);
            savedState = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (IOException e) {
            showError(e);
        }
    }

    /**
     * Reads the parts in the order saveState wrote them; the level must already be loaded, since
     * readLevel writes into the current objects.
     */
    final void restoreState() {
        ByteArrayInputStream bytes = new ByteArrayInputStream(savedState);
        DataInputStream in = new DataInputStream(bytes);
        try {
            readTerrainEdits(in);
            readLevel(in);
            readStatsArray(in);
            in.close();
            bytes.close();
        } catch (IOException e) {
            showError(e);
        }
    }

    /**
     * Fills five result rows: a fixed text, three counters with their bonus, and the bonus itself.
     * Four kills, three destroyed objects and one count in row 3 give 200 + 60 + 100 = 360, or 540
     * with the hard-mode factor of 1.5. Totals always grow; only campaign play advances level,
     * score and maxLevel and saves.
     */
    final void finishLevel() {
        statTexts = new String[5];
        // Row 0 counts the finished level itself.
        stats[0] = 1;
        levelBonus = bonusValues[0];
        retryConfirm = false;
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    statTexts[i] = strings[87];
                    break;
                case 1:
                case 2:
                case 3:
                    statTexts[i] = "" + stats[i];
                    levelBonus += stats[i] * bonusValues[i];
                    break;
                case 4:
                    if (hardMode) {
                        levelBonus = levelBonus * 98304 / 65536;
                    }
                    statTexts[i] = "" + levelBonus;
                    break;
                default:
                    break;
            }
            statTotals[i] += stats[i];
        }
        // only a campaign run advances the profile
        if (-1 == selectedLevel) {
            level++;
            score += levelBonus;
            maxLevel = Math.max(maxLevel, level);
            saveRecord();
        }
    }

    final void releaseStatTexts() {
        statTexts = null;
    }

    /**
     * While a retry is being confirmed, the prompt replaces the results.
     */
    final void drawLevelComplete(Graphics g) {
        if (retryConfirm) {
            drawPrompt(g);
            return;
        }
        drawFrame(g, 148, 66, 88);
        if (languageIndex == 1) {
            // this language splits the fifth heading over two lines
            for (int i = 0; i < 6; i++) {
                if (i == 4) {
                    drawText(g, strings[81 + i].substring(0, 9), 0, 1, 18 + i * 12, Graphics.TOP | Graphics.LEFT,
                            16777215);
                } else {
                    drawText(g, i == 5 ? strings[81 + i - 1].substring(9, 19) : strings[81 + i], 0, 1, 18 + i * 12,
                            Graphics.TOP | Graphics.LEFT, 16777215);
                    drawText(g, i == 5 ? statTexts[i - 1] : statTexts[i], 0, 131, 18 + i * 12,
                            Graphics.TOP | Graphics.RIGHT, 16777215);
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                drawText(g, strings[81 + i], 0, 1, 18 + i * 12, Graphics.TOP | Graphics.LEFT, 16777215);
                drawText(g, statTexts[i], 0, 131, 18 + i * 12, Graphics.TOP | Graphics.RIGHT, 16777215);
            }
        }
        drawText(g, strings[80], 0, 66, 7, Graphics.HCENTER | Graphics.VCENTER, 16777215);
        if (-1 == selectedLevel) {
            drawText(g, strings[86], 0, 0, 152, Graphics.TOP | Graphics.LEFT, 16777215);
            drawText(g, "" + score, 0, 132, 152, Graphics.TOP | Graphics.RIGHT, 16777215);
        }
        drawSoftKeys(g, strings[17], strings[18]);
    }

    /**
     * Confirming a retry takes back this level's totals, level and score, then replays it.
     * Otherwise back asks to retry in campaign play or replays at once from level select; accept
     * ends the demo, records the score after the third level, or goes on to the next level or back
     * to level select.
     */
    final void handleLevelCompleteKey(int action) {
        if (retryConfirm) {
            if (action != 7 && action != 4 && action != 9) {
                if (action == 8) {
                    retryConfirm = false;
                }
                return;
            }
            // undo the level result and play it again
            for (int i = 0; i < 5; i++) {
                statTotals[i] -= stats[i];
            }
            level--;
            score -= levelBonus;
            changeScreen(5);
            return;
        }
        if (action != 7 && action != 4 && action != 9) {
            if (action == 8) {
                if (-1 == selectedLevel) {
                    title = null;
                    promptId = 56;
                    retryConfirm = true;
                    showPrompt();
                    return;
                }
                changeScreen(5);
            }
            return;
        }
        if (RedFaction.demoMode) {
            resetStats();
            saveRecord();
            title = strings[124];
            promptId = 127;
            softLeftLabel = 126;
            softRightLabel = 11;
            changeScreen(9);
            return;
        }
        if (-1 == selectedLevel) {
            if (level == 3) {
                insertScore(score, playerName);
                changeScreen(14);
                return;
            }
            changeScreen(5);
            return;
        }
        changeScreen(12);
    }

    /**
     * filterMenu edits the static options array in place for the sound item and returns a copy
     * without unavailable items.
     */
    final void initOptions() {
        setMenu(optionsMenu);
        menuCurrent = filterMenu(menuCurrent);
    }

    final void clearOptions() {
        setMenu(null);
    }

    final void drawOptionsMenu(Graphics g) {
        drawPanel(g, strings[21], false, false);
        drawMenuList(g, 18, 21, 97, 144);
        drawSoftKeys(g, strings[16], strings[11]);
    }

    /**
     * Sound items 24 and 25 toggle sound and refresh the label; 48 and 49 ask before resetting
     * progress or scores.
     */
    final void handleOptionsKey(int action) {
        int item = menuMove(action);
        switch (item) {
            case 23:
                changeScreen(3);
                return;
            case 24:
            case 25:
                soundOn = !soundOn;
                setSoundEnabled(soundOn);
                menuCurrent = filterMenu(menuCurrent);
                return;
            case 48:
            case 49:
                title = strings[53];
                promptId = 48 == item ? 64 : 65;
                softLeftLabel = 9;
                softRightLabel = 10;
                changeScreen(9);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the sound entry to 24 or 25 from soundOn in the given array itself, drops 48 when no
     * level is unlocked and 49 when there are no scores, and returns the possibly new array.
     */
    final int[] filterMenu(int[] menu) {
        int[] filtered = menu;
        for (int i = 0; i < menu.length; i++) {
            switch (menu[i]) {
                case 24:
                case 25:
                    menu[i] = soundOn ? 24 : 25;
                    break;
                case 48:
                    if (0 == maxLevel) {
                        filtered = removeItem(filtered, 48);
                    }
                    break;
                case 49:
                    if (0 == slotScores.length) {
                        filtered = removeItem(filtered, 49);
                    }
                    break;
                default:
                    break;
            }
        }
        return filtered;
    }

    /**
     * Starts editing from the current player name, with digit keys typing letters.
     */
    final void openNameEntry() {
        clearNameBuffer();
        inputText = new StringBuffer();
        inputText.append(playerName);
        nameEntered = false;
    }

    final void endNameEntry() {
        closeNameBuffer();
    }

    final void tickNameEntry(int elapsed) {
        checkKeyTimeout();
    }

    final void drawNameEntry(Graphics g) {
        drawPanel(g, strings[43], false, false);
        drawNameField(g, 0, 66, 88, 16777215);
        if (nameEntered) {
            drawSoftKeys(g, isNameEmpty() ? null : strings[4], strings[11]);
            return;
        }
        drawSoftKeys(g, isNameEmpty() ? null : strings[4], strings[8]);
    }

    /**
     * Accepting stores the name and goes on to difficulty; leaving returns to the game menu.
     */
    final void handleNameKey(int action) {
        switch (nameInputAction(action)) {
            case 4:
                playerName = new String(inputText);
                changeScreen(13);
                return;
            case 11:
                changeScreen(11);
                break;
            default:
                break;
        }
    }

    /**
     * Allows up to 8 characters and turns numeric mode off, so digit keys reach nameInputAction as
     * 10 to 19.
     */
    final void clearNameBuffer() {
        pendingChar = '\0';
        maxTextLength = 8;
        numericKeys = false;
    }

    final void closeNameBuffer() {
        inputText = null;
        numericKeys = true;
    }

    /**
     * A pending character is committed one second after the last key press.
     */
    final void checkKeyTimeout() {
        if ((int) (nowMillis - lastKeyTime) >= 1000) {
            flushInput();
        }
    }

    final boolean isNameEmpty() {
        return inputText.length() == 0 && '\0' == pendingChar;
    }

    /**
     * Commits the pending character if there is room: the first character keeps its case and later
     * ones are lowercased. Returns whether it committed.
     */
    final boolean flushInput() {
        if (inputText.length() < maxTextLength && '\0' != pendingChar) {
            if (0 == inputText.length()) {
                inputText.append(pendingChar);
            } else {
                inputText.append(Character.toLowerCase(pendingChar));
            }
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    // multi-tap text entry; returns 4 to accept, 11 to leave or -1
    final int nameInputAction(int action) {
        // Accept commits and accepts a non-empty name. Back first drops a pending character, then
        // deletes the last character (marking the field empty when none remain), then leaves.
        // Digit n uses string 109 + n as its letters: pressing the same key again steps to the
        // next letter and wraps, while another key commits the pending one and starts at the first
        // letter. After the timeout the pending letter is committed, so the next press starts a
        // new one.
        switch (action) {
            case 4:
            case 7: {
                flushInput();
                if (!isNameEmpty()) {
                    return 4;
                }
                break;
            }
            case 8:
                if ('\0' != pendingChar) {
                    pendingChar = '\0';
                    break;
                }
                if (inputText.length() > 0) {
                    inputText.deleteCharAt(inputText.length() - 1);
                    if (inputText.length() == 0) {
                        nameEntered = true;
                        break;
                    }
                    nameEntered = false;
                    break;
                }
                return 11;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                String letters = strings[109 + (action - 10)];
                if (action == lastKey && '\0' != pendingChar && 1 < letters.length()) {
                    int pos = letters.indexOf(pendingChar);
                    pendingChar = letters.charAt(-1 == pos ? 0 : (pos + 1) % letters.length());
                } else {
                    flushInput();
                    if (inputText.length() < maxTextLength) {
                        pendingChar = letters.charAt(0);
                    }
                }
                lastKey = action;
                lastKeyTime = nowMillis;
                nameEntered = false;
                break;
            }
            default:
                break;
        }
        return -1;
    }

    /**
     * Centres the committed text on (x, y), then draws the pending character after it, or a cursor
     * frame when there is none.
     */
    final void drawNameField(Graphics g, int fontId, int x, int y, int color) {
        drawFrame(g, 151, x, y);
        String text = inputText.toString();
        int width = textWidth(fontId, text);
        int left = x - width / 2;
        int top = y - fontHeight(fontId) / 2;
        drawText(g, text, fontId, left, top, Graphics.TOP | Graphics.LEFT, color);
        if ('\0' == pendingChar) {
            drawFrame(g, 152, left + width, top);
            return;
        }
        drawText(g, String.valueOf(pendingChar), fontId, left + width, top, Graphics.TOP | Graphics.LEFT, color);
    }

    /**
     * Wraps the question chosen by promptId into the message area.
     */
    final void showPrompt() {
        message = strings[promptId];
        wrapMessage();
    }

    final void clearPrompt() {
        clearMessageText();
    }

    /**
     * The lines are centred around y = 103.
     */
    final void drawPrompt(Graphics g) {
        // Each line is placed at 94 - lineCount * h / 2 + i * h + 9; a label id of -1 draws no
        // label.
        drawPanel(g, title, false, true);
        int h = fontHeight(0);
        for (int i = 0; i < lineCount; i++) {
            drawText(g, (String) wrappedLines.elementAt(i), 0, 66, 94 - lineCount * h / 2 + i * h + 9,
                    Graphics.TOP | Graphics.HCENTER, 16777215);
        }
        drawSoftKeys(g, softLeftLabel != -1 ? strings[softLeftLabel] : null,
                softRightLabel != -1 ? strings[softRightLabel] : null);
    }

    /**
     * Left soft or fire passes the left label's id, right soft or action 9 the right one's;
     * handlePromptChoice compares these ids, so in prompts whose left label is string 9, choice 9
     * means the left key.
     */
    final void handlePromptKey(int action) {
        if (action != 7 && action != 4) {
            if (action == 8 || action == 9) {
                handlePromptChoice(softRightLabel);
            }
            return;
        }
        handlePromptChoice(softLeftLabel);
    }

    /**
     * Branches on the question being asked; most answers move to another screen.
     */
    final void handlePromptChoice(int choice) {
        switch (promptId) {
            case 54:
                if (choice == 9) {
                    quitGame();
                    return;
                }
                changeScreen(3);
                return;
            case 55:
                if (choice == 9) {
                    resetProfile();
                    changeScreen(8);
                    return;
                }
                changeScreen(11);
                return;
            case 57:
                clearPrompt();
                screenId = 5;
                if (choice == 9) {
                    changeScreen(3);
                    return;
                }
                break;
            case 59:
                if (choice == 9) {
                    openUrl(RedFaction.gameLinkUrls[languageIndex]);
                    return;
                }
                changeScreen(3);
                return;
            case 63:
                // The startup question: yes turns sound on, then the intro starts.
                soundOn = choice == 9;
                setSoundEnabled(soundOn);
                changeScreen(2);
                return;
            case 64:
                if (choice == 9) {
                    resetStats();
                    saveRecord();
                }
                changeScreen(6);
                return;
            case 65:
                if (choice == 9) {
                    resetScores();
                    saveRecord();
                }
                changeScreen(6);
                break;
            case 123:
                if (choice == 17) {
                    changeScreen(11);
                    return;
                }
                changeScreen(3);
                return;
            case 127:
                if (choice == 126) {
                    openUrl(RedFaction.demoUrl);
                }
                changeScreen(3);
                return;
            default:
                break;
        }
    }

    /**
     * With no scores the screen shows string 60 instead.
     */
    final void initHighScores() {
        if (0 == slotScores.length) {
            setMessage(strings[60], 0, 119, 102);
        }
    }

    final void clearHighScores() {
        wrappedLines = null;
        setMenu(null);
    }

    final void drawHighScores(Graphics g) {
        drawPanel(g, strings[37], false, true);
        if (slotScores.length > 0) {
            drawScores(g);
        } else {
            drawLinesArea(g, 0, 8, 43, 16777215);
        }
        drawSoftKeys(g, null, strings[11]);
    }

    final void handleHighScoresKey(int action) {
        switch (action) {
            case 8:
            case 9:
                changeScreen(3);
                break;
            default:
                break;
        }
    }

    /**
     * Shows at most the top five entries.
     */
    final void drawScores(Graphics g) {
        int rows;
        if (slotScores.length > 5) {
            rows = 5;
        } else {
            rows = slotScores.length;
        }
        for (int i = 0; i < rows; i++) {
            int y = 43 + i * fontHeight(0);
            drawText(g, "" + (i + 1) + ". " + slotNames[i], 0, 8, y, Graphics.TOP | Graphics.LEFT, 16777215);
            drawText(g, "" + slotScores[i], 0, 127, y, Graphics.TOP | Graphics.RIGHT, 16777215);
        }
    }

    /**
     * Merges the new score into the descending table, after any equal scores. For scores 50 and 30
     * and a new 40, from steps back after the insert, so 30 is copied next, giving 50, 40, 30. The
     * table grows by one each time and is saved.
     */
    final void insertScore(int newScore, String name) {
        int[] scores = new int[slotScores.length + 1];
        String[] names = new String[slotScores.length + 1];
        int to = 0;
        int from = 0;
        while (to < scores.length) {
            if (to == from && (from == slotScores.length || newScore > slotScores[from])) {
                scores[to] = newScore;
                names[to] = name;
                from--;
            } else {
                scores[to] = slotScores[from];
                names[to] = slotNames[from];
            }
            to++;
            from++;
        }
        slotScores = scores;
        slotNames = names;
        saveRecord();
    }

    final void resetScores() {
        slotNames = new String[0];
        slotScores = new int[0];
    }

    final void writeScores(DataOutputStream out) throws IOException {
        writeIntArray(out, slotScores);
        writeStringArray(out, slotNames);
    }

    final void readScores(DataInputStream in) throws IOException {
        slotScores = readIntArray(in);
        slotNames = readStringArray(in);
    }

    /**
     * Hides continue (33) when no run is in progress and level select (38) until a level is
     * unlocked; the root stays the full list.
     */
    final void initGameMenu() {
        selectedLevel = -1;
        int[] items = gameMenuItems;
        if (isNewRun()) {
            items = removeItem(items, 33);
        }
        if (0 == maxLevel) {
            items = removeItem(items, 38);
        }
        setMenuItems(items, gameMenuItems);
    }

    final void clearGameMenu() {
        setMenu(null);
    }

    final void drawGameMenu(Graphics g) {
        drawPanel(g, strings[32], false, false);
        drawMenuList(g, 8, 43, 119, 102);
        drawSoftKeys(g, strings[16], strings[11]);
    }

    /**
     * New game goes straight to name entry when there is no progress, and otherwise asks first.
     */
    final void handleGameMenuKey(int action) {
        switch (menuMove(action)) {
            case 23:
                changeScreen(3);
                return;
            case 33:
                changeScreen(5);
                return;
            case 34:
                if (0 == maxLevel) {
                    resetProfile();
                    changeScreen(8);
                    return;
                }
                title = strings[34];
                promptId = 55;
                softLeftLabel = 9;
                softRightLabel = 10;
                changeScreen(9);
                return;
            case 38:
                changeScreen(12);
                break;
            default:
                break;
        }
    }

    /**
     * Level 0 means no level has been started and 3 means all three are done.
     */
    final boolean isNewRun() {
        return 0 == level || level == 3;
    }

    /**
     * One entry per unlocked level, with string ids from 103 upward.
     */
    final void buildLevelButtons() {
        levelButtons = new int[maxLevel];
        for (int i = 0; i < maxLevel; i++) {
            levelButtons[i] = 103 + i;
        }
        setMenu(levelButtons);
    }

    final void clearLevelButtons() {
        setMenu(null);
        levelButtons = null;
    }

    final void drawLevelSelect(Graphics g) {
        drawPanel(g, strings[38], false, false);
        drawMenuList(g, 8, 43, 119, 102);
        drawSoftKeys(g, strings[16], strings[11]);
    }

    final void handleLevelKey(int action) {
        int item = menuMove(action);
        switch (item) {
            case 23:
                changeScreen(11);
                return;
            case 103:
            case 104:
            case 105:
                selectedLevel = item - 103;
                changeScreen(13);
                break;
            default:
                break;
        }
    }

    final void initDifficultyMenu() {
        setMenu(difficultyMenu);
    }

    final void clearDifficultyMenu() {
        setMenu(null);
    }

    /**
     * Accept sets hard mode when the second item is selected and starts the level; back returns to
     * name entry or to level select.
     */
    final void handleDifficultyKey(int action) {
        if (action != 7 && action != 4) {
            if (action != 8 && action != 9) {
                menuMove(action);
                return;
            }
            changeScreen(selectedLevel == -1 ? 8 : 12);
            return;
        }
        hardMode = menuCursor == 1;
        changeScreen(5);
    }

    final void drawDifficultyMenu(Graphics g) {
        drawPanel(g, strings[45], false, false);
        drawMenuList(g, 18, 21, 97, 144);
        drawSoftKeys(g, strings[16], strings[11]);
    }

    /**
     * Turns the totals into text for the final summary.
     */
    final void buildStatTotals() {
        statTexts = new String[5];
        for (int i = 0; i < 5; i++) {
            statTexts[i] = "" + statTotals[i];
        }
    }

    final void clearStatTexts() {
        statTexts = null;
    }

    /**
     * Summary screen: heading boxes, total rows 1 to 3 between two lines, and the score.
     */
    final void drawTotals(Graphics g) {
        drawFrame(g, 147, 66, 88);
        drawBox(g, 5, 23, 122, 11);
        drawBox(g, 10, 38, 112, 13);
        drawText(g, strings[88], 0, 66, 28, Graphics.HCENTER | Graphics.VCENTER, 16618252);
        drawText(g, strings[89], 0, 66, 46, Graphics.HCENTER | Graphics.VCENTER, 16618252);
        g.setColor(16618252);
        g.drawLine(0, 101, 132, 101);
        g.drawLine(0, 153, 132, 153);
        for (int i = 1; i <= 3; i++) {
            int row = i - 1;
            drawText(g, strings[81 + i], 0, 3, 103 + row * 12, Graphics.TOP | Graphics.LEFT, 16777215);
            drawText(g, statTexts[i], 0, 130, 103 + row * 12, Graphics.TOP | Graphics.RIGHT, 16777215);
        }
        drawText(g, strings[86], 0, 0, 153, Graphics.TOP | Graphics.LEFT, 16777215);
        drawText(g, "" + score, 0, 132, 153, Graphics.TOP | Graphics.RIGHT, 16777215);
        drawSoftKeys(g, strings[4], null);
    }

    final void handleTotalsKey(int action) {
        if (action == 7 || action == 9 || action == 4) {
            changeScreen(10);
        }
    }

    final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(16618252);
        g.drawRect(x, y, w, h);
    }

    /**
     * Setup for each screen id; screens 0 and 1 need none.
     */
    final void enterScreen(int screen) {
        switch (screen) {
            case 2:
                loadIntroImages();
                return;
            case 3:
                initMainMenu();
                return;
            case 4:
                wrapMessage();
                return;
            case 5:
                startLevel();
                return;
            case 6:
                initOptions();
                return;
            case 7:
                finishLevel();
                return;
            case 8:
                openNameEntry();
                return;
            case 9:
                showPrompt();
                return;
            case 10:
                initHighScores();
                return;
            case 11:
                initGameMenu();
                return;
            case 12:
                buildLevelButtons();
                return;
            case 13:
                initDifficultyMenu();
                return;
            case 14:
                buildStatTotals();
                break;
            default:
                break;
        }
    }

    /**
     * Teardown matching enterScreen for each screen.
     */
    final void exitScreen(int screen) {
        switch (screen) {
            case 2:
                unloadIntroImages();
                return;
            case 3:
                clearMainMenu();
                return;
            case 4:
                clearMessageText();
                return;
            case 5:
                unloadLevel();
                return;
            case 6:
                clearOptions();
                return;
            case 7:
                releaseStatTexts();
                return;
            case 8:
                endNameEntry();
                return;
            case 9:
                clearPrompt();
                return;
            case 10:
                clearHighScores();
                return;
            case 11:
                clearGameMenu();
                return;
            case 12:
                clearLevelButtons();
                return;
            case 13:
                clearDifficultyMenu();
                return;
            case 14:
                clearStatTexts();
                break;
            default:
                break;
        }
    }

    /**
     * Applies a deferred screen change first, then ticks the screen. Menu screens and name entry
     * keep the music going, and the prompt does too except during the startup sound question 63;
     * the intro and play screens do not.
     */
    final void tickScreen(int elapsed) {
        if (-1 != pendingScreen) {
            changeScreen(pendingScreen);
            pendingScreen = -1;
        }
        switch (screenId) {
            case 2:
                tickIntro(elapsed);
                return;
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
                break;
            case 5:
                tickGame(elapsed);
                return;
            case 8:
                tickNameEntry(elapsed);
                break;
            case 9:
                if (promptId != 63) {
                    tickMusic(elapsed);
                }
            default:
                return;
        }
        tickMusic(elapsed);
    }

    /**
     * Screen 0 draws the loading screen; changeScreen sets it during a switch.
     */
    final void drawScreen(Graphics g) {
        switch (screenId) {
            case 0:
                drawLoadingScreen(g);
                return;
            case 1:
                drawStartupLoading(g);
                return;
            case 2:
                drawIntro(g);
                return;
            case 3:
                drawTitleMenu(g);
                return;
            case 4:
                drawMessageScreen(g);
                return;
            case 5:
                drawGame(g);
                return;
            case 6:
                drawOptionsMenu(g);
                return;
            case 7:
                drawLevelComplete(g);
                return;
            case 8:
                drawNameEntry(g);
                return;
            case 9:
                drawPrompt(g);
                return;
            case 10:
                drawHighScores(g);
                return;
            case 11:
                drawGameMenu(g);
                return;
            case 12:
                drawLevelSelect(g);
                return;
            case 13:
                drawDifficultyMenu(g);
                return;
            case 14:
                drawTotals(g);
                break;
            default:
                break;
        }
    }

    final void handleScreenKey(int action) {
        switch (screenId) {
            case 2:
                handleIntroKey(action);
                return;
            case 3:
                handleTitleKey(action);
                return;
            case 4:
                handleMessageKey(action);
                return;
            case 5:
                handleGameKey(action);
                return;
            case 6:
                handleOptionsKey(action);
                return;
            case 7:
                handleLevelCompleteKey(action);
                return;
            case 8:
                handleNameKey(action);
                return;
            case 9:
                handlePromptKey(action);
                return;
            case 10:
                handleHighScoresKey(action);
                return;
            case 11:
                handleGameMenuKey(action);
                return;
            case 12:
                handleLevelKey(action);
                return;
            case 13:
                handleDifficultyKey(action);
                return;
            case 14:
                handleTotalsKey(action);
                break;
            default:
                break;
        }
    }

    /**
     * Losing focus during play opens the pause menu.
     */
    final void onPauseChanged(boolean value) {
        switch (screenId) {
            case 5: {
                setMenuMode(value);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets screen 0 while the old screen exits and the new one enters, so repaints in between,
     * such as startLevel's progress updates, draw the loading screen. Changing to the same screen
     * exits and re-enters it, which reloads a level.
     */
    final void changeScreen(int screenId) {
        int oldScreen = this.screenId;
        this.screenId = 0;
        exitScreen(oldScreen);
        enterScreen(screenId);
        this.screenId = screenId;
    }

    /**
     * The message is string 106 + currentLevel. Loading ends only when the player confirms in
     * handleLoadingKey, even after 100%.
     */
    final void startLoading() {
        // The loading message scrolls like any other message.
        message = strings[106 + currentLevel];
        wrapMessage();
        loading = true;
        loadProgress = 0;
    }

    /**
     * Clears keys so the confirming press does not act in play.
     */
    final void endLoading() {
        loading = false;
        clearMessageText();
        clearKeys();
    }

    /**
     * The progress bar is 120 pixels wide at 100% and is hidden once loading reaches 100%.
     */
    final void drawLoadingScreen(Graphics g) {
        drawPanel(g, strings[103 + currentLevel], true, true);
        drawMessageText(g);
        if (loadProgress >= 100) {
            return;
        }
        g.setColor(16776960);
        g.fillRect(6, 151, loadProgress * 120 / 100, 9);
    }

    /**
     * Scrolls first; fire, left soft or action 9 ends the loading screen.
     */
    final void handleLoadingKey(int action) {
        if (!moveLines(action, false)) {
            switch (action) {
                case 4:
                case 7:
                case 9:
                    endLoading();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Repaints at once so the bar moves while loading blocks the thread; at 100 it clears the keys
     * pressed during loading.
     */
    final void setLoadProgress(int progress) {
        loadProgress = (byte) progress;
        repaintNow();
        if (loadProgress >= 100) {
            clearKeys();
        }
    }

    /**
     * Startup bar: 84 pixels at 100%, inside a frame.
     */
    final void drawStartupLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String text = strings[2];
        int w = textWidth(0, text) + 6;
        int h = fontHeight(0) + 3;
        drawCenteredText(g, text, (screenWidth - w) / 2, (screenHeight - h) / 2, w, h, 0);
        g.setColor(16777215);
        g.drawRect(22, 154, 87, 7);
        g.fillRect(24, 156, 84 * loadProgress / 100, 4);
    }

    /**
     * Takes the full screen, registers the singleton that openResource uses, shows this canvas and
     * points logging at standard output; loading starts only after a language is chosen.
     */
    GameCanvas(MIDlet owner) {
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        initLogStream();
    }

    /**
     * Loads the two images once, draws the plain list, then clips to the selected row and draws
     * the highlighted version, so only that row is highlighted: row 2 spans y 81 to 93.
     */
    public final void drawLanguageSelect(Graphics g) {
        if (langImage == null) {
            try {
                langImage = Image.createImage("/lan1.png");
                langHighlightImage = Image.createImage("/lan2.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(langImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(langBoxX, langBoxY + languageIndex * langRowHeight, langBoxWidth, langRowHeight - 2);
        g.drawImage(langHighlightImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    final void unloadLangImages() {
        langImage = null;
        langHighlightImage = null;
    }

    /**
     * Asks the platform to open the link and then quits the game; on failure nothing happens.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
            quitGame();
        } catch (Exception e) {
            // the link is simply not opened
        }
    }

    /**
     * Loads in the order the main data file is laid out: fonts, strings, frames, clips, sounds,
     * types; a non-default language file then replaces the strings. Profile and scores get
     * defaults before the record is read, so a missing or older record leaves the defaults. Ends
     * on the startup sound question.
     */
    final void initGame() throws IOException {
        setLoadProgress(0);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        loadFonts(in);
        setLoadProgress(10);
        loadLangHeader(in);
        if (selectedLangFile != null && !selectedLangFile.equals(langFiles[0])) {
            DataInputStream langIn = new DataInputStream(getClass().getResourceAsStream(selectedLangFile));
            loadLangHeader(langIn);
            langIn.close();
        }
        // String 39 is set from the game-link names for the chosen language.
        strings[39] = RedFaction.gameLinkNames[languageIndex];
        setLoadProgress(20);
        changeScreen(1);
        repaintNow();
        setLoadProgress(30);
        loadFrames(in);
        setLoadProgress(40);
        loadClips(in);
        setLoadProgress(50);
        loadSounds(in);
        setLoadProgress(60);
        loadItemTypes(in);
        in.close();
        setLoadProgress(70);
        initBullets();
        resetProfile();
        resetScores();
        loadRecord();
        setLoadProgress(80);
        // The clock starts here so the first tick does not see the whole loading time as elapsed.
        nowMillis = System.currentTimeMillis();
        loadImage(9);
        setLoadProgress(90);
        loadImage(3);
        title = null;
        promptId = 63;
        softLeftLabel = 9;
        softRightLabel = 10;
        changeScreen(9);
        setLoadProgress(100);
    }

    /**
     * Ignored after quit; pausing also opens the pause menu in play, while resuming leaves it
     * open.
     */
    final void setPaused(boolean value) {
        if (quit) {
            return;
        }
        paused = value;
        if (paused) {
            onPauseChanged(true);
        }
    }

    /**
     * Stops sounds and forgets held keys, since releases made during the pause would be missed.
     */
    final void pauseAll() {
        setSoundEnabled(false);
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
    }

    /**
     * Resets the clock so the paused time is not counted as elapsed.
     */
    final void resumeAll() {
        setSoundEnabled(true);
        nowMillis = System.currentTimeMillis();
    }

    final void startThread() {
        new Thread(this).start();
    }

    final void quitGame() {
        gameSuspended = false;
        quit = true;
    }

    /**
     * While paused, sleeps in 200 ms steps and keeps the clock current. Otherwise yields until
     * frameDelay ms have passed, advances the clock by the measured time but ticks the screen with
     * frameDelay, then handles queued keys and repaints synchronously. Leaving the loop destroys
     * the MIDlet.
     */
    public final void run() {
        while (!quit) {
            if (paused != wasPaused) {
                if (paused) {
                    pauseAll();
                } else {
                    resumeAll();
                }
                wasPaused = paused;
            }
            if (paused) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                    // woken early, the loop simply continues
                }
                nowMillis = System.currentTimeMillis();
                continue;
            }
            int elapsed;
            do {
                Thread.yield();
            } while ((elapsed = (int) (System.currentTimeMillis() - nowMillis)) < frameDelay);
            nowMillis += elapsed;
            tickScreen(frameDelay);
            updateFps(elapsed);
            processKeys();
            repaintNow();
        }
        midlet.notifyDestroyed();
    }

    /**
     * The language list is drawn until a language is picked.
     */
    protected final void paint(Graphics g) {
        if (languageSelect) {
            drawLanguageSelect(g);
            return;
        }
        drawScreen(g);
    }

    protected final void hideNotify() {
        setPaused(true);
    }

    protected final void showNotify() {
        setPaused(false);
    }

    /**
     * On the language screen, up and down wrap through the five entries, and fire loads the game
     * inside this key callback before starting the game thread. Otherwise the action is marked
     * held and queued, and presses beyond eight per tick are dropped.
     */
    protected final void keyPressed(int key) {
        if (key == 16) {
            frameDelay = 0;
            return;
        }
        int action = keyToAction(key);
        if (languageSelect) {
            switch (action) {
                case 0:
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex = 4;
                    }
                    break;
                case 2:
                    languageIndex++;
                    if (languageIndex > 4) {
                        languageIndex = 0;
                    }
                    break;
                case 4:
                    selectedLangFile = langFiles[languageIndex];
                    languageSelect = false;
                    unloadLangImages();
                    try {
                        initGame();
                        startThread();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            return;
        }
        if (-1 == action) {
            return;
        }
        keyDown[action] = true;
        if (keyQueueLength < keyQueue.length) {
            keyQueue[keyQueueLength++] = action;
        }
    }

    /**
     * Releases only clear the held flag; queued presses still run.
     */
    protected final void keyReleased(int key) {
        if (key == 16) {
            frameDelay = 100;
            return;
        }
        int action = keyToAction(key);
        if (-1 == action) {
            return;
        }
        keyDown[action] = false;
    }

    /**
     * Runs the queued actions in press order on the game thread.
     */
    final void processKeys() {
        for (int i = 0; i < keyQueueLength; i++) {
            handleScreenKey(keyQueue[i]);
        }
        keyQueueLength = 0;
    }

    final void clearKeys() {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
        keyQueueLength = 0;
    }

    /**
     * Repaints and waits for the paint to finish.
     */
    final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads record 1 of the store, creating the store if needed. Only data starting with version
     * byte 5 is read; store errors and read failures reset the profile and scores.
     */
    final void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("redfaction", true);
            byte[] data = null;
            try {
                data = store.getRecord(1);
            } catch (Exception e) {
                // no saved record yet
            }
            store.closeRecordStore();
            if (null != data) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                if (5 == in.readByte()) {
                    readSave(in);
                }
                in.close();
            }
        } catch (RecordStoreException e) {
            resetProfile();
            resetScores();
        } catch (IOException e) {
            logLineNewline(e.toString());
            resetProfile();
            resetScores();
        }
    }

    /**
     * Writes version byte 5, the profile and the scores, then deletes and recreates the store so
     * that the single record again gets id 1, which loadRecord reads.
     */
    final void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(5);
            writeSave(out);
            byte[] data = bytes.toByteArray();
            try {
                RecordStore.deleteRecordStore("redfaction");
            } catch (Exception e) {
                // nothing to delete yet
            }
            RecordStore store = RecordStore.openRecordStore("redfaction", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            showError(e);
        }
    }
}
