/*
 * Paints the current screen into an off-screen 120x160 image to sample pixels at the moment of the
 * call, apart from what the emulator last showed, and checks the splash stages and the menu they
 * lead to. The last stage must show three distinct colours at one point, and START must appear
 * only after more than 5.5 s. The menu must then hold six entries in a fixed order.
 */
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/** The splash and the menu. */
public class SplashTest {

    /** The RGB of one pixel of the splash as its paint draws it now. */
    static int shown(int x, int y) {
        J2SEMutableImage image = new J2SEMutableImage(120, 160);
        Phone.display().paint(image.getGraphics());
        // Masking with 0xFFFFFF drops the alpha byte, so results compare with plain RGB values.
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void splashShowsLogosThenStartOpensTheMenu() throws Exception {
        // The clock starts before boot, so the START delay includes the boot time.
        long start = System.currentTimeMillis();
        Phone.boot();
        Phone.waitFor(() -> shown(60, 80) == 0xE67828);
        assertEquals(0xFFFFFF, shown(5, 5));
        Phone.waitFor(() -> shown(5, 5) == 0xFADC78);
        Set<Integer> overlays = new HashSet<>();
        // add returns true only for a colour not yet seen, so polling stops when a new colour
        // brings the set to three.
        Phone.waitFor(() -> overlays.add(shown(15, 38)) && overlays.size() == 3);
        assertTrue(overlays.contains(0xC82828) && overlays.contains(0x28A028) && overlays.contains(0x2828C8));
        // No START is offered while the colours still cycle.
        assertNull(Phone.commandOf(Phone.current(), "START"));

        Phone.waitFor(() -> Phone.commandOf(Phone.current(), "START") != null);
        assertTrue(System.currentTimeMillis() - start > 5500);
        Phone.command("START");
        Phone.waitFor(() -> Phone.current() instanceof List);
        List menu = (List) Phone.current();
        String[] entries = {"Play", "High score", "Sound", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
    }
}
