/*
 * Adds bob to alice's list through the menu. An empty second field is rejected; once it is filled,
 * bob appears under the new Pals group, enters alice's roster on the proxy, and bob's session gets
 * an event naming alice and the group.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Adding a contact from the menu. */
public class AddContactTest {

	@Test
	public void addedContactJoinsItsGroupAndTheRoster() throws Exception {
		ContactListCanvas list = MidletHost.aliceWith();
		String bob = MidletHost.account("bob", "pw");

		MidletHost.press("Menu");
		MidletHost.select("Add new contact");
		MidletHost.select("Papla [Papla]");
		// The second text field is the display name that ends up in the roster, and the fourth
		// names the group.
		MidletHost.fill("Add new contact", "bob", "", null, "Pals");
		MidletHost.press("Add new contact");
		MidletHost.waitForAlert("Data incomplete !");
		MidletHost.fill("Add new contact", null, "Bob");
		MidletHost.press("Add new contact");
		MidletHost.waitForAlert("Operation successful !");

		// The group header comes before its contact in the list items.
		assertEquals("Pals", ((Contact) list.items.elementAt(0)).displayName);
		assertEquals("bob@jabber.chatter.example", ((Contact) list.items.elementAt(1)).jid);
		assertEquals("Bob", MidletHost.proxy.accounts.get("alice@jabber.chatter.example").roster
				.get("bob@jabber.chatter.example")[0]);
		assertEquals("0|13|7|alice@jabber.chatter.example|alice|Pals|", MidletHost.pollFor(bob, "13|7"));
	}
}
