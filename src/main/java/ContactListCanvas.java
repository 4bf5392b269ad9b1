import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the contact list into an off-screen image; paint only copies that image, so every change
 * must go through redraw or rebuildVisible to appear. A background thread started here blinks the
 * unread indicator.
 */
public class ContactListCanvas extends Canvas implements CommandListener, Runnable {

	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int lineHeight = 0;
	private int visibleRows = 0;
	private int canvasHeight = getHeight();
	private int canvasWidth = getWidth();

	public boolean onlineOnly;
	private ChatCanvas chatScreen;
	private Papla midlet;
	private Command menuCommand;

	public int selectedIndex = 0;
	public int topIndex = 0;
	public Vector items = new Vector();

	private Vector visibleItems;
	private boolean running = true;
	private boolean blinkState = true;

	public ContactListCanvas() {
		midlet = Papla.getInstance();
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		// Dotted is the default stroke, used for the selection rectangle; drawItem switches to
		// solid for header lines and back.
		bufferGraphics.setStrokeStyle(Graphics.DOTTED);
		lineHeight = Math.max(ChatCanvas.plainFont.getHeight(), ChatCanvas.boldFont.getHeight());
		// Rows are at least 15 px tall; visibleRows is whole rows only, e.g. a 320 px canvas with
		// 16 px rows gives 20.
		lineHeight = Math.max(lineHeight, 15);
		visibleRows = getHeight() / lineHeight;
		bufferGraphics.setFont(ChatCanvas.plainFont);
		bufferGraphics.setColor(0xffffff);
		menuCommand = new Command("Menu", Command.OK, 0);
		addCommand(menuCommand);
		setCommandListener(this);
		// Online only shows just the filtered visibleItems; otherwise all items, headers included.
		onlineOnly = midlet.getResources().onlineOnly == 1;
		visibleItems = new Vector();
		chatScreen = ChatCanvas.getInstance();
		midlet.setChat(chatScreen);
		new Thread(this).start();
	}

	public void setItems(Vector items) {
		this.items = items;
		if (onlineOnly) rebuildVisible(true);
		else redraw();
	}

	/**
	 * Refills visibleItems from items. With redraw, the selection jumps back to the top and the
	 * first visibleRows entries are drawn at once; without it, only the list changes and selection
	 * is kept.
	 */
	public void rebuildVisible(boolean redraw) {
		synchronized (visibleItems) {
			visibleItems.removeAllElements();
			if (redraw) {
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				bufferGraphics.setColor(0x000000);
				selectedIndex = 0;
				topIndex = 0;
			}
			int counter = 0;
			for (int i = 0; i < items.size(); i++) {
				Contact e = (Contact) items.elementAt(i);
				// Contacts with presence 2 or 3 are left out of the online-only view.
				if (e.presence != 2 &&
						e.presence != 3) {
					visibleItems.addElement(e);
					if (redraw && counter < visibleRows) {
						drawItem(e, counter++);
					}
				}
			}
		}
		if (redraw) {
			// Leaves the drawing color white, as redraw does.
			bufferGraphics.setColor(0xffffff);
			repaint();
		}
	}

