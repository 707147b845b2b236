/*
 * Owns the display and the screens, which are built as field initialisers when the MIDlet is
 * created, and moves between them: startApp shows a splash for three seconds and then the intro.
 * It also offers exit and a nearest-neighbour image scaler used by the canvases.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Joonistus extends MIDlet {

    private static Joonistus instance;

    public Display display = Display.getDisplay(this);
    PlayCanvas playCanvas = new PlayCanvas(this);
    public ResultCanvas theend = new ResultCanvas(this);
    public IntroCanvas intro = new IntroCanvas(this);

    public Joonistus() {
    }

    public static Joonistus getInstance() {
        return instance;
    }

    protected void pauseApp() {
    }

    private Displayable splashCanvas;

    protected void startApp() {
        // Set here for getInstance, which IntroCanvas uses to open an external page.
        instance = this;

        splashCanvas = new SplashCanvas(this);

        Display.getDisplay(this).setCurrent(splashCanvas);
        try {
            // Blocks startApp for 3 s while the splash is the current screen.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        Display.getDisplay(this).setCurrent(intro);
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Each target pixel copies the source pixel at (x * srcw / width, y * srch / height); scaling
     * 100 px down to 50 px picks columns 0, 2, 4 and so on. Alpha is kept.
     */
    public Image resizeImage3(Image im, int width, int height) {
        // get source image size
        int srcw = im.getWidth();
        int srch = im.getHeight();
        int[] imgData = new int[srcw * srch];
        // get source image's data into a buffer
        im.getRGB(imgData, 0, srcw, 0, 0, srcw, srch);
        int[] tmp = new int[width * height];
        for (int y = 0; y < height; y++) {
            int dy = y * srch / height;
            for (int x = 0; x < width; x++) {
                int dx = x * srcw / width;
                tmp[(y * width) + x] = imgData[(dy * srcw) + dx];
            }
        }
        // create an image
        return Image.createRGBImage(tmp, width, height, true);
    }
}
