/*
 * Covers a group chat alice starts with bob and carol marked, and one bob starts and invites her
 * to. Invitations, joins and leaves reach the chat buffer as text lines. Alice's messages go out
 * under her nick in the room, and closing the chat leaves the room and drops its buffer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Group chats made by the MIDlet and by another client. */
public class GroupChatTest {

	@Test
	public void groupChatsInviteJoinTalkAndLeave() throws Exception {
		ContactListCanvas list = MidletHost.aliceWith("bob", "carol");
		String bob = MidletHost.account("bob", "pw");
		String carol = MidletHost.account("carol", "pw");
		ChatController connection = Papla.getInstance().getConnection();

		// the MIDlet makes a room with the two marked contacts; bob joins, then leaves
		MidletHost.key(Canvas.DOWN);
		// FIRE on bob, DOWN, then FIRE on carol marks both, so KEY_NUM9 opens one chat for the
		// two, and the first message sends each an invitation.
		MidletHost.key(Canvas.FIRE);
		MidletHost.key(Canvas.DOWN);
		MidletHost.key(Canvas.FIRE);
		MidletHost.keyCode(list, Canvas.KEY_NUM9);
		ChatTest.send("party");
		String invitation = MidletHost.pollFor(bob, "|8|");
		MidletHost.pollFor(carol, "0|8|alice@jabber.chatter.example|");
		// The fourth field of bob's invitation names the room, which is also the key of alice's
		// new chat buffer.
		String room = invitation.split("\\|")[3];
		TextBuffer made = (TextBuffer) connection.chats.get(room);
		// Bob's join for the room and then his presence line naming it each show up as a text line
		// in the buffer.
		MidletHost.post("6|h.egc|" + bob + "|" + room + "|1|");
		MidletHost.waitFor(() -> ChatTest.text(made).contains("bob joined group chat !"));
		MidletHost.post("0|h.sp|" + bob + "|2||" + room + "|");
		MidletHost.waitFor(() -> ChatTest.text(made).contains("bob leaved grouphat"));

		// bob's room: the invitation, Yes, the members and first line, messages both ways
		String bobRoom = "bob1@private.jabber.chat.example";
		// The room jid carries bob's nick after the slash, and welcome is the first line shown
		// once alice agrees.
		MidletHost.post("7|h.cgc|" + bob + "|" + bobRoom + "/bob|welcome|alice@jabber.chatter.example|");
		Form form = MidletHost.waitForScreen(Form.class, "Invitation");
		assertEquals("Bob wants You for group chat. Agree ?", ((StringItem) form.get(0)).getText());
		MidletHost.press("Yes");
		MidletHost.waitFor(() -> connection.chats.containsKey(bobRoom));
		TextBuffer chat = (TextBuffer) connection.chats.get(bobRoom);
		MidletHost.waitFor(() -> ChatTest.text(chat).contains("welcome"));
		assertTrue(ChatTest.text(chat).contains("You have joined group chat !"));
		assertTrue(ChatTest.text(chat).contains("bob joined group chat !"));
		MidletHost.post("8|h.sm|" + bob + "|2|" + bobRoom + "||hello all|");
		MidletHost.waitFor(() -> ChatTest.text(chat).contains("hello all"));

		ChatCanvas canvas = MidletHost.waitForScreen(ChatCanvas.class, null);
		assertSame(chat, canvas.currentList);
		MidletHost.key(Canvas.FIRE);
		ChatTest.send("hi bob");
		// The message goes to the room jid with alice's nick appended.
		assertTrue(MidletHost.pollFor(bob, "hi bob").endsWith("5|" + bobRoom + "/alice|||hi bob|"));
		// the MIDlet drops its own echo: the line stays once
		MidletHost.waitFor(() -> MidletHost.proxy.accounts.get("alice@jabber.chatter.example").events.isEmpty());
		Thread.sleep(500);
		assertEquals(1, ChatTest.text(chat).split("hi bob", -1).length - 1);

		// Closing sends bob a presence line for alice's nick in the room and removes the buffer.
		MidletHost.press("Close chat");
		assertEquals("0|7|" + bobRoom + "/alice|2||", MidletHost.pollFor(bob, "/alice|2"));
		assertFalse(connection.chats.containsKey(bobRoom));
	}
}
