/*
 * Shows the round's result and keeps the best score in a record store. Each paint opens the store,
 * reads the saved best once per result into bestScore, writes giftCount to record 1 when it is
 * higher, closes the store, then draws the score and a highlighted line when it beats the earlier
 * best. Fire or a tap returns to the intro and the restart command goes straight to play; all
 * three reset the shared PlayCanvas round values and mark the best score to be read again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ResultCanvas extends Canvas implements CommandListener {

    private Joonistus midlet;
    /**
     * Static copy of the stored best as read for the current result.
     */
    private static int bestScore;
    /**
     * False until paint has read the store for this result; each round-ending action clears it
     * again.
     */
    private boolean bestScoreRead;
    private int centerX = getWidth() / 2;
    private int centerY = getHeight() / 2;
    private Command exitCommand;
    private Command restartCommand;
    private static RecordStore recordStore = null;

    /**
     * Packs the value as four big-endian bytes, e.g. 7 becomes 0, 0, 0, 7, which
     * DataInputStream.readInt in paint reads back.
     */
    private static byte[] encodeInt(final int value) throws IOException {
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bas);
        dos.writeInt(value);
        dos.close();
        return bas.toByteArray();
    }

    public ResultCanvas(Joonistus midlet) {
        this.midlet = midlet;

        exitCommand = new Command("Çıkış", Command.EXIT, 1);
        restartCommand = new Command("Yeniden", Command.ITEM, 1);

        addCommand(exitCommand);
        addCommand(restartCommand);
        setCommandListener(this);
    }

    protected final void paint(final Graphics g) {

        try {
            // The store is opened and written on every repaint, so the best score is saved
            // whenever this screen is painted.
            recordStore = RecordStore.openRecordStore("depo", true);
            // First run: the current score becomes the only record and bestScore counts as 0, so
            // any score above 0 gets the highlight.
            if (recordStore.getNumRecords() == 0) {
                final byte[] bytes = encodeInt(PlayCanvas.giftCount);
                recordStore.addRecord(bytes, 0, bytes.length);
                bestScore = 0;
            } else {
                // Read once for each result, so a repaint still compares with the best before it.
                if (!bestScoreRead) {
                    // Record IDs in a new store start at 1, so the single record added above is
                    // read as ID 1.
                    final byte[] record = recordStore.getRecord(1);
                    final DataInputStream is = new DataInputStream(new ByteArrayInputStream(record));
                    bestScore = is.readInt();
                }
                if (bestScore < PlayCanvas.giftCount) {
                    final byte[] bytes = encodeInt(PlayCanvas.giftCount);
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                }
            }
            // Not reached if a store call throws, so the next paint tries the read again.
            bestScoreRead = true;

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A store failure is only printed; the result is still drawn.
            e.printStackTrace();
        }
        g.setColor(255, 250, 250);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawImage(IntroCanvas.backgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("Tüm dünya çocuklarına", 10, 10, Graphics.LEFT | Graphics.TOP);
        g.drawString("Noel Baba bu yıl", 10, 30, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + PlayCanvas.giftCount + " çocuğa hediye getirecek!", 10, 50, Graphics.LEFT | Graphics.TOP);
        if (PlayCanvas.giftCount > bestScore) {
            g.setColor(250, 0, 0);
            g.drawString("En iyi Sonuca ulaş!", 10, 70, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected final void keyPressed(final int keyCode) {
        // Back to the intro with the round values reset; levelSize and speedUpSize return to 20
        // and 5, undoing their doublings.
        if (getGameAction(keyCode) == FIRE) {
            midlet.display.setCurrent(midlet.intro);
            PlayCanvas.lives = 5;
            PlayCanvas.giftCount = 0;
            PlayCanvas.levelSize = 20;
            PlayCanvas.speedUpSize = 5;
            bestScoreRead = false;
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        // Any tap except one exactly at (0, 0) acts like Fire.
        if (x > 0 || y > 0) {
            midlet.display.setCurrent(midlet.intro);
            PlayCanvas.lives = 5;
            PlayCanvas.giftCount = 0;
            PlayCanvas.levelSize = 20;
            PlayCanvas.speedUpSize = 5;
            bestScoreRead = false;
        }
    }

    public final void commandAction(final Command c, final Displayable d) {

        if (c == exitCommand) {
            midlet.exitMIDlet();
        }
        // Restart skips the intro and goes straight back to play with the same resets.
        if (c == restartCommand) {

            midlet.display.setCurrent(midlet.playCanvas);
            PlayCanvas.lives = 5;
            PlayCanvas.giftCount = 0;
            PlayCanvas.levelSize = 20;
            PlayCanvas.speedUpSize = 5;
            bestScoreRead = false;
		}
	}
}
