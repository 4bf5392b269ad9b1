/*
 * Shows a scrollable text buffer on a canvas and switches its commands by mode: 0 for chat, 1 for
 * a contact's details, 2 for a service's details, and 4, which only restore and the Back handler
 * test. redraw draws the text into an off-screen image and paint copies that image to the screen,
 * so every drawing path works on the same image. showContact and showServiceInfo swap the chat
 * commands for their own, and restore puts them back. Send from the message box goes to the
 * controller and then to SendThread, which appends the message and returns to the chat.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat canvas handles chat text display
 */
public class ChatCanvas extends Canvas implements CommandListener {

	/**
	 * Standard font
	 */
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Bold font
	 */
	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * height of displayed line
	 */
	private final int lineHeight;
	/**
	 * height of screen in lines
	 */
	public final int visibleLines;
	
	/**
	 * buffer variables - used for serializing screen writes
	 */
	private final Image buffer;
	private final Graphics bufferGraphics;
	/**
	 * The blink thread draws the indicator with this Graphics of its own, so its white never
	 * becomes the colour of a redraw running on another thread.
	 */
	private final Graphics indicatorGraphics;

	/**
	 * The buffer being shown. Drawing and scrolling lock on it; when it is null the screen is
	 * blank and scrolling does nothing.
	 */
	public TextBuffer currentList = null;
	/**
	 * width of screen in pixels
	 */
	public static int screenWidth;
	/**
	 * height of screen in pixels
	 */
	public static int screenHeight;

	/**
	 * the reference to common resource class
	 */
	private Papla papla;
	/**
	 * mode of the screen displayed
	 */
	int mode;
	/**
	 * Commands present on this object
	 */
	public Command backCommand = new Command("Back", Command.BACK, 5);

	public Command newMessageCommand = new Command("New message", Command.OK, 0);

	public Command addContactCommand = new Command("Add to contact list",
			Command.OK, 1);

	public Command closeChatCommand = new Command("Close chat", Command.EXIT, 3);

	/**
	 * some more to be drawn only on demand
	 */
	private Command deleteContactCommand;

	private Command editContactCommand;

	private Command activateCommand;

	private Command deactivateCommand;

	private Command turnOnCommand;

	private Command turnOffCommand;

	/**
	 * Public, and this class only removes and clears it, in restore when mode is 4.
	 */
	public Command homeCommand;

	/**
	 * Attached to the connection's message box rather than to this canvas.
	 */
	private Command sendCommand = new Command("Send", Command.OK, 0);

	private ChatController connection;
	/**
	 * Single shared canvas, built on the first getInstance call.
	 */
	private static ChatCanvas instance;

	public static ChatCanvas getInstance() {
		if (instance == null) {
			instance = new ChatCanvas();
		}
		return instance;
	}

	/**
	 * Needs Papla's instance and its connection to exist already, because it adds commands to the
	 * connection's message box. The message box and this canvas share this listener, so
	 * commandAction handles commands from both screens.
	 */
	private ChatCanvas() {
		papla = Papla.getInstance();
		connection = papla.getConnection();
		// sendThread is a field initializer, which Java runs before the constructor body, so it is
		// already built here.
		sendThread.start();
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Lines are at least 12 pixels apart; with a height of 208 and a bold font 13 high,
		// visibleLines is 16.
		lineHeight = Math.max(boldFont.getHeight(), 12);
		visibleLines = getHeight() / lineHeight;
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		indicatorGraphics = buffer.getGraphics();
		bufferGraphics.setFont(plainFont);
		connection.messageBox.addCommand(sendCommand);
		connection.messageBox.addCommand(backCommand);
		connection.messageBox.setCommandListener(this);
		this.addCommand(backCommand);
		this.addCommand(addContactCommand);
		this.addCommand(newMessageCommand);
		this.addCommand(closeChatCommand);
		this.setCommandListener(this);
		mode = 0;
	}