	protected void paint(Graphics canvasGraphics) {
		canvasGraphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * index is the screen row, not the list position; it is compared with selectedIndex, which is
	 * also a row within the window starting at topIndex. Marked contacts are drawn inverted and
	 * get no selection rectangle.
	 */
	private void drawItem(Contact item, int index) {
		Image icon = SettingsScreen.getImage(item.iconKey);
		// draw rectangle around selected contact
		if (!item.marked && index == selectedIndex)
			bufferGraphics.drawRect(0, index * lineHeight, canvasWidth - 2, lineHeight);
		// The fill uses the current color, which callers set to black before drawing rows.
		if (item.marked) {
			// draw background
			bufferGraphics.fillRect(14,
					index * lineHeight + 1, canvasWidth - 14 - 2, lineHeight - 1);
			// set inverted colors
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString(item.displayName, 16,
					index * lineHeight + 3, Graphics.LEFT | Graphics.TOP);
			// restore colors
			bufferGraphics.setColor(0x000000);
		} else {
			// draw contact name
			bufferGraphics.drawString(item.displayName, 16,
					index * lineHeight + 3, Graphics.LEFT | Graphics.TOP);
			// group header, draw horizontal line after the name
			if (item.type == 2) {
				// Space left after the name, e.g. width 176 and a 60 px name give 100, so the line
				// runs from x 78 to 172; it is skipped when 3 px or less.
				int lineWidth = canvasWidth - ChatCanvas.plainFont.stringWidth(item.displayName) - 16;
				if (lineWidth > 3) {
					bufferGraphics.setStrokeStyle(Graphics.SOLID);
					bufferGraphics.drawLine(canvasWidth - lineWidth + 2, index * lineHeight + (lineHeight / 2),
							canvasWidth - 4, index * lineHeight + (lineHeight / 2));
					bufferGraphics.setStrokeStyle(Graphics.DOTTED);
				}
			}
		}
		// draw contact icon
		if (icon != null)
			bufferGraphics.drawImage(icon, 1, index * lineHeight + 1, Graphics.LEFT | Graphics.TOP);
	}

	public void redraw() {
		int counter = 0;
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
		bufferGraphics.setColor(0x000000);
		Vector container;
		int length;
		synchronized (visibleItems) {
			container = onlineOnly ? visibleItems : items;
			length = container.size();
		}
		// The absolute position is topIndex + selectedIndex; both reset to the top when the list
		// shrank past it.
		if (topIndex + selectedIndex >= length) {
			selectedIndex = 0;
			topIndex = 0;
		}
		for (int i = topIndex; i < length && counter < visibleRows; i++) {
			drawItem((Contact) container.elementAt(i), counter++);
		}
		bufferGraphics.setColor(0xffffff);
		// The buffer is updated even when hidden, so the next paint is current.
		if (isShown()) repaint();
	}

	/**
	 * Update contact status on contact list.
	 */
	public void updateStatus(String jid, int status, String presenceText, boolean refresh) {
		// A change is reported when a contact's presence differs or the jid is one of the
		// accounts. The group icon key keeps its first character and takes the status, with 3
		// stored as 2, e.g. "c1" with status 3 becomes "c2".
		boolean changed = false;
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type != 2 && item.bareJid.equals(jid)) {
				if (item.presence != status)
					changed = true;
				item.presence = status;
				item.presenceText = presenceText;
				item.iconKey = item.iconKey.substring(0, 1) + (status == 3 ? 2 : status);
			}
		}
		// account resource
		NetworkService resource = (NetworkService) SettingsScreen.
				accounts.get(jid);
		if (resource != null) {
			changed = true;
			resource.enabled =
					(status == 0 ||
					status == 1);
		}
		if (changed) {
			// Online only always rebuilds, because the filter depends on presence; refresh
			// decides only whether it is drawn.
			if (onlineOnly) rebuildVisible(refresh);
			else if (refresh) redraw();
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		Vector container;
		int len;
		synchronized (visibleItems) {
			container = onlineOnly ? visibleItems : items;
			len = container.size();
		}
		switch (action) {
			case UP:
				if (selectedIndex == 0 && topIndex >= 0) {
					// Up at the very top wraps to the last entry, e.g. 30 entries and 10 rows give
					// row 9 with topIndex 20, which is entry 29; with no more entries than rows,
					// topIndex stays 0.
					selectedIndex = topIndex == 0 ? Math.min(len, visibleRows) - 1 : 0;
					topIndex = topIndex > 0 ? topIndex - 1 :
						(selectedIndex == (len - 1) ? 0 : len - visibleRows);
				} else if (selectedIndex > 0)
					selectedIndex--;
				redraw();
				break;
			case DOWN:
				// Down on the last entry wraps to the top; on the bottom row it scrolls one entry
				// instead.
				if (selectedIndex + topIndex == len - 1) {
					selectedIndex = 0;
					topIndex = 0;
				} else if (selectedIndex == visibleRows - 1) {
					topIndex++;
				} else selectedIndex++;
				redraw();
				break;
			case RIGHT:
				if (midlet.getConnection().switchToUnreadChat()) {
					chatScreen.redraw();
					chatScreen.currentList.changed = false;
					Display.getDisplay(midlet).setCurrent(chatScreen);
				}
				break;
			case LEFT:
				// Headers have no details and an empty list has no selection, so both are ignored.
				if (len == 0) return;
				Contact element = (Contact) container.elementAt(selectedIndex + topIndex);
				if (element.type == 2) return;
				chatScreen.showContact(element);
				break;
			case FIRE:
				if (len == 0) return;
				synchronized (visibleItems) {
					element = (Contact) container.elementAt(selectedIndex + topIndex);
				}
				if (element.type == 2) break;
				element.marked = !element.marked;
				redraw();
				break;
		}
		// Runs for every key, after the game action switch above; 9 starts a chat with the marked
		// contacts.
		switch (keyCode) {
			case Canvas.KEY_NUM9:
				// if any contact is marked, start a new chat
				Vector pending = takeSelected(false);
				if (pending.size() > 0)
					midlet.getConnection().showMessageBox(false, false);
		}
	}

