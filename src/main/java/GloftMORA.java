/*
 * Starts the game as soon as the MIDlet is constructed by making the Game canvas current and
 * running it on a new thread; shutdown clears the canvas first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMORA extends MIDlet {
	public static GloftMORA instance = null;
	public static Game canvas = null;
	public static Display display = null;

	public GloftMORA() {
		instance = this;
		canvas = new Game();
		display = Display.getDisplay(this);
		display.setCurrent( canvas );
		// Game is the Runnable here, so its loop runs apart from the constructor's thread.
		Thread t = new Thread(canvas);
		t.start();
	}

	public final void destroyApp(boolean unconditional) {
		canvas.clearDisplay();
		notifyDestroyed();
	}

	public final void pauseApp() {

	}

	public final void startApp() {}

}
