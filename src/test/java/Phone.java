/*
 * Drives the game's MIDlet headless in MicroEmulator for the JUnit tests. start wipes the file
 * record store, then restart and launch end any earlier run, write a temporary JAD with the
 * requested lines and hand it to Headless.main. Key presses go through the device's
 * J2SEInputMethod, with pauses so the game loop sees each one. Game state is read and written by
 * reflection on the current canvas named GameCanvas, so field, get, num and call all require that
 * canvas to be current. The helpers at the end chain these steps into the usual trips between
 * screens, each waiting for an expected screenId before it returns.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game's MIDlet inside MicroEmulator without a window, on the phone of stubs/phone, and
 * presses that phone's buttons. State is read from the running game by reflection.
 */
final class Phone {
    /**
     * Each value is the name of a button on the device loaded from phone/device.xml. FIRE maps to
     * SELECT and the soft keys to SOFT1 and SOFT2.
     */
    static final String UP = "UP", DOWN = "DOWN", LEFT = "LEFT", RIGHT = "RIGHT", FIRE = "SELECT",
            SOFT_LEFT = "SOFT1", SOFT_RIGHT = "SOFT2", STAR = "ASTERISK", POUND = "POUND";

    /** What the phone last said, such as the URL that the game asked it to open. */
    static volatile String message;

    static {
        // Every message the emulator shows replaces the last one. The field is volatile, so tests
        // polling it from their own thread see the update.
        Message.addListener((level, title, text, error) -> message = text);
    }

    /** Where the phone finds the MIDlet's classes and resources. */
    static String classes = "target/classes";

    /** Starts the MIDlet from game.jad, with the given JAD lines added or replaced, on an empty record store. */
    static void start(String... jadLines) throws Exception {
        // Deletes the emulator's home directory deepest first, because the reversed walk order
        // puts files before the directories that hold them. The file-based record store therefore
        // starts empty.
        File records = new File(System.getProperty("user.home"), ".microemulator");
        if (records.exists()) {
            Files.walk(records.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
        }
        restart(jadLines);
    }

    /** Starts the MIDlet again, keeping what the last run saved. */
    static void restart(String... jadLines) throws Exception {
        // launch returns before the canvas appears, so this waits, up to fifteen seconds, until
        // game() finds it.
        launch(jadLines);
        waitFor(() -> game() != null);
    }

    /** Ends the last run and hands the MIDlet to the host, which starts it; its canvas comes later. */
    static void launch(String... jadLines) throws Exception {
        if (null != game()) {
            // the host ends the last run first, as a phone would; the game loop, once started, tells it when it is done
            boolean looping = !(Boolean) get("languageSelect");
            access().destroyApp(true);
            if (!looping) {
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
            }
            // a game loop that ends hands the phone back to its launcher
            waitFor(() -> looping ? current() instanceof javax.microedition.lcdui.List : null == game());
            Thread.sleep(300);
        }
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("game.jad"))) {
            // The key is the text before the first colon. Every line of game.jad must contain one,
            // or substring throws.
            String key = line.substring(0, line.indexOf(':'));
            boolean replaced = false;
            for (String extra : jadLines) {
                // Matching on the key plus a colon keeps "GameLinkName-fr: ..." from replacing a
                // "GameLinkName:" line.
                replaced |= extra.startsWith(key + ":");
            }
            if (!replaced) {
                jad.append(line).append('\n');
            }
        }
        // Extra lines always go at the end, whether they replaced a line of game.jad or are new.
        for (String extra : jadLines) {
            jad.append(extra).append('\n');
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        // The MIDlet class RedFaction is loaded from classes with a file record store. This path
        // is what ErrorTest swaps out.
        Headless.main(new String[]{"--device", "phone/device.xml", "--rms", "file", "--appclasspath",
                classes, "--propertiesjad", file.getPath(), "RedFaction"});
    }

    /**
     * The class is compared by name, so the tests need no compile-time reference to the game's
     * classes.
     */
    static Object game() {
        Displayable current = current();
        return null != current && current.getClass().getName().equals("GameCanvas") ? current : null;
    }

