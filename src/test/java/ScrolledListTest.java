import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The online filter shrinks a scrolled contact list under its selection. */
public class ScrolledListTest {

	@Test
	public void selectionStaysInsideShrunkList() throws Exception {
		MidletHost.startProxy(120000);
		String alice = MidletHost.account("alice", "secret");
		String[] sessions = new String[20];
		for (int i = 0; i < sessions.length; i++) {
			MidletHost.post("4|h.sri|" + alice + "|c" + i + "@jabber.chatter.example|C" + i + "|Friends|");
			sessions[i] = MidletHost.account("c" + i, "pw");
		}
		MidletHost.startMidlet();
		MidletHost.select("Settings");
		MidletHost.toggle("All contacts", "Online contacts");
		MidletHost.press("Back");
		ContactListCanvas list = MidletHost.login("alice", "secret", "jabber.chatter.example");
		Contact last = (Contact) list.items.lastElement();
		MidletHost.waitFor(() -> last.presence == 0);

		// UP at the top selects the last contact, scrolled into the bottom row
		MidletHost.key(Canvas.UP);
		assertTrue(list.topIndex > 0);
		// it logs out and another changes its text: both come as one 101
		MidletHost.post("5|h.lo|" + sessions[sessions.length - 1] + "|");
		MidletHost.post("6|h.sp|" + sessions[0] + "|0|here|");
		MidletHost.waitFor(() -> last.presence == 2 && "here".equals(((Contact) list.items.elementAt(1)).presenceText));
		MidletHost.key(Canvas.FIRE);
		MidletHost.key(Canvas.DOWN);
		assertEquals(1, list.topIndex + list.selectedIndex);
	}
}
