/*
 * Covers the menu entries other than Play, and the MIDlet lifecycle calls. Help, About and Sound
 * are checked through their shown items; text returns the first StringItem of the current Form and
 * is shared with HighScoreTest. The exit tests read record 1 of store ws back through
 * Phone.savedRecord once the MIDlet has ended or been destroyed.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The screens the menu opens, and the MIDlet's lifecycle. */
public class MenuTest {

    @Test
    public void helpAndAboutShowTheirTextsAndExitReturns() throws Exception {
        // Menu entries used here: 2 Sound, 3 Help, 4 About and 5 Exit, in the order SplashTest
        // checks.
        Phone.menu(3);
        Phone.showing("Help");
        assertTrue(text().contains("Drop off 20 Easter eggs"));
        Phone.command("Exit");
        Phone.select("MechaBunny", 4);
        Phone.showing("About");
        assertTrue(text().contains("Credits:"));
        Phone.command("Exit");
        Phone.showing("MechaBunny");
    }

    static String text() throws Exception {
        // Casts assume the current screen is a Form whose item 0 is a StringItem; any other screen
        // throws ClassCastException.
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

    @Test
    public void soundTogglesAndExitReturns() throws Exception {
        Phone.menu(2);
        Phone.showing("Sound");
        List sound = (List) Phone.current();
        assertEquals("Sound: on", sound.getString(0));
        // Each CHANGE flips both the list text and the static Bunny.soundOn.
        Phone.command("CHANGE");
        assertEquals("Sound: off", sound.getString(0));
        assertFalse(Bunny.soundOn);
        Phone.command("CHANGE");
        assertEquals("Sound: on", sound.getString(0));
        assertTrue(Bunny.soundOn);
        Phone.command("EXIT");
        Phone.showing("MechaBunny");
    }

    @Test
    public void menuExitSavesProgressAndEndsTheMidlet() throws Exception {
        Bunny bunny = Phone.menu(0);
        Phone.game();
        Phone.waitFor(() -> GameScreen.score == 10);
        Phone.nextLevel();
        Phone.command("EXIT");
        Phone.select("MechaBunny", 5);
        // Exit from the menu ends the MIDlet, so the current MIDlet is no longer the one booted.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != bunny);
        // The record holds 1 level passed and a high score of 10.
        assertArrayEquals(new int[] {1, 10}, Phone.savedRecord());
    }

    @Test
    public void systemPauseResumeAndDestroy() throws Exception {
        Bunny bunny = Phone.menu(0);
        Phone.game();
        Phone.waitFor(() -> GameScreen.score == 10);
        // pauseApp alone pauses the game and swaps its soft key to PLAY.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Phone.game.isPaused());
        assertNotNull(Phone.commandOf(Phone.game, "PLAY"));
        int ticks = Phone.state("ticks");
        Phone.sleep(400);
        assertEquals(ticks, Phone.state("ticks"));

        // resumeGame swaps PLAY back to PAUSE, and the ticks move again.
        bunny.resumeGame();
        assertFalse(Phone.game.isPaused());
        assertNotNull(Phone.commandOf(Phone.game, "PAUSE"));
        assertNull(Phone.commandOf(Phone.game, "PLAY"));
        Phone.waitFor(() -> Phone.state("ticks") > ticks);

        Phone.command("EXIT");
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // No level was finished in this run, so destroyApp saves 0 levels passed with score 10.
        assertArrayEquals(new int[] {0, 10}, Phone.savedRecord());
    }
}
