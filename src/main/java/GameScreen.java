/*
 * Runs a side-scrolling platform level on a Canvas. run() loops on its own thread, and each pass
 * is padded to at least 150 ms. A pass rescans a linked list of terrain segments for the floor
 * under and ahead of the player, then applies walls, pickups, hazards, jump and fall physics and
 * camera scrolling, then repaints. paint() reads the same fields to draw the HUD, the visible
 * segments with their items, the player pose and any end-of-round box. Key handlers only set
 * scrollSpeed and the jump flags that the next frame uses, and commandAction pauses, resumes or
 * moves on. setupLevel() must build the segment list before run() steps a frame, and score, lives
 * and currentLevel are static, so they outlive a single screen.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, CommandListener {

    private Bunny bunny;
    private Display display;
    /**
     * height is raised to at least 160, and all floor and fall math uses this value rather than
     * the real canvas height.
     */
    private int width, height, cameraX, floorY, playerX, playerY, unusedCounter;
    /**
     * scrollSpeed is the camera step per frame: -5, 0 or 5 from the keys, and 10 once the level
     * end is reached. butterflyCount is how many items must still be caught before the level can
     * end.
     */
    private int levelLength, scrollSpeed, frameCounter, riseTimer, butterflyCount;
    /**
     * ticks counts game frames since the level was entered; minutes and seconds are derived from
     * it at seven ticks per timer second.
     */
    private int jumpStartY, textColor, loadedLevel, minutes, seconds, ticks;
    /**
     * bonusStep times SCORE_PER_LIFE is the score that earns the next extra life. maxCameraX keeps
     * the farthest camera position reached at any death on this level and selects the restart
     * checkpoint. The two cheat steps count matched digits of each code.
     */
    private int bonusStep, maxCameraX, speedBonus, cheatStepTwo, cheatStepOne;
    private int checkpointCount, hopStep;
    /**
     * The list is built by prepending, so headSegment is the last and rightmost segment. Each next
     * link points left, or to the next piece stacked above in the same column. screenSegment is
     * the rightmost visible segment, currentSegment the one under the player and sideSegment the
     * one DETECT_RANGE pixels ahead.
     */
    private Segment headSegment, screenSegment, currentSegment, sideSegment;
    /**
     * dying means the player drops off screen and ignores input. roundOver means the round ended
     * by death or completion and waits for PLAY. finished means the level end was reached.
     */
    private boolean paused, falling, jumping, dying, roundOver, ready;
    private boolean finished, facingRight, invincible, jumpReleased;
    private boolean cheatArmed, layoutReady, running;
    /**
     * Camera positions to restart from after a death; they are filled in level order, so values
     * increase.
     */
    private int[] checkpoints;
    /**
     * spriteData rows are {width, height, source x, source y} of a piece in segmentImage.
     * levelItems rows are {column id, sprite index, piece count, value}, and rows sharing a column
     * id are stacked at one x.
     */
    private int[][] spriteData, levelItems;
    /**
     * playerImage is replaced by the level's pose image in setupLevel().
     */
    private static Image playerImage, keyImage, backgroundImage, iconImage, segmentImage;
    private static Image loseImage, winImage;
    /**
     * Static, so the images load once for the class, not once per screen.
     */
    private static boolean needLoad = true;

    public static int currentLevel, score, lives;
    private static Command playCommand = new Command("PLAY", Command.SCREEN, 21);
    private static Command exitCommand = new Command("EXIT", Command.EXIT, 60);
    private static Command pauseCommand = new Command("PAUSE", Command.SCREEN, 20);
    /**
     * Empty-label command shown in place of PLAY after the final level is finished.
     */
    private static Command nextCommand = new Command("", Command.SCREEN, 22);
    /**
     * Time the last throttle() call returned, shared by every instance.
     */
    private static long lastFrameTime;

    /**
     * One extra life is due every SCORE_PER_LIFE points, and score can raise lives only up to
     * MAX_LIVES.
     */
    private static final int MAX_LIVES = 4, UNUSED_LIMIT = 14, BLACK = 0, SCORE_PER_LIFE = 2500;
    /**
     * Digit sequences typed after '#': completing the first makes the player invincible, and
     * completing the second ends the level as finished.
     */
    private static final int[] CHEAT_CODE_ONE = {8, 7, 9, 7, 9, 8};
    private static final int[] CHEAT_CODE_TWO = {1, 3, 7, 9};
    /**
     * Rows are {source x, source y, width, height} of an item frame in keyImage. paint() draws
     * rows 0-1, 2-3 and 4-5 as two-frame animations, row 6 for a caught butterfly and row 7 as a
     * blinking item.
     */
    private static final int[][] itemRects = {
        {12, 0, 13, 13}, {0, 0, 11, 13}, {37, 0, 13, 13}, {50, 0, 13, 13}, {33, 15, 30, 17}, {33, 32, 30, 17}, {25, 0, 12, 15}, {0, 15, 33, 36}
    };
    private static final int[] UNUSED_PAIR = {0, 34};
    /**
     * Floor y values are column tops minus SPRITE_HEIGHT, so they hold the player's top y when
     * standing. DETECT_RANGE is how far right of playerX the column ahead is sought.
     */
    private static final int SPRITE_HEIGHT = 25, DETECT_RANGE = 15;
    /**
     * Per pose, {pixels left of playerX where the pose starts, pose width}. Poses 0-2 walk right,
     * 3-5 walk left, 6-7 and 8-9 are airborne facing right and left, and 10-11 stand.
     */
    private static final int[][] POSE_CLIP = {
        {0, 17}, {2, 17}, {4, 20}, {4, 20}, {0, 17}, {0, 17}, {0, 21}, {0, 21}, {0, 21}, {0, 21}, {4, 17}, {0, 17}
    };
    /**
     * x of each pose strip in playerImage; each entry is the previous one plus the previous pose's
     * width, e.g. 34 + 20 = 54 for pose 3.
     */
    private static final int[] POSE_OFFSETS = {0, 17, 34, 54, 74, 91, 108, 129, 150, 171, 192, 209, 226};
    /**
     * Each glyph row holds width, height, then x,y pairs. drawText fills the glyph box in
     * textColor and draws each listed pixel back in the background color. Digits map to rows 0-9
     * and letters to the rows after them.
     */
    private static final int[][] FONT = {
        {3, 5, 1, 1, 1, 2, 1, 3}, {3, 5, 0, 1, 0, 2, 0, 3, 2, 0, 2, 1, 2, 2, 2, 3}, {3, 5, 0, 1, 1, 1, 1, 3, 2, 3}, {3, 5, 0, 1, 1, 1, 0, 3, 1, 3}, {3, 5, 1, 0, 1, 1, 0, 3, 1, 3, 0, 4, 1, 4}, {3, 5, 1, 1, 2, 1, 0, 3, 1, 3}, {3, 5, 1, 1, 2, 1, 1, 3}, {3, 5, 0, 1, 1, 1, 0, 2, 0, 3, 0, 4, 2, 2, 2, 3, 2, 4}, {3, 5, 1, 1, 1, 3}, {3, 5, 1, 1, 0, 3, 1, 3}, {3, 5, 1, 1, 1, 3, 1, 4}, {4, 5, 3, 0, 1, 1, 3, 1, 1, 3, 2, 3}, {2, 5, 1, 1, 1, 2, 1, 3}, {3, 5, 2, 0, 1, 1, 1, 2, 1, 3, 2, 4}, {2, 5, 1, 1, 1, 3}, {2, 5, 1, 1, 1, 3, 1, 4}, {3, 5, 1, 1, 2, 1, 1, 2, 1, 3}, {3, 5, 1, 0, 1, 1, 1, 3, 1, 4}, {1, 5}, {2, 5, 0, 0, 0, 1, 0, 2, 0, 3}, {3, 5, 1, 0, 1, 1, 2, 2, 1, 3, 1, 4}, {2, 5, 1, 0, 1, 1, 1, 2, 1, 3}, {5, 5, 1, 1, 1, 2, 1, 3, 1, 4, 3, 1, 3, 2, 3, 3, 3, 4}, {3, 5, 2, 0, 1, 1, 1, 2, 1, 3, 1, 4}, {3, 5, 1, 1, 1, 2, 1, 3}, {3, 5, 1, 1, 1, 3, 2, 3, 1, 4, 2, 4}, {4, 5, 1, 1, 1, 2, 1, 3, 3, 0, 3, 1, 3, 2, 3, 3}, {3, 5, 1, 1, 2, 3, 1, 4}, {2, 5, 1, 1, 0, 3}, {3, 5, 0, 1, 0, 2, 0, 3, 0, 4, 2, 1, 2, 2, 2, 3, 2, 4}, {3, 5, 1, 0, 1, 1, 1, 2, 1, 3}, {3, 5, 1, 0, 1, 1, 1, 2, 1, 3, 0, 4, 2, 4}, {5, 5, 1, 0, 1, 1, 1, 2, 1, 3, 3, 0, 3, 1, 3, 2, 3, 3}, {3, 5, 1, 0, 1, 1, 1, 3, 1, 4, 0, 2, 2, 2}, {3, 5, 1, 0, 1, 1, 0, 2, 0, 3, 0, 4, 2, 2, 2, 3, 2, 4}, {3, 5, 0, 1, 1, 1, 0, 2, 2, 2, 1, 3, 2, 3}
    };
    /**
     * Shared scratch buffer: every caller appends text, calls drawText, then clears it, so it must
     * be empty before the next append.
     */
    private static StringBuffer textBuffer = new StringBuffer("");

    /**
     * Sizes the canvas, loads the shared images, makes room for five checkpoints and installs EXIT
     * with this listener. No segments exist until setupLevel() runs.
     */
    public GameScreen(Bunny bunny) {
        this.bunny = bunny;
        this.width = getWidth();
        this.height = getHeight();
        if (this.height < 160) this.height = 160;
        this.paused = false;
        this.ready = true;
        loadImages();
        this.checkpoints = new int[5];
        addCommand(exitCommand);
        setCommandListener(this);
        this.display = Display.getDisplay(bunny);
    }

    /**
     * Plays the alert sound only while sound is enabled. A NullPointerException from playSound is
     * swallowed, so the calling frame carries on.
     */
    public void playAlert(AlertType type) {
        if (Bunny.soundOn) {
            try {
                if (type.playSound(display)) return;
            } catch (NullPointerException e) {}
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Each image loads in its own try, so one missing resource leaves only that field null.
     * needLoad goes false even after a failure, so nothing is retried.
     */
    public void loadImages() {
        if (needLoad) {
            try { backgroundImage = Image.createImage("/bg.png"); } catch (Exception e) {}
            try { playerImage = Image.createImage("/jack.png"); } catch (Exception e) {}
            try { keyImage = Image.createImage("/key.png"); } catch (Exception e) {}
            try { iconImage = Image.createImage("/icon.png"); } catch (Exception e) {}
            try { loseImage = Image.createImage("/lose.png"); } catch (Exception e) {}
            try { winImage = Image.createImage("/win.png"); } catch (Exception e) {}
            needLoad = false;
        }
    }

    /**
     * Starts a new game: lives 0 makes setupLevel() reset to three lives and zero score.
     * loadedLevel 0 makes it copy fresh level data for any currentLevel from 1 to 4.
     */
    public void restart() {
        loadedLevel = 0;
        lives = 0;
        bonusStep = 1;
        running = true;
        setupLevel();
    }

    /**
     * Sleeps just long enough that at least millis have passed since the previous call returned.
     * E.g. if 40 ms have passed, throttle(150) sleeps 110 ms; a pass longer than 150 ms gets no
     * sleep.
     */
    private static void throttle(int millis) {
        long delay = millis - (System.currentTimeMillis() - lastFrameTime);
        if (delay > 0L) {
            try { Thread.sleep(delay); } catch (Exception e) {}
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Prepares a round. It always recentres the player, clears motion and cheat progress and picks
     * the restart camera. On a new level or with no lives left, it also rebuilds the segment list,
     * checkpoints and butterfly count. A later round on the same level reuses the list, so caught
     * and removed items stay gone.
     */
    public void setupLevel() {
        removeCommand(playCommand);
        addCommand(pauseCommand);
        int segmentX = 0;
        screenSegment = null;
        floorY = height;
        playerY = 0;
        // The player always stands at one third of the width; run() scrolls the camera instead of
        // moving the player.
        playerX = width / 3;
        frameCounter = 0;
        scrollSpeed = 0;
        speedBonus = 0;
        cheatStepTwo = 0;
        cheatStepOne = 0;

        if (lives <= 0 || currentLevel != loadedLevel) {
            invincible = false;
            checkpointCount = 0;
            ticks = 0;
            maxCameraX = 0;
            // Only a game over (lives exactly 0) resets lives, score and the extra-life step; a
            // new level keeps them.
            if (lives == 0) {
                lives = 3;
                score = 0;
                bonusStep = 1;
            }
            if (currentLevel != loadedLevel && currentLevel < 5) {
                loadedLevel = currentLevel;
                levelItems = LoadingScreen.levelItems;
                spriteData = LoadingScreen.levelData;
                segmentImage = LoadingScreen.levelImage;
                playerImage = LoadingScreen.poseImage;
            }
            headSegment = null;
            butterflyCount = 0;

            // The last levelItems row never becomes a segment; it is only read as row i + 1 to
            // close the final column.
            for (int i = 0; i < levelItems.length - 1; i++) {
                headSegment = new Segment(levelItems[i][1], segmentX, levelItems[i][2], headSegment, levelItems[i][3]);
                if (levelItems[i][0] == 200) {
                    // Column id 200 records a checkpoint: the camera x that puts this column's
                    // left edge under the player. E.g. column x 400 with playerX 40 gives 360.
                    checkpoints[checkpointCount] = segmentX - playerX;
                    checkpointCount++;
                }
                // Rows whose value lies strictly between 0 and the screen height count as
                // butterflies; that value is also the butterfly's y on screen.
                if (levelItems[i][3] > 0 & levelItems[i][3] < height) butterflyCount++;
                if (levelItems[i][0] != levelItems[i + 1][0]) {
                    // x advances only after a column's last row, by that row's sprite width. So
                    // ids 5, 5, 6 give the first two rows one shared x.
                    segmentX += spriteData[levelItems[i][1]][0];
                }
                // screenSegment starts as the segment being built when the running x first reaches
                // the screen width.
                if (screenSegment == null && segmentX >= width) {
                    screenSegment = headSegment;
                }
            }

            currentSegment = headSegment;
            levelLength = segmentX;
        }

        cameraX = 0;
        // Checkpoints rise with x, so scanning from the last picks the farthest one strictly below
        // maxCameraX. E.g. checkpoints 360 and 900 with maxCameraX 1000 restart at 900, while
        // maxCameraX 900 restarts at 360. With no death yet, the camera starts at 0.
        for (int i = checkpointCount - 1; i >= 0; i--) {
            if (maxCameraX > checkpoints[i]) {
                cameraX = checkpoints[i];
                break;
            }
        }

        layoutReady = false;
        jumping = false;
        // layoutReady false forces a full segment scan on the first frame, and falling true drops
        // the player from y 0 onto the floor found there.
        falling = true;
        jumpReleased = false;
        dying = false;
        facingRight = true;
        finished = false;
        roundOver = false;
        paused = false;
        cheatArmed = false;
    }

    /**
     * Pauses the loop and swaps PAUSE for PLAY. After the last level is finished, it shows the
     * empty-label command instead and sets currentLevel to 5, which makes paint() draw the win
     * screen.
     */
    public void pauseGame() {
        paused = true;
        bunny.ensureMinimumProgress();
        removeCommand(pauseCommand);
        if (currentLevel >= 4 && finished) {
            removeCommand(playCommand);
            addCommand(nextCommand);
            currentLevel = 5;
        } else {
            addCommand(playCommand);
        }
    }

    public void resume() {
        // Undoes a plain pause as PLAY does; after a death or a finished level PLAY stays.
        if (!roundOver) {
            paused = false;
            removeCommand(playCommand);
            addCommand(pauseCommand);
        }
    }

    /**
     * Each pass runs one branch, then pads itself to 150 ms. A paused round does nothing but wait.
     */
    public void run() {
        while (running) {
            if (roundOver) {
                // After a completed level other than the final one, the loop only idles one second
                // per pass without repainting, so the completion box stays until PLAY. After a
                // death or at level 5 it keeps repainting.
                if (finished && currentLevel != 5) {
                    throttle(1000);
                } else {
                    repaint();
                    serviceRepaints();
                }
            } else if (finished) {
                // The finish walk moves the player, not the camera, 5 pixels per frame until it
                // leaves the right edge.
                playerX += 5;
                if (playerX > width) {
                    playAlert(AlertType.CONFIRMATION);
                    roundOver = true;
                    pauseGame();
                    // Completion pays 1000. The speed bonus adds 1000 more under 1200 ticks (timer
                    // under 2:51), or 100 under 1800 ticks (under 4:17).
                    score += 1000;
                    if (ticks < 1200) {
                        score += 1000;
                        speedBonus = 1000;
                    } else if (ticks < 1800) {
                        score += 100;
                        speedBonus = 100;
                    }
                    // One extra life per check, capped at MAX_LIVES, and bonusStep advances even
                    // at the cap. E.g. at step 1, a score of 2500 grants a life and the next one
                    // is due at 5000.
                    if (score >= bonusStep * SCORE_PER_LIFE) {
                        if (lives < MAX_LIVES) lives++;
                        bonusStep++;
                    }
                }
                repaint();
                serviceRepaints();
            } else if (!paused) {
                // ticks also advances while dying, so the timer runs until the player leaves the
                // screen.
                ticks++;
                Segment seg = headSegment;

                if (!dying) {
                    int floorStack = 0, headStack = 0, sideStack = 0, sideY = 0;
                    // Any shift of playerX away from width / 3, such as a wall push-back, is moved
                    // into the camera. With width 120 and playerX 35, the camera moves 5 left and
                    // the player returns to 40.
                    cameraX -= width / 3 - playerX;
                    playerX = width / 3;

                    // Segments are rescanned only while scrolling, before a visible segment is
                    // known, or on a round's first frame. Standing still reuses floorY and the
                    // current and side segments.
                    if (scrollSpeed != 0 || screenSegment == null || !layoutReady) {
                        boolean scanning = true;
                        screenSegment = null;
                        currentSegment = null;
                        sideSegment = null;

                        while (seg != null && scanning) {
                            // Tests whether the segment overlaps the screen. The list runs right
                            // to left, so the first overlap is the rightmost visible segment, and
                            // the first miss after it ends the scan because every later segment
                            // lies further left.
                            if (seg.x + spriteData[seg.spriteIndex][0] >= cameraX && seg.x < width + cameraX) {
                                int screenX = seg.x - cameraX;
                                boolean onFloor = false;
                                boolean onSide = false;
                                if (screenSegment == null) screenSegment = seg;
                                int rangeEnd = playerX + DETECT_RANGE;

                                // Does the player stand on this segment?
                                if (screenX <= playerX && screenX + spriteData[seg.spriteIndex][0] > playerX) {
                                    onFloor = true;
                                } else if (screenX <= rangeEnd && screenX + spriteData[seg.spriteIndex][0] > rangeEnd) {
                                    onSide = true;
                                }

                                // If the player stands on the segment, work out the exact floor height.
                                if (onFloor) {
                                    // A sprite index of 0 or value 176 gives no floor: floorY
                                    // becomes the screen height, so the player falls until the
                                    // falling branch sets dying.
                                    if (seg.spriteIndex > 0 && seg.value != 176) {
                                        if (seg.next != null) {
                                            if (seg.next.x != seg.x) {
                                                // On the column's last piece in list order (the next
                                                // segment has another x), the stacked height gives
                                                // the top, and floorY is SPRITE_HEIGHT above it.
                                                // E.g. height 160 with two 16-pixel pieces gives 160
                                                // - 32 - 25 = 103.
                                                floorY = height - (floorStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                                floorStack = 0;
                                            } else {
                                                // Earlier pieces of a column only add their height
                                                // here; the floor is set when the column's last
                                                // piece is reached.
                                                floorStack += seg.count * spriteData[seg.spriteIndex][1];
                                            }
                                        } else {
                                            // The list's last segment has no next, so it always
                                            // closes its column.
                                            floorY = height - (floorStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                            floorStack = 0;
                                        }
                                    } else {
                                        floorY = height;
                                    }
                                    currentSegment = seg;
                                } else if (onSide && screenX + spriteData[seg.spriteIndex][0] >= playerX) {
                                    if (seg.spriteIndex > 0) {
                                        if (seg.next != null) {
                                            if (seg.next.x != seg.x) {
                                                // Same column-top rule as for the floor, applied to
                                                // the column DETECT_RANGE ahead.
                                                sideY = height - (sideStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                                sideStack = 0;
                                            } else {
                                                sideStack += seg.count * spriteData[seg.spriteIndex][1];
                                            }
                                        } else {
                                            sideY = height - (sideStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                            sideStack = 0;
                                        }
                                    } else {
                                        sideY = height;
                                    }
                                    sideSegment = seg;
                                }

                                // Wall collision in the direction of movement
                                int hitLine = playerX + scrollSpeed;
                                // hitLine is where the player's x lands after this frame's scroll;
                                // a solid piece spanning it is treated as a wall or a step.
                                if (screenX + spriteData[seg.spriteIndex][0] > hitLine && screenX < hitLine && seg.spriteIndex > 0) {
                                    if (seg.next != null) {
                                        if (seg.next.x != seg.x) {
                                            // headStack first sums the column's piece heights,
                                            // then is overwritten with that column's floor y,
                                            // computed as floorY is.
                                            headStack = height - (headStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                            if (playerY > headStack) {
                                                // A top at most 5 pixels above the player is a step
                                                // to snap onto; anything higher stops scrolling and
                                                // cuts a jump short. E.g. with top 103, playerY 106
                                                // snaps to 103 and playerY 110 is blocked.
                                                if (playerY > headStack + 5) {
                                                    scrollSpeed = 0;
                                                    if (jumping) {
                                                        jumping = false;
                                                        falling = true;
                                                        jumpReleased = false;
                                                    }
                                                } else {
                                                    playerY = headStack;
                                                }
                                            }
                                        } else {
                                            headStack += seg.count * spriteData[seg.spriteIndex][1];
                                        }
                                    } else {
                                        headStack = height - (headStack + seg.count * spriteData[seg.spriteIndex][1]) - SPRITE_HEIGHT;
                                        if (playerY > headStack) {
                                            if (playerY > headStack + 5) {
                                                scrollSpeed = 0;
                                                if (jumping) {
                                                    jumping = false;
                                                    falling = true;
                                                    jumpReleased = false;
                                                }
                                            } else {
                                                playerY = headStack;
                                            }
                                        }
                                    }
                                }
                            } else if (screenSegment != null) {
                                scanning = false;
                            }
                            seg = seg.next;
                        }

                        // The segment ahead of the player
                        if (sideSegment != null) {
                            // Handles a column ahead that is lower than the floor, or level with
                            // it and holding no positive value; higher columns take the branch
                            // below.
                            if (sideY >= floorY && (sideY != floorY || sideSegment.value <= 0)) {
                                // If the player is already below the current floor and the lower
                                // column's edge is within DETECT_RANGE, that column becomes the
                                // floor. Motion and any jump stop there.
                                if (playerY > floorY && sideSegment.x - cameraX < playerX + DETECT_RANGE) {
                                    floorY = sideY;
                                    currentSegment = sideSegment;
                                    scrollSpeed = 0;
                                    if (jumping) {
                                        jumping = false;
                                        falling = true;
                                        jumpReleased = false;
                                    }
                                    // Same as cameraX = currentSegment.x - playerX: the column's
                                    // left edge lines up with the player.
                                    cameraX += currentSegment.x - cameraX - playerX;
                                }
                            } else if (sideSegment.x - cameraX < playerX + DETECT_RANGE) {
                                // A higher column within reach simply becomes the floor for a
                                // player already at or above its top.
                                if (playerY <= sideY) {
                                    floorY = sideY;
                                    currentSegment = sideSegment;
                                } else if (scrollSpeed > 0) {
                                    // While moving right, a top more than 6 pixels above the
                                    // player blocks: playerX becomes the edge minus DETECT_RANGE.
                                    // E.g. edge 50 and playerX 40 give 35, and the next frame
                                    // moves that into the camera. A smaller rise is stepped onto.
                                    if (playerY > sideY + 6) {
                                        playerX -= DETECT_RANGE - (sideSegment.x - cameraX - playerX);
                                        scrollSpeed = 0;
                                        if (jumping) {
                                            jumping = false;
                                            falling = true;
                                            jumpReleased = false;
                                        }
                                    } else {
                                        floorY = sideY;
                                        currentSegment = sideSegment;
                                        playerY = floorY;
                                    }
                                }
                            }
                        }

                        // Stopping on a segment with no pieces leaves nothing to stand on, so the
                        // player falls to death.
                        if (scrollSpeed == 0 && currentSegment.count == 0) {
                            falling = true;
                            dying = true;
                            jumping = false;
                            jumpReleased = false;
                        }
                        // Later frames without scrolling now skip the scan.
                        layoutReady = true;
                    }

                    // Death and item pickup checks
                    if ((currentSegment.value != 179 || playerY < floorY - 20 || seconds / 6 % 2 != 0)
                            && (currentSegment.value != 177 && currentSegment.value != 178 && currentSegment.value != 176 || playerY < floorY)) {
                        // While moving, reaching a segment with no pieces makes a grounded player
                        // start falling.
                        if (currentSegment.count == 0 && !jumping && !falling) {
                            falling = true;
                        } else if (currentSegment.value > 0 && currentSegment.value < 177) {
                            // Values up to 176 carry an item. 170 and 175 sit on the column top,
                            // and any other value is a butterfly whose y is the value itself.
                            int itemType;
                            int itemY;
                            if (currentSegment.value == 170) {
                                itemType = 2;
                                itemY = floorY - itemRects[2][3] + SPRITE_HEIGHT;
                            } else if (currentSegment.value == 175) {
                                itemType = 4;
                                itemY = floorY - itemRects[4][3] + SPRITE_HEIGHT;
                            } else {
                                itemType = 0;
                                itemY = currentSegment.value;
                            }
                            
                            // Centres the item frame on the segment; e.g. a 33-wide segment and a
                            // 13-wide frame give an offset of 10.
                            int itemX = currentSegment.x - cameraX + (spriteData[currentSegment.spriteIndex][0] - itemRects[itemType][2]) / 2;
                            // Box overlap test, with the player taken as 18 pixels wide and
                            // SPRITE_HEIGHT tall.
                            if (playerX + 15 + 3 > itemX && playerX - itemRects[itemType][2] < itemX &&
                                    itemY + itemRects[itemType][3] > playerY && playerY + SPRITE_HEIGHT > itemY) {
                                // Value 170 pays 500 and is then set to 0, so it cannot be taken
                                // twice. Value 175 kills.
                                if (itemType == 2) {
                                    score += 500;
                                    playAlert(AlertType.WARNING);
                                } else if (itemType == 4) {
                                    dying = true;
                                    falling = true;
                                    jumping = false;
                                    playAlert(AlertType.ERROR);
                                } else {
                                    // Adding 1000 lifts a caught butterfly out of the pickup range
                                    // and makes paint() draw frame 6 at its old y (value - 1000).
                                    butterflyCount--;
                                    score += 10;
                                    playAlert(AlertType.INFO);
                                    currentSegment.value += 1000;
                                }
                                if (itemType == 2) currentSegment.value = 0;
                                // Same extra-life rule as on completion, checked after every
                                // pickup.
                                if (score >= bonusStep * SCORE_PER_LIFE) {
                                    if (lives < MAX_LIVES) lives++;
                                    bonusStep++;
                                }
                            }
                        }
                    } else {
                        // Reached when the current segment is deadly. Value 179 kills unless the
                        // player is more than 20 pixels above the floor or seconds / 6 is odd,
                        // which makes seconds 6-11, 18-23 and so on safe. Values 176 to 178 kill a
                        // player at or below the floor.
                        falling = true;
                        jumping = false;
                        dying = true;
                        playAlert(AlertType.ERROR);
                    }

                    // Jump and fall physics
                    if (jumping) {
                        // riseTimer counts rising frames, and the rise lasts while it is below
                        // 14. keyReleased sets it to 11, which leaves at most three slow frames.
                        // keyRepeated resets it to 0, so a held key keeps rising.
                        riseTimer++;
                        // A jump that finds the player below the floor turns into a fall and stops
                        // scrolling.
                        if (playerY > floorY) {
                            jumping = false;
                            falling = true;
                            jumpReleased = false;
                            scrollSpeed = 0;
                            // Fall steps grow with depth, playerY / 15 + 4, so at y 60 the step is
                            // 8 pixels.
                            playerY += playerY / 15 + 4;
                        } else if (riseTimer < 14) {
                            if (jumpReleased) {
                                playerY -= 2;
                            } else {
                                // An unreleased rise moves up playerY / 12 + 4, e.g. 12 pixels at
                                // y 100; after release each step is 2 pixels.
                                playerY -= playerY / 12 + 4;
                            }
                            // Hitting the screen top ends the rise at y 0.
                            if (playerY < 0) {
                                playerY = 0;
                                jumping = false;
                                falling = true;
                                jumpReleased = false;
                            }
                        } else {
                            // The rise is over: one fall step is applied, and the player lands at
                            // once if that step passes the floor.
                            jumpReleased = false;
                            jumping = false;
                            playerY += playerY / 15 + 4;
                            if (playerY > floorY) {
                                playerY = floorY;
                            } else {
                                falling = true;
                            }
                        }
                    } else if (falling) {
                        // A fall reaching SPRITE_HEIGHT above the bottom means no floor caught the
                        // player, so it dies.
                        if (playerY >= height - SPRITE_HEIGHT) {
                            dying = true;
                            playerY += playerY / 15 + 4;
                        } else if (playerY > floorY) {
                            playerY += playerY / 15 + 4;
                        } else {
                            // Lands when the next step would pass the floor, snapping exactly onto
                            // it.
                            playerY += playerY / 15 + 4;
                            if (playerY > floorY) {
                                falling = false;
                                playerY = floorY;
                            }
                        }
                    }

                    // Camera scroll and level end
                    if (scrollSpeed != 0 && screenSegment != null) {
                        // The camera is clamped between 0 and headSegment.x - width, which is the
                        // rightmost segment's x less one screen.
                        cameraX += scrollSpeed;
                        if (cameraX < 0) {
                            cameraX = 0;
                            scrollSpeed = 0;
                        } else if (cameraX > headSegment.x - width) {
                            cameraX = headSegment.x - width;
                            // At the right end the level finishes only with every butterfly caught
                            // and the player grounded. Otherwise scrolling stops there and paint()
                            // shows the reminder box.
                            if (butterflyCount <= 0 && !jumping && !falling) {
                                finished = true;
                                scrollSpeed = 10;
                            } else {
                                scrollSpeed = 0;
                            }
                        }

                        // A grounded, scrolling player follows the floor. Up to 6 pixels below it,
                        // the player snaps onto it. Above it, the player descends one fall step
                        // and starts falling if still above. Deeper than that, the player is
                        // lifted straight to the floor.
                        if (!jumping && !falling) {
                            if (playerY < floorY + 7) {
                                if (playerY >= floorY) {
                                    playerY = floorY;
                                } else {
                                    playerY += playerY / 15 + 4;
                                    if (playerY > floorY) {
                                        playerY = floorY;
                                    } else {
                                        falling = true;
                                    }
                                }
                            } else {
                                playerY = floorY;
                            }
                        }
                    }
                } else if (!roundOver && playerY >= height) {
                    // When the dropping player reaches the screen height, the round ends and a
                    // life is lost unless invincible. The camera position then feeds checkpoint
                    // selection in setupLevel().
                    if (!invincible) lives--;
                    if (maxCameraX < cameraX) maxCameraX = cameraX;
                    roundOver = true;
                    pauseGame();
                    playAlert(AlertType.ALARM);
                } else if (playerY < height) {
                    // Until then the player keeps dropping with the usual fall step.
                    playerY += playerY / 15 + 4;
                }

                // Timer and screen update
                int totalSeconds = ticks / 7;
                // Seven ticks make one timer second; e.g. 500 ticks give 71 seconds, shown as
                // 01:11.
                seconds = totalSeconds % 60;
                minutes = (totalSeconds - seconds) / 60;
                if (screenSegment != null) {
                    repaint();
                    serviceRepaints();
                }
            }
            // Every branch, paused or not, waits here, so the loop never runs faster than one pass
            // per 150 ms.
            throttle(150);
        }
    }

    /**
     * Only stores the number; setupLevel() loads that level's data on the next round.
     */
    public void setLevel(int level) {
        currentLevel = level;
    }

    /**
     * Draws the win screen above level 4, the play view while lives remain, or the lose screen.
     * The play view draws nothing until a visible segment is known.
     */
    public void paint(Graphics graphics) {
        if (currentLevel > 4) {
            frameCounter++;
            textColor = 0xFFFFFF;
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(winImage, width / 2, height / 2, 3);
            // Pads the score with zeros to six digits: 2510 becomes 002510, and scores from 100000
            // up get no zero.
            textBuffer.append(score > 99999 ? "" : "0").append(score > 9999 ? "" : "0").append(score > 999 ? "" : "0")
                      .append(score > 99 ? "" : "0").append(score > 9 ? "" : "0").append(score);
            drawText(graphics, 69, 34, BLACK);
            textBuffer.delete(0, textBuffer.length());
            return;
        }

        if (lives > 0) {
            int screenX, drawY = height;
            int columnX = 0;
            Segment segment = screenSegment;
            textColor = 0xFFFFFF;

            if (segment != null) {
                frameCounter++;
                graphics.drawImage(backgroundImage, width / 2, height / 2, 3);
                textBuffer.append(score > 99999 ? "" : "0").append(score > 9999 ? "" : "0").append(score > 999 ? "" : "0")
                          .append(score > 99 ? "" : "0").append(score > 9 ? "" : "0").append(score);
                drawText(graphics, 0, 0, BLACK);
                textBuffer.delete(0, textBuffer.length());

                textBuffer.append("level ").append(currentLevel > 9 ? "" : "0").append(currentLevel).append(" ");
                drawText(graphics, 92, 0, BLACK);
                textBuffer.delete(0, textBuffer.length());

                // Lives and level print as two digits, e.g. 01 life or 03 lives.
                textBuffer.append(lives > 9 ? "" : "0").append(lives).append(lives == 1 ? " life" : " lives");
                drawText(graphics, 45, 0, BLACK);
                textBuffer.delete(0, textBuffer.length());

                // Black strips back the second HUD row: the butterfly count on the left, and
                // minutes and seconds on the right, with white dots at x 106 forming the colon.
                graphics.setColor(BLACK);
                graphics.fillRect(0, 8, 25, 7);
                graphics.fillRect(92, 8, 28, 7);
                textBuffer.append(butterflyCount > 9 ? "" : "0").append(butterflyCount);
                drawText(graphics, 4, 8, BLACK);
                textBuffer.delete(0, textBuffer.length());

                textBuffer.append(minutes > 9 ? "" : "0").append(minutes);
                drawText(graphics, 97, 8, BLACK);
                textBuffer.delete(0, textBuffer.length());

                textBuffer.append(seconds > 9 ? "" : "0").append(seconds);
                drawText(graphics, 107, 8, BLACK);
                textBuffer.delete(0, textBuffer.length());

                graphics.setColor(0xFFFFFF);
                graphics.fillRect(106, 10, 1, 1);
                graphics.fillRect(106, 12, 1, 1);
                // Anchor 20 is TOP | LEFT, which every clipped sprite draw below also uses.
                graphics.drawImage(iconImage, 15, 8, 20);

                // Walks from the rightmost visible segment leftward and stops at the first one
                // wholly left of the screen.
                while (segment != null) {
                    screenX = segment.x - cameraX;
                    if (screenX + spriteData[segment.spriteIndex][0] < 0) break;

                    // columnX holds the x of the column being drawn. drawY resets to the screen
                    // bottom for each new column, so the pieces of one column stack upward.
                    if (columnX != screenX) {
                        columnX = screenX;
                        drawY = height;
                    }

                    // A segment's pieces stack upward from drawY. Each piece is clipped to its own
                    // rectangle, trimmed at the left screen edge, and segmentImage is shifted by
                    // the piece's source x and y so only that piece shows.
                    if (segment.spriteIndex > 0) {
                        for (int j = 0; j < segment.count; j++) {
                            int spriteIdx = segment.spriteIndex;
                            // Value 178 alternates with the next sprite row every two ticks.
                            if (segment.value == 178 && ticks / 2 % 2 == 0) spriteIdx++;
                            drawY -= spriteData[spriteIdx][1];

                            if (screenX < 0) {
                                graphics.setClip(0, drawY, spriteData[spriteIdx][0] + screenX, spriteData[spriteIdx][1]);
                            } else {
                                graphics.setClip(screenX, drawY, spriteData[spriteIdx][0], spriteData[spriteIdx][1]);
                            }
                            graphics.drawImage(segmentImage, screenX - spriteData[spriteIdx][2], drawY - spriteData[spriteIdx][3], 20);
                        }
                    }

                    // Items sit on the column drawn so far, whose top is now drawY.
                    if (segment.value > 0) {
                        // Two-frame animation that switches every two repaints.
                        int animFrame = frameCounter % 4 > 1 ? 1 : 0;
                        int itemIndex, drawX;

                        if (segment.value == 170) {
                            itemIndex = 2 + animFrame;
                            drawY -= itemRects[2][3];
                            drawX = screenX;
                        } else if (segment.value == 175) {
                            itemIndex = 4 + animFrame;
                            drawY -= itemRects[4][3];
                            drawX = screenX;
                        } else if (segment.value == 176 && frameCounter / 3 % 2 == 0) {
                            itemIndex = 7;
                            drawX = screenX;
                        } else if (segment.value > 1000) {
                            itemIndex = 6;
                            drawX = screenX;
                            // A caught butterfly stays drawn as frame 6 at its old y.
                            drawY = segment.value - 1000;
                        } else {
                            drawX = screenX;
                            // A butterfly value at or beyond the screen height draws no item.
                            if (segment.value < height) {
                                itemIndex = animFrame;
                                drawY = segment.value;
                            } else {
                                itemIndex = -1;
                            }
                        }

                        if (itemIndex > -1) {
                            // Centres the frame on the segment, then clips and draws it like a
                            // piece.
                            drawX += spriteData[segment.spriteIndex][0] / 2 - itemRects[itemIndex][2] / 2;
                            if (drawX < 0) {
                                graphics.setClip(0, drawY, itemRects[itemIndex][2] + drawX, itemRects[itemIndex][3]);
                            } else {
                                graphics.setClip(drawX, drawY, itemRects[itemIndex][2], itemRects[itemIndex][3]);
                            }
                            graphics.drawImage(keyImage, drawX - itemRects[itemIndex][0], drawY - itemRects[itemIndex][1], 20);
                        } else if (segment.value == 179 && seconds / 6 % 2 == 0) {
                            // During the deadly windows of value 179 (seconds / 6 even), one of
                            // the last two sprite rows alternates every two repaints, centred
                            // vertically on the column top.
                            int barIdx = frameCounter / 2 % 2 + 1;
                            int spriteNo = spriteData.length - barIdx;
                            drawY -= spriteData[spriteNo][1] / 2;
                            graphics.setClip(screenX, drawY, spriteData[spriteNo][0], spriteData[spriteNo][1]);
                            graphics.drawImage(segmentImage, screenX - spriteData[spriteNo][2], drawY - spriteData[spriteNo][3], 20);
                        }
                    }
                    segment = segment.next;
                }

                int poseIndex;
                if (finished) {
                    // While finished, paint() itself moves the player through a hop keyed by
                    // hopStep, so the hop advances once per repaint. E.g. steps 0 to 3 raise the
                    // player by 6, 5, 4 and 3 pixels.
                    if (hopStep < 0) {
                        hopStep = 0;
                        jumping = true;
                    } else if (hopStep < 4) {
                        playerY -= 6 - hopStep;
                    } else if (hopStep < 8) {
                        playerY += hopStep - 2;
                    } else if (hopStep < 16) {
                        playerY -= 18 - hopStep;
                    } else if (hopStep < 24) {
                        playerY += hopStep - 18;
                    } else {
                        playerY -= 38 - hopStep;
                    }
                    hopStep++;
                    // The finish pose alternates 6 and 7.
                    poseIndex = frameCounter % 2;
                    poseIndex += 6;
                } else if (!jumping && !falling) {
                    // Walking cycles poses 0, 1, 2, 1, and moving left shifts them to 3, 4, 5, 4.
                    // Standing uses 10 or 11 by facing.
                    poseIndex = frameCounter % 4;
                    if (poseIndex == 3) {
                        poseIndex = 1;
                    }
                    if (scrollSpeed < 0) {
                        poseIndex += 3;
                    } else if (scrollSpeed == 0) {
                        poseIndex = facingRight ? 10 : 11;
                    }
                } else {
                    // Airborne poses alternate 6-7 facing right and 8-9 facing left.
                    poseIndex = frameCounter % 2;
                    poseIndex = facingRight ? poseIndex + 6 : poseIndex + 8;
                }

                // The clip exposes only the pose's strip. E.g. pose 2 clips from playerX - 4 for
                // 20 pixels and draws playerImage 34 further left, so its strip at x 34 lands in
                // the clip.
                graphics.setClip(playerX - POSE_CLIP[poseIndex][0], playerY, POSE_CLIP[poseIndex][1], SPRITE_HEIGHT);
                graphics.drawImage(playerImage, playerX - POSE_CLIP[poseIndex][0] - POSE_OFFSETS[poseIndex], playerY, 20);

                // Resets the clip so the boxes and text below are not cut by the last sprite clip.
                graphics.setClip(0, 0, width, height);
                // Overlay choices: a level-complete box with the speed bonus, a death prompt, or a
                // reminder when the right end is reached with butterflies left.
                if (roundOver) {
                    if (finished) {
                        graphics.setColor(BLACK);
                        graphics.fillRect(25, 45, 71, 40);
                        graphics.drawLine(26, 44, 96, 44);
                        graphics.drawLine(24, 46, 24, 85);
                        graphics.drawLine(96, 45, 96, 83);
                        graphics.drawLine(25, 85, 94, 85);
                        graphics.setColor(0x6464FF);
                        graphics.fillRect(27, 45, 69, 3);
                        graphics.drawLine(25, 47, 25, 81);
                        graphics.drawLine(26, 46, 26, 47);
                        graphics.fillRect(25, 82, 69, 3);
                        graphics.drawLine(94, 82, 94, 83);
                        graphics.drawLine(95, 48, 95, 82);

                        textBuffer.append("level ").append(currentLevel > 9 ? "" : "0").append(currentLevel).append(" complete");
                        drawText(graphics, 30, 51, BLACK);
                        textBuffer.delete(0, textBuffer.length());

                        textBuffer.append("please press 'play'");
                        drawText(graphics, 29, 65, BLACK);
                        textBuffer.delete(0, textBuffer.length());

                        textBuffer.append("to continue");
                        drawText(graphics, 40, 72, BLACK);
                        textBuffer.delete(0, textBuffer.length());

                        // A zero bonus prints as 000; 100 and 1000 print unchanged.
                        textBuffer.append("speed bonus: ").append(speedBonus > 0 ? "" : "00").append(speedBonus);
                        drawText(graphics, 31, 58, BLACK);
                        textBuffer.delete(0, textBuffer.length());
                    } else {
                        graphics.setColor(BLACK);
                        graphics.fillRect(25, 52, 71, 26);
                        graphics.drawLine(26, 51, 96, 51);
                        graphics.drawLine(24, 53, 24, 78);
                        graphics.drawLine(96, 52, 96, 76);
                        graphics.drawLine(25, 78, 94, 78);
                        graphics.setColor(0x6464FF);
                        graphics.fillRect(27, 52, 69, 3);
                        graphics.drawLine(25, 54, 25, 74);
                        graphics.drawLine(26, 53, 26, 54);
                        graphics.fillRect(25, 75, 69, 3);
                        graphics.drawLine(94, 75, 94, 76);
                        graphics.drawLine(95, 55, 95, 75);

                        textBuffer.append("please press 'play'");
                        drawText(graphics, 29, 58, BLACK);
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("to continue");
                        drawText(graphics, 40, 65, BLACK);
                        textBuffer.delete(0, textBuffer.length());
                    }
                } else if (butterflyCount > 0 && cameraX >= headSegment.x - width) {
                    graphics.setColor(BLACK);
                    graphics.fillRect(25, 45, 72, 33);
                    graphics.drawLine(26, 44, 97, 44);
                    graphics.drawLine(24, 46, 24, 78);
                    graphics.drawLine(97, 45, 97, 76);
                    graphics.drawLine(25, 78, 95, 78);
                    graphics.setColor(0x6464FF);
                    graphics.fillRect(27, 45, 70, 3);
                    graphics.drawLine(25, 47, 25, 74);
                    graphics.drawLine(26, 46, 26, 47);
                    graphics.fillRect(25, 75, 70, 3);
                    graphics.drawLine(95, 75, 95, 76);
                    graphics.drawLine(96, 48, 96, 75);

                    textBuffer.append("catch all 20");
                    drawText(graphics, 39, 51, BLACK);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("butterflies before");
                    drawText(graphics, 29, 58, BLACK);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("advancing");
                    drawText(graphics, 43, 65, BLACK);
                    textBuffer.delete(0, textBuffer.length());
                }
            }
        } else {
            // Lose screen: glyph bodies in black, with the score's boxes in a light purple.
            frameCounter++;
            textColor = BLACK;
            graphics.drawImage(loseImage, width / 2, height / 2, 3);
            textBuffer.append(score > 99999 ? "" : "0").append(score > 9999 ? "" : "0").append(score > 999 ? "" : "0")
                      .append(score > 99 ? "" : "0").append(score > 9 ? "" : "0").append(score);
            drawText(graphics, 68, 28, 0xA59FCD);
            textBuffer.delete(0, textBuffer.length());
        }
    }

    public int getScore() {
        return score;
    }

    public int getLevel() {
        return currentLevel;
    }

    /**
     * Cheat digits are checked first, then the key is handled as '#' or as movement. Movement keys
     * act only while grounded and not dying.
     */
    protected void keyPressed(int keyCode) {
        int digit;
        // After '#', one of the cheat codes is expected as digits.
        if (cheatArmed) {
            // keyCode - KEY_NUM0 turns KEY_NUM0..KEY_NUM9 into 0-9.
            digit = keyCode - KEY_NUM0;
            // A code in progress must match digit by digit; a wrong digit abandons it and disarms,
            // so '#' must be pressed again.
            if (cheatStepOne > 0) {
                if (digit == CHEAT_CODE_ONE[cheatStepOne]) {
                    cheatStepOne++;
                    if (cheatStepOne == CHEAT_CODE_ONE.length) {
                        invincible = true;
                        cheatStepOne = 0;
                        cheatArmed = false;
                    }
                } else {
                    cheatStepOne = 0;
                    cheatArmed = false;
                }
            } else if (cheatStepTwo > 0) {
                if (digit == CHEAT_CODE_TWO[cheatStepTwo]) {
                    cheatStepTwo++;
                    if (cheatStepTwo == CHEAT_CODE_TWO.length) {
                        finished = true;
                        roundOver = true;
                        // Finishing this way goes straight to the end of the round, with no finish
                        // walk or completion bonus; on level 4 it moves to the win screen.
                        if (currentLevel == 4) currentLevel = 5;
                        pauseGame();
                        cheatStepTwo = 0;
                        cheatArmed = false;
                    }
                } else {
                    cheatStepTwo = 0;
                    cheatArmed = false;
                }
            } else {
                // The first digit picks a code by its first element; any other digit disarms.
                if (digit == CHEAT_CODE_TWO[0]) {
                    cheatStepTwo++;
                } else if (digit == CHEAT_CODE_ONE[0]) {
                    cheatStepOne++;
                } else {
                    cheatArmed = false;
                }
            }
        }

        int gameAction = getGameAction(keyCode);
        // '#' arms cheat entry and does not move the player.
        if (keyCode == KEY_POUND) {
            cheatArmed = true;
        } else if (!falling && !jumping && !dying) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                // Speed moves in steps of 5 within -5 to 5, so pressing the opposite direction
                // while moving stops the player rather than reversing. Facing changes only when
                // the result is nonzero.
                scrollSpeed -= 5;
                if (scrollSpeed < -5) {
                    scrollSpeed = -5;
                } else if (scrollSpeed < 0) {
                    facingRight = false;
                }
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                scrollSpeed += 5;
                if (scrollSpeed > 5) {
                    scrollSpeed = 5;
                } else if (scrollSpeed > 0) {
                    facingRight = true;
                }
            } else if (gameAction == UP || keyCode == KEY_NUM2) {
                // Starts a jump from the ground; run() performs the rise.
                jumping = true;
                riseTimer = 0;
                jumpStartY = playerY;
            }
        }
    }

    /**
     * Only a release during an unreleased rise shortens it.
     */
    protected void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            if (jumping && !jumpReleased) {
                riseTimer = 11;
                jumpReleased = true;
            }
        }
    }

    /**
     * Auto-repeat of UP keeps a rise going, or starts a new one when not falling. Auto-repeat of
     * left or right applies the same 5-pixel speed rule as keyPressed, also only on the ground.
     */
    protected void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == UP || keyCode == KEY_NUM2) {
            if (jumping && !jumpReleased) {
                riseTimer = 0;
            } else if (!falling) {
                riseTimer = 0;
                jumping = true;
                jumpStartY = playerY;
            }
        } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
            if (!jumping && !falling) {
                scrollSpeed -= 5;
                if (scrollSpeed < -5) {
                    scrollSpeed = -5;
                } else if (scrollSpeed < 0) {
                    facingRight = false;
                }
            }
        } else if ((gameAction == RIGHT || keyCode == KEY_NUM6) && !jumping && !falling) {
            scrollSpeed += 5;
            if (scrollSpeed > 5) {
                scrollSpeed = 5;
            } else if (scrollSpeed > 0) {
                facingRight = true;
            }
        }
    }

    /**
     * Draws textBuffer at x, y in a pixel font. color fills each glyph's box and marks its listed
     * pixels, and textColor fills the glyph body. Space, '.', the apostrophe and ':' are drawn
     * directly, and any other character is mapped into FONT.
     */
    private void drawText(Graphics graphics, int x, int y, int color) {
        int charVal, border = 1;

        for (int i = 0; i < textBuffer.length(); i++) {
            if (textBuffer.charAt(i) == ' ') {
                graphics.setColor(color);
                graphics.fillRect(x, y, 3, 7);
                x += 3;
            } else if (textBuffer.charAt(i) == '.') {
                graphics.setColor(color);
                graphics.fillRect(x, y, 3, 7);
                graphics.setColor(textColor);
                graphics.drawLine(x + 1, y + 5, x + 1, y + 5);
            } else if (textBuffer.charAt(i) == '\'') {
                graphics.setColor(color);
                graphics.fillRect(x, y, 2, 7);
                graphics.setColor(textColor);
                graphics.drawLine(x + 1, y + 1, x + 1, y + 2);
                x += 2;
            } else if (textBuffer.charAt(i) == ':') {
                graphics.setColor(color);
                graphics.fillRect(x, y, 2, 7);
                graphics.setColor(textColor);
                graphics.drawLine(x + 1, y + 2, x + 2, y + 2);
                graphics.drawLine(x + 1, y + 4, x + 2, y + 4);
                x += 2;
            } else {
                // Digits map to rows 0-9. E.g. 'a' gives 97 - 48 = 49, which exceeds the table
                // size, so 49 - 39 = 10.
                charVal = textBuffer.charAt(i) - 48;
                if (charVal > FONT.length) {
                    charVal -= 39;
                } else if (charVal > 9) {
                    charVal -= 6;
                }

                graphics.setColor(color);
                // The box is one pixel wider than the glyph on each side. The next glyph starts
                // width + 1 later, so neighbouring borders share a column.
                graphics.fillRect(x, y, FONT[charVal][0] + 2 * border, FONT[charVal][1] + 2 * border);
                graphics.setColor(textColor);
                graphics.fillRect(x + border, y + border, FONT[charVal][0], FONT[charVal][1]);
                graphics.setColor(color);

                // Pairs after the first two entries are pixel offsets inside the glyph, drawn in
                // the box color.
                for (int p = 2; p < FONT[charVal].length; p += 2) {
                    int px = FONT[charVal][p] + border + x;
                    int py = FONT[charVal][p + 1] + border + y;
                    graphics.drawLine(px, py, px, py);
                }

                x += FONT[charVal][0] + border;
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == playCommand) {
            // PLAY after a finished level below 4 stops this loop and passes the level number to
            // bunny.selectLevel. At level 4 and above it raises currentLevel and repaints, which
            // shows the win screen.
            if (finished) {
                if (currentLevel < 4) {
                    running = false;
                    bunny.selectLevel(currentLevel);
                } else {
                    currentLevel++;
                    repaint();
                }
            } else if (roundOver) {
                // PLAY after a death starts the next round: from a checkpoint with lives left, or
                // as a new game on the same level after the last life.
                setupLevel();
            } else {
                // PLAY after a plain pause just resumes.
                paused = false;
            }
            removeCommand(playCommand);
            addCommand(pauseCommand);
        } else if (command == pauseCommand) {
            pauseGame();
        } else if (command == exitCommand) {
            // EXIT stops the loop, and loadedLevel -1 makes the next setupLevel() rebuild the
            // level data even for the same level number.
            paused = true;
            running = false;
            loadedLevel = -1;
            repaint();
            serviceRepaints();
            bunny.showMenu();
        }
    }

    /**
     * One stack of pieces at a level x: count copies of spriteData[spriteIndex] drawn upward, plus
     * a value code. A value of 0 or less carries no item.
     */
    public class Segment {
        public int x, count, unusedNew, unusedTry, spriteIndex, value;
        public Segment next = null;

        public Segment() {
        }

        /**
         * Argument order differs from field order: sprite index first, then x, count, next link
         * and value.
         */
        public Segment(int spriteIdx, int posX, int count, Segment next, int value) {
            this.next = next;
            this.x = posX;
            this.count = count;
            this.spriteIndex = spriteIdx;
            this.value = value;
        }
    }
}
