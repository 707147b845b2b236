/*
 * A timer task whose every scheduled run advances the owning PlayCanvas through moveObjects.
 */
import java.util.TimerTask;

final class PlayTickTask extends TimerTask {

    private final PlayCanvas owner;

    PlayTickTask(final PlayCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.moveObjects();
    }
}
