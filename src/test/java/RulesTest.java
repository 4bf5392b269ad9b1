/*
 * Unit checks on helpers that need no running MIDlet. They cover field framing and splitting,
 * UTF-8 encoding and decoding, and the line buffer's limit. Account parsing, icon keys, jid parts
 * and the request id range are checked too.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** The rules the client rests on: message framing, UTF-8, the chat line buffer, accounts and jids. */
public class RulesTest {

	@Test
	public void framingKeepsEmptyFieldsButNotTheLastPiece() {
		HttpPoller poller = new HttpPoller("http://jabber.chat.example/webproxy/webproxy");
		// buildMessage writes the id, the method and each field, each followed by a bar, keeping
		// the empty field in place.
		assertEquals("0|h.sp|me|2||room|", poller.buildMessage("0", "h.sp", new String[] { "me", "2", "", "room" }));
		// splitFields keeps empty fields between bars but drops the piece after the last bar. With
		// no final bar the tail is kept, and empty input gives no fields.
		assertArrayEquals(new String[] { "0", "7", "j", "0", "" }, poller.splitFields("0|7|j|0||"));
		assertArrayEquals(new String[] { "0", "7", "j", "0" }, poller.splitFields("0|7|j|0|"));
		assertArrayEquals(new String[] { "a", "b" }, poller.splitFields("a|b"));
		assertEquals(0, poller.splitFields("").length);
	}

	@Test
	public void utf8RoundTripsAndRejectsBrokenInput() {
		String text = "Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144 \u20ac";
		byte[] bytes = MessageConnection.encodeUtf8(text);
		assertArrayEquals(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), bytes);
		assertEquals(text, MessageConnection.decodeUtf8(bytes.length, bytes));
		// A cut-off two-byte sequence, a stray continuation byte and a lone 0x01 byte each decode
		// to the empty string, not to partial text.
		assertEquals("", MessageConnection.decodeUtf8(1, new byte[] { (byte) 0xC3 }));
		assertEquals("", MessageConnection.decodeUtf8(2, new byte[] { 'a', (byte) 0x80 }));
		assertEquals("", MessageConnection.decodeUtf8(1, new byte[] { 0x01 }));
	}

	@Test
	public void chatBufferDropsTheOldestLine() {
		// With these limits, three added lines leave two: the oldest, a, is dropped and the order
		// is kept.
		TextBuffer buffer = new TextBuffer("bob@x", 4, 3);
		assertNull(buffer.getLines());
		buffer.add("a", Integer.valueOf(0));
		buffer.add("b", Integer.valueOf(0));
		buffer.add("c", Integer.valueOf(1));
		Object[] lines = buffer.getLines();
		assertEquals(2, lines.length);
		assertEquals("b", ((Object[]) lines[0])[0]);
		assertEquals("c", ((Object[]) lines[1])[0]);
	}

	@Test
	public void accountsAndIconKeys() {
		// Papla is present although the input never names it. gg.x becomes a disabled gateway
		// shown as GG Gateway, and other.x keeps its jid as display name.
		Hashtable accounts = NetworkService.parseAccounts(new String[] { "9", "gg.x", "2", "0", "other.x", "1", "1" });
		SettingsScreen.accounts = accounts;
		NetworkService papla = (NetworkService) accounts.get("Papla");
		NetworkService gg = (NetworkService) accounts.get("gg.x");
		assertTrue(papla.enabled && !papla.gateway);
		assertTrue(gg.gateway && !gg.enabled);
		assertEquals("GG Gateway", gg.displayName);
		assertEquals("other.x", ((NetworkService) accounts.get("other.x")).displayName);
		// A null node gives s, a null domain u, jabber.messenger.example p, gg.x 2 and
		// jabber.chatter.example j, each followed by the presence number.
		assertEquals("s0", NetworkService.makeIconKey(null, "gg.x", 0));
		assertEquals("u1", NetworkService.makeIconKey("bob", null, 1));
		assertEquals("p2", NetworkService.makeIconKey("bob", "jabber.messenger.example", 2));
		assertEquals("20", NetworkService.makeIconKey("bob", "gg.x", 0));
		assertEquals("j1", NetworkService.makeIconKey("bob", "jabber.chatter.example", 1));
	}

	@Test
	public void jidParts() {
		// extractNode returns null without an @, and extractResource returns null without a slash.
		assertEquals("bob", Contact.extractNode("bob@x/home"));
		assertNull(Contact.extractNode("gg.x"));
		assertEquals("x", Contact.extractDomain("bob@x"));
		assertEquals("room@x", Contact.extractBareJid("room@x/nick"));
		assertEquals("nick", Contact.extractResource("room@x/nick"));
		assertNull(Contact.extractResource("room@x"));
	}

	@Test
	public void requestIdsCycleAndNeverClashWithEvents() {
		// Four hundred draws exceed the 199 allowed values, so a sequence that only counted up
		// would leave the range.
		for (int i = 0; i < 400; i++) {
			int id = Integer.parseInt(ChatController.nextRequestId());
			assertTrue(id >= 1 && id <= 199);
		}
	}
}
