/*
 * Drives the application's menus through one implicit List, with the static currentMenu recording
 * which menu is shown: 0 is the login menu, 1 the logged-in menu, 2 and 3 are account lists from
 * showAccounts, and 4 is the public chat list. commandAction reads currentMenu and the selected
 * row to hand off to login, forms, the connection or the contact list. The Back command returns
 * from the sub-menus to the logged-in menu. showAccounts keeps accountIds aligned with its rows,
 * so handleAccountAction can turn a row index back into an account.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MenuController implements CommandListener {

	private Papla midlet;
	private SettingsScreen session;
	/**
	 * Static, so it outlives any one MenuController; showMenu compares against it to decide
	 * whether to rebuild.
	 */
	public static int currentMenu = -1;
	public static final String[] loginItems = { "Login", "New Account", "Settings", "Exit" };
	public static final String[] loggedInItems = { "New chat", "Services", "Add new contact",
		"Public chats", "Settings", "Logout" };
	private List list;
	private Command selectCommand, refreshCommand, backCommand;
	/**
	 * Holds the ids of the rows of the latest account list, in row order; showAccounts fills it
	 * and handleAccountAction reads it by index.
	 */
	private Vector accountIds = new Vector();

	public MenuController(Papla midlet) {
		this.midlet = midlet;
		session = midlet.getResources();
		// The contact list is created only when the midlet holds none yet, so building another
		// menu controller keeps the existing contacts.
		if (midlet.getContactList() == null)
			midlet.setContactList(new ContactListCanvas());
		selectCommand = new Command("Select", Command.SCREEN, 0);
		refreshCommand = new Command("Refresh", Command.SCREEN, 4);
		backCommand = new Command("Back", Command.BACK, 5);
		showMenu(0, "Papla Menu", loginItems, null);
	}

	public List getList() {
		return list;
	}

	public void showMenu(int menu, String title, String[] items, Image[] icons) {
		// When that menu is already current, the existing list is kept unchanged, so a caller that
		// then shows list displays the old one.
		if (menu == currentMenu) return;
		list = null;
		List list = new List(title, List.IMPLICIT, items, icons);
		list.addCommand(selectCommand);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		this.list = list;
		currentMenu = menu;
	}

	private void showAccounts(int type) {
		Enumeration e = SettingsScreen.accounts.elements();
		Vector titles = new Vector(SettingsScreen.accounts.size());
		Vector icons = new Vector(SettingsScreen.accounts.size());
		accountIds.removeAllElements();
		while (e.hasMoreElements()) {
			NetworkService resource = (NetworkService) e.nextElement();
			// Type 2 keeps only gateway services and type 3 keeps every account; each row is
			// labelled with name and id and shows an enabled or disabled icon.
			if ((type == 2 && resource.gateway) ||
					type == 3) {
				titles.addElement(resource.displayName + " [" + resource.id + "]");
				icons.addElement(resource.enabled ?
					Image.createImage(SettingsScreen.getImage("s0")) :
					Image.createImage(SettingsScreen.getImage("s2")));
				accountIds.addElement(resource.id);
			}
		}
		// not found
		if (accountIds.size() == 0) return;
		// .. or found
		String[] items = new String[titles.size()];
		titles.copyInto(items);
		Image[] img = new Image[icons.size()];
		icons.copyInto(img);
		// The account type doubles as the menu number, which commandAction later routes to
		// handleAccountAction.
		showMenu(type, "Papla Menu", items, img);
		Display.getDisplay(midlet).setCurrent(list);
	}

	public void showPublicChats() {
		Hashtable chats = SettingsScreen.publicChats;
		// A non-empty cached chat table is listed at once, with an extra Refresh command; an empty
		// one instead shows a progress screen and sends a query to the chat server, and no list is
		// built here.
		if (chats.size() > 0) {
			int counter = 0;
			list = null;
			String[] items = new String[chats.size()];
			Enumeration e = chats.elements();
			while (e.hasMoreElements())
				items[counter++] = (String) e.nextElement();
			List list = new List("Public chats", List.IMPLICIT, items, null);
			list.addCommand(selectCommand);
			list.addCommand(refreshCommand);
			list.addCommand(backCommand);
			list.setCommandListener(this);
			this.list = list;
			currentMenu = 4;
			session.hideProgress(null, this.list);
		} else {
			session.showProgress("Retrieving public chats ...", true);
			midlet.getConnection().sendQuery(midlet.getConnection().nextRequestId(),
					new String[] { Integer.toString(100), session.chatServer });
		}
	}

	public void login() {
		// Falls back to the login form unless auto-login is 1 and the stored settings hold all
		// three keys lgn, pss and svr.
		if (session.autoLogin != 1 ||
				(session.settings.get("lgn") == null ||
				session.settings.get("pss") == null ||
				session.settings.get("svr") == null)) {
			Display.getDisplay(midlet).setCurrent(
					FormScreen.getInstance().buildForm(FormScreen.MODE_LOGIN));
		} else {
			session.showProgress("Logging in ...", false);
			midlet.getConnection().authenticate(session.
				login, session.password, session.server);
		}
	}

	public void showNewAccount() {
		Display.getDisplay(midlet).setCurrent(
				FormScreen.getInstance().buildForm(FormScreen.MODE_SETTINGS_ACCOUNT_NEW));
	}

	public void commandAction(Command command, Displayable source) {
		// SELECT_COMMAND comes from the implicit list itself; the Select command below re-enters
		// here with it, so both paths act on list.getSelectedIndex().
		if (command == List.SELECT_COMMAND) {
			int index = list.getSelectedIndex();
			if (currentMenu == 0) {
				switch (index) {
					case 0:
						login();
						break;
					case 1:
						showNewAccount();
						break;
					case 2:
						session.showSettings();
						break;
					case 3:
						midlet.getConnection().logout();
						break;
				}
			} else if (currentMenu == 1) {
				switch (index) {
					case 0:  // new chat
						Vector pending = midlet.getContactList().takeSelected(false);
						if (pending.size() == 0)
							session.showAlert("To start chat select contact by pressing '5', then select 'New chat' or press '9'",
									AlertType.INFO, Alert.FOREVER, midlet.getContactList());
						else
							midlet.getConnection().showMessageBox(false, false);
						break;
					case 1: // services
						showAccounts(2);
						break;
					case 2: // add contact
						showAccounts(3);
						break;
					case 3: // public chats
						showPublicChats();
						break;
					case 4: // settings
						session.showSettings();
						break;
					case 5: // logout
						midlet.getConnection().logout();
						break;
				}
			} else if (currentMenu == 2 ||
					currentMenu == 3) {
				handleAccountAction(index, currentMenu);
			} else if (currentMenu == 4) {
				Enumeration e = SettingsScreen.publicChats.keys();
				int counter = 0;
				String value = null, key = null;
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					// The rows were filled from elements() in showPublicChats, so the key is found
					// by counting through keys() up to the selected index.
					if (counter++ == index) {
						value = (String) SettingsScreen.publicChats.get(key);
						break;
					}
				}
				if (key == null || value == null) return;
				boolean dialogNotCreated = !midlet.getConnection().
						chats.containsKey(key);
				// A chat that does not exist yet first gets a message naming it by
				// Contact.extractNode(key) in upper case, and then the join request is sent.
				if (dialogNotCreated) {
					String name = Contact.extractNode(key).toUpperCase();
					midlet.getConnection().appendChatMessage(true, 5,
						key, null, name, "Attempting to join chat " + name + " ...",
						2);
				}
				midlet.getConnection().sendEnterGroupChat(key);
				Display.getDisplay(midlet).setCurrent(midlet.getChat());
				// Switches back to the logged-in items, so the list returned by getList is that
				// menu again.
				showMenu(1, "Papla Menu", loggedInItems, null);
			}
		} else if (command == selectCommand) {
			commandAction(List.SELECT_COMMAND, null);
		} else if (command == backCommand) {
			// Back leaves menu 1 for the contact list and returns menus 2, 3 and 4 to the
			// logged-in menu; on menu 0 it does nothing.
			if (currentMenu == 1)
				Display.getDisplay(midlet).setCurrent(midlet.getContactList());
			else if (currentMenu == 2 ||
					currentMenu == 3) {
				midlet.getChat().restore(null);
				showMenu(1, "Papla Menu", loggedInItems, null);
				Display.getDisplay(midlet).setCurrent(list);
			} else if (currentMenu == 4) {
				showMenu(1, "Papla Menu", loggedInItems, null);
				Display.getDisplay(midlet).setCurrent(list);
			}
		} else if (command == refreshCommand) {
			session.showProgress("Retrieving public chats ...", true);
			midlet.getConnection().sendQuery(midlet.getConnection().nextRequestId(),
					new String[] { Integer.toString(100), session.chatServer });
		}
	}

	private void handleAccountAction(int index, int menu) {
		NetworkService resource = NetworkService.findAccount
				((String) accountIds.elementAt(index));
		if (resource == null) return;
		if (menu == 2)
			midlet.getChat().showServiceInfo(resource);
		else if (menu == 3) {
			if (resource.enabled) {
				// An enabled account opens the add-contact form, with the session server as host
				// for type 1 and the account id otherwise; a disabled one shows a 1500 ms alert
				// naming the row.
				String host = resource.type == 1 ?
					session.server : resource.id;
				Form form = FormScreen.getInstance().
						buildContactForm(FormScreen.MODE_CONTACT_ADD,
						resource.type, null, null, host, null);
				Display.getDisplay(midlet).setCurrent(form);
			} else {
				midlet.getResources().showAlert("In order to add new contact You must activate your account in " +
						list.getString(index), AlertType.INFO, 1500, list);
			}
		}
	}

	public void handleAccount(NetworkService resource, boolean unsubscribe) {
		// Activation goes through a form; deactivation shows progress and sends the gateway
		// registration at once, with empty login and password and the unsubscribe flag set.
		if (!unsubscribe) {
			Form form = FormScreen.getInstance().buildActivationForm(FormScreen.MODE_ACTIVATION, resource.id, null);
			Display.getDisplay(midlet).setCurrent(form);
		} else {
			midlet.getResources().showProgress("Deactivation ...", true);
			midlet.getConnection().registerGateway("", "", 
				resource.id, resource.type, unsubscribe);
		}
	}
}