	/**
	 * Matches by bare jid and returns the input unchanged when no contact matches.
	 */
	public String findDisplayName(String jid) {
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type != 2 && item.bareJid.equals(
					Contact.extractBareJid(jid)))
				return item.displayName;
		}
		return jid;
	}

	/**
	 * Only type 0 contacts count; returns their bare jids, and unmark clears the marks as they are
	 * collected.
	 */
	public Vector takeSelected(boolean unmark) {
		Vector pending = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type == 0 && item.marked) {
				if (unmark) item.marked = false;
				pending.addElement(item.bareJid);
			}
		}
		return pending;
	}

	public void commandAction(Command command, Displayable source) {
		if (command == menuCommand)
			Display.getDisplay(midlet).setCurrent(midlet.getMenu().getList());
	}

	/**
	 * Clears the indicator corner so a frame left from the blink loop is not shown after
	 * returning.
	 */
	protected void showNotify() {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(canvasWidth - 12, canvasHeight - 12, 12, 12);
		repaint(canvasWidth - 12, canvasHeight - 12, 12, 12);
	}

	public void deleteShownContact() {
		// Acts only in chat mode 1, on the contact named by the current chat list: removes it here
		// and asks the server to remove its roster item.
		if (midlet.getChat().mode != 1) return;
		String jid = midlet.getChat().currentList.title;
		removeContact(jid);
		midlet.getConnection().removeRosterItem(jid);
		rebuildVisible(false);
		selectedIndex = 0;
		topIndex = 0;
		redraw();
		midlet.getChat().restore(this);
	}

	/**
	 * After removing the contact, a header directly before another header, or one at the end, has
	 * no contacts and is dropped; the scan restarts after each drop.
	 */
	private void removeContact(String jid) {
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type != 2 && item.bareJid.equals(
					Contact.extractBareJid(jid)))
				items.removeElementAt(i);
		}
		// remove group headers with no contacts
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type == 2) {
				int next = i - 1;
				if (next >= 0 && ((Contact) items.elementAt(next)).type == 2) {
					items.removeElementAt(next);
					i = 0;
				} else if ((i + 1) == items.size()) {
					items.removeElementAt(i);
					i = 0;
				}
			}
		}
	}

	/**
	 * Add the given contact to group; if the group doesn't exist, create new group.
	 */
	public void addToGroup(String group, Contact distinctContact) {
		removeContact(distinctContact.jid);
		boolean toExisting = false;
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type == 2 && item.displayName.equals(group)) {
				items.insertElementAt(distinctContact, i + 1);
				toExisting = true;
				break;
			}
		}
		if (! toExisting) {
			Contact header = new Contact(2);
			header.displayName = group;
			header.iconKey = "gr";
			items.addElement(header);
			items.addElement(distinctContact);
			selectedIndex = 0;
			topIndex = 0;
			redraw();
		}
	}

	/**
	 * Only type 0 entries match; null when none does.
	 */
	public static Contact findContact(Vector items, String jid) {
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact) items.elementAt(i);
			if (item.type == 0 && item.bareJid.equals(jid))
				return item;
		}
		return null;
	}

	/**
	 * Every 800 ms toggles the blink; while chats are unread, the bottom-right 12 px corner
	 * alternates between the "s" image and white. Interrupts are ignored and the loop goes on. It
	 * draws with a Graphics of its own, so its white never becomes the colour of a redraw running
	 * on another thread.
	 */
	public void run() {
		Graphics blinkGraphics = buffer.getGraphics();
		while (running) {
			try {
				blinkState = !blinkState;
				boolean hasUnreadChats = midlet.getConnection().hasUnreadChats();
				if (hasUnreadChats) {
					chatScreen.setIndicator(blinkState);
					if (isShown()) {
						if (blinkState)
							blinkGraphics.drawImage(SettingsScreen.getImage("s"), getWidth(), getHeight(),
									Graphics.RIGHT | Graphics.BOTTOM);
						else {
							blinkGraphics.setColor(0xffffff);
							blinkGraphics.fillRect(canvasWidth - 12, canvasHeight - 12, 12, 12);
						}
						repaint(canvasWidth - 12, canvasHeight - 12, 12, 12);
					}
				}
				Thread.sleep(800);
			} catch (InterruptedException ie) { }
		}
	}
}
