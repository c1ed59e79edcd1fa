/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers. It hands on to a JMS connection
 * factory, here ActiveMQ's.
 */
package com.siemens.dxm.api.jms;

import java.util.concurrent.atomic.AtomicLong;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;

public class JMSContext {
	/** Makes each client ID unique, as one client name is used for many connections. */
	private static final AtomicLong connectionCounter = new AtomicLong();

	private final ConnectionFactory connectionFactory;

	public JMSContext(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * @return a started connection with the client ID clientName-n
	 */
	public Connection createConnection(String clientName, ExceptionListener exceptionListener) throws JMSException {
		Connection connection = connectionFactory.createConnection();
		connection.setClientID(clientName + "-" + connectionCounter.incrementAndGet());
		if (exceptionListener != null)
			connection.setExceptionListener(exceptionListener);
		connection.start();
		return connection;
	}

	public Session createSession(Connection connection, int ackMode) throws JMSException {
		return connection.createSession(false, ackMode);
	}

	public Queue createQueue(Session session, String queueName) throws JMSException {
		return session.createQueue(queueName);
	}

	public MessageConsumer createConsumer(Session session, Destination destination, boolean noLocal) throws JMSException {
		return session.createConsumer(destination, null, noLocal);
	}

	public MessageProducer createProducer(Session session, Destination destination, long timeToLive) throws JMSException {
		MessageProducer producer = session.createProducer(destination);
		producer.setTimeToLive(timeToLive);
		return producer;
	}
}
