/*
 * Logs alice in after a failed attempt. The contact list must group her roster under group headers
 * and show bob online and carol offline. The login must also be saved in the Settings record
 * store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Login, its failure, the contact list with its groups and the stored login. */
public class LoginTest {

	@Test
	public void loginShowsGroupedContactsAndStoresTheLogin() throws Exception {
		MidletHost.startProxy(120000);
		String alice = MidletHost.account("alice", "secret");
		MidletHost.account("bob", "pw");
		// Two roster entries in different groups: bob gets an account and session, carol gets
		// neither.
		MidletHost.post("4|h.sri|" + alice + "|bob@jabber.chatter.example|Bob|Friends|");
		MidletHost.post("5|h.sri|" + alice + "|carol@jabber.chatter.example|Carol|Work|");
		MidletHost.startMidlet();

		MidletHost.select("Login");
		MidletHost.fill("Login", "alice", "wrong", "jabber.chatter.example");
		MidletHost.press("Login");
		// waitForAlert returns the whole text, so the equality checks that it is exactly this
		// message.
		assertEquals("Wrong login or password", MidletHost.waitForAlert("Wrong"));
		MidletHost.dismiss();

		ContactListCanvas list = MidletHost.login("alice", "secret", "jabber.chatter.example");
		StringBuilder names = new StringBuilder();
		for (Object item : list.items)
			names.append(((Contact) item).displayName).append(',');
		// Each group header comes before its members.
		assertEquals("Friends,Bob,Work,Carol,", names.toString());
		Contact bob = (Contact) list.items.elementAt(1);
		assertEquals("bob@jabber.chatter.example", bob.jid);
		MidletHost.waitFor(() -> bob.presence == 0); // bob is logged in
		// carol never logged in, so she stays at presence 2.
		assertEquals(2, ((Contact) list.items.elementAt(3)).presence);

		// Record 1 of Settings is read as UTF-8; only the presence of lgn and the three values is
		// checked, not their layout.
		RecordStore store = RecordStore.openRecordStore("Settings", false);
		String record = new String(store.getRecord(1), "UTF-8");
		assertTrue(record, record.contains("lgn") && record.contains("alice") && record.contains("secret")
				&& record.contains("jabber.chatter.example"));
	}
}