	/**
	 * Shows the given screen and brings the chat commands back after a
	 * service or contact screen
	 * 
	 * @param previous
	 */
	public void restore(Displayable previous) {
		// A null previous leaves the current screen alone and only resets the commands and mode.
		if (previous != null) {
			Display.getDisplay(papla).setCurrent(previous);
		}
		if (mode == 1) {
			if (deleteContactCommand != null) {
				this.removeCommand(deleteContactCommand);
				deleteContactCommand = null;
			}
			if (editContactCommand != null) {
				this.removeCommand(editContactCommand);
				editContactCommand = null;
			}
			currentList = null;
		} else if (mode == 2) {
			// The four service commands are removed without null checks; showServiceInfo creates
			// all four whenever it sets mode 2.
			this.removeCommand(activateCommand);
			this.removeCommand(deactivateCommand);
			this.removeCommand(turnOnCommand);
			this.removeCommand(turnOffCommand);
			activateCommand = null;
			deactivateCommand = null;
			turnOnCommand = null;
			turnOffCommand = null;
			currentList = null;
		} else if (mode == 4) {
			if (homeCommand != null) {
				this.removeCommand(homeCommand);
				homeCommand = null;
			}
		}
		// The chat commands are re-added when leaving any other mode; in mode 0 they are already
		// on the canvas.
		if (mode != 0) {
			this.addCommand(newMessageCommand);
			this.addCommand(addContactCommand);
			this.addCommand(closeChatCommand);
		}
		mode = 0;
	}

	/**
	 * 
	 * @param ns -
	 *            service which information is to be displayed
	 */
	public void showServiceInfo(NetworkService ns) {
		mode = 2;
		// The title is the service id, which Activate, Deactivate and the presence commands later
		// use to find the account. Capacity 30 keeps up to 29 lines.
		TextBuffer list = new TextBuffer(ns.id, 10, 30);
		// Style 3 sets bits 1 and 2, so drawLine renders headings bold and blue.
		list.add("Info:", new Integer(3));
		String info;
		if (ns.enabled) {
			info = "Your account is ACTIVE/TURNED ON in : " + ns.displayName;
		} else {
			info = "Your account is INACTIVE/TURNED OFF in : " + ns.displayName;
		}
		wrapText(info, new Integer(Font.STYLE_PLAIN), list);
		list.add("Address", new Integer(3));
		wrapText(ns.id, new Integer(Font.STYLE_PLAIN), list);
		activateCommand = new Command("Activate", Command.SCREEN, 0);
		deactivateCommand = new Command("Deactivate", Command.SCREEN, 1);
		turnOnCommand = new Command("Turn on", Command.SCREEN, 2);
		turnOffCommand = new Command("Turn off", Command.SCREEN, 3);
		hideChatCommands();
		this.addCommand(activateCommand);
		this.addCommand(deactivateCommand);
		this.addCommand(turnOnCommand);
		this.addCommand(turnOffCommand);
		currentList = list;
		redraw();
		Display.getDisplay(papla).setCurrent(this);
	}

