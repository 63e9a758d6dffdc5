/*
 * Plays levels to their end through Phone.walkTo and the #1379 cheat, and checks the pay at a
 * finish, the screen after level 4 and the entries of the Choose Level list. Expected scores are
 * written as sums: 10 for each of 20 butterflies, 500 for item 170, speedBonus 1000 and a further
 * 1000 at the finish.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.*;

/** Finishing levels, the win screen and the level chooser. */
public class LevelTest {

    @Test
    public void finishingALevelPaysAndPlayKeepsScoreAndLives() throws Exception {
        Phone.play();
        // Finds the last row with item code 118, whose column walkTo is told to hop as well.
        int last = LoadingScreen.levelItems.length - 1;
        while (LoadingScreen.levelItems[last][3] != 118) last--;
        // x 99999 lies beyond any level, so the walk ends only at the right edge or when the round
        // ends.
        Phone.walkTo(99999, last);
        assertTrue(Phone.state("butterflyCount") > 0);
        // The walk stops at the edge with butterflies left, pixel (30, 46) reaches 0x6464FF and
        // finished stays 0.
        Phone.waitFor(() -> Phone.pixel(30, 46) == 0x6464FF);
        assertEquals(0, Phone.state("finished"));

        // Key 4 takes the speed from 5 to 0, and the test waits until every butterfly is caught.
        Phone.keys("4");
        Phone.waitFor(() -> Phone.state("butterflyCount") == 0);
        Phone.keys("6");
        Phone.walkTo(99999);
        Phone.waitFor(() -> Phone.state("roundOver") == 1);
        assertEquals(1, Phone.state("finished"));
        assertEquals(1000, Phone.state("speedBonus"));
        // 200 + 500 + 1000 + 1000 makes 2700, and passing 2500 raised lives from 3 to 4.
        assertEquals(20 * 10 + 500 + 1000 + 1000, GameScreen.score);
        assertEquals(4, GameScreen.lives);

        Phone.command("PLAY");
        assertEquals(2, Phone.game().getLevel());
        assertEquals(2700, GameScreen.score);
        assertEquals(4, GameScreen.lives);
    }

    @Test
    public void finishingLevelFourShowsTheWinScreenWithTheScoreAndTheChooserListsFour() throws Exception {
        Phone.play();
        // Each nextLevel finishes by cheat, so levels 2 to 4 are reached with only the 10 points
        // of the first catch.
        for (int level = 2; level <= 4; level++)
            assertEquals(level, Phone.nextLevel().getLevel());
        Phone.walkTo(99999);
        // The win screen is detected by the colour at pixel (5, 150), and currentLevel moves on to
        // 5.
        Phone.waitFor(() -> Phone.pixel(5, 150) == 0x3C783C);
        assertEquals(5, GameScreen.currentLevel);
        assertEquals(10 + 20 * 10 + 500 + 1000 + 1000, GameScreen.score);
        Phone.command("EXIT");
        Phone.select("MechaBunny", 0);
        // Play then opens the chooser with four levels listed.
        Phone.waitFor(() -> Phone.current() instanceof List && ((List) Phone.current()).size() == 4);
    }

    @Test
    public void theChooserListsTheReachedLevelsAndStartsTheChosenOne() throws Exception {
        Phone.play();
        Phone.nextLevel();
        Phone.command("EXIT");
        Phone.select("MechaBunny", 0);
        Phone.showing("Choose Level");
        List chooser = (List) Phone.current();
        assertEquals(2, chooser.size());
        assertEquals("Level 2", chooser.getString(1));
        Phone.select("Choose Level", 1);
        assertEquals(2, Phone.game().getLevel());
    }
}
