/*
 * Renames bob from the contact list and then deletes him. Each step is checked both in the
 * MIDlet's items and in alice's roster on the proxy, and carol must survive the deletion.
 */
import static org.junit.Assert.*;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A contact's details, editing it and deleting it. */
public class EditContactTest {

	@Test
	public void contactIsEditedThenDeleted() throws Exception {
		ContactListCanvas list = MidletHost.aliceWith("bob", "carol");
		Map<String, String[]> roster = MidletHost.proxy.accounts.get("alice@jabber.chatter.example").roster;

		// DOWN moves from the Friends header onto bob, and LEFT opens the screen that carries the
		// Edit contact and Delete contact commands.
		MidletHost.key(Canvas.DOWN);
		MidletHost.key(Canvas.LEFT);
		MidletHost.press("Edit contact");
		MidletHost.fill("Edit contact", "bob", "Bobby", "jabber.chatter.example");
		MidletHost.press("Edit contact");
		MidletHost.waitForAlert("Operation successful !");
		// The first element of a roster entry holds the display name; it is polled rather than
		// read once after the alert.
		MidletHost.waitFor(() -> "Bobby".equals(roster.get("bob@jabber.chatter.example")[0]));
		assertEquals("Bobby", ContactListCanvas.findContact(list.items, "bob@jabber.chatter.example").displayName);

		MidletHost.dismiss();
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		MidletHost.key(Canvas.LEFT);
		MidletHost.press("Delete contact");
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		// findContact returns null once bob is gone from the items.
		assertNull(ContactListCanvas.findContact(list.items, "bob@jabber.chatter.example"));
		assertNotNull(ContactListCanvas.findContact(list.items, "carol@jabber.chatter.example"));
		MidletHost.waitFor(() -> !roster.containsKey("bob@jabber.chatter.example"));
	}
}
