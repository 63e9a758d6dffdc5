/*
 * Animates a startup logo on a canvas driven by its own thread. run shows the first image for 1.5
 * seconds, then advances a frame counter and repaints every 600 ms until stopAnimation clears
 * running. At frame 12 it asks Bunny to add the START command. paint draws image 0 centred for
 * frame 0, and otherwise a backdrop image with one of three smile images on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    private static Image[] logoImages;

    private Bunny bunny;
    private int canvasWidth;
    private int canvasHeight;
    private int frame;
    private boolean running;

    public SplashCanvas(Bunny bunny) {
        this.bunny = bunny;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        logoImages = new Image[5];
        for( int i = 0 ; i < 5 ; i++ ) {
            try {
                logoImages[i] = Image.createImage( "/logo" + i + ".png" );
            } catch( Exception e ) {}
        }
        running = true;
    }

    public void run() {
        frame = 0;
        repaint();
        try   {Thread.sleep(1500);}
            catch(Exception e) {}
        frame = 4;
        while(running) {
            repaint();
            try   {Thread.sleep(600);}
                catch(Exception e) {}
            frame++;
            // The equality test adds the command once, even though frame keeps growing.
            if( frame == 12 ) bunny.addStartCommand();
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (frame > 0) {
            // frame mod 4 picks the smile: 0 gives image 2, 1 or 3 give image 3, and 2 gives image
            // 4; for example, frame 6 gives 2 and draws image 4.
            int smileFrame = (frame % 4);
            if (smileFrame % 2 == 1) smileFrame = 1;
            smileFrame += 2;
            g.drawImage(logoImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImages[smileFrame], 10, 33, Graphics.TOP | Graphics.LEFT);
        } else
            g.drawImage(logoImages[0], canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void stopAnimation() {
        running = false;
        for( int i = 0 ; i < 2 ; i++ ) {
            logoImages[i] = null;
        }
    }
}
