import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting the MIDlet. */
public class StartTest {

	@Test
	public void startShowsLoginMenuResumesAndExits() throws Exception {
		// the application's PhoneNumber property may be shorter than the nine digits kept
		Path jad = Files.createTempFile("chat", ".jad");
		Files.write(jad, "PhoneNumber: 6007008\n".getBytes("UTF-8"));
		MidletHost.startMidlet("--propertiesjad", jad.toString());
		assertEquals("6007008", Papla.getInstance().getResources().appPhoneNumber);
		List menu = (List) MidletHost.current();
		assertEquals("Papla Menu", menu.getTitle());
		assertArrayEquals(new String[] { "Login", "New Account", "Settings", "Exit" },
				new String[] { menu.getString(0), menu.getString(1), menu.getString(2), menu.getString(3) });

		// the host pauses the MIDlet on another screen and resumes it
		MidletHost.select("Settings");
		List settings = MidletHost.waitForScreen(List.class, "Settings");
		Papla.getInstance().pauseApp();
		Display.getDisplay(Papla.getInstance()).setCurrent(menu);
		Papla.getInstance().startApp();
		assertSame(settings, MidletHost.waitFor(() -> MidletHost.current() == settings ? settings : null));

		MidletHost.press("Back");
		MidletHost.select("Exit");
		MidletHost.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Papla));
	}
}