	/**
	 * 
	 * @param contact -
	 *            contact which information is to be displayed
	 */
	public void showContact(Contact contact) {
		// The contact's jid becomes the title, so Edit contact and Add contact can look the
		// contact up again.
		TextBuffer list = new TextBuffer(contact.jid, 10, 30);
		// Types other than 0 and 1 get only the heading, name and address.
		list.add(((contact.type == 0) ? "Person" : "Service "), new Integer(3));
		wrapText(contact.displayName, new Integer(Font.STYLE_PLAIN), list);
		if (contact.type == 0) {
			list.add("Presence", new Integer(3));
			String presence = "";
			// A presence value outside 0 to 3 leaves the presence line empty.
			switch (contact.presence) {

			case 0:
				presence = "Online";
				break;
			case 1:
				presence = "Away";
				break;
			case 2:
				presence = "Unavailable";
				break;
			case 3:
				presence = "Error";
				break;
			}
			list.add(presence, new Integer(Font.STYLE_PLAIN));
			if (contact.presenceText != null) {
				list.add("Presence text", new Integer(3));
				wrapText(contact.presenceText, new Integer(Font.STYLE_PLAIN), list);
			}
		} else {
			if (contact.type == 1) {
				// let's display service status
				list.add("Info :", new Integer(3));
				String service;
				// A type 1 contact counts as a known service only if its bare jid is a key in the
				// accounts table. Presence 2 then reads as inactive, 3 as an error and anything
				// else as active.
				if (SettingsScreen.accounts
						.get(contact.bareJid) != null) {
					if (contact.presence == 2) {
						service = "Service not active";
					} else {
						if (contact.presence == 3) {
							service = "Error";
						} else {
							service = "Service is active";
						}
					}
				} else {
					service = "Unknown service";
				}
				wrapText(service, new Integer(Font.STYLE_PLAIN), list);
			}
		}
		list.add("Address", new Integer(3));
		wrapText(contact.jid, new Integer(Font.STYLE_PLAIN), list);
		// mode is set to 1 here so that restore later removes the contact commands added below.
		mode = 1;
		currentList = list;
		hideChatCommands();
		editContactCommand = new Command("Edit contact", Command.SCREEN, 0);
		deleteContactCommand = new Command("Delete contact", Command.SCREEN, 1);
		this.addCommand(editContactCommand);
		this.addCommand(deleteContactCommand);
		redraw();
		Display.getDisplay(papla).setCurrent(this);
	}

	/**
	 * Removes the chat commands; restore adds them back.
	 */
	private void hideChatCommands() {
		this.removeCommand(newMessageCommand);
		this.removeCommand(addContactCommand);
		this.removeCommand(closeChatCommand);
	}

