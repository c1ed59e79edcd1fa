/*
 * Sends JMS text messages: the session creates each message and the producer sends it. The
 * producer should therefore belong to the given session.
 */
package test.utils;

import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

public class MessageProducer4Test {
	private Session session = null;
	private MessageProducer producer = null;
	
	public MessageProducer4Test(MessageProducer producer, Session session) {
		this.producer = producer;
		this.session = session;
	}
	
	public TextMessage createTextMessage() throws JMSException {
		return session.createTextMessage();
	}
	
	public void sendMsg(TextMessage msg) throws JMSException {
		producer.send(msg);
	}
	
	/**
	 * Creates a text message from the session with the content as its body and sends it in one
	 * step.
	 */
	public void sendMsg(String content) throws JMSException {
		TextMessage msg = session.createTextMessage(content);
		producer.send(msg);
	}
}
