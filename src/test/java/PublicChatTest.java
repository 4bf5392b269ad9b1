/*
 * Lists the public rooms on the proxy, joins Lobby and receives a message there. Refresh asks the
 * proxy again, as the shrunk list shows. Cancelling a refresh in progress returns to the contact
 * list, yet the late answer still raises an alert.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The public chats of SettingsScreen.chatServer. */
public class PublicChatTest {

	@Test
	public void publicChatsListJoinRefreshAndCancel() throws Exception {
		MidletHost.aliceWith();
		String bob = MidletHost.account("bob", "pw");
		ChatController connection = Papla.getInstance().getConnection();

		MidletHost.press("Menu");
		MidletHost.select("Public chats");
		List rooms = MidletHost.waitForScreen(List.class, "Public chats");
		// The proxy starts out offering two public rooms.
		assertEquals(2, rooms.size());
		MidletHost.select("Lobby");
		MidletHost.waitForScreen(ChatCanvas.class, null);
		String lobby = "lobby@public.jabber.chat.example";
		// The chat buffer is keyed by the room's bare jid.
		TextBuffer chat = (TextBuffer) connection.chats.get(lobby);
		MidletHost.waitFor(() -> ChatTest.text(chat).contains("You have joined group chat !"));
		MidletHost.post("5|h.egc|" + bob + "|" + lobby + "|1|");
		MidletHost.post("6|h.sm|" + bob + "|2|" + lobby + "||hi lobby|");
		MidletHost.waitFor(() -> ChatTest.text(chat).contains("hi lobby"));

		// the list is kept; Refresh asks again, and Cancel on the progress goes to the contact list
		MidletHost.press("Back");
		MidletHost.press("Menu");
		MidletHost.select("Public chats");
		MidletHost.waitForScreen(List.class, "Public chats");
		// Removing Lobby before Refresh proves the list is fetched anew when it drops to one row.
		MidletHost.proxy.publicRooms.remove(lobby);
		MidletHost.press("Refresh");
		MidletHost.waitFor(() -> MidletHost.current() instanceof List && ((List) MidletHost.current()).size() == 1);
		synchronized (MidletHost.proxy) { // the stand-in answers once the progress is cancelled
			MidletHost.press("Refresh");
			MidletHost.press("Cancel");
			MidletHost.waitForScreen(ContactListCanvas.class, null);
			// The rooms are emptied before the lock is released, so the delayed answer holds none
			// and shows the alert after the cancel.
			MidletHost.proxy.publicRooms.clear();
		}
		MidletHost.waitForAlert("No public chats");
	}
}