    /** The host's handle on the running MIDlet. */
    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    static Displayable current() {
        try {
            // Any RuntimeException, such as no MIDlet running yet, counts as no display, so
            // waitFor conditions can poll this during start-up.
            return access().getDisplayAccess().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static J2SEButton button(String name) {
        // Searches the device's buttons by name. An unknown name throws IllegalArgumentException.
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** Presses and releases a button, then gives the game loop time to handle it. */
    static void press(String name) throws InterruptedException {
        // The 20 ms hold and the 250 ms after release give the loop time to handle each key, so
        // press(DOWN, 3) takes about 810 ms.
        hold(name);
        Thread.sleep(20);
        release(name);
        Thread.sleep(250);
    }

    static void press(String name, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    static void hold(String name) {
        // The character argument is '\0', so only the button itself reaches the input method.
        input().buttonPressed(button(name), '\0');
    }

    static void release(String name) {
        input().buttonReleased(button(name), '\0');
    }

    /** Holds a button for the given time. */
    static void hold(String name, long millis) throws InterruptedException {
        // A timed hold is how walking is done. step's 400 ms carries the player from a cell centre
        // into the next cell.
        hold(name);
        Thread.sleep(millis);
        release(name);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms for at most fifteen seconds. An exception thrown by the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    static Field field(String name) throws Exception {
        // Only fields declared directly on the canvas class are found. Anything else is looked up
        // on RedFaction through the canvas's class loader, and Field.get ignores its instance
        // argument for static fields.
        if (game() == null) throw new AssertionError("not the game: " + current());
        Class<?> type = game().getClass();
        Field f;
        try {
            f = type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = type.getClassLoader().loadClass("RedFaction").getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) throws Exception {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
        return (T) field(name).get(game());
    }

    static int num(String name) throws Exception {
        // Going through Number accepts byte, short, int or long fields alike.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game(), value);
    }

    static int screen() throws Exception {
        return (Integer) get("screenId");
    }

    static String string(int id) throws Exception {
        return ((String[]) get("strings"))[id];
    }

    /** The string ids of the current menu. */
    static int[] menu() throws Exception {
        return get("menuCurrent");
    }

    static Object call(String name, Object... args) throws Exception {
        // A method is matched by name and argument count only. Arrays and boxed numbers are passed
        // through, and invoke unboxes them for int parameters.
        for (Method m : game().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The running level's objects; object 0 is the player. */
    static int[][] objects() throws Exception {
        return get("objects");
    }

    static int[] player() throws Exception {
        return objects()[0];
    }

    /** Column and row of the first collision cell holding value. */
    static int[] cell(int value) throws Exception {
        // Cells are stored row by row. With 20 columns, index 45 gives column 5, row 2. The byte
        // is sign-extended before the comparison, so values above 127 never match.
        byte[] cells = get("cellData");
        int cols = num("cellCols");
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == value) {
                return new int[]{i % cols, i / cols};
            }
        }
        throw new AssertionError("no cell " + value);
    }

    static int cellAt(int col, int row) throws Exception {
        return ((byte[]) get("cellData"))[row * num("cellCols") + col];
    }

    /** Puts the player on the centre of a cell, as if it had walked there. */
    static void placePlayer(int col, int row) throws Exception {
        int[] player = player();
        // Cells are 16 pixels wide, so column 3 gives x = 56, its centre. playerTile is then set
        // to that cell's value, as if the player had walked onto it.
        player[0] = col * 16 + 8;
        player[1] = row * 16 + 8;
        set("playerTile", cellAt(col, row));
    }

    /** The index of the first object of a type. */
    static int find(int type) throws Exception {
        int[][] objects = objects();
        for (int i = 0; i < objects.length; i++) {
            // Index 4 of an object holds its type. Type 1 is an enemy, and the tests also use 2 to
            // 8.
            if (objects[i][4] == type) {
                return i;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /** From the main menu into a new campaign's first level, past its briefing. */
    static void newGame(boolean hard) throws Exception {
        // Screen 11 follows the main menu's first entry. Screen 8 holds the name, and its default
        // is accepted. Screen 13 lists the difficulties, and DOWN there chooses hard mode.
        press(FIRE);
        waitFor(() -> screen() == 11);
        press(FIRE);
        waitFor(() -> screen() == 8);
        press(FIRE);
        waitFor(() -> screen() == 13);
        if (hard) {
            press(DOWN);
        }
        press(FIRE);
        begin();
    }

    /** From the main menu into one level played alone, through Select level. */
    static void playLevel(int level) throws Exception {
        set("maxLevel", 3);
        // maxLevel was just set to 3 so Select level offers later levels. Its list starts at 0, so
        // the number of DOWN presses equals level.
        press(FIRE);
        waitFor(() -> screen() == 11);
        press(DOWN);
        press(FIRE);
        waitFor(() -> screen() == 12);
        press(DOWN, level);
        press(FIRE);
        waitFor(() -> screen() == 13);
        press(FIRE);
        begin();
    }

    /** Walks from the centre of one cell into the next one in a direction. */
    static void step(int col, int row, String direction) throws Exception {
        // Starting from a centre, 8 pixels from the cell's edge, 400 ms of walking is enough to
        // enter the next cell in that direction.
        placePlayer(col, row);
        hold(direction, 400);
    }

    /** From play to the main menu, through the pause menu's Quit and its confirmation. */
    static void quitToMenu() throws Exception {
        // Depends on the pause menu opening on its first entry, where UP twice reaches its quit
        // entry. The second answer of the prompt that follows confirms.
        press(SOFT_LEFT);
        press(UP, 2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor(() -> screen() == 3);
    }

    /** Waits for the level to load and begins it. */
    static void begin() throws Exception {
        // FIRE is pressed only once loading reports 100. The wait for loading to end ensures the
        // level is running before the caller acts.
        waitFor(() -> screen() == 5 && num("loadProgress") == 100);
        press(FIRE);
        waitFor(() -> !(Boolean) get("loading"));
    }

    /** From the language choice to the main menu: English, sound off, the intro skipped. */
    static void toMainMenu() throws Exception {
        // FIRE takes the first language. SOFT_RIGHT declines at screen 9, and three FIREs get past
        // screen 2 to the main menu at screen 3.
        press(FIRE);
        waitFor(() -> screen() == 9);
        press(SOFT_RIGHT);
        waitFor(() -> screen() == 2);
        press(FIRE, 3);
        waitFor(() -> screen() == 3);
    }
}
