import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//The MIDlet: shows the game canvas and stores progress when it ends
public final class HitmanA extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.saveProgress();
        canvas.stop();
        notifyDestroyed();
    }
}
