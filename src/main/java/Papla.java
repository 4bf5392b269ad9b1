import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet class
 */
public final class Papla extends MIDlet {
	/**
	 * Singleton class instance
	 */
	private static Papla instance;

	private MenuController menu;
	private ChatController connection;
	private SettingsScreen resources;
	private ContactListCanvas contactList;
	private ChatCanvas chat;
	/**
	 * Screen before pause
	 */
	private Displayable lastScreen;

	/**
	 * Returns null until startApp has run for the first time.
	 */
	public static Papla getInstance() {
		return instance;
	}

	/**
	 * Starts the application
	 */
	public void startApp() {
		// A null instance marks the first start; later calls are resumes after pauseApp.
		if (instance == null) {

			instance = this;
			connection = new ChatController(
					"http://jabber.chat.example/webproxy/webproxy", this);
			resources = new SettingsScreen();
			menu = new MenuController(this);
			// The settings must exist before they are handed to the connection, so SettingsScreen
			// is created before this call.
			connection.setState(resources);

			// The menu list is stored first so that a resume before any other screen shows the
			// menu.
			lastScreen = menu.getList();
			resources.showSplash(lastScreen);
		} else {
			// Resume shows the screen saved by pauseApp.
			Display.getDisplay(this).setCurrent(lastScreen);
		}
	}

	/**
	 * Pauses the application
	 */
	public void pauseApp() {
		// Saved so that startApp can bring back the same screen on resume.
		lastScreen = Display.getDisplay(this).getCurrent();
	}

	/**
	 * Destroys the application
	 * 
	 * @param unconditional
	 *            if destroy unconditional
	 */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * 
	 * @return Application menu
	 */
	public MenuController getMenu() {
		return this.menu;
	}

	/**
	 * 
	 * @return Connection object
	 */
	public ChatController getConnection() {
		return connection;
	}

	/**
	 * 
	 * @return Resources
	 */
	public SettingsScreen getResources() {
		return resources;
	}

	/**
	 * 
	 * @return Contact list
	 */
	public ContactListCanvas getContactList() {
		return contactList;
	}

	/**
	 * Sets contact list canvas
	 * 
	 * @param contactList
	 */
	public void setContactList(ContactListCanvas contactList) {
		this.contactList = contactList;
	}

	/**
	 * 
	 * @return Chat canvas
	 */
	public ChatCanvas getChat() {
		return chat;
	}

	/**
	 * Sets chat canvas
	 * 
	 * @param chat
	 */
	public void setChat(ChatCanvas chat) {
		this.chat = chat;
	}
}
