/*
 * Draws a splash image at the top left, shrunk to fit the canvas while keeping its aspect ratio;
 * the image is loaded again on each paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {

    private final Joonistus midlet;

    SplashCanvas(final Joonistus midlet) {
        this.midlet = midlet;
    }

    protected final void paint(final Graphics g) {
        try {
            Image image = Image.createImage("/splash.png");
            int iw = image.getWidth();
            int ih = image.getHeight();

            int niw = iw;
            int nih = ih;
            // Width is fitted first, then height: a 480 × 320 image on a 240 × 320 canvas becomes
            // 240 × 160 and is resized, while an image that already fits is drawn as is.
            if (iw > getWidth()) {
                niw = getWidth();
                nih = ih * niw / iw;
            }
            if (nih > getHeight()) {
                nih = getHeight();
                niw = iw * nih / ih;
            }
            if (niw != iw || nih != ih) {
                image = midlet.resizeImage3(image, niw, nih);
            }

            g.drawImage(image, 0, 0, 0);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
}
