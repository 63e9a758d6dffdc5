/*
 * Lets the player turn sound on or off. A one-item list shows the current Bunny.soundOn state,
 * CHANGE flips that static flag and rewrites the item, and EXIT returns through
 * returnFromSoundScreen, which also clears Bunny's reference to this screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SoundScreen extends List implements CommandListener {

    private Command exitCommand = new Command( "EXIT", Command.EXIT, 1 );
    private Command changeCommand = new Command( "CHANGE", Command.OK, 2 );
    private Bunny bunny;

    public SoundScreen( Bunny bunny ) {
        super( "Sound", List.IMPLICIT );
        this.bunny = bunny;
        // The item text reflects soundOn as it is when the screen is built.
        if( bunny.soundOn )
            append( "Sound: on", null);
        else
            append( "Sound: off", null);

        addCommand( exitCommand);
        addCommand( changeCommand );
        setCommandListener( this );
    }

    public void commandAction(Command c, Displayable d) {
        if( c == changeCommand ) {
            bunny.soundOn = !bunny.soundOn;
            if( bunny.soundOn )
                set(0, "Sound: on", null);
            else
                set( 0, "Sound: off", null );
        } else if( c == exitCommand ) {
            bunny.returnFromSoundScreen();
        }
    }
}
