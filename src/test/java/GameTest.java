/*
 * Drives level play through Phone: each test boots a fresh MIDlet, starts a level, then types
 * keys, walks and reads GameScreen fields by reflection through Phone.state, asserting on score,
 * lives, camera position and round flags. The helpers row and Phone.columnX turn the static
 * LoadingScreen.levelItems table into x positions, so a walk can aim at a given item code or pit.
 * died waits for roundOver and checks that the round did not end as finished. After a death, PLAY
 * must be pressed before the next walk, and static GameScreen.score and lives are read and
 * sometimes set directly.
 */
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import static org.junit.Assert.*;

/** Playing a level: loading, keys, butterflies, items and hazards, pause, cheats and game over. */
public class GameTest {

    /** The first row of the loaded level's item table whose field holds this value. */
    static int row(int field, int value) {
        // Scans from row 0 with no bound, so a value missing from the table runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        int i = 0;
        while (LoadingScreen.levelItems[i][field] != value) i++;
        return i;
    }

    /** The first row with this item code. */
    static int row(int code) {
        // Field 3 holds the item code, e.g. 170 for the item paying 500 and 175 to 179 for the
        // hazard columns that walkTo hops over.
        return row(3, code);
    }

    /** Waits for the death that ends the round. */
    static void died() {
        // Phone.state reads the boolean roundOver as 1 or 0, and waitFor fails after 30 s if no
        // death comes.
        Phone.waitFor(() -> Phone.state("roundOver") == 1);
        // A finished level also sets roundOver, so finished staying 0 tells a death apart from a
        // finish.
        assertEquals(0, Phone.state("finished"));
    }

    @Test
    public void playAsNewPlayerLoadsLevelOne() throws Exception {
        // With no level passed yet, entry 0 goes straight to the game, while LevelTest shows the
        // chooser once more levels have been reached.
        Phone.menu(0);
        GameScreen game = Phone.game();
        // The gauge is reached through two private fields, bunny then loadingScreen, and must
        // stand at 9 once level 1 runs.
        Gauge gauge = (Gauge) Phone.get(Phone.get(Phone.get(game, "bunny"), "loadingScreen"), "gauge");
        assertEquals(9, gauge.getValue());
        assertEquals(1, game.getLevel());
        assertEquals(3, GameScreen.lives);
        assertEquals(7, LoadingScreen.levelData.length);
        assertArrayEquals(new int[] {20, 20, 0, 0}, LoadingScreen.levelData[1]);
        assertEquals(34, LoadingScreen.levelItems.length);
        assertArrayEquals(new int[] {200, 1, 1, 0}, LoadingScreen.levelItems[10]);
        // Each catch lowers butterflyCount by one and adds 10 to score, so the sum is 20 however
        // many were caught before this check, e.g. 19 + 10 / 10.
        assertEquals(20, Phone.state("butterflyCount") + GameScreen.score / 10);
        int ticks = Phone.state("ticks");
        Phone.waitFor(() -> Phone.state("ticks") > ticks);
    }

    @Test
    public void keysStepTheSpeedAndHopsRiseWithTheHold() throws Exception {
        Phone.play();
        // Each key moves scrollSpeed by 5 from its last value: 6 takes 0 to 5, 4 takes 5 to 0, L
        // takes 0 to -5 and R takes -5 back to 0.
        Phone.keys("6");
        assertEquals(5, Phone.state("scrollSpeed"));
        Phone.waitFor(() -> Phone.state("cameraX") >= 10);
        Phone.keys("4");
        assertEquals(0, Phone.state("scrollSpeed"));
        Phone.keys("L");
        assertEquals(-5, Phone.state("scrollSpeed"));
        Phone.keys("R");
        assertEquals(0, Phone.state("scrollSpeed"));

        int ground = Phone.state("playerY");
        // A smaller y is higher, so both hops rise above the ground and the 450 ms hold must top
        // out more than 20 px above the tap.
        int tap = hop(0), held = hop(450);
        assertTrue(tap < ground && held < tap - 20);
        Phone.waitFor(() -> Phone.state("seconds") >= 1);
    }

