/*
 * Runs the game application: it shows a splash canvas and then a main menu whose select command
 * leads to a level chooser, high score, sound, help or about screen, or exits. Play goes through
 * showLevelChooser or selectLevel to showLoadingScreen, whose thread loads assets and then calls
 * startGame, which builds the game screen and runs it on its own thread. ensureMinimumProgress
 * copies progress from static GameScreen fields into levelsReached and score before pausing,
 * showing the menu or resuming. The high score entry and destroyApp pass those values to
 * HighScoreScreen. Secondary screens are built on demand and their fields cleared on exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Bunny extends MIDlet implements CommandListener {

    private List menuList;
    private String[] menuItems = {
        "Play",
        "High score",
        "Sound",
        "Help",
        "About",
        "Exit"
    };

    private List levelList;
    private String[] levelNames = {
        "Level 1",
        "Level 2",
        "Level 3",
        "Level 4"
    };
    private TextField inputField;
    private TextField nameField;
    
    private HelpScreen helpScreen;
    private HighScoreScreen highScoreScreen;
    private AboutScreen aboutScreen;
    private SplashCanvas splashScreen;
    private SoundScreen soundScreen;
    private LoadingScreen loadingScreen;

    private Command exitCommand = new Command("Exit", Command.EXIT, 60);
    private Command selectCommand = new Command("SELECT", Command.SCREEN, 13);
    private Command startCommand = new Command("START", Command.OK, 32);
    public Display display;
    private boolean started, exiting, paused, levelComplete,gameOver;
    private String loadingText;
    private String errorText;
    private GameScreen game;

    /**
     * Static so SoundScreen can flip it through its Bunny reference; set to true by the
     * constructor.
     */
    public static boolean soundOn;
    private Command backCommand = new Command("", Command.SCREEN, 0);
    /**
     * Highest GameScreen.currentLevel seen; it decides how many levels the chooser lists, and one
     * less is recorded as levels passed.
     */
    private int levelsReached;
    private int score;
    private int selectedLevel;
    /**
     * savedScore and savedLives hold a snapshot of GameScreen taken in selectLevel, carried into
     * the next startGame.
     */
    private int savedScore;
    private int savedLives;

    public Bunny() {
        display = Display.getDisplay( this );
        savedScore = 0;
        savedLives = 0;
        soundOn = true;
        menuList = new List( "MechaBunny", List.IMPLICIT, menuItems, null );
        loadingScreen = new LoadingScreen( this );
        menuList.addCommand( selectCommand );
        menuList.setCommandListener( this );
        splashScreen = new SplashCanvas(this);
        splashScreen.setCommandListener(this);
        (new Thread(splashScreen)).start();
        display.setCurrent(splashScreen);
    }

    public void addStartCommand() {
        // Called from the splash animation thread, so the START command appears only after the
        // animation has run a while.
        splashScreen.addCommand(startCommand);
    }

    /**
     * Raises levelsReached and score to at least the GameScreen values. Both only ever rise
     * here, so pausing, returning to the menu or resuming never lowers them.
     */
    public void ensureMinimumProgress() {
        if( levelsReached < GameScreen.currentLevel )
            levelsReached = GameScreen.currentLevel;
        if( score < GameScreen.score )
            score = GameScreen.score;
    }

    public void pauseApp() {
        ensureMinimumProgress();
        // Only a live game that is not already paused gets paused, so repeated pauseApp calls
        // leave it alone.
        if( game != null && !game.isPaused() )
            game.pauseGame();
    }

    public void destroyApp( boolean unconditional ) {
        highScoreScreen = new HighScoreScreen();
        // Levels passed is levelsReached minus one, for example 2 after reaching level 3; with
        // nothing played it is -1, which updateScore never stores.
        highScoreScreen.updateScore( levelsReached - 1, score );
        display.setCurrent(null);
    }

    public void startApp() {
    }

    public void showMenu() {
        ensureMinimumProgress();
        // Dropping the game here means a later pauseApp finds nothing to pause.
        game = null;
        display.setCurrent( menuList );
    }

    public void returnFromSoundScreen() {
        display.setCurrent( menuList );
        soundScreen = null;
        System.gc();
    }

    public void resumeGame() {
        ensureMinimumProgress();
        // Needs game to be non-null, so it is only valid while a game screen exists.
        game.resume();
    }

    public void showLoadingScreen() {
        loadingScreen.setLevel( selectedLevel );
        (new Thread( loadingScreen )).start();
        display.setCurrent( loadingScreen );
    }

    public void startGame() {
        game = new GameScreen( this );
        game.setLevel( selectedLevel );
        game.restart();
        // A positive savedScore marks a snapshot taken in selectLevel. It is written back
        // after restart() and then cleared, so it applies to one start only.
        if( savedScore > 0 ) {
            GameScreen.score = savedScore;
            savedScore = 0;
            GameScreen.lives = savedLives;
        }
        (new Thread( game )).start();
        display.setCurrent( game );
        // The level list is no longer needed once play begins, so it is released for garbage
        // collection.
        levelList = null;
        System.gc();
    }

    public void selectLevel( int level ) {
        // level is zero-based here, so 0 selects Level 1; the current score and lives are kept so
        // startGame can restore them after restart.
        selectedLevel = level + 1;
        savedScore = GameScreen.score;
        savedLives = GameScreen.lives;
        showLoadingScreen();
    }

    /**
     * The chooser appears only once at least two levels are reached, and it lists at most the four
     * named levels. For example, levelsReached 3 lists Level 1 to 3. Below 2, level 1 starts
     * directly.
     */
    public void showLevelChooser() {

        if( levelsReached >= 2 ) {
            int levels = levelsReached;
            if( levelsReached > 4 ) {
                levels = 4;
            }
            String[] names = new String[levels];
            for( int i = 0 ; i < levels ; i++ )
                names[i] = levelNames[i];

            levelList = new List( "Choose Level", List.IMPLICIT, names, null );
            levelList.setCommandListener( this );
            levelList.addCommand( exitCommand );
            levelList.addCommand( selectCommand );
            display.setCurrent( levelList );
        } else {
            selectedLevel = 1;
            showLoadingScreen();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {
            if (d == menuList) {
                // Indexes follow menuItems: 0 Play, 1 High score, 2 Sound, 3 Help, 4 About, 5
                // Exit.
                int selected = menuList.getSelectedIndex();
                if (selected == 0) {
                    showLevelChooser();
                } else if( selected == 1 ) {
                    // A new screen loads the stored record in its constructor, then merges this
                    // session's progress and saves before rendering.
                    highScoreScreen = new HighScoreScreen();
                    highScoreScreen.updateScore( levelsReached - 1, score );
                    highScoreScreen.refreshContent();
                    highScoreScreen.addCommand( exitCommand );
                    highScoreScreen.addCommand( backCommand );
                    highScoreScreen.setCommandListener( this );
                    display.setCurrent( highScoreScreen );
                }
                else if (selected == 2) {
                    System.gc();
                    soundScreen = new SoundScreen(this);
                    display.setCurrent(soundScreen);
                }
                else if( selected == 3) {
                    System.gc();
                    helpScreen = new HelpScreen();
                    helpScreen.addCommand( exitCommand);
                    helpScreen.addCommand(backCommand);
                    helpScreen.setCommandListener(this);
                    display.setCurrent(helpScreen);
                } else if (selected == 4) {
                    System.gc();
                    aboutScreen = new AboutScreen();
                    aboutScreen.addCommand( exitCommand);
                    aboutScreen.addCommand(backCommand);
                    aboutScreen.setCommandListener(this);
                    display.setCurrent(aboutScreen);
                } else if (selected == 5) {
                    // destroyApp saves the high score before the application reports itself
                    // destroyed.
                    destroyApp( false );
                    notifyDestroyed();
                }
            } else if( d == levelList ) {
                // The list index is zero-based, so adding one gives the level number used for the
                // asset file names.
                selectedLevel = levelList.getSelectedIndex() + 1;
                showLoadingScreen();
            }
        } else if( c == exitCommand ) {
            // Clearing the field for the screen being left lets it be collected; leaving the level
            // list this way only returns to the menu.
            if (d == helpScreen) {
               helpScreen = null;
            } else if (d == highScoreScreen) {
                highScoreScreen = null;
            } else if (d == aboutScreen) {
                aboutScreen = null;
            }
            System.gc();
            display.setCurrent( menuList );
        } else if (c == startCommand) {
            // START switches to the menu, ends the splash loop and releases the canvas.
            display.setCurrent( menuList );
            splashScreen.stopAnimation();
            splashScreen = null;
        }
    }
}
