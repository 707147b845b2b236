/*
 * Checks the game end to end by painting each screen into an off-screen image and searching the
 * pixels for the flat colours below, reading private fields by reflection where no getter exists.
 * One MIDlet instance, the idle Form and the static PlayCanvas fields carry over from test to
 * test, so each test starts from whatever the one before it left. Time advances either on the
 * canvases' own timers or, while idle hides them, through hand calls to updateScene or
 * moveObjects, which makes those tests step-exact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Drives the MIDlet as MicroEmulator's window-less phone runs it, started once for the whole run.
 * Ordered by name: the last test exits the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JoonistusTest {

    // The flat colours of the placeholder images in src/main/resources.
    private static final int SPLASH = 0x201030;
    private static final int TAUST2 = 0x101840;
    private static final int TAUST = 0x083018;
    private static final int LAHVATUS = 0xff8000;
    private static final int MASIN = 0xc80000;
    private static final int KATKI = 0x6e6e6e;
    private static final int TREE_CENTRE = 0x00c800;
    private static final int TREE_RIGHT = 0x0078ff;
    private static final int TREE_LEFT = 0xc800c8;
    private static final int GIFT = 0xffff00;
    private static final int BROKEN_GIFT = 0x964b00;

    private static Joonistus midlet;
    /**
     * Wall-clock times at which the watcher first saw the splash and the intro; zero means not yet
     * seen, and a set introShown ends the watcher's loop.
     */
    private static long splashShown;
    private static long introShown;
    private static Form idle;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Started before the MIDlet so the splash is caught as soon as it is current; it polls
        // every 10 ms for at most 1000 rounds, about ten seconds.
        final Thread watcher = new Thread(() -> {
            for (int i = 0; i < 1000 && introShown == 0; i++) {
                final Joonistus running = Joonistus.getInstance();
                final Displayable current = running == null ? null : running.display.getCurrent();
                if (splashShown == 0 && current instanceof SplashCanvas) {
                    splashShown = System.currentTimeMillis();
                }
                // The null check keeps a null intro, before the MIDlet builds it, from matching a
                // null current screen.
                if (current != null && current == running.intro) {
                    introShown = System.currentTimeMillis();
                }
                sleep(10);
            }
        });
        watcher.start();
        // The tests read PlayCanvas's static fields and compare instances directly, which needs
        // the MIDlet's classes to share the test's class loader; the system loader option asks for
        // that.
        Headless.main(new String[] {"--appclassloader", "system", "Joonistus"});
        midlet = Joonistus.getInstance();
        // Waits until the watcher has seen the intro or given up, so both times are final before
        // j1 reads them.
        watcher.join();
        // A plain screen that hides the canvases, so their timers stop while a test ticks by hand.
        idle = new Form("idle");
    }

    @Test
    public void j1StartShowsTheFittedSplashForThreeSecondsThenTheIntro() {
        assertTrue(splashShown > 0);
        // The splash lasts three seconds; 100 ms of slack covers the 10 ms polling and timer
        // jitter.
        assertTrue(introShown - splashShown >= 2900);

        final SplashCanvas splash = new SplashCanvas(midlet);
        final int w = splash.getWidth();
        // The 480 by 320 splash is scaled to the screen width, e.g. 240 wide gives 160 rows.
        final int fittedHeight = 320 * w / 480;
        final int[] pixels = paint(splash::paint, w, splash.getHeight());
        // The last pixel of the last fitted row has the splash colour and the first pixel of the
        // next row does not, so the image ends exactly at the fitted height.
        assertEquals(SPLASH, pixels[(fittedHeight - 1) * w + w - 1] & 0xffffff);
        assertFalse(SPLASH == (pixels[fittedHeight * w] & 0xffffff));
    }

    @Test
    public void j2IntroSceneRunsItsTicks() throws Exception {
        final IntroCanvas intro = midlet.intro;
        // As j3 shows, FIRE rewinds the intro to its opening and switches to the play screen; idle
        // is shown before and after so the canvas timers are stopped and only the hand ticks below
        // move the scene.
        show(idle);
        intro.keyPressed(intro.getKeyCode(Canvas.FIRE));
        show(idle);
        boolean giftFlew = false;
        // Each pass paints the scene after that many ticks and checks which layers show: TAUST2
        // through tick 40 and TAUST after, MASIN from 41 to 104, LAHVATUS from 100 to 108, KATKI
        // from 105 on, TREE_CENTRE from 120 to 140 and TREE_LEFT at 141. For example, tick 104
        // shows MASIN and LAHVATUS but not KATKI, and tick 105 swaps MASIN for KATKI.
        for (int tick = 0; tick <= 141; tick++) {
            final int[] pixels = paint(intro::paint, intro.getWidth(), intro.getHeight());
            final boolean opening = shows(pixels, TAUST2);
            assertEquals("tick " + tick, tick <= 40, opening);
            assertEquals("tick " + tick, !opening, shows(pixels, TAUST));
            assertEquals("tick " + tick, !opening && tick <= 104, shows(pixels, MASIN));
            assertEquals("tick " + tick, tick > 104, shows(pixels, KATKI));
            assertEquals("tick " + tick, tick >= 100 && tick <= 108, shows(pixels, LAHVATUS));
            assertEquals("tick " + tick, tick >= 120 && tick <= 140, shows(pixels, TREE_CENTRE));
            assertEquals("tick " + tick, tick > 140, shows(pixels, TREE_LEFT));
            if (tick <= 100) {
                // Until tick 100 the figures catch every gift, so none lands broken.
                assertFalse("tick " + tick, shows(pixels, BROKEN_GIFT));
                giftFlew |= shows(pixels, GIFT);
            }
            if (tick == 140) {
                final int w = intro.getWidth();
                // indexOf finds the first tree pixel in row-major order, its top-left corner,
                // which must sit 76 pixels in from the right and bottom edges, e.g. column 164 and
                // row 244 on a 240 by 320 screen.
                final int treeStart = indexOf(pixels, TREE_CENTRE);
                assertEquals(w - 76, treeStart % w);
                assertEquals(intro.getHeight() - 76, treeStart / w);
            }
            intro.updateScene();
        }
        assertTrue(giftFlew);

        // Ticks that land while paint draws the gifts leave its loop whole.
        final int[] active = (int[]) read(IntroCanvas.class, intro, "slotActive");
        // Ticks on, at most 1000 times, until some gift slot is active, so the paint below has
        // gifts to draw.
        for (int i = 0; i < 1000 && Arrays.stream(active).sum() == 0; i++) {
            intro.updateScene();
        }
        // The check is that paint returns without throwing while each gift draw advances the
        // scene; the icon counter is not read here.
        intro.paint(tickingOnGifts(intro::updateScene, new int[1]));
    }

    @Test
    public void j3IntroControls() throws Exception {
        final IntroCanvas intro = midlet.intro;
        show(idle);
        // Fifty ticks take the scene past its opening, so the TAUST2 check below shows that FIRE
        // rewound it.
        for (int i = 0; i < 50; i++) {
            intro.updateScene();
        }
        intro.keyPressed(intro.getKeyCode(Canvas.FIRE));
        waitFor(() -> midlet.display.getCurrent() == midlet.playCanvas);
        assertTrue(shows(paint(intro::paint, intro.getWidth(), intro.getHeight()), TAUST2));

        show(idle);
        // A tap anywhere starts play just as FIRE does.
        intro.pointerPressed(10, 10);
        waitFor(() -> midlet.display.getCurrent() == midlet.playCanvas);

        // Values unlike a new game's, so the asserts prove startCommand reset them.
        PlayCanvas.lives = 1;
        PlayCanvas.giftCount = 9;
        startGame();
        assertEquals(5, PlayCanvas.lives);
        assertEquals(0, PlayCanvas.giftCount);

        final StringBuffer messages = new StringBuffer();
        // moreCommand's request surfaces as an emulator message whose text must name the address,
        // while the screen stays on play.
        Message.addListener((level, title, text, error) -> messages.append(text));
        intro.commandAction(command(intro, "moreCommand"), intro);
        waitFor(() -> messages.indexOf("http://moregames.example") >= 0);
        assertTrue(midlet.display.getCurrent() == midlet.playCanvas);
    }

    @Test
    public void j4PlayTimerCatchesASteeredGiftAndAMissCostsALife() throws Exception {
        final PlayCanvas play = midlet.playCanvas;
        startGame();

        for (int i = 0; i < 2000 && PlayCanvas.giftCount == 0; i++) {
            steer(true);
            sleep(10);
        }
        assertEquals(1, PlayCanvas.giftCount);
        assertEquals(5, PlayCanvas.lives);
        for (int i = 0; i < 2000 && PlayCanvas.lives == 5; i++) {
            steer(false);
            sleep(10);
        }
        assertEquals(4, PlayCanvas.lives);
        assertEquals(1, PlayCanvas.giftCount);
        show(idle);

        // One life icon every 20 pixels along the top.
        final int w = play.getWidth();
        final int[] pixels = paint(play::paint, w, play.getHeight());
        assertEquals(GIFT, pixels[22 * w + 80] & 0xffffff);
        assertFalse(GIFT == (pixels[22 * w + 100] & 0xffffff));
    }

    @Test
    public void j4PlayLevelAndSpeedStepsThenGameOverResetsPlay() throws Exception {
        final PlayCanvas play = midlet.playCanvas;
        show(idle);
        // Steering away misses every gift until no lives remain, which shows theend; its restart
        // returns to play with reset fields.
        tickUntil(false, () -> PlayCanvas.lives <= 0);
        midlet.theend.commandAction(command(midlet.theend, "restartCommand"), midlet.theend);
        waitFor(() -> midlet.display.getCurrent() == play);
        show(idle);

        // Twenty catches take levelSize from 20 to 40, speedUpSize from 5 to 20 and fallSpeed from
        // 3 to 4.
        tickUntil(true, () -> PlayCanvas.giftCount >= 20);
        assertEquals(40, PlayCanvas.levelSize);
        assertEquals(4, read(PlayCanvas.class, null, "fallSpeed"));
        assertEquals(20, PlayCanvas.speedUpSize);

        // Speed steps come at 5, 15, 35, 75 and 155 catches; a sixth would come at 315.
        tickUntil(true, () -> PlayCanvas.giftCount >= 315);
        // Between 20 and 315 catches fallSpeed rises three times, 4 to 7, while levelSize and
        // speedUpSize each double three times, 40 to 320 and 20 to 160.
        assertEquals(320, PlayCanvas.levelSize);
        assertEquals(7, read(PlayCanvas.class, null, "fallSpeed"));
        assertEquals(160, PlayCanvas.speedUpSize);
        // Gifts in flight plus spawnBudget come to six at this level.
        final int falling = Arrays.stream(slotActive(play)).sum();
        assertEquals(6, falling + (Integer) read(PlayCanvas.class, null, "spawnBudget"));

        // Score and lives are kept so the misses below can be shown to cost lives but never
        // catches.
        final int score = PlayCanvas.giftCount;
        final int lives = PlayCanvas.lives;
        tickUntil(false, () -> PlayCanvas.lives < lives);
        assertTrue(shows(paint(play::paint, play.getWidth(), play.getHeight()), BROKEN_GIFT));

        // Game over switches to theend, keeps the score, puts fallSpeed and spawnBudget back to 3
        // and 1, clears every slot and still paints the centre tree.
        tickUntil(false, () -> PlayCanvas.lives <= 0);
        waitFor(() -> midlet.display.getCurrent() == midlet.theend);
        assertEquals(score, PlayCanvas.giftCount);
        assertEquals(3, read(PlayCanvas.class, null, "fallSpeed"));
        assertEquals(1, read(PlayCanvas.class, null, "spawnBudget"));
        assertEquals(0, Arrays.stream(slotActive(play)).sum());
        assertTrue(shows(paint(play::paint, play.getWidth(), play.getHeight()), TREE_CENTRE));

        // Ticks that land while paint draws the gifts leave its loops whole: one icon a life.
        midlet.theend.commandAction(command(midlet.theend, "restartCommand"), midlet.theend);
        show(idle);
        final int[] active = slotActive(play);
        // After the restart, catching ticks run until a gift is falling, so paint meets both gifts
        // and life icons.
        tickUntil(true, () -> Arrays.stream(active).sum() > 0);
        final int[] lifeIcons = new int[1];
        play.paint(tickingOnGifts(play::moveObjects, lifeIcons));
        // Five icons at y 30 match a fresh game's five lives, even though moveObjects runs on
        // every gift and icon draw.
        assertEquals(5, lifeIcons[0]);
    }

    @Test
    public void j4SteeringFallsBackToTheKeyStillHeldAndPointerRecentres() throws Exception {
        final PlayCanvas play = midlet.playCanvas;
        final int left = play.getKeyCode(Canvas.LEFT);
        final int right = play.getKeyCode(Canvas.RIGHT);
        show(idle);
        // Clears any pointer steering left from earlier tests, so keys alone decide the tree.
        play.pointerReleased(0, 0);

        // The newest held key wins and releasing it falls back to the other key still held: left,
        // then right over left, then left again once right is released; releasing the last key
        // recentres.
        play.keyPressed(left);
        assertEquals(TREE_LEFT, tree(play));
        play.keyPressed(right);
        assertEquals(TREE_RIGHT, tree(play));
        play.keyReleased(right);
        assertEquals(TREE_LEFT, tree(play));
        play.keyPressed(right);
        play.keyReleased(left);
        assertEquals(TREE_RIGHT, tree(play));
        play.keyReleased(right);
        assertEquals(TREE_CENTRE, tree(play));

        // A press near the left edge steers left, dragging to the last column steers right, and
        // release recentres.
        play.pointerPressed(1, 100);
        assertEquals(TREE_LEFT, tree(play));
        play.pointerDragged(play.getWidth() - 1, 100);
        assertEquals(TREE_RIGHT, tree(play));
        play.pointerReleased(play.getWidth() - 1, 100);
        assertEquals(TREE_CENTRE, tree(play));
    }

    @Test
    public void j5PauseStopsThePlayTicksAndResumeStartsThem() throws Exception {
        final PlayCanvas play = midlet.playCanvas;
        startGame();
        // Waiting for the slot positions or spawn counter to change proves the play timer is
        // ticking.
        final String started = playState();
        waitFor(() -> !playState().equals(started));

        play.commandAction(command(play, "pauseCommand"), play);
        // The pause lets any tick already running finish before the snapshot is taken.
        sleep(200);
        // Hidden and shown again by the system, the game stays paused.
        show(idle);
        show(play);
        // Half a second with no change shows that no ticks run while paused.
        final String paused = playState();
        sleep(500);
        assertEquals(paused, playState());

        play.commandAction(command(play, "resumeCommand"), play);
        waitFor(() -> !playState().equals(paused));
        // Hiding play again stops its timer for the tests that follow.
        show(idle);
    }

    @Test
    public void j6ResultKeepsTheBestScore() throws Exception {
        show(idle);
        // Deleting depo makes the first case start with no best stored.
        try {
            RecordStore.deleteRecordStore("depo");
        } catch (RecordStoreNotFoundException none) {
            // Nothing stored yet.
        }
        final ResultCanvas result = midlet.theend;
        // score, the best stored after the screen is painted, and whether the red message shows
        final int[][] cases = {{3, 3, 1}, {2, 3, 0}, {3, 3, 0}, {4, 4, 1}};
        for (final int[] c : cases) {
            PlayCanvas.giftCount = c[0];
            final int[] pixels = paint(result::paint, result.getWidth(), result.getHeight());
            // Opened without creation, so this fails unless painting the result stored the best.
            final RecordStore store = RecordStore.openRecordStore("depo", false);
            assertEquals(1, store.getNumRecords());
            final int best = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            store.closeRecordStore();
            assertEquals("score " + c[0], c[1], best);
            assertEquals("score " + c[0], c[2] == 1, showsRed(pixels));
            // A repaint keeps the message; FIRE ends this result.
            assertEquals("score " + c[0], c[2] == 1, showsRed(paint(result::paint, result.getWidth(), result.getHeight())));
            result.keyPressed(result.getKeyCode(Canvas.FIRE));
        }
    }

    @Test
    public void j7ResultControlsRestartAndExit() throws Exception {
        final ResultCanvas result = midlet.theend;
        show(result);
        dirtyPlayState();
        // FIRE, a tap and restartCommand each reset the play fields; the first two lead to the
        // intro and restartCommand to play.
        result.keyPressed(result.getKeyCode(Canvas.FIRE));
        waitFor(() -> midlet.display.getCurrent() == midlet.intro);
        assertReset();

        show(result);
        dirtyPlayState();
        result.pointerPressed(10, 10);
        waitFor(() -> midlet.display.getCurrent() == midlet.intro);
        assertReset();

        dirtyPlayState();
        result.commandAction(command(result, "restartCommand"), result);
        waitFor(() -> midlet.display.getCurrent() == midlet.playCanvas);
        assertReset();

        // exitCommand must take the MIDlet out of MIDletBridge; this is the last test by name, so
        // nothing later needs it.
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        result.commandAction(command(result, "exitCommand"), result);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Starts a game with the intro's Başla; the play screen then runs on its own timer. */
    private static void startGame() throws Exception {
        show(idle);
        midlet.intro.commandAction(command(midlet.intro, "startCommand"), midlet.intro);
        waitFor(() -> midlet.display.getCurrent() == midlet.playCanvas);
    }

    /**
     * Values that differ from a fresh game's 5, 0, 20 and 5, so assertReset can tell that a reset
     * happened.
     */
    private static void dirtyPlayState() {
        PlayCanvas.lives = 0;
        PlayCanvas.giftCount = 7;
        PlayCanvas.levelSize = 80;
        PlayCanvas.speedUpSize = 40;
    }

    private static void assertReset() {
        assertEquals(5, PlayCanvas.lives);
        assertEquals(0, PlayCanvas.giftCount);
        assertEquals(20, PlayCanvas.levelSize);
        assertEquals(5, PlayCanvas.speedUpSize);
    }

    /** Steers toward, or away from, the side of the gift next to reach the catch line. */
    private static void steer(final boolean toward) throws Exception {
        final PlayCanvas play = midlet.playCanvas;
        final int[][] slots = (int[][]) read(PlayCanvas.class, null, "slotPositions");
        final int[] active = slotActive(play);
        // The catch line sits at half the height plus 25, e.g. 185 on a 320-high screen.
        final int catchLine = play.getHeight() / 2 + 25;
        int next = -1;
        // Picks the active slot with the largest y not past the catch line, the lowest gift still
        // to arrive; column 0 of a slot is 0 for the left side and column 2 is its y.
        for (int s = 0; s < active.length; s++) {
            if (active[s] == 1 && slots[s][2] <= catchLine && (next < 0 || slots[s][2] > slots[next][2])) {
                next = s;
            }
        }
        if (next >= 0) {
            // Clears pointer steering before the key press. Side 0 with toward, or non-zero
            // without, presses LEFT, otherwise RIGHT; keys are never released, so with no gift in
            // reach the last key stays held.
            play.pointerReleased(0, 0);
            play.keyPressed(play.getKeyCode((slots[next][0] == 0) == toward ? Canvas.LEFT : Canvas.RIGHT));
        }
    }

    /** Ticks the hidden play screen by hand, steering before each tick, until done holds. */
    private static void tickUntil(final boolean toward, final BooleanSupplier done) throws Exception {
        // Up to 200000 ticks, then the final assert fails the test if done never held.
        for (int i = 0; i < 200000 && !done.getAsBoolean(); i++) {
            steer(toward);
            midlet.playCanvas.moveObjects();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A Graphics that runs one timer tick as each gift is drawn, and counts the life icons (y 30). */
    private static Graphics tickingOnGifts(final Runnable tick, final int[] lifeIcons) {
        // Every draw of kinkImage, gift or life icon alike, runs the tick; colour, font and string
        // calls are ignored.
        return new Graphics() {
            @Override
            public void drawImage(final Image image, final int x, final int y, final int anchor) {
                if (image == PlayCanvas.kinkImage) {
                    tick.run();
                    lifeIcons[0] += y == 30 ? 1 : 0;
                }
            }

            @Override
            public void setColor(final int rgb) {
            }

            @Override
            public void setFont(final Font font) {
            }

            @Override
            public void drawString(final String text, final int x, final int y, final int anchor) {
            }
        };
    }

    private static int[] slotActive(final PlayCanvas play) throws Exception {
        return (int[]) read(PlayCanvas.class, play, "slotActive");
    }

    private static boolean showsRed(final int[] pixels) {
        boolean red = false;
        for (final int p : pixels) {
            // A pixel counts as red when its red channel is above 200 and green and blue are both
            // below 60.
            red |= (p >> 16 & 0xff) > 200 && (p >> 8 & 0xff) < 60 && (p & 0xff) < 60;
        }
        return red;
    }

    private static String playState() {
        try {
            // A string snapshot of slot positions and spawn counter, so any tick that moves a gift
            // or counts shows as a change. Reflection failures become an unchecked exception so
            // this can run inside BooleanSupplier lambdas.
            return Arrays.deepToString((int[][]) read(PlayCanvas.class, null, "slotPositions"))
                    + read(PlayCanvas.class, null, "spawnCounter");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int tree(final PlayCanvas play) {
        final int[] pixels = paint(play::paint, play.getWidth(), play.getHeight());
        // Checks centre, right, then left, and gives -1 when no tree colour shows.
        for (final int colour : new int[] {TREE_CENTRE, TREE_RIGHT, TREE_LEFT}) {
            if (shows(pixels, colour)) {
                return colour;
            }
        }
        return -1;
    }

    private static Command command(final Displayable owner, final String name) throws Exception {
        // Commands are private fields of the screen's own class, read by name.
        return (Command) read(owner.getClass(), owner, name);
    }

    private static Object read(final Class<?> type, final Object owner, final String name) throws Exception {
        // getDeclaredField sees only fields declared by type itself; a null owner reads a static
        // field.
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int[] paint(final Consumer<Graphics> painter, final int w, final int h) {
        final Image image = Image.createImage(w, h);
        painter.accept(image.getGraphics());
        final int[] pixels = new int[w * h];
        // getRGB fills the array row by row with scan length w, so pixel (x, y) sits at y * w + x.
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static boolean shows(final int[] pixels, final int rgb) {
        return indexOf(pixels, rgb) >= 0;
    }

    private static int indexOf(final int[] pixels, final int rgb) {
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is masked off so only the RGB value is compared.
            if ((pixels[i] & 0xffffff) == rgb) {
                return i;
            }
        }
        return -1;
    }

    private static void show(final Displayable screen) throws InterruptedException {
        // setCurrent may take effect later, so this waits until the screen is current, then 50 ms
        // more so the show and hide handling of both screens has run.
        midlet.display.setCurrent(screen);
        waitFor(() -> midlet.display.getCurrent() == screen);
        sleep(50);
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms up to 1000 times, about 20 seconds, then asserts so a timeout fails
        // the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(final long millis) {
        try {
            // Interruption is not rethrown but the flag is restored; throwing no checked exception
            // lets the watcher lambda and poll loops call this directly.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
