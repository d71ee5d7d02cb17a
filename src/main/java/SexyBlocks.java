import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet of the game. It starts the game canvas and keeps the
 * registration data in the record store so that it survives a restart.
 */
public final class SexyBlocks extends MIDlet {
	// the game canvas
	BlockGameCanvas canvas;

	// registration step reached in the registration menu
	static int savedRegStep;

	// digits of the entered RegCode
	static int codeDigit1;
	static int codeDigit2;
	static int codeDigit3;

	// key digits sent with the step 2 request
	static int keyDigit1;
	static int keyDigit2;
	static int keyDigit3;

	// number of registrations done
	static int registrationCount;

	// time the trial and the RegCode started
	static long trialStart;

	// 15 digits code sent in place of the imei
	static String deviceCode;

	// distributor id sent as ref= with every url
	static String referrer;

	// name of the record store with the registration data
	static final String storeName = "settings";

	protected final void startApp() {
		referrer = getAppProperty("Referrer");

		if (canvas == null) {
			canvas = new BlockGameCanvas(Display.getDisplay(this),this);
		}

		canvas.startGame();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stopGame();
		}
	}

	// Called from the canvas to close the game
	final void exitGame() {
		destroyApp(false);
		notifyDestroyed();
	}

	// write the registration data into the record store
	final void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeInt(savedRegStep);
			out.writeInt(codeDigit1);
			out.writeInt(codeDigit2);
			out.writeInt(codeDigit3);
			out.writeInt(keyDigit1);
			out.writeInt(keyDigit2);
			out.writeInt(keyDigit3);
			out.writeLong(trialStart);
			out.writeUTF(deviceCode);
			out.writeInt(registrationCount);

			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(storeName,true);

			// the data is a single record
			if (store.getNumRecords() == 0)
				store.addRecord(data,0,data.length);
			else
				store.setRecord(1,data,0,data.length);

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// read the registration data, with nothing saved the values stay as they are
	final void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName,true);

			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

				savedRegStep = in.readInt();
				codeDigit1 = in.readInt();
				codeDigit2 = in.readInt();
				codeDigit3 = in.readInt();
				keyDigit1 = in.readInt();
				keyDigit2 = in.readInt();
				keyDigit3 = in.readInt();
				trialStart = in.readLong();
				deviceCode = in.readUTF();
				registrationCount = in.readInt();
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