    /** Hops with the key held so long and gives the highest point reached. */
    static int hop(int millis) {
        // Holds 2 for the given time, then samples playerY every 10 ms until jumping and falling
        // both clear, keeping the minimum as the peak.
        Phone.display().keyPressed(Canvas.KEY_NUM2);
        Phone.sleep(millis);
        Phone.display().keyReleased(Canvas.KEY_NUM2);
        int top = Phone.state("playerY");
        // Without this wait the loop could start while both flags are still 0, end at once and
        // return the starting height.
        Phone.waitFor(() -> Phone.state("jumping") == 1 || Phone.state("falling") == 1);
        while (Phone.state("jumping") == 1 || Phone.state("falling") == 1) {
            top = Math.min(top, Phone.state("playerY"));
            Phone.sleep(10);
        }
        return top;
    }

    @Test
    public void catchingAButterflyPaysTenAndCountsDown() throws Exception {
        Phone.play();
        // The first butterfly is caught without moving, at score 10, and key 6 then walks on to
        // the next one.
        Phone.waitFor(() -> Phone.state("butterflyCount") == 19);
        assertEquals(10, GameScreen.score);
        Phone.keys("6");
        Phone.waitFor(() -> Phone.state("butterflyCount") == 18);
        assertEquals(20, GameScreen.score);
    }

    @Test
    public void theBonusPaysOnceAndAPitCostsALifeWithRespawnAtTheCheckpoint() throws Exception {
        Phone.play();
        // bonus is the x of the first column holding item 170, and walking 20 px past it collects
        // the item.
        int bonus = Phone.columnX(row(170));
        Phone.walkTo(bonus + 20);
        // Taking off 10 per caught butterfly leaves only the item's payment, which must be 500.
        assertEquals(500, GameScreen.score - 10 * (20 - Phone.state("butterflyCount")));
        // 44 takes the speed from 5 to -5 and backs the camera up to 40 px before the item, and 66
        // turns the walk forward again over it, so the second check shows no second payment.
        Phone.keys("44");
        Phone.waitFor(() -> Phone.state("cameraX") + 40 < bonus);
        Phone.keys("66");
        Phone.walkTo(bonus + 40);
        assertEquals(500, GameScreen.score - 10 * (20 - Phone.state("butterflyCount")));

        // row(1, 0) is the first row with 0 in field 1, which walkTo counts as a pit; passing its
        // x as the target drops it from the hops, so the player walks in.
        Phone.walkTo(Phone.columnX(row(1, 0)));
        died();
        assertEquals(2, GameScreen.lives);
        Phone.command("PLAY");
        // After PLAY, the camera restarts 40 px before the column whose field 0 is 200.
        assertEquals(Phone.columnX(row(0, 200)) - 40, Phone.state("cameraX"));
        assertEquals(0, Phone.state("roundOver"));
    }

    @Test
    public void aPitCostsALifeOnA208PxCanvasToo() throws Exception {
        Phone.boot();
        // The fall from the ground at y 163 lands on y 208 exactly.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // The display becomes 120x248 with a 208 px paintable area from y 22, in place of the 160
        // px canvas of the device file; this is done after boot but before START.
        display.setDisplayRectangle(new Rectangle(0, 0, 120, 248));
        display.setDisplayPaintable(new Rectangle(0, 22, 120, 208));
        Phone.command("START");
        Phone.select("MechaBunny", 0);
        Phone.game();
        Phone.walkTo(Phone.columnX(row(1, 0)));
        died();
        assertEquals(2, GameScreen.lives);
    }

    @Test
    public void everyHazardColumnKillsAndRespawnTakesTheCheckpointPassed() throws Exception {
        Phone.play();
        // A death with #879798 keyed leaves lives unchanged (see
        // cheatCodesWorkAndAWrongDigitDisarms), and the code is keyed again after each level
        // change, so the run of deaths does not end the game.
        Phone.nextLevel();
        Phone.keys("#879798");
        for (int code : new int[] {175, 176}) {
            Phone.walkTo(Phone.columnX(row(code)));
            died();
            Phone.command("PLAY");
        }
        Phone.nextLevel();
        Phone.keys("#879798");
        Phone.walkTo(Phone.columnX(row(177)));
        died();
        Phone.command("PLAY");
        // No column holding 200 has been passed before item 177, so the camera restarts at 0;
        // after dying at 178 it restarts 40 px before that column.
        assertEquals(0, Phone.state("cameraX"));
        Phone.walkTo(Phone.columnX(row(178)));
        died();
        Phone.command("PLAY");
        assertEquals(Phone.columnX(row(0, 200)) - 40, Phone.state("cameraX"));
        Phone.nextLevel();
        // Item 179 is looked up on level 4, since row always reads the table of the level loaded
        // at that moment.
        Phone.walkTo(Phone.columnX(row(179)));
        died();
    }

