/*
 * Drives the chat client's protocol over a polling transport. The send methods build string arrays
 * and enqueue each one under a command name and a request id, and pollTransport starts a
 * background poll whenever the transport is idle. Replies come back through onData, which
 * dispatches on the numeric code in result[0] and matches status replies against the pending
 * request ids kept in fields. Incoming messages and presence are written into per-contact
 * TextBuffer chats keyed by bare jid, and group chats are tracked in openChatIds so their presence
 * events appear as chat lines. setState must be called before any method that reads the settings
 * screen.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public class ChatController implements NetworkListener {

	/**
	 * Supplies login data, settings, progress screens and alerts; it stays null until setState
	 * runs, so nearly every other method needs setState to have been called first.
	 */
	private SettingsScreen state;
	
	private Papla app;

	private static int requestCounter = 0;
	
	/**
	 * Set true on a successful login and false when roster status 3 forces a new login;
	 * onDisconnect enqueues its request only while this is true.
	 */
	public boolean online = false;

    /**
     * Each of these holds the id of the last pending request of its kind; onData compares status
     * reply ids against them, and the logout, gateway and roster-item handlers reset theirs to
     * null.
     */
    private String logoutRequestId = null;
    private String accountRequestId = null;
    private String operationRequestId = null;
    public String rosterItemRequestId = null; 
    public MessageConnection transport;

    /**
     * Maps a bare jid to its TextBuffer; appendChatMessage creates entries and closeCurrentChat
     * removes them.
     */
    public final Hashtable chats = new Hashtable();
    public TextBox messageBox = new TextBox("New message", null, 300, 0); 

    public static boolean replyToCurrentChat = false;
    public static boolean messageBoxVisible = true;
    
    /**
     * Bare ids of group chats (kind 5) opened by appendChatMessage; updatePresence sends presence
     * for these ids to showGroupChatEvent instead of the contact list.
     */
    public Vector openChatIds = new Vector();
	
	/**
	 * Pre-increments the shared counter and maps it into 1..199, so an id is never "0" and ids
	 * repeat every 199 calls: the first call gives (1 % 199) + 1 = "2", and the 199th gives (199 %
	 * 199) + 1 = "1".
	 */
	public static final String nextRequestId() { 
		return (++requestCounter % 199 + 1) + "";
	}

	/**
	 * Creates the HTTP poller for url and registers this controller as its listener; nothing is
	 * polled until pollTransport runs.
	 */
	public ChatController(String url, Papla app)  {
		this.app = app;  
		
    	transport =  new HttpPoller(url);
    	
    	transport.setListener(this);
	}
	
	public void setState(SettingsScreen state) { 
		this.state = state; 
	}

	/**
	 * Starts a thread that runs transport.poll() only when the transport reports it is not
	 * running, so a call made while it runs does nothing.
	 */
	public void pollTransport() { 
		if (!transport.running) {
			new Thread() {
				public void run()  {
					try { transport.poll(); } 
					catch (IOException ex) { }
				}
			}.start();
		}
	}
	
	/**
	 * Shows progress and saves the settings first; with a running transport the app exits only
	 * once the logout reply reaches handleLogoutComplete, otherwise it exits at once.
	 */
	public void logout() { 
		state.showProgress("Logging out ...", false);
		state.writeSettingsRecord(state.serialize(state.settings));
		if (transport.running) { requestLogout(); } else { app.notifyDestroyed(); }
    }
	
	/**
	 * Builds the twelve-field registration request and keeps its id in accountRequestId, so that
	 * the status reply reaches showAccountResult; then it starts polling.
	 */
	public void registerAccount(String login, String pass, String server, String email, String appNumber, String number) { 
		String[] fields = { 
    			login, pass, server, Integer.toString(5222), email, "0", 
    			state.platform, state.midletVersion, "en",
    			state.encoding, appNumber, number 
    	};
    	accountRequestId = nextRequestId(); 
    	transport.enqueue(accountRequestId, "h.fjregm", fields, true);
   		pollTransport();
	} 
	
	/**
	 * The id goes into operationRequestId, so the status reply is routed to
	 * showRegistrationResult; unregister is sent as "1", otherwise "0". Unlike registerAccount,
	 * this does not call pollTransport.
	 */
	public void registerGateway(String login, String password, String gateway, int type, boolean unregister) { 
    	String[] fields = new String[] { state.loginName, login, password, gateway, Integer.toString(type), unregister ? "1" : "0" };
    	operationRequestId = nextRequestId(); 
    	transport.enqueue(operationRequestId, "h.ftreg", fields, true);
	} 
	
	/**
	 * Missing phone numbers are sent as empty strings. The request id is not kept, because the
	 * reply is recognised by code 2 in onData and handled by handleLoginResult.
	 */
	public void authenticate(String login, String pass, String domain) { 
		String[] r = new String[] { 
			login, pass, domain,  "0",
			state.midletVersion, "1", state.appPhoneNumber != null ?  state.appPhoneNumber : "", state.phoneNumber != null ?  state.phoneNumber : "",
			state.platform, "en", state.encoding, 
		};
		
		transport.enqueue(nextRequestId(), "h.authm", r, true);
		pollTransport();
	}
	
	/**
	 * Uses the fixed id "0", which nextRequestId never returns, so no status reply for it can
	 * match a pending request.
	 */
	public void sendPresence(int presenceStatus, String presenceText) {
		transport.enqueue("0", "h.sp", new String[] { state.loginName, Integer.toString(presenceStatus), presenceText }, true);  
	}
	
	/**
	 * Same as sendPresence with the room id as a fourth field; closeCurrentChat calls it with
	 * status 2 when a group chat is closed.
	 */
	public void sendPresenceStatus(int presenceStatus, String presenceText, String roomID) { 
		transport.enqueue("0", "h.sp", new String[] { state.loginName, Integer.toString(presenceStatus), presenceText, roomID }, true); 
	}

	/**
	 * The reply carrying this id triggers handleLogoutComplete.
	 */
	public void requestLogout() { 
		logoutRequestId = nextRequestId(); 
		transport.enqueue(logoutRequestId, "h.lo", new String[] { state.loginName }, false); 
	}

	/**
	 * A null id gets a fresh one; handleRosterStatus passes the incoming id so that it is reused.
	 */
	public void sendQuery(String id, String[] params) { 
		id = id == null ? nextRequestId() : id;
		transport.enqueue(id, "h.q", params, true); 
	}
	
	public void sendRosterItem(String jid, String name, String group) { 
		rosterItemRequestId = nextRequestId(); 
		transport.enqueue(rosterItemRequestId, "h.sri", new String[] { state.loginName, jid, name, group }, true);  
	}
	
	 public void removeRosterItem(String jid) { 
		 transport.enqueue(nextRequestId(), "h.rri", new String[] { state.loginName, jid }, true); 
	}
	
	/**
	 * The wire type is kind minus 3, so kinds 3, 4 and 5 are sent as "0", "1" and "2"; the fourth
	 * field is always empty.
	 */
	public void sendMessage(int type, String id, StringBuffer text) { 
		transport.enqueue(nextRequestId(), "h.sm", new String[] { state.loginName, Integer.toString(type-3), id, "", text.toString() }, true);	
	}
	
	/**
	 * Parameters are the login name, room id and subject, then every user jid; with two jids the
	 * array has 5 elements, and indices 3 and 4 hold the jids.
	 */
	public void sendGroupChatCreate(String roomId, StringBuffer subject, String[] userJids) { 
		String[] params = new String[3 + userJids.length];
		params[0] = state.loginName;
		params[1] = roomId;
		params[2] = subject.toString();
		for (int i = 0; i < userJids.length; i++) params[i + 3] = userJids[i];
		transport.enqueue(nextRequestId(), "h.cgc", params, true);
	}

	public void sendEnterGroupChat(String roomId) {
		transport.enqueue(nextRequestId(), "h.egc", new String[] { state.loginName, roomId, Integer.toString(1) }, true);
	}
	
	public void sendPhoneNumber(String appNumber, String number) {
		transport.enqueue(nextRequestId(), "h.rpn", new String[] { state.loginName, appNumber, number }, true);
	}
	
	/**
	 * Dispatches on the integer in result[0], and codes 3 and 4 both become kind 4 messages. Any
	 * exception during parsing or handling, such as a short array or a non-numeric field, is
	 * caught, and the reply then has no further effect.
	 */
	public void onData(String id, String[] result) {
		try { 
			int commandId = Integer.parseInt(result[0]); 
			switch (commandId) { 
				case 2: handleLoginResult(result); break;
				case 3: 
				case 4: handleMessageEntry(result, 4); break;
				case 5: handleMessageEntry(result, 5); break;
				case 7: updatePresence(result[1], Integer.parseInt(result[2]), result[3], true); break; 
				case 8: showInvitation(result); break;
				// Code 9 stores the parsed account table, which parseContacts later reads. It then
				// shows the logged-in menu and asks for the contact list with query type 2.
				case 9: SettingsScreen.accounts = NetworkService.parseAccounts(result); 
						app.getMenu().showMenu(1, "Papla Menu", MenuController.loggedInItems, null); 
						sendQuery(nextRequestId(), new String[] { Integer.toString(2), state.loginName });
						state.setProgressText("Importing contact list..."); break;
				// Code 10 carries the contact list. Presence and the onDisconnect request are
				// enqueued and polling switches to fast mode. Only then does parseContacts build
				// the new items from the old ones, and the progress screen gives way to the
				// contact list.
				case 10: state.setProgressText("Parsing contact list..."); 
						 sendPresence(state.presenceStatus, state.presenceText);
						 onDisconnect(); 
					     ((HttpPoller)transport).setFastPolling(true);
						 state.setProgressText("Sending presence...");
						 System.gc();
						 Vector v =	parseContacts(result);
						 app.getContactList().setItems(v);
						 System.gc();
						 state.hideProgress(null, app.getContactList()); break;
				// message is taken only when the reply has exactly three fields. The id is then
				// checked against the pending logout, gateway, roster-item and account ids in that
				// order.
				case 1: int status = Integer.parseInt(result[1]); 
						String message = result.length == 3 ? result[2] : null; 
						if (logoutRequestId != null && id.equals(logoutRequestId)) { handleLogoutComplete(); break; }
						if (operationRequestId != null && id.equals(operationRequestId)) { showRegistrationResult(status, message); break; } 
						if (rosterItemRequestId != null && id.equals(rosterItemRequestId)) { showRosterItemResult(status); break; }
						if (accountRequestId != null && accountRequestId.equals(id)) { showAccountResult(status, message); break; }
				// A status reply that matches no pending id is ignored.
				break;  
				case 100: showPublicChats(result); break;
				case 101: updatePresences(result); break;
				case 102: handleMessages(result); break;
				case 13: handleRosterStatus(result, id); break;
				default: break;
			}
		} catch (Exception e)  {  }
	}

	/**
	 * Enqueues a request carrying the login name, but only while online; case 10 of onData and
	 * refresh both call it.
	 */
	public final void onDisconnect() {
		if (online) {
			transport.enqueue(nextRequestId(), "h.p", new String[] { state.loginName }, false);
		} 
	}

	/**
	 * Shows the error text in an alert that stays until dismissed and then leads to the reconnect
	 * form.
	 */
	public void onError(Exception e) {
		Form err = FormScreen.getInstance().buildForm(FormScreen.MODE_RECONNECT); 
		app.getResources().hideProgress(null, app.getMenu().getList());
		state.showAlert("Communication error occured !" + e.toString(), AlertType.ERROR, Alert.FOREVER, err); 
	}

	//---------------------------------------

	private final void showInvitation(String[] data) {
		// Nothing happens while the form is already in invitation mode; otherwise data[2] and
		// data[1] are passed to the form in that order.
		if (FormScreen.mode != FormScreen.MODE_GROUP_CHAT_INVITATION) {
			playErrorSound();
			Form invitationForm = FormScreen.getInstance().buildActivationForm(FormScreen.MODE_GROUP_CHAT_INVITATION, data[2], data[1]);
			Display.getDisplay(app).setCurrent(invitationForm);
		}
	}

	private final void updatePresences(String[] data) {
		for (int i = 1; i < data.length; i++) {
			// Reads jid, status and text triples starting at index 1: the two i++ inside the call
			// plus the loop's i++ advance by three, so a 7-element array yields entries at 1 and
			// 4. Each update passes refresh false, and the list is redrawn once at the end.
			updatePresence(data[i++], Integer.parseInt(data[i++]), data[i], false);
		}
		app.getContactList().redraw();
	}

	/**
	 * Rebuilds the shared public chat table from name and id pairs after index 1, keyed by id, so
	 * ["100","Room","room@host"] stores room@host to Room. An empty table returns to the logged-in
	 * menu with a two-second alert.
	 */
	private void showPublicChats(String[] data) {
		Hashtable channels = SettingsScreen.publicChats;
		channels.clear();
		for (int i = 1; i < data.length; i++) {
			String name = data[i++];
			channels.put(data[i], name);
		}
		if (channels.size() > 0) {
			app.getMenu().showPublicChats();
		} else {
			app.getMenu().showMenu(1, "Papla Menu", MenuController.loggedInItems, null);
			state.showAlert("No public chats", AlertType.INFO, 2000, app.getMenu().getList());
		}
	}

	/**
	 * Does nothing before the contact list exists. Presence for a bare id in openChatIds becomes a
	 * group chat line; any other presence updates the contact list status.
	 */
	private void updatePresence(String jid, int presence, String presenceText, boolean refresh) {
		 
		// filter group chat events
		if (app.getContactList() == null) return;
		
		String id = Contact.extractBareJid(jid);
		if (openChatIds.contains(id)) {
			showGroupChatEvent(jid, presence);
		} else { 
			app.getContactList().updateStatus(id, presence, presenceText, refresh);
		}   
	}

	/**
	 * Only jids with a resource produce a line, and the resource is shown as the username.
	 * Statuses 0 and 1 count as joining and any other status as leaving; the user's own login gets
	 * line type 2, others 4.
	 */
	private void showGroupChatEvent(String jid, int presenceStatus) {
		String username = Contact.extractResource(jid);
		if (username != null)  {
			boolean isSelf = username.equals(state.login);
			String eventText;
			if (isSelf) { 
				eventText = (presenceStatus == 0) || (presenceStatus == 1) ? " You have joined group chat !" : " You have leaved group chat !";
			} else { 
				eventText = username + ((presenceStatus == 0) || (presenceStatus == 1) ? " joined group chat !" : " leaved grouphat" );
			} 
			playErrorSound();
			appendChatMessage(false, 5, Contact.extractBareJid(jid),  null, null, eventText, isSelf ? 2 : 4);
		}
	}

	/**
	 * Clears the stored account form fields before acting on result[1]; statuses other than 0 and
	 * 1 do nothing further.
	 */
	private void handleLoginResult(String[] result) {
		FormScreen.getInstance().accountFields = null; 
		switch (Integer.parseInt(result[1])) {
			case 0: {
					  // add accepted login info for later use
					  state.loginName = result[2]; 
					  // On success the server-given login name and the credentials are saved
					  // persistently, and a query of type 3 is sent, whose reply arrives later
					  // through onData.
					  online = true;
					  state.settings.put("lgn", state.login);
					  state.settings.put("pss", state.password);
					  state.settings.put("svr", state.server);
					  state.writeSettingsRecord(state.serialize(state.settings));
					  
					  sendQuery(nextRequestId(), new String[] { Integer.toString(3), state.loginName, state.server });
					  state.setProgressText("Discovering services...");
			} break;
			// A failed login shows the server's reason when present and returns to the menu list.
			case 1: Alert alert = new Alert("Error", result[2] != null ? result[2] : "Login failed !", null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					state.hideProgress(alert, app.getMenu().getList());
				break;
		}
	}
	
	private void handleLogoutComplete() {
		logoutRequestId = null;
		// The transport is disconnected before the MIDlet reports itself destroyed.
		transport.disconnect();
		app.notifyDestroyed();
	}
	
	private void showRegistrationResult(int status, String result) {
		// Resetting the id means later status replies are no longer routed here.
		operationRequestId = null; 
		String msg = status == 0 ? "Operation successful !" : "Operation failed. " + result; 
		Alert alert = new Alert(status == 0 ? "Info" : "Error", msg, null, status == 0 ? AlertType.INFO : AlertType.ERROR);
		app.getResources().hideProgress(alert, app.getContactList());
		app.getChat().restore(null);
		app.getMenu().showMenu(1, "Papla Menu", MenuController.loggedInItems, null);
	}

	private void showRosterItemResult(int status) {
		rosterItemRequestId = null;
		String msg = status == 0 ? "Operation successful !" : "Operation failed. ";
		Alert alert = new Alert(status == 0 ? "Info" : "Error", msg, null, status == 0 ? AlertType.INFO : AlertType.ERROR);
		app.getResources().hideProgress(alert, app.getContactList());
		app.getChat().restore(null);
		app.getMenu().showMenu(1, "Papla Menu", MenuController.loggedInItems, null); 
	}

	private void handleRosterStatus(String[] data, String id) {
		int status = Integer.parseInt(data[1]);
		switch (status) {
			// Status 3 empties the outgoing queue under transport.lock, marks the session offline
			// and logs in again with the stored credentials. Status 7 saves a contact from
			// data[2..4], and status 4 reissues the contact list query under the incoming id.
			case 3: synchronized (transport.lock) { transport.queue.removeAllElements(); }
					online = false;
					authenticate(state.login, state.password, state.server);
				break;
			case 7: saveContact(true, data[2], data[3], data[4]); break;
			case 4: sendQuery(id, new String[] { Integer.toString(2), state.loginName } );
					state.showProgress("Importing contact list...", true); break;
		}
	}

	private void showAccountResult(int status, String result) {
		// Only a successful registration clears the form fields; either way an alert is shown over
		// the menu list.
		if (status == 0) FormScreen.getInstance().accountFields = null;
		Alert alert = new Alert(status == 0 ? "Info" : "Error", 
								status == 0 ? "Congratulations!\nYou have new account : " + state.login + "\nNow You can login" : "Registration failed. Reason : " + result, 
								null, status == 0 ? AlertType.INFO : AlertType.ERROR);
		state.hideProgress(alert, app.getMenu().getList());
	}

	private final void handleMessages(String[] data) {
		// After reading the text field the loop's own i++ moves to the next group, so an
		// 11-element array yields two messages, starting at indices 1 and 6.
		for (int i = 1; i < data.length; i++) {
			// Entries are groups of five fields: kind, jid, nick, subject and text.
			int kind = Integer.parseInt(data[i++]);
			String jid = data[i++];
			String nick = data[i++];
			String subject = data[i++];
			String text = data[i];
			handleMessage(jid, nick, subject, text, kind);
		}
	}

	private void handleMessage(String jid, String nick, String subject, String text, int kind) {
		// Every incoming message plays the alert sound. A group chat message whose resource equals
		// the user's own login sets system and is not appended.
		playErrorSound();
		boolean system = false;
		if (kind == 5) {
				String id = Contact.extractResource(jid);
				system = (id != null && id.equals(state.login));
		} 
		
		// Empty nick and subject become null.
		nick = nick.equals("") ? null : nick;
		subject = subject.equals("") ? null : subject;
		 
		if (!system) {
			appendChatMessage(system, kind, jid, nick, subject, text, system ? 2 : 0);
		}
	}

	private void handleMessageEntry(String[] data, int type) { 
		// Codes 3 and 4 arrive with type 4 and code 5 with type 5; fields 1 to 4 are jid, nick,
		// subject and text.
		handleMessage(data[1], data[2], data[3], data[4], type);
	}
	
		 
	//------------------------------------------------------------

	public static final Vector parseContacts(String[] result) {
		
		// Builds the new contact list from result[1..]. A field starting with ":" opens a group as
		// a type 2 header, and other entries are jid, name and status triples. For example
		// ":Work","ann@host/pc","Ann","1" gives a header "Work" and then a contact with node
		// "ann", bare jid "ann@host", resource "pc", priority 1 and display name "Ann".
		Contact contact;
		String group = null;
		Vector v = new Vector(20);
		// These current items are consumed: matched contacts and any group headers met while
		// searching are removed from this vector.
		Vector oldItems = Papla.getInstance().getContactList().items;
		
		int i = 1;
		while (i < result.length) {
			String jid =  result[i++]; 
			boolean header = jid.startsWith(":");
			if (header) { 
				group = jid.substring(1); 
				contact = new Contact(2);
				contact.displayName = group.equals("") ? "Services" : group;
				v.addElement(contact);
				contact.iconKey = "gr";
				continue;
			}  
			String name = result[i++]; 
			String statusCode = result[i++];
			
			contact = new Contact(0);
			
			contact.jid = jid;
			contact.node = Contact.extractNode(jid); 
			contact.bareJid = Contact.extractBareJid(jid);
			contact.resource = Contact.extractResource(jid);
			contact.priority = Integer.parseInt(statusCode);
			
			Contact c = null;
			// Looks for the same full jid. When a header is removed, j-- keeps the index on the
			// element that slid into its slot; a match is removed and ends the scan.
			for (int j = 0; j < oldItems.size(); j++) {
				 Contact tmp = (Contact)oldItems.elementAt(j);
				 if (tmp.type != 2 && tmp.jid != null && tmp.jid.equals(contact.jid)) { 
					c = tmp; 
					oldItems.removeElement(c);
					j--;
					break;
				 }
				 if (tmp.type == 2) {
					 oldItems.removeElement(tmp);
					 j--;
				}
			}
			
			if (c != null) { 
				// Presence and presence text carry over from the previous entry with the same jid.
				contact.presence = c.presence;
				contact.presenceText = c.presenceText;
			}
			
			// Ids without "@" become type 1 and take their name from the account table, falling
			// back to the bare jid.
			if (contact.node == null) {
				contact.type = 1;
				NetworkService address = (NetworkService)SettingsScreen.accounts.get(contact.bareJid);
				contact.displayName = address == null ? contact.bareJid : address.displayName;
			} else {
				// An empty name falls back to the node, so "bob@host" with name "" is shown as
				// "bob".
				contact.displayName = name.equals("") ? contact.node : name; 
			}
			 
			contact.group = group;
			// Presence here is the value carried over, or 2 from the constructor for a jid not
			// seen before.
			contact.iconKey = NetworkService.makeIconKey(contact.node, Contact.extractDomain(contact.bareJid), contact.presence);
			v.addElement(contact);
		}
		return v;
	}
	
	//---------------- chats handling ----------

	public final void playErrorSound() {
		// Plays only when the sound setting equals 1; it is used for incoming messages, group chat
		// events and invitations.
		if (state.soundOn == 1) AlertType.ERROR.playSound(Display.getDisplay(app));
	}

	public void closeCurrentChat() { 
		ChatCanvas chat = app.getChat();
		// The current chat is keyed by its title. A group chat (id 5) is also dropped from
		// openChatIds and sends status 2 for the room.
		String id = chat.currentList.title;
		if (chat.currentList.id == 5) {
			openChatIds.removeElement(id);
			sendPresenceStatus(2, "", id);
		}
		if (!switchToNextChat()) {
			chat.currentList = null; 
			Display.getDisplay(app).setCurrent(app.getContactList());
		} 
		else { chat.redraw(); }
		// Removal comes after switchToNextChat, because that method must still find the current
		// chat in the table to pick its successor.
		chats.remove(id);
	}

	public boolean hasUnreadChats() {
		boolean hasUnread = false;
		for (Enumeration e = chats.elements(); e.hasMoreElements(); ) {
			TextBuffer entry = (TextBuffer)e.nextElement();
			if (entry.changed) {
				hasUnread = true;
				break;
			}
		}
		return hasUnread;
	}

	/**
	 * Picks the chat after the current one in Hashtable enumeration order, wrapping to the first.
	 * With a single chat, or a current chat not in the table, it returns false and nothing
	 * changes; otherwise the chosen chat's changed flag is cleared.
	 */
	public boolean switchToNextChat() {
		boolean switchedChat = false;
		TextBuffer first = null, favoriteChat = null;
		for (Enumeration e = chats.elements(); e.hasMoreElements(); ) {
			TextBuffer chat = (TextBuffer)e.nextElement();
			if (first == null) first = chat;
			if (chat == app.getChat().currentList) {
				if (e.hasMoreElements()) {
					app.getChat().currentList = (TextBuffer)e.nextElement();
					switchedChat = true;
				} else {
					// wrap around choosing first chat
					if (chat != first) {
						app.getChat().currentList = first;
						switchedChat = true;
					}
				}
			}
		}
		if (switchedChat) { 
			favoriteChat = app.getChat().currentList; 
			favoriteChat.changed = false;
		}
		return favoriteChat != null;
	}
	
	/**
	 * Selects the first chat whose changed flag is set. If none is set, the loop ends on the last
	 * enumerated chat and selects that one, so false is returned only when chats is empty.
	 */
	public boolean switchToUnreadChat() {
		TextBuffer unreadChat = null;
		for (Enumeration e = chats.elements(); e.hasMoreElements(); ) {
			unreadChat = (TextBuffer)e.nextElement();
			if (unreadChat.changed) { break; }
		}
		if (unreadChat != null) {
			app.getChat().currentList = unreadChat;
		}
		return unreadChat != null;
	}

	/**
	 * Stores both flags in static fields, clears the text and shows the message box.
	 */
	public void showMessageBox(boolean showInbox, boolean replyToCurrentChat) { 
		messageBoxVisible = showInbox;
		ChatController.replyToCurrentChat = replyToCurrentChat; 
		messageBox.setString("");
		Display.getDisplay(app).setCurrent(messageBox); 
	}
	
	public void appendChatMessage(boolean thisUser, int kind, String jid, String username, String subject, String text, int lineType) { 
		 
		String id = Contact.extractBareJid(jid);
		boolean newEntry = false;
		TextBuffer chat = null;
		
		if (!chats.containsKey(id)) { newEntry = true; }
		if (newEntry) {
			chats.put(id, chat = new TextBuffer(id, kind, kind == 5 ? 21 * 2 : 21));
		} else {
			chat = (TextBuffer)chats.get(id);
		}
			
		String title = null;
		// A group chat title is the sender's resource. Without a resource it becomes "Chat", plus
		// ":" and the upper-cased node for public rooms, so "lobby@conf" gives "Chat:LOBBY".
		if (kind == 5) { //group chat 
			title = Contact.extractResource(jid);
			if (title == null) {
				title = "Chat";
				if (SettingsScreen.publicChats.containsKey(id)) {
					title += ":" + Contact.extractNode(id).toUpperCase();
				}
			}
			if (newEntry) {
				openChatIds.addElement(id);
			} 
			
		} else {
			title = app.getContactList().findDisplayName(id);
		}
		
		if (newEntry) {
			String lineText = null;
			switch (kind) {
				case 3:
				case 4:
					lineText = "Chat with " + title;
					break;
				case 5: lineText = SettingsScreen.publicChats.containsKey(id) ? "Public chat" : "Private chat";	
			}	
			ChatCanvas.wrapText(lineText + (subject != null ? ", Subject" + subject : ""), new Integer(5), chat);
		} else if (subject != null) {
			ChatCanvas.wrapText("Subject" + subject, new Integer(4), chat);
		}
		// Writes are synchronized on the buffer, and the offset moves so the newest lines fill the
		// view: with count 30, offset 0 and 10 visible lines, offset becomes 20.
		synchronized (chat) {
			ChatCanvas.wrapText("[ " + (username == null ? "" : username) + " " + (thisUser ? "Me" : title ) + " ]", new Integer(lineType + 1), chat);
			ChatCanvas.wrapText(text, new Integer(lineType), chat);
			if (chat.count - chat.offset > app.getChat().visibleLines) chat.offset = chat.count - app.getChat().visibleLines;
		}
		// Own messages, and any message while no chat is selected, become current. An incoming
		// message is marked changed when the canvas is hidden or its chat is not current;
		// otherwise the canvas redraws.
		if (app.getChat().currentList == null || (thisUser)) { app.getChat().currentList = chat; }
			if (!app.getChat().isShown() && !thisUser) {
			chat.changed = true;
		} else { 
			if (chat != app.getChat().currentList) {
				chat.changed = true;
			} else { app.getChat().redraw(); }
		}
	} 
	
	//-------------------------------------------------

	public void saveContact(boolean adding, String id, String newDisplayName, String group) {
		String node = Contact.extractNode(id);
		state.hideProgress(null, app.getContactList());
		state.showProgress(adding ? "Adding contact ..." : "Editing contact ...", true);
		// This sets rosterItemRequestId, so the status reply shows its result. The entry is added
		// locally before that reply arrives.
		app.getConnection().sendRosterItem(id, newDisplayName, group);
		
		// The local entry starts with presence 2 from the constructor and priority 0, and jid and
		// bare jid are both set to the given id.
		Contact newEntry = new Contact(0);
		newEntry.displayName = newDisplayName;
		newEntry.bareJid = id;   
		newEntry.jid = id;
		newEntry.node = node; 
		newEntry.iconKey = NetworkService.makeIconKey(node, Contact.extractDomain(id), newEntry.presence);
		newEntry.group = group;
		newEntry.priority = 0;
		
		app.getContactList().addToGroup(group, newEntry);
		app.getContactList().redraw();		
	}
	   
	/**
	 * Makes sure polling runs, then enqueues the onDisconnect request when online.
	 */
	public void refresh() { 
		pollTransport();  
		onDisconnect();
	}
	 
}
