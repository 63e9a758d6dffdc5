import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts Bunny in MicroEmulator's headless mode on the 120x160 device and plays it as a player
 * does: commands through the current screen's listener, keys through the display.
 */
class Phone {

    /** The game screen being played, as the last call to game() found it. */
    static GameScreen game;

    /** Starts a new MIDlet, after ending the game of the one before, and waits for the splash. */
    static Bunny boot(String... options) throws IllegalAccessException {
        if (game != null) field(game, "running").set(game, false);
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--device", "bunny/device.xml", "Bunny"}, 0,
                args, options.length, 5);
        Headless.main(args);
        waitFor(() -> current() instanceof SplashCanvas);
        return (Bunny) MIDletBridge.getCurrentMIDlet();
    }

    /** Boots, presses START once it shows and opens the menu entry with the given index. */
    static Bunny menu(int entry, String... options) throws IllegalAccessException {
        Bunny bunny = boot(options);
        command("START");
        select("MechaBunny", entry);
        return bunny;
    }

    /** Boots and starts level 1 from the menu as a new player. */
    static GameScreen play() throws IllegalAccessException {
        menu(0);
        game();
        waitFor(() -> state("falling") == 0);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits for the screen with this title. */
    static void showing(String title) {
        waitFor(() -> title.equals(current().getTitle()));
    }

    /** Waits for the list with this title, picks the entry and presses SELECT. */
    static void select(String title, int entry) {
        showing(title);
        ((List) current()).setSelectedIndex(entry, true);
        command("SELECT");
    }

    static Command commandOf(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Iterable<?>) m.invoke(d))
                if (((Command) c).getLabel().equals(label)) return (Command) c;
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the soft key with this label once the current screen has it. */
    static void command(String label) {
        waitFor(() -> commandOf(current(), label) != null);
        Displayable d = current();
        display().commandAction(commandOf(d, label), d);
    }

    /** Types keys: digits, '#' and 'L'/'R' for the left and right navigation keys. */
    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '#' ? Canvas.KEY_POUND : c == 'L' ? game.getKeyCode(Canvas.LEFT)
                    : c == 'R' ? game.getKeyCode(Canvas.RIGHT) : c;
            display().keyPressed(code);
            display().keyReleased(code);
        }
        sleep(100);
    }

    /** Waits for a new game screen to run its level, and plays on that one. */
    static GameScreen game() {
        GameScreen before = game;
        waitFor(() -> current() instanceof GameScreen && current() != before && (Boolean) get(current(), "running"));
        game = (GameScreen) current();
        return game;
    }

    /** Finishes the running level with the cheat code and starts the next one with PLAY. */
    static GameScreen nextLevel() {
        keys("#1379");
        command("PLAY");
        return game();
    }

    /** Reads a field of the game being played. */
    static int state(String name) {
        Object v = get(game, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** The x at which each column of the loaded level starts, as setupLevel lays them out. */
    static int columnX(int row) {
        int[][] items = LoadingScreen.levelItems;
        int x = 0;
        for (int i = 0; i < row; i++)
            if (items[i][0] != items[i + 1][0]) x += LoadingScreen.levelData[items[i][1]][0];
        return x;
    }

    /**
     * Walks right until the player stands at x, the round ends or the level's right edge stops
     * the camera, hopping over every pit and hazard column on the way and over the columns of the
     * rows given. A hop is held until the player is 45 px up, which clears one column.
     */
    static void walkTo(int x, int... hopRows) {
        int[][] items = LoadingScreen.levelItems;
        ArrayList<Integer> hops = new ArrayList<>();
        for (int i = 0; i < items.length - 1; i++)
            if ((items[i][1] == 0 || items[i][3] >= 175) && columnX(i) != x) hops.add(columnX(i));
        for (int row : hopRows) hops.add(columnX(row));
        int end = columnX(items.length - 2) - 120;
        waitFor(() -> state("falling") == 0);
        while (state("cameraX") + 40 < x && state("roundOver") == 0 && state("finished") == 0) {
            boolean ground = state("jumping") == 0 && state("falling") == 0 && state("dying") == 0;
            if (ground && state("scrollSpeed") == 0) {
                if (state("cameraX") >= end) return;
                keys("6");
            }
            for (int h : hops) {
                int ahead = h - state("cameraX") - 40;
                if (ground && ahead > 15 && ahead <= 25) {
                    int y = state("playerY");
                    display().keyPressed(Canvas.KEY_NUM2);
                    waitFor(() -> state("jumping") == 1);
                    waitFor(() -> state("playerY") <= y - 45 || state("jumping") == 0);
                    display().keyReleased(Canvas.KEY_NUM2);
                    waitFor(() -> state("jumping") == 0 && state("falling") == 0 || state("roundOver") == 1);
                    break;
                }
            }
            sleep(20);
        }
    }

    /** The RGB of one pixel of the canvas as the emulator last showed it, -1 before it showed any. */
    static int pixel(int x, int y) {
        EmulatorContext context = (EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y + 22) & 0xFFFFFF;
    }

    /** Levels passed and high score from the first record of store "ws". */
    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ws", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int levels = in.readInt();
        in.skipBytes(20);
        return new int[] {levels, in.readInt()};
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
