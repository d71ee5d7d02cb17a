import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: runs the game in MicroEmulator headless and presses its keys.
 */
final class Phone implements MessageListener {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;

	// urls the MIDlet asked the device to open
	final Vector urls = new Vector();

	Phone() {
		Message.addListener(this);
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", System.getProperty("suite.manifest"), "SexyBlocks"});
		waitForTitle();
	}

	public void showMessage(int level, String title, String text, Throwable throwable) {
		if (text.indexOf("http://") >= 0)
			urls.addElement(text.substring(text.indexOf("http://")));
	}

	static BlockGameCanvas canvas() {
		return BlockGameCanvas.midlet.canvas;
	}

	// waits up to two seconds for the condition to hold
	static boolean eventually(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			sleep(20);
		return condition.getAsBoolean();
	}

	// the game has started and is past its white frames
	static void waitForTitle() {
		eventually(() -> canvas() != null && canvas().background != null);
	}

	// start the MIDlet again the way MicroEmulator's MIDlet list does
	void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForTitle();
	}

	// true once the MIDlet handed the device back to MicroEmulator's MIDlet list
	boolean closed() {
		return eventually(() -> MIDletBridge.getCurrentMIDlet() != BlockGameCanvas.midlet);
	}

	String lastUrl() {
		eventually(() -> !urls.isEmpty());
		return (String) urls.lastElement();
	}

	// true when the screen shows a pixel of the given color in the row band
	static boolean shows(int color, int fromY, int toY) {
		BlockGameCanvas canvas = canvas();
		int[] row = new int[canvas.width];
		for (int y = fromY; y < toY; y++) {
			canvas.buffer.getRGB(row,0,canvas.width,0,y,canvas.width,1);
			for (int x = 0; x < row.length; x++)
				if ((row[x] & 0xFFFFFF) == color)
					return true;
		}
		return false;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		canvas().buffer.getRGB(rgb,0,1,x,y,1,1);
		return rgb[0] & 0xFFFFFF;
	}

	// press a key, hold it until a frame took it (or a few frames went by), release it
	static void press(int keyCode) {
		BlockGameCanvas canvas = canvas();
		canvas.keyPressed(keyCode);
		int pending = canvas.pendingKey;
		for (int i = 0; i < 15 && canvas.pendingKey == pending; i++)
			sleep(20);
		canvas.keyReleased(keyCode);
		sleep(40);
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	void stop() {
		canvas().stopGame();
	}
}
