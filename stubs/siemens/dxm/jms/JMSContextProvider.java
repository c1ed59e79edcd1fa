/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers. Contexts connect through ActiveMQ's
 * connection factory.
 */
package siemens.dxm.jms;

import com.siemens.dxm.api.jms.JMSContext;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JMSContextProvider {
	private static final Map<String, JMSContext> contexts = new ConcurrentHashMap<>();

	/**
	 * @return the one context for host and port, on tcp://host:port (ssl://host:port if useSsl)
	 */
	public static JMSContext getStaticJMSContext(String host, int port, boolean useSsl) {
		return contexts.computeIfAbsent(host + ":" + port, key -> new JMSContext(
				new ActiveMQConnectionFactory((useSsl ? "ssl://" : "tcp://") + key)));
	}

	/**
	 * @return a new mutable map of every property of the message, name to value as text
	 */
	public static Map<String, String> extractProperties(Message message)
			throws JMSException, UnsupportedEncodingException {
		Map<String, String> properties = new HashMap<>();
		Enumeration<?> names = message.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			properties.put(name, String.valueOf(message.getObjectProperty(name)));
		}
		return properties;
	}
}
