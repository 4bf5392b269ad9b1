/*
 * Logs alice out from the menu. The MIDlet stops being current, her proxy session ends, and bob,
 * who has her in his roster, gets her presence change.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Logout. */
public class LogoutTest {

	@Test
	public void logoutEndsSessionAndMidlet() throws Exception {
		MidletHost.aliceWith();
		String bob = MidletHost.account("bob", "pw");
		MidletHost.post("4|h.sri|" + bob + "|alice@jabber.chatter.example|Alice|Friends|");
		// Bob first sees alice online, so the later event is the change itself.
		MidletHost.pollFor(bob, "alice@jabber.chatter.example|0|Papla mobile|");

		MidletHost.press("Menu");
		MidletHost.select("Logout");
		MidletHost.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Papla));
		assertFalse(MidletHost.proxy.accounts.get("alice@jabber.chatter.example").session);
		assertEquals("0|7|alice@jabber.chatter.example|2||", MidletHost.pollFor(bob, "alice"));
	}
}
