import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The Settings list, its presence form, its reset and what is kept across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	static SettingsScreen settings;
	static String bob;

	@BeforeClass
	public static void start() throws Exception {
		MidletHost.startProxy(120000);
		MidletHost.account("alice", "secret");
		bob = MidletHost.account("bob", "pw");
		MidletHost.post("4|h.sri|" + bob + "|alice@jabber.chatter.example|Alice|Friends|");
		MidletHost.startMidlet();
		settings = Papla.getInstance().getResources();
		MidletHost.select("Settings");
	}

	@Test
	public void test1TogglesFlipRowAndValue() throws Exception {
		MidletHost.toggle("Autologin - ON", "Autologin - OFF");
		MidletHost.toggle("Sound - ON", "Sound - OFF");
		MidletHost.toggle("All contacts", "Online contacts");
		assertEquals("0 0 1", settings.autoLogin + " " + settings.soundOn + " " + settings.onlineOnly);
		assertEquals("0 0 1", settings.settings.get("auto") + " " + settings.settings.get("snd") + " "
				+ settings.settings.get("onl"));
		assertTrue(Papla.getInstance().getContactList().onlineOnly);
	}

	@Test
	public void test2ResetClearsMapAndStore() throws Exception {
		settings.writeSettingsRecord(settings.serialize(settings.settings));
		MidletHost.select("Reset");
		MidletHost.waitForAlert("All settings are reset !");
		assertTrue(settings.settings.isEmpty());
		assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("Settings", false));
		MidletHost.toggle("Sound - OFF", "Sound - ON");
		MidletHost.toggle("Online contacts", "All contacts");
		MidletHost.toggle("Autologin - OFF", "Autologin - ON");
	}

	@Test
	public void test3PresenceIsSentOnlyWhenChanged() throws Exception {
		MidletHost.press("Back");
		MidletHost.login("alice", "secret", "jabber.chatter.example");
		MidletHost.pollFor(bob, "Papla mobile");
		MidletHost.press("Menu");
		MidletHost.select("Settings");
		MidletHost.select("Presence");
		((ChoiceGroup) MidletHost.fill("Presence", "Out for lunch").get(0)).setSelectedIndex(1, true);
		MidletHost.press("Set");
		assertEquals("0|7|alice@jabber.chatter.example|1|Out for lunch|", MidletHost.pollFor(bob, "lunch"));

		MidletHost.select("Presence");
		MidletHost.fill("Presence");
		MidletHost.press("Set");
		MidletHost.waitForScreen(List.class, "Settings");
		Thread.sleep(3000);
		assertEquals("", MidletHost.post("5|h.p|" + bob + "|"));
	}

	@Test
	public void test4SettingsAreKeptAcrossRestart() throws Exception {
		MidletHost.toggle("Sound - ON", "Sound - OFF");
		MidletHost.toggle("All contacts", "Online contacts");
		MidletHost.press("Back");
		MidletHost.select("Logout");
		MidletHost.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Papla));

		// the next start's Papla.startApp builds its SettingsScreen from the stored record
		SettingsScreen next = new SettingsScreen();
		assertEquals("1 0 1 1", next.autoLogin + " " + next.soundOn + " " + next.onlineOnly + " " + next.presenceStatus);
		assertEquals("Out for lunch", next.presenceText);
		assertEquals("alice", next.login);
		assertEquals("secret", next.password);
	}
}
