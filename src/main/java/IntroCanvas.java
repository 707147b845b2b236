/*
 * Plays a timed intro scene before the game. A java.util.Timer, started in showNotify and stopped
 * in hideNotify, calls updateScene every 100 ms on its own thread; updateScene advances sceneTick,
 * spawns and moves objects, slides the tree, then requests a repaint. paint decides what to draw
 * from sceneTick, the slot arrays and the tree position alone. Until storyEnd only text over a
 * second background is shown; after it the figures appear with objects that are caught without
 * input, then lahvatusImage bursts from accidentStart, and from crashStart a sliding
 * treeCentreImage followed by treeLeftImage and closing text. Fire, a tap or the start command
 * hand over to the play canvas.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas implements CommandListener {
    private Joonistus midlet;
    private Timer timer;
    private Random random = new Random();
    private Image lahvatusImage = null;
    private Image masinImage = null;
    private Image introBackgroundImage = null;
    private Image katkiImage = null;
    private Command exitCommand;
    private Command startCommand;
    /**
     * Static so that PlayCanvas and ResultCanvas draw the same scaled background; it is assigned
     * in this class's constructor and is null before that.
     */
    static Image backgroundImage = null;
    /**
     * Taken once at construction, so later size changes of the canvas are not picked up.
     */
    private int centerX = getWidth() / 2;
    private int centerY = getHeight() / 2;
    private int figureFrame = 0;
    private int slotIndex;
    private int slotCount = 5;
    /**
     * spawnCounter must reach this before a new object may appear; the spawn loop adds fallSpeed
     * to the counter for each slot it visits.
     */
    private int spawnThreshold = 40;
    /**
     * Number of objects that may still start: a spawn takes one and each object that stops gives
     * one back, so here at most 5 move at once.
     */
    private int spawnBudget = 5;
    /**
     * Sideways pixels per tick for objects outside the catch window, and also the step added to
     * spawnCounter.
     */
    private int fallSpeed = 8;
    /**
     * Per slot: [0] the side it entered from (0 left, 1 right), [1] x and [2] y of its
     * bottom-centre anchor.
     */
    private int[][] slotPositions = new int[slotCount][3];
    /**
     * 1 while the object in that slot moves, 0 when the slot is idle; an idle slot keeps its last
     * position, which paint reads to decide on kinkKatkiImage.
     */
    private int[] slotActive = new int[]{0, 0, 0, 0, 0};
    private int spawnCounter = 5;
    private int hitCount = 0;
    private int missCount = 0;
    /**
     * Timer ticks since the intro (re)started, 100 ms each; storyEnd, accidentStart and crashStart
     * are marks in this count, so the opening text lasts about 4 s.
     */
    private int sceneTick = 0;
    private int storyEnd = 40;
    private int accidentStart = 100;
    private int crashStart = 120;
    /**
     * Top-left of the tree image, starting at the bottom-right corner of the canvas; updateScene
     * slides it up and left during the crash phase.
     */
    private int treeX = getWidth();
    private int treeY = getHeight();
    private final Command moreCommand;

    public IntroCanvas(Joonistus midlet) {
        this.midlet = midlet;
        exitCommand = new Command("Çıkış", Command.EXIT, 1);
        startCommand = new Command("Başla", Command.ITEM, 1);
        moreCommand = new Command("Daha Fazlası", Command.ITEM, 1);
        addCommand(exitCommand);
        addCommand(startCommand);
        addCommand(moreCommand);
        setCommandListener(this);
        // One IOException skips the remaining loads, so those images stay null.
        try {
            lahvatusImage = Image.createImage("/Lahvatus.png");
            masinImage = Image.createImage("/Masin.png");
            katkiImage = Image.createImage("/Katki.png");
            backgroundImage = Image.createImage("/taust.png");
            // Scaled to a square of side getHeight(); on a portrait screen it is wider than the
            // canvas and its sides are cut off when drawn centred.
            backgroundImage = midlet.resizeImage3(backgroundImage, getHeight(), getHeight());
            introBackgroundImage = Image.createImage("/Taust2.png");
            introBackgroundImage = midlet.resizeImage3(introBackgroundImage, getHeight(), getHeight());
        } catch (IOException ex) {
            System.err.println("Unable to locate or read .png file" + ex);
        }
    }

    /**
     * Draws one frame chosen by sceneTick; apart from flipping figureFrame on every call, which
     * animates the figures at the repaint rate, it changes no state.
     */
    protected final void paint(final Graphics g) {
        g.setColor(255, 250, 250);
        g.setStrokeStyle(Graphics.DOTTED);
        // Up to and including storyEnd only the opening text is shown; the return skips the rest
        // of the scene.
        if (sceneTick <= storyEnd) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawImage(introBackgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            g.drawString("Ormanların ve dağların arkasında,", 10, 10, Graphics.LEFT | Graphics.TOP);
            g.drawString("yüksek karların arasında,", 10, 30, Graphics.LEFT | Graphics.TOP);
            g.drawString("Hediye dükkanı.", 10, 50, Graphics.LEFT | Graphics.TOP);
            return;
        }
        g.drawImage(backgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        if (figureFrame == 0) {
            figureFrame = 1;
            g.drawImage(PlayCanvas.leftFigureImage1, centerX - 35, centerY - 10, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(PlayCanvas.rightFigureImage1, centerX + 35, centerY - 10, Graphics.TOP | Graphics.LEFT);
            // masinImage is shown up to tick 104 (accidentStart + 4), katkiImage from then on.
            if (sceneTick <= accidentStart + 4) {
                g.drawImage(masinImage, centerX, centerY + 80, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(katkiImage, centerX, centerY + 80, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            g.drawImage(PlayCanvas.leftFigureImage2, centerX - 35, centerY - 10, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(PlayCanvas.rightFigureImage2, centerX + 35, centerY - 10, Graphics.TOP | Graphics.LEFT);
            if (sceneTick <= accidentStart + 4) {
                // Drawn 2 px right and 2 px higher than in the other frame, so it jitters as the
                // frames alternate.
                g.drawImage(masinImage, centerX + 2, centerY + 78, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(katkiImage, centerX + 2, centerY + 78, Graphics.VCENTER | Graphics.HCENTER);
            }
            figureFrame = 0;
        }
        // A local index: the timer thread moves the field slotIndex while this paints.
        for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            if (slotActive[slotIndex] == 1) {
                g.drawImage(PlayCanvas.kinkImage, slotPositions[slotIndex][1], slotPositions[slotIndex][2], Graphics.BOTTOM | Graphics.HCENTER);
            }
            // An idle slot whose last y reached the ground line centerY + 102 shows kinkKatkiImage
            // there; caught objects stop at centerY + 40 and are not drawn.
            if (slotActive[slotIndex] == 0 && slotPositions[slotIndex][2] >= centerY + 102) {
                g.drawImage(PlayCanvas.kinkKatkiImage, slotPositions[slotIndex][1], slotPositions[slotIndex][2], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // Ticks 40 to 90 show the first line and 90 to 140 the second; at tick 90 both tests hold
        // and the first branch wins.
        if (sceneTick >= storyEnd && sceneTick <= accidentStart - 10) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString("Hediyelik Eşya Dükkanı ...", 10, 10, Graphics.LEFT | Graphics.TOP);
        } else if (sceneTick >= accidentStart - 10 && sceneTick <= crashStart + 20) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString("    Ama aniden ...", 10, 30, Graphics.LEFT | Graphics.TOP);
        }
        // Three bursts start two ticks apart (ticks 100, 102 and 104), each shown for five ticks
        // at a different offset from the centre.
        if (sceneTick >= accidentStart && sceneTick <= accidentStart + 4) {
            g.drawImage(lahvatusImage, centerX, centerY + 30, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (sceneTick >= accidentStart + 2 && sceneTick <= accidentStart + 6) {
            g.drawImage(lahvatusImage, centerX - 30, centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (sceneTick >= accidentStart + 4 && sceneTick <= accidentStart + 8) {
            g.drawImage(lahvatusImage, centerX + 30, centerY + 40, Graphics.VCENTER | Graphics.HCENTER);
        }
        // From tick 120 to 140 the moving treeCentreImage is drawn; after tick 140 treeLeftImage
        // and the closing text stay until the intro is left. At tick 140 the first branch wins.
        if (sceneTick >= crashStart && sceneTick <= crashStart + 20) {
            g.drawImage(PlayCanvas.treeCentreImage, treeX, treeY, Graphics.TOP | Graphics.LEFT);
        } else if (sceneTick >= crashStart + 20) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawImage(PlayCanvas.treeLeftImage, treeX, treeY, Graphics.TOP | Graphics.LEFT);
            g.drawString("Bir kaza geçirdim...", 10, 10, Graphics.LEFT | Graphics.TOP);
            g.drawString("bana yardım et", 10, 30, Graphics.LEFT | Graphics.TOP);
            g.drawString("çantayı kullan!", 10, 50, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Leaves for the game and rewinds sceneTick and the tree so the intro replays from the start
     * when next shown; the slots and spawn fields keep their values.
     */
    protected final void keyPressed(final int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            midlet.display.setCurrent(midlet.playCanvas);
            sceneTick = 0;
            treeX = getWidth();
            treeY = getHeight();
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        // Any tap except one exactly at (0, 0) acts like Fire.
        if (x > 0 || y > 0) {
            midlet.display.setCurrent(midlet.playCanvas);
            sceneTick = 0;
            treeX = getWidth();
            treeY = getHeight();
        }
    }

    public final void showNotify() {
        // A cancelled Timer cannot be scheduled again, so each show makes a new one; the first
        // tick comes after 500 ms, then one every 100 ms.
        timer = new Timer();
        IntroTimerTask task = new IntroTimerTask(this);
        timer.schedule(task, 500, 100);
    }

    public final void hideNotify() {
        // Stops the ticks while hidden; the scene state is kept, so the animation continues from
        // the same tick.
        timer.cancel();
    }

    /**
     * One tick on the timer thread: advance the clock, maybe spawn, move each active object, slide
     * the tree, then request a repaint.
     */
    final void updateScene() {
        sceneTick++;
        // At most one object spawns per tick: only the first idle slot is tried and the loop
        // breaks there whether or not it spawned. With all slots idle the counter gains 8 a tick,
        // so from 0 it reaches 40 after 5 ticks, and the spawn still needs a coin flip.
        if (spawnBudget != 0) {
            for (slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                spawnCounter += fallSpeed;
                if (slotActive[slotIndex] == 0) {
                    if (random.nextInt(2) == 1 && spawnCounter >= spawnThreshold) {
                        // Second coin flip picks the side: 0 starts 20 px left of the canvas, 1
                        // starts 20 px right of it, both 5 px above the centre.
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
                // Inside the 72 px window around the centre the object drops 15 px a tick while
                // still drifting 4 px sideways. Starting at centerY - 5 it reaches centerY + 10, +
                // 25 and then + 40, the only step inside the 30 to 40 catch band.
                if (slotPositions[slotIndex][1] >= getWidth() / 2 - 36 && slotPositions[slotIndex][1] <= getWidth() / 2 + 36) {
                    slotPositions[slotIndex][2] = slotPositions[slotIndex][2] + 15;
                    if (slotPositions[slotIndex][0] == 0) {
                        slotPositions[slotIndex][1] = slotPositions[slotIndex][1] + 4;
                    } else {
                        slotPositions[slotIndex][1] = slotPositions[slotIndex][1] - 4;
                    }
                    // Up to accidentStart every object crossing the catch window is taken as caught
                    // without any input; after that, objects fall to the ground line.
                    if (slotPositions[slotIndex][2] >= centerY + 30 && slotPositions[slotIndex][2] <= centerY + 40 && sceneTick <= accidentStart) {
                        slotActive[slotIndex] = 0;
                        spawnBudget++;
                    } else if (slotPositions[slotIndex][2] >= centerY + 102) {
                        // After accidentStart nothing is caught, so objects go on to + 55, + 70
                        // and so on up to + 115, the first step past the ground line, and are left
                        // there for paint.
                        slotActive[slotIndex] = 0;
                        spawnBudget++;
                    }
                } else if (slotPositions[slotIndex][0] == 0) {
                    // Outside the window objects only move toward the centre, fallSpeed pixels a
                    // tick.
                    slotPositions[slotIndex][1] = slotPositions[slotIndex][1] + fallSpeed;
                } else {
                    slotPositions[slotIndex][1] = slotPositions[slotIndex][1] - fallSpeed;
                }
            }
        }
        // Ticks 120 to 138 move the tree 4 px up and left each, 19 steps, so it settles 76 px in
        // from the bottom-right corner.
        if (sceneTick >= crashStart && sceneTick <= crashStart + 18) {
            treeX -= 4;
            treeY -= 4;
        }
        repaint();
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == exitCommand) {
            midlet.exitMIDlet();
        }
        // Only lives and the gift count are reset before play in this branch.
        if (c == startCommand) {
            midlet.display.setCurrent(midlet.playCanvas);
            PlayCanvas.lives = 5;
            PlayCanvas.giftCount = 0;
        }
        if (c == moreCommand) {
            // Asks the platform to open an external page; if that fails the exception is ignored
            // and the intro stays.
            try {
                Joonistus.getInstance().platformRequest("http://moregames.example");
            } catch (ConnectionNotFoundException cnfe) {}
        }
    }
}