	/**
	 * Paints the buffered screen image
	 */
	public void paint(Graphics g) {
		// Copies the whole off-screen image, so everything shown comes from redraw, setIndicator
		// and showNotify.
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Redraws the updated visible text buffer
	 */
	public void redraw() {
		// The whole image is cleared first, so a null buffer gives a blank white screen.
		bufferGraphics.setColor(0xFFFFFF);
		bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		bufferGraphics.setColor(0);
		if (currentList == null) {
			return;
		}
		// Holds the buffer's lock so scrolling cannot change offset while the lines are copied and
		// drawn.
		synchronized (currentList) {
			Object[] lines = currentList.getLines();
			// Screen row i shows buffer line i plus offset, and at most visibleLines rows are
			// drawn.
			for (int i = 0, lineCount = 0; i < lines.length
					&& lineCount < visibleLines; i++, lineCount++) {
				Object[] obs = (Object[]) lines[i
						+ currentList.offset];
				String what = (String) obs[0];
				int style = ((Integer) obs[1]).intValue();
				drawLine(bufferGraphics, i, what, style);
			}
		}
		// While another screen is shown only the image is updated; paint copies it when the canvas
		// is shown again.
		if (this.isShown()) {
			repaint();
		}
	}

	/**
	 * Draws message text line
	 * 
	 * @param g
	 *            graphics object from this Canvas
	 * @param whichLine
	 *            integer number of line (starting with 0)
	 * @param what
	 *            text of current line
	 * @param style
	 *            style to apply on this line
	 */
	public void drawLine(Graphics g, int whichLine, String what, int style) {
		// Style bits are 1 bold, 2 blue and 4 red. Red is set after blue, so style 6 draws red.
		// Style 3 draws in the bold font in blue at y equal to whichLine times lineHeight.
		boolean bold = false;
		boolean blue = false;
		boolean red = false;
		if ((style & 1) > 0) {
			bold = true;
		}
		if ((style & 2) > 0) {
			blue = true;
		}
		if ((style & 4) > 0) {
			red = true;
		}
		g.setColor(0);
		if (blue) {
			g.setColor(255);
		}
		if (red) {
			g.setColor(0xFF0000);
		}
		if (bold) {
			g.setFont(boldFont);
		} else {
			g.setFont(plainFont);
		}
		g.drawString(what, 0, whichLine * lineHeight, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Scrolls the text up
	 * 
	 */
	public void scrollUp() {
		if (currentList == null) {
			return;
		}
		boolean redraw = false;
		synchronized (currentList) {
			// offset cannot go below 0, so at the top nothing is redrawn.
			if (currentList.offset > 0) {
				currentList.offset--;
				redraw = true;
			}
		}
		if (redraw) {
			redraw();
		}
	}

	/**
	 * Scrolls the text down
	 * 
	 */
	public void scrollDown() {
		if (currentList == null) {
			return;
		}
		boolean redraw = false;
		synchronized (currentList) {
			// offset stops where the last line reaches the bottom row: with 20 lines and 16
			// visible rows it goes no higher than 4.
			if (currentList.count - currentList.offset > visibleLines) {
				currentList.offset++;
				redraw = true;
			}
		}
		if (redraw) {
			redraw();
		}
	}

	/**
	 * Handles key hit events
	 * 
	 * @param keyCode
	 *            identifier of the key hit
	 */
	public void keyPressed(int keyCode) {

		// Left, Fire and Right act only in chat mode, except that Right in contact mode returns to
		// the contact list.
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			scrollUp();
			break;
		case Canvas.DOWN:
			scrollDown();
			break;
		case Canvas.LEFT:
			if (mode == 0) {
				Display.getDisplay(papla).setCurrent(papla
						.getContactList());
			}
			break;
		case Canvas.RIGHT:
			if (mode == 0) {
				// Redraws only when the controller reports that it switched to another chat.
				if (connection.switchToNextChat()) {
					redraw();
				}
			} else if (mode == 1) {
				this.restore(papla.getContactList());
			}

			break;
		case Canvas.FIRE:
			if (mode == 0) {
				connection.showMessageBox(true, true);
			}
			break;
		}
	}

	/**
	 * Reads the input String in a style and wraps the text to fit the screen
	 * 
	 * @param input
	 *            the String read from the input source
	 * @param style
	 *            style passed to drawLine method
	 * @param list
	 *            text display where wrapped text is placed
	 */
	public static void wrapText(String input, Integer style, TextBuffer list) {
		if (input == null) {
			return;
		}
		if (input.equals("")) {
			return;
		}
		// The font follows the style's bold bit, as in drawLine, so measured widths match the
		// drawn ones.
		Font usedFont = ((style.intValue() & 1) > 0) ? boldFont
				: plainFont;
		int inputLength = input.length();
		int lineStart = 0;
		int width = 0;
		int charWidth;
		boolean endReached;
		boolean tooLong;
		for (int i = 0; i < inputLength; i++) {
			charWidth = usedFont.charWidth(input.charAt(i));
			width += charWidth;
			// Relies on screenWidth, which is set only when the canvas is built. With screenWidth
			// 40 and characters 6 wide, the sixth character brings width to 36, which reaches the
			// limit of 35, so the first line holds five characters.
			tooLong = (width >= (screenWidth - 5));
			endReached = ((i == (inputLength - 1)));
			if (endReached || tooLong) {
				// On overflow the current character is left out of the line; at the end of the
				// input it is included.
				String line = (endReached) ? input.substring(lineStart,
						i + 1) : input.substring(lineStart, i);
				list.add(line, style);
				// The character that overflowed starts the next line with its width counted, while
				// the last character of the input is kept on the current line.
				lineStart = i;
				width = charWidth;
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The text is trimmed; an empty message sends nothing and returns to the contact list.
		if (c == sendCommand) {
			StringBuffer message = new StringBuffer(connection.messageBox
					.getString().trim());
			if (message.toString().equals("")) {
				this.restore(papla.getContactList());
				return;
			}
			// When replyToCurrentChat is set, the reply goes to the chat that is currently open.
			// Otherwise it goes to the contacts selected in the contact list.
			if (ChatController.replyToCurrentChat) {
				papla.getConnection().sendMessage(currentList.id,
						currentList.title, message);
				// The same text is posted to sendThread, which appends it to the chat with level 2
				// and then shows this canvas.
				sendThread
						.post(currentList.id, currentList.title, message, 2);
			} else {
				// takeSelected supplies the receivers. None sends nothing, one gets a direct
				// message with kind 4, and more get a new group room with kind 5.
				Vector receivers = papla.getContactList().takeSelected(
						true);
				int size = receivers.size();
				if (size == 0) {
					this.restore(papla.getContactList());
					return;
				} else if (size == 1) {
					papla.getConnection().sendMessage(4,
							(String) receivers.firstElement(), message);
					sendThread.post(4, (String) receivers
							.firstElement(), message, 2);
				} else if (size > 1) { // send multi-user chat request
					// The room name joins the login and the current time in milliseconds, then the
					// login again as the resource, so rooms made by one user at different times
					// get different names.
					final String roomJid = papla.getResources().login
							+ System.currentTimeMillis()
							+ "@"
							+ "private.jabber.chat.example"
							+ "/" + papla.getResources().login;
					String rcv[] = new String[receivers.size()];
					receivers.copyInto(rcv);
					papla.getConnection().sendGroupChatCreate(roomJid,
							message, rcv);
					sendThread.post(5, roomJid, message,
							2);
				}
			}
		} else if (c == backCommand) {
			// From a service screen, Back rebuilds the logged-in menu and returns to it. From mode
			// 4 it goes to the contact list when online and to the menu otherwise.
			if (mode == 2) {
				papla.getMenu().showMenu(1, "Papla Menu",
						MenuController.loggedInItems, null);
				this.restore(papla.getMenu().getList());
			} else if (mode == 4) {
				if (papla.getConnection().online) {
					this.restore(papla.getContactList());
				} else {
					this.restore(papla.getMenu().getList());
				}
			} else {
				this.restore(papla.getContactList());
			}
		} else if (c == newMessageCommand) {
			connection.showMessageBox(true, true);
		} else if (c == closeChatCommand) {
			papla.getConnection().closeCurrentChat();
		} else if (c == addContactCommand) {
			// A buffer with id 5, the kind used above for a new group room, is not offered for
			// adding.
			if (currentList.id == 5)
				return;
			String contact = currentList.title;
			String node;
			String domain;
			Contact man = ContactListCanvas.findContact(papla
					.getContactList().items, contact);
			if (man != null) {
				papla.getResources().showAlert(
						"Contact already added", AlertType.WARNING,
						1000, this);
				return;
			}
			node = Contact.extractNode(contact);
			// A title with no node part shows the same warning as a contact that is already on the
			// list.
			if (node == null) {
				papla.getResources().showAlert(
						"Contact already added", AlertType.WARNING,
						1000, this);
				return;
			}
			domain = Contact.extractDomain(contact);
			// The form opens in contact edit mode with type 1, the extracted node and domain, and
			// no display name or group.
			Form addContactForm = FormScreen.getInstance()
					.buildContactForm(FormScreen.MODE_CONTACT_EDIT, 1, node,
							null, domain, null);
			Display.getDisplay(papla).setCurrent(addContactForm);
		} else if (c == deleteContactCommand) {
			papla.getContactList().deleteShownContact();
		} else if (c == editContactCommand) {
			String contact = currentList.title;
			Contact man = ContactListCanvas.findContact(papla
					.getContactList().items, contact);
			if (man == null) {
				return;
			}
			// The account is looked up by the domain of the contact's jid, and its type picks the
			// form type.
			NetworkService service = NetworkService.findAccount(Contact
					.extractDomain(man.jid));
			int ident;
			// When no account matches the contact's domain, type 1 is used.
			if (service != null)
				ident = service.type;
			else
				ident = 1;

			Form addContactForm = FormScreen.getInstance()
					.buildContactForm(FormScreen.MODE_CONTACT_EDIT, ident, man.node,
							man.displayName,
							Contact.extractDomain(man.bareJid),
							man.group);
			Display.getDisplay(papla).setCurrent(addContactForm);
		} else if (c == activateCommand) {
			NetworkService service = NetworkService.findAccount(currentList.title);
			// Activate calls handleAccount only for a disabled account and warns otherwise;
			// Deactivate below passes true without checking.
			if (service.enabled == false) {
				papla.getMenu().handleAccount(service, false);
			} else {
				papla.getResources().showAlert("Service aleready active !",
						AlertType.WARNING, 1000, this);
			}
		} else if (c == deactivateCommand) {
			NetworkService service = NetworkService.findAccount(currentList.title);
			papla.getMenu().handleAccount(service, true);
		} else if (c == turnOnCommand) {
			// Presence 0 is sent to the service id to turn it on, and presence 2 below turns it
			// off.
			papla.getConnection().sendPresenceStatus(
					0, "", currentList.title);
			papla.getResources().showAlert("Turn on request sent.",
					AlertType.INFO, 1000, this);
		} else if (c == turnOffCommand) {
			papla.getConnection().sendPresenceStatus(
					2, "", currentList.title);
			papla.getResources().showAlert("Turn off request sent.",
					AlertType.INFO, 1000, this);
		} else if (c == homeCommand) {
			this
					.restore(papla.getConnection().online ? (Displayable) papla
							.getContactList()
							: (Displayable) papla.getMenu()
									.getList());
			// The connection is refreshed after the screen has been switched.
			papla.getConnection().refresh();
		}
	}

	/**
	 * Paints chat screen indicator
	 */
	public void setIndicator(boolean on) {
		// Nothing is drawn unless the canvas is shown, and only the 12 by 12 pixel bottom-right
		// corner is repainted.
		if (this.isShown()) {
			if (on) {
				indicatorGraphics.drawImage(SettingsScreen
						.getImage("s"), this.getWidth(), this
						.getHeight(), Graphics.BOTTOM
						| Graphics.RIGHT);
			} else {
				indicatorGraphics.setColor(0xFFFFFF);
				indicatorGraphics.fillRect(this.getWidth() - 12, this
						.getHeight() - 12, 12, 12);
			}
			this.repaint(this.getWidth() - 12, this.getHeight() - 12, 12,
					12);
		}
	}

	/**
	 * Becoming visible clears the buffer's changed flag and blanks the indicator corner in the
	 * image, so an indicator drawn earlier is not shown.
	 */
	protected void showNotify() {
		if (currentList != null) {
			currentList.changed = false;
		}
		bufferGraphics.setColor(0xFFFFFF);
		bufferGraphics.fillRect(this.getWidth() - 12, this.getHeight() - 12, 12,
				12);
		this.repaint(this.getWidth() - 12, this.getHeight() - 12, 12, 12);
	}

	/**
	 * Background thread that appends posted messages to the chat and
	 * restores the chat screen
	 */
	private class SendThread extends Thread {

		/**
		 * These four fields carry one posted message from post to run; both use them under the
		 * thread object's own lock.
		 */
		private int kind;
		private String target;
		private StringBuffer text;
		private int level;

		/**
		 * Waits for post's notify, appends the message through the controller, pauses 100
		 * milliseconds, then restores this canvas as the current screen with the chat commands. An
		 * interrupt skips the rest of that pass and the loop waits again.
		 */
		public void run() {

			while (true) {
				synchronized (this) {
					try {
						wait();
						connection.appendChatMessage(true, kind,
								target, null, null, text.toString(), level);
						Thread.sleep(100);
						ChatCanvas.this.restore(ChatCanvas.this);
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		public synchronized void post(int type, String target,
				StringBuffer text, int level) {
			this.target = target;
			this.kind = type;
			this.text = text;
			this.level = level;
			notify();
		}
	}

	/**
	 * Started in the constructor.
	 */
	public SendThread sendThread = new SendThread();

}
