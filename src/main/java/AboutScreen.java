import javax.microedition.lcdui.Form;

/**
 * Fixed credits text. Bunny builds a new one per visit, adds its commands and drops it on exit.
 */
public class AboutScreen extends Form {

    public AboutScreen(){
        super("About");
        
        String credits;
        credits="© 2003 Example Studio, Inc.\n\n";
        credits+= "Credits:\n";        
        credits+="Alex Reed...\n";
        credits+="Chief Creative Officer\n\n";
        credits+="Sam Carter...\n";
        credits+="Director of Production\n\n";
        credits+="Jordan Lee...\n";
        credits+="Senior Software Engineer\n\n";
        credits+="Casey Morgan...\n";
        credits+="Graphic Designer\n\n";
        credits+="Taylor Brooks...\n";
        credits+="Character Designer";
        
        append(credits);
    }
}
