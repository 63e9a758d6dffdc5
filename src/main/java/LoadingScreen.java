/*
 * Shows a loading gauge while a background thread reads one level's resources into static fields
 * that the game reads. Bunny calls setLevel, then runs this on a thread that waits briefly and
 * calls loadLevelAssets to fetch the level image, a pose image and the level's data file. It then
 * hands control back through startGame. The gauge is moved forward in fixed steps as each part
 * finishes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends Form implements Runnable {

    public static int[][] levelData;
    public static int[][] levelItems;

    public static Image levelImage;
    public static Image poseImage;
    private int levelNumber;

    private Gauge gauge;
    private Bunny midlet;

    public LoadingScreen( Bunny bunny ) {
        super( "MechaBunny" );
        midlet = bunny;

        gauge = new Gauge("Loading...", false, 10, 0);

        append("\n\n");
        append( gauge );
    }

    public void setLevel( int level ) {
        levelNumber = level;
    }

    public void loadLevelAssets() {
        levelImage = null;
        try {
            levelImage = Image.createImage( "/level" + levelNumber + ".png" );
        } catch( Exception e ) {return;}
        poseImage = null;
        try {
            // Levels 1 and 2 use the first pose image and every higher level uses the second.
            poseImage = Image.createImage( "/pose" + ( levelNumber>2 ? 2 : 1 ) + ".png" );
        } catch( Exception e ) {}

        try {
            InputStream is = getClass().getResourceAsStream( "/level" + levelNumber + ".dat" );
            gauge.setValue(2);
            if( is == null )
                return;
            int max;
            // The first byte gives the row count, followed by four bytes per row, each stored as
            // an int from 0 to 255; for example, a count of 3 is followed by 12 bytes.
            if( ( max = is.read() ) != -1 ) {
                levelData = new int[max][4];
                for( int i = 0 ; i < max ; i++ )
                    for( int j = 0 ; j < 4 ; j++ )
                        levelData[i][j] = is.read();
            }
            gauge.setValue(4);
            // A second table with the same layout follows the first in the same stream.
            if( ( max = is.read() ) != -1 ) {
                levelItems = new int[max][4];
                for( int i = 0 ; i < max ; i++ )
                    for( int j = 0 ; j < 4 ; j++ )
                        levelItems[i][j] = is.read();
            }
            is.close();
        } catch( IOException ioe ) {
            return;
        }
        gauge.setValue(8);
        System.gc();
        gauge.setValue(9);
    }

    public void run() {
        try {
            Thread.sleep( 50 );
        } catch( Exception e ) {}
        loadLevelAssets();
        midlet.startGame();
    }
}
