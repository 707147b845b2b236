/*
 * Calls IntroCanvas.updateScene each time its Timer fires, on the Timer's thread.
 */
import java.util.TimerTask;

final class IntroTimerTask extends TimerTask {

    private final IntroCanvas owner;

    IntroTimerTask(final IntroCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.updateScene();
    }
}
