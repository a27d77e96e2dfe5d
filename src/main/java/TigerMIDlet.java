import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas once and shows it. MainCanvas.showNotify
 * starts the game thread, and MainCanvas.run ends the MIDlet with notifyDestroyed.
 */
public final class TigerMIDlet extends MIDlet {
	public static MainCanvas canvas;
	public Thread gameThread;

	protected void startApp() {
		if (canvas == null) {
			canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
