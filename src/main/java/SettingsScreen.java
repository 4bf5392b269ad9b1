/*
 * Holds the user's settings and shared screen helpers. The constructor reads a key/value table
 * from record 1 of the "Settings" record store, copies the known keys into public fields, builds
 * the settings list and cuts the icon sheet into a static cache. commandAction toggles entries,
 * updating both the field and the table under short keys, but writes nothing to storage except on
 * Reset, which deletes the store. Storing means passing the table through serialize to
 * writeSettingsRecord. showProgress, hideProgress and the gauge's timer task share lock, and
 * together keep busy and the progress form in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsScreen implements CommandListener {

	private List settingsList;
	public Command backCommand;
	private Papla midlet;
	public Hashtable settings;
	/**
	 * Flags use 1 for on and 0 for off, the same decimal strings kept in settings.
	 */
	public int autoLogin; // default autologin is ON
	public int soundOn;
	/**
	 * Index into the Online, Away, Invisible choice group, so only 0 to 2 is valid there.
	 */
	public int presenceStatus;
	public int onlineOnly;
	public String presenceText;
	public String chatServer;
        public String password;
        public String server;
        public String loginName;
        public String login;
        public String phoneNumber;
        public String appPhoneNumber;
	public static String midletVersion;
	public static String platform;
	public static String encoding;
	public static Hashtable accounts;
	public static Hashtable publicChats = new Hashtable();
	private Form presenceForm;
	private Command setCommand;
	// image cache
	private static Hashtable imageCache = new Hashtable();
	// -- progress stuff ----
	private Form progressForm;
	private Gauge progressGauge;
	/**
	 * The running task compares itself with this field to learn it was replaced, so writes from
	 * other threads must be seen at once.
	 */
	private volatile TimerTask progressTask;
	/**
	 * True from showProgress until hideProgress or the end of the current task's loop.
	 */
	public boolean busy;
	private Timer progressTimer;
	private volatile boolean progressActive;
	/**
	 * Guards the progress form, gauge, timer, task and busy against the timer thread.
	 */
	private Object lock;
	private Command cancelCommand;

	public SettingsScreen() {
		autoLogin = 1;
		soundOn = 1;
		presenceStatus = 0;
		onlineOnly = 0;
		presenceText = "Papla mobile";
		chatServer = "public.jabber.chat.example";
                phoneNumber = null; 
                appPhoneNumber = null;
                presenceForm = null;
		progressForm = null;
		progressGauge = null;
		progressTask = null;
		busy = false;
		progressTimer = null;
		progressActive = false;
		lock = new Object();
		cancelCommand = new Command("Cancel", Command.BACK, 0);
		midlet = Papla.getInstance();
                appPhoneNumber = midlet.getAppProperty("PhoneNumber");
                // Keeps at most the first 9 characters, so a 12-character property becomes 9
                // characters; shorter or missing values pass unchanged.
                appPhoneNumber = (appPhoneNumber != null && appPhoneNumber.length() > 9)? appPhoneNumber.substring(0, 9) : appPhoneNumber;
		platform = System.getProperty("microedition.platform");
		platform = (platform != null) ? platform : "?";
		midletVersion = midlet.getAppProperty("MIDlet-Version");
		midletVersion = (midletVersion != null) ? midletVersion : "3.1.1";
		encoding = System.getProperty("microedition.encoding");
		encoding = (encoding != null) ? encoding : "?";
		// A missing store or record yields an empty table, so every default set above stays.
		settings = deserialize(readSettingsRecord());

		// Autologin
		String t = (String) settings.get("auto");
		autoLogin = (t != null) ? Integer.parseInt(t) : autoLogin;
		// Writing the value back means the table holds "auto" and "onl" even on first run; the
		// keys read below enter it only when changed.
		settings.put("auto", autoLogin + "");

		// Showing only online contacts
		t = (String) settings.get("onl");
		onlineOnly = (t != null) ? Integer.parseInt(t) : onlineOnly;
		settings.put("onl", onlineOnly + "");

		// Sound and presence, kept by commandAction under "snd", "shw" and "txt"
		t = (String) settings.get("snd");
		soundOn = (t != null) ? Integer.parseInt(t) : soundOn;
		t = (String) settings.get("shw");
		presenceStatus = (t != null) ? Integer.parseInt(t) : presenceStatus;
		t = (String) settings.get("txt");
		presenceText = (t != null) ? t : presenceText;

		if (settings.get("lgn") != null)
			login = (String) settings.get("lgn");
		if (settings.get("pss") != null)
			password = (String) settings.get("pss");
		if (settings.get("svr") != null)
			server = (String) settings.get("svr");
                if (settings.get("pn") != null)
			phoneNumber = (String) settings.get("pn");
		// The order of these appends fixes the indexes used by commandAction and by the
		// settingsList.set calls.
		settingsList = new List("Settings", List.IMPLICIT);
		settingsList.append("Presence", null);
                settingsList.append("Phone number", null);
		settingsList.append(autoLogin == 1 ? "Autologin - ON"
				: "Autologin - OFF", null);
		settingsList.append(soundOn == 1 ? "Sound - ON" : "Sound - OFF", null);
		settingsList.append(onlineOnly == 1 ? "Online contacts"
				: "All contacts", null);
		settingsList.append("Reset", null);
		backCommand = new Command("Back", Command.BACK, 1);
		settingsList.addCommand(backCommand);
		settingsList.setCommandListener(this);
		// load images
		loadImages();
	}

	public void showSplash(Displayable next) {
		Image splash = null;
		SplashCanvas canvas;
		try {
			splash = Image.createImage("/s.png");
			canvas = new SplashCanvas(this, splash, next);
			canvas.showFor();
		} catch (Exception e) {
			// Any failure to load or show the splash goes straight to the next screen.
			Display.getDisplay(Papla.getInstance()).setCurrent(next);
		}
	}

	public void showSettings() {
		Display.getDisplay(midlet).setCurrent(settingsList);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			// Indexes follow the append order: 0 Presence, 1 Phone number, 2 Autologin, 3 Sound, 4
			// contact filter, 5 Reset.
			switch (settingsList.getSelectedIndex()) {
			case 0:
				// ############### Presence
				setCommand = new Command("Set", Command.SCREEN, 0);
				presenceForm = new Form("Presence");
				ChoiceGroup statuses = new ChoiceGroup("Status",
						ChoiceGroup.EXCLUSIVE);
				statuses.append("Online", null);
				statuses.append("Away", null);
				statuses.append("Invisible", null);
				// presenceStatus must be 0 to 2 here, or setSelectedIndex throws.
				statuses.setSelectedIndex(presenceStatus, true);
				presenceForm.append(statuses);
				presenceForm.append(new TextField("Presence text",
						presenceText, 30, TextField.ANY));
				presenceForm.addCommand(setCommand);
				presenceForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(presenceForm);
				break;
                        case 1:
                                // Registering a number needs an open session, so the form is never
                                // built while offline.
                                if (!midlet.getConnection().online) {
					showAlert("You must by logged on in order to register your number", AlertType.WARNING, Alert.FOREVER, settingsList);
					return;
				}
                                Form phoneNumberForm = FormScreen.getInstance().buildForm(FormScreen.MODE_SETTINGS_ACCOUNT_PHONENUMBER);
				Display.getDisplay(midlet).setCurrent(phoneNumberForm);
                                break;
			case 2:
				autoLogin = (autoLogin == 1) ? 0 : 1;
				String mgs = (autoLogin == 1) ? "Autologin - ON"
						: "Autologin - OFF";
				showAlert(mgs, AlertType.INFO, 1000, settingsList);
				settingsList.set(2, mgs, null);
				settings.put("auto", autoLogin + "");
				break;
			case 3:
				soundOn = (soundOn == 1) ? 0 : 1;
				mgs = (soundOn == 1) ? "Sound - ON" : "Sound - OFF";
				showAlert(mgs, AlertType.INFO, 1000, settingsList);
				settingsList.set(3, mgs, null);
				settings.put("snd", soundOn + "");
				break;
			case 4:
				onlineOnly = (onlineOnly == 1) ? 0 : 1;
				mgs = (onlineOnly == 1) ? "Online contacts" : "All contacts";
				showAlert(mgs, AlertType.INFO, 1000, settingsList);
				settingsList.set(4, mgs, null);
				settings.put("onl", onlineOnly + "");

				ContactListCanvas contactListCanvas = midlet.getContactList();
				if (contactListCanvas == null)
					break;
				// The visible rows change with the filter, so selection and scroll restart at the
				// top before redrawing.
				contactListCanvas.onlineOnly = onlineOnly == 1;
				// reset indexes
				contactListCanvas.selectedIndex = 0;
				contactListCanvas.topIndex = 0;
				if (contactListCanvas.onlineOnly)
					contactListCanvas.rebuildVisible(true);
				else
					contactListCanvas.redraw();
				break;
			case 5:
				// Only autoLogin and its label return to defaults now; the other fields keep their
				// values while the store is deleted, so the next start uses defaults.
				settings.clear();
				autoLogin = 0;
				settingsList.set(2, "Autologin - OFF", null);
				showAlert("All settings are reset !", AlertType.INFO, 1000,
						settingsList);
				try {
					// A store that does not exist throws here, which is ignored.
					RecordStore.deleteRecordStore("Settings");
				} catch (RecordStoreException e) {
				}
				break;
			}
		} else if (c == setCommand) {
			// Detaching first stops a second press of Set from reaching this branch after the form
			// is dropped.
			presenceForm.setCommandListener(null);
			ChoiceGroup cg = (ChoiceGroup) presenceForm.get(0);
			TextField tf = (TextField) presenceForm.get(1);
			int newStatus = cg.getSelectedIndex();
			String newText = tf.getString();
			// Presence goes to the server and the table only when status or text differs from what
			// is held.
			if (newStatus != presenceStatus || !newText.equals(presenceText)) {
				presenceStatus = newStatus;
				settings.put("shw", newStatus + "");
				presenceText = newText;
				settings.put("txt", newText);
				midlet.getConnection().sendPresence(newStatus, newText);
			}
			setCommand = null;
			presenceForm = null;
			Display.getDisplay(midlet).setCurrent(settingsList);
		} else if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(midlet.getMenu().getList());
		} else if (c == cancelCommand) {
			// Cancel returns to the contact list if one exists; otherwise it rebuilds the
			// logged-in menu and shows that.
			midlet.getChat().restore(null);
			if (midlet.getContactList() == null) {
				midlet.getMenu().showMenu(1, "Papla Menu",
						MenuController.loggedInItems, null);
				hideProgress(null, midlet.getMenu().getList());
			} else {
				hideProgress(null, midlet.getContactList());
			}
		}
	}

	public void showAlert(String message, AlertType type, int timeout,
			Displayable nextDisplayable) {
		Alert alert = new Alert("Info", message, null, type);
		// -2 (Alert.FOREVER) - modal, the alert does not disappear by itself
		// any positive number - timeout in milliseconds
		alert.setTimeout(timeout);
		if (nextDisplayable != null)
			setCurrentSerially(alert, nextDisplayable);
		else
			Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * The emulator queues screen switches but shows alerts at once, so the alert waits in the same
	 * queue, behind the switches already asked for.
	 */
	private void setCurrentSerially(final Alert alert, final Displayable next) {
		final Display display = Display.getDisplay(midlet);
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, next);
			}
		});
	}

	private byte[] readSettingsRecord() {
		byte[] data = null;
		RecordStore rs = null;
		try {
			// Passing false means a store that was never created throws, leaving data null.
			rs = RecordStore.openRecordStore("Settings", false);
			data = rs.getRecord(1);
		} catch (RecordStoreException e) {
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
		return data;
	}

	/**
	 * An empty store has next record ID 1, so addRecord creates ID 1. After that, record 1 is
	 * overwritten. Errors are ignored, and the store is closed either way.
	 */
	public void writeSettingsRecord(byte[] bytes) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("Settings", true);
			int recs = rs.getNextRecordID();
			if (recs <= 1)
				rs.addRecord(bytes, 0, bytes.length); // first record
			else
				rs.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}

	public byte[] serialize(Hashtable map) {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteOutput);
		try {
			// The count is one byte and readByte reads it signed, so the table round-trips while
			// it holds at most 127 entries.
			output.writeByte((byte) map.size());
			for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
				String k = (String) keys.nextElement();
				String v = (String) map.get(k);
				output.writeUTF(k);
				output.writeUTF(v);
			}
			output.close();
		} catch (IOException e) {
		}
		return byteOutput.toByteArray();
	}

	private Hashtable deserialize(byte[] bytes) {
		Hashtable map = new Hashtable();
		if (bytes != null) {
			ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
			DataInputStream input = new DataInputStream(byteInput);
			try {
				// A truncated record ends the loop with IOException, keeping the pairs read so
				// far.
				int len = input.readByte();
				for (int i = 0; i < len; i++) {
					String k = input.readUTF();
					String v = input.readUTF();
					map.put(k, v);
				}
			} catch (IOException e) {
			}
		}
		return map;
	}

	public static Image getImage(String name) {
		// Returns null for an unknown name or when the sheet failed to load.
		return (Image) imageCache.get(name);
	}

	private void loadImages() {
		Image image = null;
		try {
			image = Image.createImage("/j.png");
		} catch (IOException e1) {
		}
		if (image != null) {
			int imageX = 0;
			int imageY = 0;
			int size = 12;
			// Names are taken column by column, three per column, so the count must be a multiple
			// of 3; 33 names fill 11 columns.
			String[] imageNames = { "p0", "p1", "p2", "40", "41", "42", "30",
					"31", "32", "20", "21", "22", "w0", "w1", "w2", "60", "61",
					"62", "50", "51", "52", "j0", "j1", "j2", "u0", "u1", "u2",
					"s0", "s1", "s2", "s", "hg", "gr" };
			int cols = 3; // icons stacked in each column of the sheet
			int idx = 0;
			while (idx < imageNames.length) {
				imageY = 0;
				for (int line = 0; line < cols; line++) {
					// For idx 4, imageX is 12 and imageY is 12, so drawing at (-12, -12) puts cell
					// (12, 12) of the sheet at this image's origin.
					Image img = Image.createImage(size, size);
					// copy one cell of the sheet into its own image
					img.getGraphics().drawImage(image, -imageX, -imageY,
							Graphics.LEFT | Graphics.TOP);
					imageCache.put(imageNames[idx], img);
					img = null;
					imageY += size;
					idx++;
				}
				imageX += size;
			}
		}
		image = null;
		// The sheet is dropped before collecting so only the small cut images stay in memory.
		System.gc();
	}

	public void showProgress(final String msg, boolean cancellable) {
		synchronized (lock) {
			// An earlier progress screen is torn down first, which clears its task so its loop
			// stops.
			if (progressTimer != null || progressForm != null)
				hideProgress(null, Display.getDisplay(midlet).getCurrent());

			progressForm = new Form(null);
			progressForm.append(new StringItem(null, msg));
			// Non-interactive gauge with range 0 to 6, starting at 0.
			progressGauge = new Gauge(null, false, 6, 0);
			progressForm.append(progressGauge);
			if (cancellable) {
				progressForm.addCommand(cancelCommand);
				progressForm.setCommandListener(this);
			}
			progressActive = true;
			progressTask = new TimerTask() {
				public void run() {
					int running = 0;
					// A task that a newer progress screen has replaced stops too.
					while (progressActive && progressTask == this) {
						try {
							Thread.sleep(500);
							if (progressGauge != null)
								progressGauge.setValue((running++ % 7));
							else
								progressActive = false;
						} catch (Exception e) {
						}
					}
					// busy is cleared when the loop ends, whether stopped by hideProgress or by
					// the gauge being dropped, unless a newer progress screen is showing.
					synchronized (lock) {
						if (progressTask == null)
							busy = false;
					}
				}
			};
			progressTimer = new Timer();
			busy = true;
			// Delay 0 starts the animation loop at once on the timer's own thread.
			progressTimer.schedule(progressTask, 0);
			Display.getDisplay(midlet).setCurrent(progressForm);
		}
	}

	public void hideProgress(Alert nextAlert, Displayable nextDisplayable) {
		synchronized (lock) {
			progressActive = false;
			// busy is cleared here only when a task was running; the loop's own exit also clears
			// it once progressTask is null.
			if (progressTimer != null && progressTask != null) {
				progressTask.cancel();
				progressTimer.cancel();
				busy = false;
			}
			if (progressForm != null) {
				progressForm.removeCommand(cancelCommand);
				progressForm.setCommandListener(null);
			}
			progressTask = null;
			progressTimer = null;
			progressGauge = null;
			progressForm = null;
			// An alert goes through the serial queue so it follows screen switches already asked
			// for.
			if (nextAlert != null)
				setCurrentSerially(nextAlert, nextDisplayable);
			else
				Display.getDisplay(midlet).setCurrent(nextDisplayable);
		}
	}
         
        public void setProgressText(final String msg) {
		synchronized (lock) {
			// Item 0 is the StringItem appended first in showProgress; with no progress screen the
			// text is dropped.
			if (progressForm != null)
				((StringItem)progressForm.get(0)).setText(msg);
		}
	}
}
