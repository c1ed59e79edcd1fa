/*
 * Gives tests JMS access through one JMS context for the local host on port 61616, which is
 * created on first use and then reused. Each consumer or producer request opens its own connection
 * and auto-acknowledge session through createJmsSession. Both are recorded so that close can
 * release them later. A static helper fills a fixed template to build the XML text of a modify
 * event.
 */
package test.utils;

import com.siemens.dxm.api.jms.JMSContext;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.List;

import siemens.dxm.jms.JMSContextProvider;

public class JmsUtils {
	public static final int JMS_PORT = 61616;
	public static final String QU_ENTRY_CHANGED = "my-company.dxm.event.ebr";
	public static final String QU_RESOLVE = "my-company.dxm.request.user.resolve";
	public static final String QU_PROVISION2TS = "my-companydxm.request.provisiontots";
	
	/**
	 * Stays null until the first getJMSContext call; createConsumer and createProducer read this
	 * field directly and rely on createJmsSession having set it.
	 */
	private JMSContext jmsContext = null;
	

	/**
	 * Every connection and session that createJmsSession opens is kept here, so close can release
	 * them all in one pass.
	 */
	private List<Connection> connectionsCreated = new ArrayList<>();
	private List<Session> sessionsCreated = new ArrayList<>();
	
	public JMSContext getJMSContext() {
		if (jmsContext == null) {
			jmsContext = JMSContextProvider.getStaticJMSContext(Constants4TestUtils.HOST, JMS_PORT, false);
		}
		return jmsContext;
	}

	/**
	 * @return a session on a newly created JMS connection; both are closed by {@link #close()} */
	public Session createJmsSession(ExceptionListener exceptionListener, String clientName)
		throws JMSException {
		JMSContext jmsContext = getJMSContext();

		// Each call opens a fresh connection; the listener may be null, because createConsumer and
		// createProducer pass null.
		Connection jmsConnection = jmsContext.createConnection(clientName,exceptionListener);
		connectionsCreated.add(jmsConnection);
		
		Session session = jmsContext.createSession(jmsConnection, Session.AUTO_ACKNOWLEDGE);
		sessionsCreated.add(session);
		return session;
	}

	public MessageConsumer createConsumer
	(String queueName, String clientName) throws JMSException {
		
		// Must come before jmsContext is used below, since this call is what initializes the
		// field.
		Session session = createJmsSession (null, clientName);
		Destination destination = 
				jmsContext.createQueue(session, queueName);
		return jmsContext.createConsumer(session,destination, true);
	}
	
	public MessageConsumer4Test getMessageConsumer4Test
		(String queueName, String clientName) throws JMSException {
		return new MessageConsumer4Test(createConsumer(queueName, clientName));
	}
	
	public MessageConsumer4Test getMessageConsumerCleanQueue
		(String queueName, String clientName) throws JMSException {
		MessageConsumer4Test consumer =
		new MessageConsumer4Test(createConsumer(queueName, clientName));
		// Differs from getMessageConsumer4Test only in calling readMessages with 1L before the
		// consumer is returned.
		consumer.readMessages(1L);
		return consumer;
	}
	
	public MessageProducer4Test createProducer(String queueName, String clientName)
		throws JMSException {
		
		Session session = createJmsSession (null,clientName);
		Destination destination = 
			jmsContext.createQueue(session, queueName);
		// Time to live in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
		long msgTTL = 86400000L; //one day
		MessageProducer producer =
			jmsContext.createProducer(session, destination, msgTTL);	
		// The session is handed over together with the producer, and it stays recorded here as
		// well, so close still closes it.
		return new MessageProducer4Test(producer, session);
	}
	
	public void close() {
		// Sessions are closed before their connections; a failure is only logged, so the remaining
		// sessions and connections still get closed.
		for(Session session : sessionsCreated)
			try {
				session.close();
			} catch (JMSException e) {
				System.err.println(String.format("%s closing session: %s",
					e.getClass().getSimpleName(), e.getMessage()));
			}
		for(Connection conn : connectionsCreated)
			try {
				conn.close();
			} catch (JMSException e) {
				System.err.println(String.format("%s closing connection: %s",
					e.getClass().getSimpleName(), e.getMessage()));
			}
	}

	
	/** 
	* Creates a String with a JMS event (Modify Event with the mandatory fields).
	*
	* @param entryType Type of the entry: "user" or "priv"
	* @param entryDN DN of the entry with the change
	* @param entryUid Uid, will be used for the dxrUid identifier attribute
	* @param appName Name of the application that did the modification
	* @param changedAttrName Name of the changed attribute
	* @return a String with the JMS Modify Event. 
	*/
	public static String createModifyEntryChangedEvent(String entryType, String entryDN, String entryUid, String appName, String changedAttrName) {
		// The template has six placeholders: the entry type appears twice, in the event name and
		// in the source type, and between them come the DN, uid, changed attribute name and
		// application. The request and audit IDs are fixed.
		String msgTemplate = "<event:modifyEvent xmlns:dsml=\"urn:oasis:names:tc:DSML:2:0:core\" xmlns:spml=\"urn:oasis:names:tc:SPML:1:0\" \r\n" + 
				"xmlns:event=\"urn:siemens:dxm:EVENT:1:0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n" + 
				"requestID=\"svc.modify.uid-c0a8276--5227ffda-1830c9eb8f9--7ffa\" \r\n" +
				"name=\"my-company.dxm.event.ebr.%s.cluster='localhost'.resource='cn=My-Company'\" \r\n" +
				"auditRecordID=\"uid-12345\" >\r\n" + 
				"<spml:identifier type=\"urn:oasis:names:tc:SPML:1:0#DN\">\r\n" + 
				"<spml:id>%s</spml:id>\r\n" +
				"<spml:identifierAttributes><spml:attr name=\"dxrUid\"><dsml:value type=\"string\">%s</dsml:value></spml:attr></spml:identifierAttributes>\r\n" +
				"</spml:identifier>\r\n" +
				"<spml:modifications>\r\n" + 
				"<spml:modification name=\"%s\" operation=\"add\"><dsml:value>doesntMatter</dsml:value></spml:modification>\r\n" + 
				"</spml:modifications>\r\n" +
				"<event:source application=\"%s\" type=\"%s\" resource=\"cn=My-Company\" cluster=\"localhost\"/>\r\n" + 
				"</event:modifyEvent>";
		// The argument order must follow the placeholder order in the template, which is not the
		// order of the method's parameters.
		return String.format(msgTemplate, entryType, entryDN, entryUid, changedAttrName, appName, entryType);
	}
	
}
