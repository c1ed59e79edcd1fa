/*
 * Tests StringCheckUtils in three ways. Message checks and counts run on messages read back from
 * the entry-changed and resolve queues. Failure cases run on literal message maps. Value lookups
 * in arrays and collections are checked to ignore case. Expected failures go through assertFails,
 * which passes only when the check throws an AssertionError.
 */
package test.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

public class StringCheckUtilsTest extends StandInTest {
	private static final String USER = "cn=Jane Doe,cn=Users,cn=My-Company";

	@Test
	public void checksAndCountsMessagesReadFromTheQueues() throws JMSException {
		JmsUtils jms = new JmsUtils();
		// Both consumers start on cleaned queues before anything is sent, so each read holds just
		// the one message sent here.
		MessageConsumer4Test changes = jms.getMessageConsumerCleanQueue(JmsUtils.QU_ENTRY_CHANGED, "test");
		MessageConsumer4Test resolves = jms.getMessageConsumerCleanQueue(JmsUtils.QU_RESOLVE, "test");
		jms.createProducer(JmsUtils.QU_ENTRY_CHANGED, "test")
				.sendMsg(JmsUtils.createModifyEntryChangedEvent("user", USER, "uid-1", "app", "sn"));
		MessageProducer4Test producer = jms.createProducer(JmsUtils.QU_RESOLVE, "test");
		TextMessage msg = producer.createTextMessage();
		// A resolve message carries the entry as dn plus dxruid, entryChangeTime and
		// auditCauseUID; the failure test below shows that a missing cause fails the strict form.
		msg.setStringProperty("dn", USER);
		msg.setStringProperty("dxruid", "uid-1");
		msg.setStringProperty("entryChangeTime", "20201203120000Z");
		msg.setStringProperty("auditCauseUID", "cause-1");
		producer.sendMsg(msg);

		List<Map<String, String>> changeMsgs = changes.readMessages(1);
		StringCheckUtils.checkEntryChangeMessages(USER, changeMsgs);
		assertEquals(1, StringCheckUtils.countEntryChangedMessagesForEntry(USER, changeMsgs));
		assertEquals(0, StringCheckUtils.countEntryChangedMessagesForEntry("cn=Other", changeMsgs));
		List<Map<String, String>> resolveMsgs = resolves.readMessages(1);
		// DN comparison ignores case, and the boolean and array forms accept the same message.
		StringCheckUtils.checkResolveMessages(USER.toUpperCase(), resolveMsgs);
		StringCheckUtils.checkResolveMessages(USER, resolveMsgs, true);
		StringCheckUtils.checkResolveMessages(new String[] { USER }, resolveMsgs);
		assertEquals(1, StringCheckUtils.countResolveMessagesForEntry(USER.toUpperCase(), resolveMsgs));
		jms.close();
	}

	/**
	 * Fails unless the check throws AssertionError; any other exception propagates out of the
	 * test.
	 */
	private static void assertFails(Runnable check) {
		try {
			check.run();
		} catch (AssertionError e) {
			return;
		}
		fail("check passed");
	}

	@Test
	public void resolveChecksFailForAMissingDnCauseOrAnUnexpectedDn() {
		// A message with a different dn and no auditCauseUID.
		List<Map<String, String>> msgs = List.of(Map.of("dn", "cn=Other", "dxruid", "u", "entryChangeTime", "t"));
		assertFails(() -> StringCheckUtils.checkResolveMessages(USER, msgs));
		// With a matching dn, the true form still fails on the missing cause, while false accepts
		// it.
		assertFails(() -> StringCheckUtils.checkResolveMessages("cn=Other", msgs, true));
		StringCheckUtils.checkResolveMessages("cn=Other", msgs, false);
		assertFails(() -> StringCheckUtils.checkResolveMessages(new String[] { USER }, msgs));
		// An event body that names no entry fails the entry-change check.
		assertFails(() -> StringCheckUtils.checkEntryChangeMessages(USER, List.of(Map.of(MessageConsumer4Test.KEY_CONTENT, "<modifyEvent/>"))));
	}

	@Test
	public void valueChecksIgnoreCaseAndFailOnNullValues() {
		String[] values = { "Alpha", "beta" };
		assertTrue(StringCheckUtils.contains("ALPHA", values));
		assertFalse(StringCheckUtils.contains("gamma", values));
		// A null values array gives false instead of an exception, even for an empty expected
		// array in containsAll.
		assertFalse(StringCheckUtils.contains("alpha", null));
		assertTrue(StringCheckUtils.containsOneOf(new String[] { "gamma", "BETA" }, values));
		assertFalse(StringCheckUtils.containsOneOf(new String[] { "gamma" }, values));
		assertFalse(StringCheckUtils.containsOneOf(new String[] { "alpha" }, null));
		assertTrue(StringCheckUtils.containsAll(new String[] { "beta", "ALPHA" }, values));
		assertFalse(StringCheckUtils.containsAll(new String[] { "beta", "gamma" }, values));
		assertFalse(StringCheckUtils.containsAll(new String[] {}, null));
	}

	@Test
	public void containsAllOfACollectionChecksLengthAndEveryElement() {
		Set<String> expected = new HashSet<>(Arrays.asList("a", "b"));
		// Elements match ignoring case; with true the sizes must also match, so the duplicate "a"
		// fails, while false allows it but still requires every expected element.
		assertTrue(StringCheckUtils.containsAll(Arrays.asList("B", "a"), expected, true));
		assertTrue(StringCheckUtils.containsAll(Arrays.asList("a", "b", "a"), expected, false));
		assertFalse(StringCheckUtils.containsAll(Arrays.asList("a", "b", "a"), expected, true));
		assertFalse(StringCheckUtils.containsAll(Arrays.asList("a"), expected, false));
		assertFalse(StringCheckUtils.containsAll(Arrays.asList("a", "c"), expected, false));
	}
}
