/*
 * Shows a fixed help page: the constructor joins the objective, the keys for moving, hopping and
 * stopping, and a support contact into one string, then appends it to a form titled Help.
 */
import javax.microedition.lcdui.Form;

public class HelpScreen extends Form {

    public HelpScreen() {
        super("Help");
        
        String help="Objective\n"; 
        help+="Drop off 20 Easter eggs and reach the end of each level safely.\n\n";
        help+="Key Pad\n";
        help+="Forward and back: push the 4-way navigation key left and right -OR- press the 6 key to move forward and the 4 key to move backward.\n\n";
        help+="Hop: push the 4-way navigation key up -OR- press the number 2 key.  The longer the key is held, the higher and longer the hop.\n\n";
        help+="Stop: Press the key opposite the direction the bunny is moving.\n\n";
        help+="For further assistance please contact support@studio.example";

        append(help);
    }
}
