package test.utils;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import siemens.dxm.jms.JMSContextProvider;

public class MessageConsumer4Test {
	public static final String KEY_CONTENT = "content";

	private MessageConsumer consumer = null;

	public MessageConsumer4Test(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Receive all JMS messages. Message properties and message body (if message is TextMessage) are returned.
	 * @param maxWaitSecs max wait time per message in seconds.
	 * @return one map of properties (and body under KEY_CONTENT) per received message
	 */
	public List<Map<String, String>> readMessages(long maxWaitSecs) throws JMSException {
		List<Map<String, String>> receivedMessageMaps = new ArrayList<Map<String, String>>();
		Message msg;
		// Receives until one wait times out, so the call always lasts at least maxWaitSecs after
		// the last message. The limit applies per message, not in total: 5 seconds becomes
		// receive(5000) milliseconds.
		do{
			msg = consumer.receive(maxWaitSecs * 1000);
			if (msg != null) {
				try {
					Map<String, String> properties = JMSContextProvider.extractProperties(msg);
					// A message whose properties cannot be decoded is skipped and never added. The
					// body is put into the map after it is already in the list.
					receivedMessageMaps.add(properties);
					
					if (msg instanceof TextMessage) {
						String msgBody = ((TextMessage) msg).getText();
						if (msgBody != null) {
							properties.put(KEY_CONTENT, msgBody);
						}
					}
					
				} catch (UnsupportedEncodingException e) {
					System.err.println(String.format("%s reading message properties: %s",
							e.getClass().getSimpleName(), e.getMessage()));
				}
			}
		} while(msg != null);
		return receivedMessageMaps;
	}
}
