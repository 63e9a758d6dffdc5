/*
 * Runs the MIDlet with file-backed record stores under a temporary user.home, set once for the
 * class, so a stored high score outlives a reboot and the store file can be tampered with.
 * highScore boots, opens menu entry 1 and returns the form text. One test records a score and
 * reads it back after zeroing the static copy; the other replaces the store file with a directory
 * so the score cannot be saved.
 */
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The high score kept in record store "ws" in files, as the window keeps it. */
public class HighScoreTest {

    static File home;

    @BeforeClass
    public static void fileStoresInATemporaryHome() throws Exception {
        home = Files.createTempDirectory("bunny").toFile();
        // This is set before any boot, so every file store of the class lands in the temporary
        // directory.
        System.setProperty("user.home", home.getPath());
    }

    /** Boots with file record stores and opens High score. */
    static String highScore() throws Exception {
        Phone.menu(1, "--rms", "file");
        Phone.showing("High Score");
        return MenuTest.text();
    }

    @Test
    public void showsTheBestResultWithItsTimeAndKeepsItAcrossRuns() throws Exception {
        Phone.menu(0, "--rms", "file");
        Phone.game();
        Phone.waitFor(() -> GameScreen.score == 10);
        // The first catch scores 10, then the cheat finish marks level 1 as passed.
        Phone.nextLevel();
        Phone.command("EXIT");
        Phone.select("MechaBunny", 1);
        Phone.showing("High Score");
        String shown = MenuTest.text();
        // Today is formatted as M/d/yyyy with no padding, to match the date the screen shows.
        String today = new SimpleDateFormat("M/d/yyyy").format(new Date());
        assertTrue(shown, shown.matches("Date: " + today + "\nTime: \\d+:\\d\\d\nLevel Passed: 1\nHigh Score: 10"));

        // After the static copy is zeroed, the 10 shown on the next boot can only come from the
        // stored record.
        HighScoreScreen.highScore = 0;
        shown = highScore();
        assertTrue(shown, shown.endsWith("Level Passed: 1\nHigh Score: 10"));
    }

    @Test
    public void aRecordThatCannotBeSavedShowsNoMemory() throws Exception {
        highScore();
        // highScore() at the start of the test creates ws.rs; the walk finds it anywhere under the
        // temporary home.
        File store = Files.walk(home.toPath()).filter(p -> p.endsWith("ws.rs")).findFirst().get().toFile();
        // Swapping the file for a directory of the same name makes the next read fail, and the
        // screen then shows the No Memory text.
        assertTrue(store.delete() && store.mkdir());
        assertEquals("No Memory!\n\nPersonal high score did not save", highScore());
    }
}
