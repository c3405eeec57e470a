import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	public static GameMidlet game;
	public static Display display;
	public static GameCanvas canvas;
	/**
	 * Server-Index from the MIDlet's properties: 0 sends the gateway header, any other value the
	 * plain HTTP headers (see HttpDownloader).
	 */
	int serverIndex;

	public GameMidlet() {
		game = this;
		display = Display.getDisplay(this);
		serverIndex = GameCanvas.parseInt(getAppProperty("Server-Index"));
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.releaseSounds();
	}
}
