import javax.microedition.lcdui.Form;

/**
 * Fixed credits text. Bunny builds a new one per visit, adds its commands and drops it on exit.
 */
public class AboutScreen extends Form {

    public AboutScreen(){
        super("About");
        
        String help;
        help="© 2003 Example Studio, Inc.\n\n";
        help+= "Credits:\n";        
        help+="Alex Reed...\n";
        help+="Chief Creative Officer\n\n";
        help+="Sam Carter...\n";
        help+="Director of Production\n\n";
        help+="Jordan Lee...\n";
        help+="Senior Software Engineer\n\n";
        help+="Casey Morgan...\n";
        help+="Graphic Designer\n\n";
        help+="Taylor Brooks...\n";
        help+="Character Designer";
        
        append(help);
    }
}