    @Test
    public void pausePlayAndExit() throws Exception {
        Phone.play();
        Phone.command("PAUSE");
        // Phone.game is the static field that Phone.play sets.
        assertTrue(Phone.game.isPaused());
        int ticks = Phone.state("ticks");
        Phone.sleep(400);
        // While paused, the tick count must not move over 400 ms.
        assertEquals(ticks, Phone.state("ticks"));
        Phone.command("PLAY");
        Phone.waitFor(() -> Phone.state("ticks") > ticks);
        // After PLAY the soft key reads PAUSE again.
        assertNotNull(Phone.commandOf(Phone.game, "PAUSE"));
        Phone.command("EXIT");
        Phone.showing("MechaBunny");
    }

    @Test
    public void cheatCodesWorkAndAWrongDigitDisarms() throws Exception {
        Phone.play();
        // A 5 stands between #13 and 1379, and with it finished stays 0, unlike the plain #1379
        // keyed below.
        Phone.keys("#1351379");
        assertEquals(0, Phone.state("finished"));
        Phone.keys("#879798");
        Phone.walkTo(Phone.columnX(row(1, 0)));
        died();
        // With #879798 keyed, the pit death leaves lives at 3.
        assertEquals(3, GameScreen.lives);
        Phone.command("PLAY");
        Phone.keys("#1379");
        // #1379 sets finished at once, and PLAY then loads level 2.
        assertEquals(1, Phone.state("finished"));
        Phone.command("PLAY");
        assertEquals(2, Phone.game().getLevel());
    }

    @Test
    public void gameOverShowsTheLoseScreenAndPlayStartsANewGame() throws Exception {
        Phone.play();
        Phone.nextLevel();
        // Three deaths at item 175 take lives from 3 to 2, 1 and 0; PLAY is pressed only while
        // lives remain, since the last death leads to the lose screen.
        for (int lives = 2; lives >= 0; lives--) {
            Phone.walkTo(Phone.columnX(row(175)));
            died();
            assertEquals(lives, GameScreen.lives);
            if (lives > 0) Phone.command("PLAY");
        }
        // The lose screen is detected by the colour at pixel (5, 50); PLAY there starts a new game
        // with 3 lives and score 0, and that pixel changes to 0x78BEF0.
        Phone.waitFor(() -> Phone.pixel(5, 50) == 0x5A3C3C);
        Phone.command("PLAY");
        assertEquals(3, GameScreen.lives);
        assertEquals(0, GameScreen.score);
        Phone.waitFor(() -> Phone.pixel(5, 50) == 0x78BEF0);
    }

    @Test
    public void anExtraLifeEvery2500PointsUpToFour() throws Exception {
        Phone.play();
        Phone.waitFor(() -> Phone.state("butterflyCount") == 19);
        // At 2490, the next catch crosses 2500 and adds a life, taking lives from 3 to 4.
        GameScreen.score = 2490;
        Phone.keys("6");
        Phone.waitFor(() -> Phone.state("butterflyCount") == 18);
        assertEquals(4, GameScreen.lives);
        Phone.waitFor(() -> Phone.state("butterflyCount") == 17);
        assertEquals(4, GameScreen.lives);
        // At 4990, the catch reaches 5000, a second multiple of 2500, yet lives stay at 4.
        GameScreen.score = 4990;
        Phone.waitFor(() -> Phone.state("butterflyCount") == 16);
        assertEquals(5000, GameScreen.score);
        assertEquals(4, GameScreen.lives);
    }
}
