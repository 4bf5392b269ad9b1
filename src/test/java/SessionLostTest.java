import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The stand-in drops an idle session and the client logs in again by itself. */
public class SessionLostTest {

	@Test
	public void clientLogsInAgainAfterIdleLimit() throws Exception {
		WebProxy proxy = MidletHost.startProxy(4000);
		MidletHost.account("alice", "secret");
		MidletHost.startMidlet();
		ContactListCanvas list = MidletHost.login("alice", "secret", "jabber.chatter.example");
		Vector first = list.items;
		WebProxy.Account alice = proxy.accounts.get("alice@jabber.chatter.example");

		// the client polls 8.5 s after an empty reply: the session is idle past the limit by then, the
		// client gets 13|3, logs in again and imports its contact list anew
		MidletHost.waitFor(() -> list.items != first);
		assertTrue(alice.session);
		assertSame(list, MidletHost.waitForScreen(ContactListCanvas.class, null));
	}
}
