/*
 * Runs a one-to-one chat between alice's MIDlet and bob's protocol session. It then checks unread
 * marking, scrolling, a chat from someone off the list, and closing every chat. The text helper
 * and send are reused by the other chat tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A chat between the MIDlet and a second client. */
public class ChatTest {

	/**
	 * getLines returns null for an empty buffer, which yields the empty string; each line is an
	 * array whose first element is its text.
	 */
	static String text(TextBuffer chat) {
		StringBuilder all = new StringBuilder();
		Object[] lines = chat.getLines();
		for (int i = 0; lines != null && i < lines.length; i++)
			all.append(((Object[]) lines[i])[0]).append('\n');
		return all.toString();
	}

	static void send(String message) throws Exception {
		// The New message box must already be opening: callers press KEY_NUM9 on the contact list
		// or FIRE on the chat canvas first.
		MidletHost.waitForScreen(TextBox.class, "New message").setString(message);
		MidletHost.press("Send");
		MidletHost.waitForScreen(ChatCanvas.class, null);
	}

	@Test
	public void chatGoesBothWays() throws Exception {
		// The list holds the Friends header and then bob, so one DOWN lands on bob; FIRE marks him
		// and KEY_NUM9 opens the chat with him.
		ContactListCanvas list = MidletHost.aliceWith("bob");
		String bob = MidletHost.account("bob", "pw");
		String carol = MidletHost.account("carol", "pw");
		ChatController connection = Papla.getInstance().getConnection();

		MidletHost.key(Canvas.DOWN);
		MidletHost.key(Canvas.FIRE);
		MidletHost.keyCode(list, Canvas.KEY_NUM9);
		send("hello bob");
		// pollFor returns the whole reply, so the equality also checks that nothing else came with
		// the message.
		assertEquals("0|4|alice@jabber.chatter.example|||hello bob|", MidletHost.pollFor(bob, "hello bob"));

		// two answers wait on the stand-in and come as one 102, while the contact list shows
		MidletHost.key(Canvas.LEFT);
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		// Both messages arrive while the contact list shows. The buffer takes them and keeps
		// changed set, so hasUnreadChats reports them until RIGHT opens the chat and clears the
		// flag.
		MidletHost.post("5|h.sm|" + bob + "|1|alice@jabber.chatter.example||hi alice|");
		MidletHost.post("6|h.sm|" + bob + "|1|alice@jabber.chatter.example||how are you|");
		// The buffer exists since alice's first message, so it can be fetched before the answers
		// land; assertSame later checks the canvas shows this same object.
		TextBuffer chat = (TextBuffer) connection.chats.get("bob@jabber.chatter.example");
		MidletHost.waitFor(() -> text(chat).contains("how are you") && chat.changed);
		assertTrue(text(chat).contains("hi alice") && connection.hasUnreadChats());
		MidletHost.key(Canvas.RIGHT);
		assertSame(chat, MidletHost.waitForScreen(ChatCanvas.class, null).currentList);
		assertFalse(chat.changed);

		MidletHost.key(Canvas.FIRE);
		send("fine");
		assertEquals("0|4|alice@jabber.chatter.example|||fine|", MidletHost.pollFor(bob, "fine"));

		// a long chat scrolls; RIGHT goes to carol's chat, who is not on the list
		for (int i = 0; i < 12; i++)
			MidletHost.post("7|h.sm|" + bob + "|1|alice@jabber.chatter.example||line " + i + "|");
		// Twelve more lines make the buffer longer than the canvas shows. offset starts at the
		// bottom, UP moves it back one, and the second DOWN, past the bottom, leaves it there.
		ChatCanvas canvas = MidletHost.waitForScreen(ChatCanvas.class, null);
		MidletHost.waitFor(() -> text(chat).contains("line 11"));
		assertTrue(chat.count > canvas.visibleLines);
		int bottom = chat.offset;
		MidletHost.key(Canvas.UP);
		assertEquals(bottom - 1, chat.offset);
		MidletHost.key(Canvas.DOWN);
		MidletHost.key(Canvas.DOWN);
		assertEquals(bottom, chat.offset);

		// carol is not on the list, so her message opens a second chat. Add to contact list on
		// bob's chat only alerts. After RIGHT moves to carol's chat, the add form is prefilled
		// with her login and server.
		MidletHost.post("8|h.sm|" + carol + "|1|alice@jabber.chatter.example||hey|");
		MidletHost.waitFor(() -> connection.chats.size() == 2);
		MidletHost.press("Add to contact list");
		MidletHost.waitForAlert("Contact already added");
		MidletHost.key(Canvas.RIGHT);
		assertEquals("carol@jabber.chatter.example", canvas.currentList.title);
		MidletHost.press("Add to contact list");
		Form form = MidletHost.waitForScreen(Form.class, null);
		assertEquals("carol", ((TextField) form.get(0)).getString());
		assertEquals("jabber.chatter.example", ((TextField) form.get(2)).getString());

		// Back leaves the add form for the menu and then the menu for the list. Each Close chat
		// removes one buffer, and the last one returns to the contact list.
		MidletHost.press("Back");
		MidletHost.waitForScreen(javax.microedition.lcdui.List.class, "Papla Menu");
		MidletHost.press("Back");
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		MidletHost.key(Canvas.RIGHT);
		MidletHost.waitForScreen(ChatCanvas.class, null);
		MidletHost.press("Close chat");
		MidletHost.waitFor(() -> connection.chats.size() == 1);
		MidletHost.press("Close chat");
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		assertTrue(connection.chats.isEmpty());
	}
}
