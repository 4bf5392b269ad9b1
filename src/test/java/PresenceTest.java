import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Contacts' presence on the contact list, the online filter and the moving selection. */
public class PresenceTest {

	@Test
	public void presenceShowsAndFiltersTheList() throws Exception {
		ContactListCanvas list = MidletHost.aliceWith("bob", "carol");
		Contact bob = (Contact) list.items.elementAt(1);
		assertEquals(2, bob.presence);

		String session = MidletHost.account("bob", "pw");
		MidletHost.post("0|h.sp|" + session + "|1|busy|");
		MidletHost.waitFor(() -> bob.presence == 1);
		assertEquals("busy", bob.presenceText);
		assertEquals("j1", bob.iconKey);

		// three rows: DOWN wraps from the last to the first, UP from the first to the last
		MidletHost.key(Canvas.DOWN);
		MidletHost.key(Canvas.DOWN);
		assertEquals(2, list.selectedIndex);
		MidletHost.key(Canvas.DOWN);
		assertEquals(0, list.selectedIndex);
		MidletHost.key(Canvas.UP);
		assertEquals(2, list.selectedIndex);

		MidletHost.press("Menu");
		MidletHost.select("Settings");
		MidletHost.toggle("All contacts", "Online contacts");
		MidletHost.press("Back");
		MidletHost.waitForScreen(List.class, "Papla Menu");
		MidletHost.press("Back");
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		// carol is unavailable and hidden: the last row is now bob
		MidletHost.key(Canvas.UP);
		assertEquals(1, list.selectedIndex);
		MidletHost.key(Canvas.DOWN);
		assertEquals(0, list.selectedIndex);
	}
}
