/*
 * Checks JmsUtils and its producer and consumer wrappers against a running broker. Each queue is
 * named after its test method, so tests do not see each other's messages. The modify entry-changed
 * event is parsed with a namespace-aware DOM parser to check its XML.
 */
package test.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import jakarta.jms.IllegalStateException;
import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

public class JmsUtilsTest extends StandInTest {
	/**
	 * Map key under which a read message's text body is returned.
	 */
	private static final String CONTENT = MessageConsumer4Test.KEY_CONTENT;

	@Test
	public void readsEveryMessageWithItsPropertiesAndBodyUntilClosed() throws JMSException {
		JmsUtils jms = new JmsUtils();
		String queue = "test." + testName.getMethodName();
		// The consumer exists before the sends, so both messages are waiting when the read runs.
		MessageConsumer4Test consumer = jms.getMessageConsumer4Test(queue, "test");
		MessageProducer4Test producer = jms.createProducer(queue, "test");
		producer.sendMsg("first");
		TextMessage msg = producer.createTextMessage();
		msg.setStringProperty("dn", "cn=x");
		msg.setIntProperty("count", 2);
		msg.setText("second");
		producer.sendMsg(msg);

		// Messages come back in send order, and properties are given as strings, so the int 2
		// reads as "2".
		List<Map<String, String>> read = consumer.readMessages(1);
		assertEquals(2, read.size());
		assertEquals("first", read.get(0).get(CONTENT));
		assertEquals("second", read.get(1).get(CONTENT));
		assertEquals("cn=x", read.get(1).get("dn"));
		assertEquals("2", read.get(1).get("count"));

		jms.close();
		// Closing JmsUtils also makes its producers unusable: a later send throws
		// IllegalStateException.
		try {
			producer.sendMsg("late");
			fail("sent after close");
		} catch (IllegalStateException e) {
			// closed
		}
	}

	@Test
	public void cleanQueueConsumerStartsOnAnEmptyQueue() throws JMSException {
		JmsUtils jms = new JmsUtils();
		String queue = "test." + testName.getMethodName();
		MessageProducer4Test producer = jms.createProducer(queue, "test");
		producer.sendMsg("old1");
		producer.sendMsg("old2");
		// A clean-queue consumer drops the two old messages, so the first read is empty and only
		// the later message arrives.
		MessageConsumer4Test consumer = jms.getMessageConsumerCleanQueue(queue, "test");
		assertTrue(consumer.readMessages(1).isEmpty());
		producer.sendMsg("new");
		assertEquals("new", consumer.readMessages(1).get(0).get(CONTENT));
		jms.close();
	}

	@Test
	public void modifyEventIsWellFormedXmlNamingTheEntry() throws Exception {
		String event = JmsUtils.createModifyEntryChangedEvent("user", "cn=Jane,cn=My-Company", "uid-1", "app", "sn");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Parsing fails the test if the event is not well-formed XML; the lookups use the "*"
		// namespace, so the check does not depend on the namespace URI.
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(event.getBytes(StandardCharsets.UTF_8)));
		assertEquals("modifyEvent", doc.getDocumentElement().getLocalName());
		assertEquals("cn=Jane,cn=My-Company", doc.getElementsByTagNameNS("*", "id").item(0).getTextContent());
		assertEquals("uid-1", doc.getElementsByTagNameNS("*", "value").item(0).getTextContent());
		assertEquals("sn", doc.getElementsByTagNameNS("*", "modification").item(0).getAttributes().getNamedItem("name").getNodeValue());
		assertEquals("app", doc.getElementsByTagNameNS("*", "source").item(0).getAttributes().getNamedItem("application").getNodeValue());
	}
}
