/*
 * Runs the game screen. A Timer started in showNotify schedules a PlayTickTask every 100 ms;
 * moveObjects advances one step, spawning objects at the left or right edge, moving them to the
 * centre and dropping them. An object is caught only if the player steers toward the side it
 * entered from while it is in the catch band; otherwise it costs a life on reaching the ground.
 * Key and pointer handlers only set steerDirection, which moveObjects tests and paint uses to pick
 * the tree image. Catches raise the score and, in doubling steps, the speed and the number of
 * objects; at zero lives the round is cleared and the result screen shown.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PlayCanvas extends Canvas implements CommandListener {

    private Timer timer;
    private Random random = new Random();
    private int centerX = getWidth() / 2;
    private int centerY = getHeight() / 2;
    /**
     * -1 steering left, 1 right, 0 neither; the catch test in moveObjects compares it with the
     * side an object entered from.
     */
    private int steerDirection = 0;
    /**
     * steerLeft and steerRight record which side is still held, so letting go of one key falls
     * back to the other key.
     */
    private int steerLeft = 0;
    private int steerRight = 0;
    private int[] slotActive;
    /**
     * Spawn state is static and outlives a round: the game-over branch of moveObjects sets
     * spawnBudget back to 1, fallSpeed to 3 and clears every slot.
     */
    private static int slotCount = 5;
    private static int spawnThreshold = 40;
    private static int spawnCounter = 5;
    /**
     * Starts at 1, so a round begins with one object at a time; speed-ups add more.
     */
    private static int spawnBudget = 1;
    private static int fallSpeed = 3;
    /**
     * Per slot: [0] side of entry (0 left, 1 right), [1] x and [2] y of the bottom-centre anchor.
     */
    private static int[][] slotPositions = new int[slotCount][3];
    private int slotIndex;
    private int figureFrame;
    /**
     * levelGifts counts catches toward the next fallSpeed rise, speedGifts toward the next extra
     * object, and speedLevel counts extra objects granted (at most 5).
     */
    private int levelGifts;
    private int speedGifts;
    private int speedLevel;
    private boolean paused;
    /**
     * Static so ResultCanvas can show the score and reset these for a new round; levelSize and
     * speedUpSize double each time they are reached.
     */
    static int giftCount = 0;
    static int lives = 5;
    static int levelSize = 20;
    static int speedUpSize = 5;
    private Command quitCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Joonistus midlet;
    // Images
    static Image treeCentreImage = null;
    private static Image treeRightImage = null;
    static Image treeLeftImage = null;
    static Image kinkImage = null;
    static Image kinkKatkiImage = null;
    static Image leftFigureImage1 = null;
    static Image leftFigureImage2 = null;
    static Image rightFigureImage1 = null;
    static Image rightFigureImage2 = null;

    public PlayCanvas(final Joonistus midlet) {
        slotActive = new int[]{0, 0, 0, 0, 0};
        figureFrame = 0;
        levelGifts = 0;
        speedGifts = 0;
        speedLevel = 0;
        this.midlet = midlet;

        quitCommand = new Command("Çıkış", Command.EXIT, 1);
        pauseCommand = new Command("Durdur", Command.ITEM, 1);
        resumeCommand = new Command("Devam et", Command.ITEM, 1);
        addCommand(quitCommand);
        addCommand(pauseCommand);
        setCommandListener(this);
        // An IOException skips the remaining loads, leaving those images null.
        try {
            treeCentreImage = Image.createImage("/t.k.png");
            treeRightImage = Image.createImage("/t.p.png");
            treeLeftImage = Image.createImage("/t.v.png");
            kinkImage = Image.createImage("/kink.png");
            kinkKatkiImage = Image.createImage("/kink_katki.png");
            leftFigureImage1 = Image.createImage("/l.v.1.png");
            leftFigureImage2 = Image.createImage("/l.v.2.png");
            rightFigureImage1 = Image.createImage("/l.p.1.png");
            rightFigureImage2 = Image.createImage("/l.p.2.png");
        } catch (IOException e) {
            System.err.println("Unable to locate or read .png file");
        }
    }

    protected final void paint(final Graphics g) {
        g.setColor(255, 250, 250);
        g.setStrokeStyle(Graphics.DOTTED);
        // Uses the background scaled by IntroCanvas, so an IntroCanvas must have been built before
        // the first paint.
        g.drawImage(IntroCanvas.backgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        // Swaps between the two frames of the figures on each repaint, which animates them.
        if (figureFrame == 0) {
            figureFrame = 1;
            g.drawImage(PlayCanvas.leftFigureImage1, centerX - 40, centerY - 10, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(PlayCanvas.rightFigureImage1, centerX + 40, centerY - 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(PlayCanvas.leftFigureImage2, centerX - 40, centerY - 10, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(PlayCanvas.rightFigureImage2, centerX + 40, centerY - 10, Graphics.TOP | Graphics.LEFT);
            figureFrame = 0;
        }
        // Local indexes: the timer thread moves the field slotIndex while this paints.
        for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            if (slotActive[slotIndex] == 1) {
                g.drawImage(kinkImage, slotPositions[slotIndex][1], slotPositions[slotIndex][2], Graphics.BOTTOM | Graphics.HCENTER);
            }
            // An idle slot whose last y reached the ground line centerY + 85 shows kinkKatkiImage
            // where it landed.
            if (slotActive[slotIndex] == 0 && slotPositions[slotIndex][2] >= centerY + 85) {
                g.drawImage(kinkKatkiImage, slotPositions[slotIndex][1], slotPositions[slotIndex][2], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The tree image follows steerDirection; if the matching image is null nothing is drawn.
        if (treeCentreImage != null && steerDirection == 0) {
            g.drawImage(treeCentreImage, centerX, centerY + 80, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (treeRightImage != null && steerDirection == 1) {
            g.drawImage(treeRightImage, centerX, centerY + 80, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (treeLeftImage != null && steerDirection == -1) {
            g.drawImage(treeLeftImage, centerX, centerY + 80, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // One kinkImage per remaining life, 20 px apart from x = 20.
        int x = 20;
        for (int slotIndex = 0; slotIndex < lives; slotIndex++) {
            g.drawImage(kinkImage, x, 30, Graphics.BOTTOM | Graphics.HCENTER);
            x += 20;
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("Hediye: " + giftCount, 14, 36, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A press sets the direction and marks that side held; when both keys are down the later press
     * wins.
     */
    protected final void keyPressed(final int keyCode) {
        if (getGameAction(keyCode) == LEFT) {
            steerDirection = -1;
            steerLeft = 1;
        }
        if (getGameAction(keyCode) == RIGHT) {
            steerDirection = 1;
            steerRight = 1;
        }
    }

    protected final void keyReleased(final int keyCode) {
        if (getGameAction(keyCode) == LEFT) {
            if (steerRight == 1) {
                steerDirection = 1;
            } else {
                steerDirection = 0;
            }
            steerLeft = 0;
        }
        // Example: hold Left, then Right (direction 1), release Right: steerLeft is still 1, so
        // the direction returns to -1.
        if (getGameAction(keyCode) == RIGHT) {
            if (steerLeft == 1) {
                steerDirection = -1;
            } else {
                steerDirection = 0;
            }
            steerRight = 0;
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        // A touch exactly at centerX passes both tests and ends as steering right with both sides
        // marked held.
        if (x <= centerX) {
            steerDirection = -1;
            steerLeft = 1;
        }
        if (x >= centerX) {
            steerDirection = 1;
            steerRight = 1;
        }
    }

    protected final void pointerDragged(final int x, final int y) {
        // Dragging across the centre can leave both sides marked held until pointerReleased clears
        // them.
        if (x <= centerX) {
            steerDirection = -1;
            steerLeft = 1;
        }
        if (x >= centerX) {
            steerDirection = 1;
            steerRight = 1;
        }
    }

    public final void pointerReleased(final int x, final int y) {
        // Lifting the pointer clears both sides at once, unlike a key release.
        steerDirection = 0;
        steerLeft = 0;
        steerRight = 0;
        repaint();
    }

    public final void showNotify() {
        // A paused game stays paused when the system shows the canvas again.
        if (paused) {
            return;
        }
        // A cancelled Timer cannot be reused, so a new one is made; first tick after 500 ms, then
        // every 100 ms.
        timer = new Timer();
        PlayTickTask tick = new PlayTickTask(this);
        timer.schedule(tick, 500, 100);
    }

    public final void hideNotify() {
        // Also runs when moveObjects switches to the result screen, so the ticks stop there.
        timer.cancel();
    }

    /**
     * One game step: maybe spawn, then move, catch or drop each active object, then request a
     * repaint.
     */
    final void moveObjects() {
        // Same spawn rule as the intro: only the first idle slot is tried per step, spawnCounter
        // gains fallSpeed per slot visited, and a spawn needs the counter at 40 or more plus a
        // coin flip. With fallSpeed 3 and all slots idle that takes 14 steps from 0 (3 × 14 = 42).
        if (spawnBudget != 0) {
            for (slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                spawnCounter += fallSpeed;
                if (slotActive[slotIndex] == 0) {
                    if (random.nextInt(2) == 1 && spawnCounter >= spawnThreshold) {
                        if (random.nextInt(2) == 0) {
                            slotPositions[slotIndex][0] = 0;
                            slotPositions[slotIndex][1] = -20;
                            slotPositions[slotIndex][2] = centerY - 5;
                        } else {
                            slotPositions[slotIndex][0] = 1;
                            slotPositions[slotIndex][1] = this.getWidth() + 20;
                            slotPositions[slotIndex][2] = centerY - 5;
                        }
                        slotActive[slotIndex] = 1;
                        spawnBudget--;
                        spawnCounter = 0;
                    }
                    break;
                }
            }
        }
        for (slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            if (slotActive[slotIndex] == 1) {
                // Inside the 90 px window the object only drops, 15 px a step, from centerY - 5 to
                // + 10, + 25, + 40, + 55, + 70, + 85; + 40 is the only step in the 30 to 40 band,
                // so the matching steer must be held on that one step.
                if (slotPositions[slotIndex][1] >= getWidth() / 2 - 45 && slotPositions[slotIndex][1] <= getWidth() / 2 + 45) {
                    slotPositions[slotIndex][2] = slotPositions[slotIndex][2] + 15;
                    // In the band and steering toward the entry side: an object from the left (0)
                    // needs -1, one from the right (1) needs 1.
                    if (slotPositions[slotIndex][2] >= centerY + 30 && slotPositions[slotIndex][2] <= centerY + 40 && slotPositions[slotIndex][0] == 0 && steerDirection == -1 ||
                            slotPositions[slotIndex][2] >= centerY + 30 && slotPositions[slotIndex][2] <= centerY + 40 && slotPositions[slotIndex][0] == 1 && steerDirection == 1) {
                        slotActive[slotIndex] = 0;
                        spawnBudget++;
                        giftCount++;
                        levelGifts++;
                        speedGifts++;
                        // fallSpeed rises by one at 20 catches, then after 40 more and 80 more
                        // (totals 20, 60, 140), since levelSize doubles and levelGifts restarts.
                        if (levelGifts == levelSize) {
                            levelGifts = 0;
                            levelSize <<= 1;
                            fallSpeed++;
                        }
                        // One more object may move at once after 5 catches, then after 10, 20, 40
                        // and 80 more (totals 5, 15, 35, 75, 155); the speedLevel test stops it
                        // after five raises.
                        if (speedGifts == speedUpSize && speedLevel <= 4) {
                            speedGifts = 0;
                            speedUpSize <<= 1;
                            speedLevel++;
                            spawnBudget++;
                        }
                    } else if (slotPositions[slotIndex][2] >= centerY + 85) {
                        // Reaching the ground line returns the slot and costs a life; the gift
                        // count is kept.
                        slotActive[slotIndex] = 0;
                        spawnBudget++;
                        lives--;
                        // Game over: clears steering, counters and every slot, resets spawn speed
                        // and budget, and shows ResultCanvas; lives and giftCount are left for
                        // ResultCanvas, which resets them.
                        if (lives <= 0) {
                            steerDirection = 0;
                            steerLeft = 0;
                            steerRight = 0;
                            levelGifts = 0;
                            speedGifts = 0;
                            speedLevel = 0;
                            spawnBudget = 1;
                            centerX = getWidth() / 2;
                            centerY = getHeight() / 2;
                            // This loop reuses the slotIndex field and leaves it at slotCount, so
                            // the enclosing loop ends after this slot; the rest were just cleared.
                            for (slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                                slotPositions[slotIndex][0] = 0;
                                slotPositions[slotIndex][1] = 0;
                                slotPositions[slotIndex][2] = 0;
                                slotActive[slotIndex] = 0;
                                fallSpeed = 3;
                            }
                            midlet.display.setCurrent(midlet.theend);
                        }
                    }
                } else if (slotPositions[slotIndex][0] == 0) {
                    slotPositions[slotIndex][1] = slotPositions[slotIndex][1] + fallSpeed;
                } else {
                    slotPositions[slotIndex][1] = slotPositions[slotIndex][1] - fallSpeed;
                }
            }
        }
        repaint();
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == quitCommand) {
            midlet.exitMIDlet();
        }
        // Pausing swaps the command and cancels the timer; paused makes a later showNotify keep
        // the game stopped.
        if (c == pauseCommand) {
            removeCommand(pauseCommand);
            addCommand(resumeCommand);
            paused = true;
            if (timer != null) {
                timer.cancel();
            }
        }
        if (c == resumeCommand) {
            removeCommand(resumeCommand);
            addCommand(pauseCommand);
            // paused must be cleared before showNotify, or it would return without starting a new
            // timer.
            paused = false;
            showNotify();
        }
    }
}
