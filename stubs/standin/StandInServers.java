/*
 * Stand-in servers for the directory and the JMS broker that test.utils talks to: UnboundID's
 * in-memory LDAP server on localhost:389 and a non-persistent ActiveMQ broker on localhost:61616.
 */
package standin;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.net.InetAddress;
import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;

import test.utils.Constants4TestUtils;
import test.utils.JmsUtils;
import test.utils.LdapConfDBUtils;

public class StandInServers {
	public static final int LDAP_PORT = 389;
	public static final String COMPANY_BASE = "cn=My-Company";

	private static boolean started = false;

	/**
	 * Starts the directory and the broker, once per JVM.
	 */
	public static synchronized void start() throws Exception {
		if (started) return;
		startDirectory();
		startBroker();
		started = true;
	}

	/**
	 * Starts both and runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println(String.format("Stand-in directory on ldap://%s:%d and broker on tcp://%s:%d; Ctrl+C stops them",
				Constants4TestUtils.HOST, LDAP_PORT, Constants4TestUtils.HOST, JmsUtils.JMS_PORT));
		Thread.currentThread().join();
	}

	private static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(COMPANY_BASE, LdapConfDBUtils.CONFDB_BASE);
		// the system's object classes are in no standard schema
		config.setSchema(null);
		config.addAdditionalBindCredentials(Constants4TestUtils.BIND_USER_PROV, "dirx");
		config.addAdditionalBindCredentials(Constants4TestUtils.BIND_USER_CONN, "<password>");
		config.addInMemoryOperationInterceptor(new PagedResultsInterceptor());
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName(Constants4TestUtils.HOST), LDAP_PORT, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		for (String base : new String[] { COMPANY_BASE, LdapConfDBUtils.CONFDB_BASE }) {
			RDN rdn = new DN(base).getRDN();
			Entry entry = new Entry(base);
			entry.addAttribute("objectClass", "top");
			entry.addAttribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
			server.add(entry);
		}
		server.startListening();
	}

	private static void startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://" + Constants4TestUtils.HOST + ":" + JmsUtils.JMS_PORT);
		broker.start();
		broker.waitUntilStarted();
	}

	/**
	 * Serves the Simple Paged Results control with the DN of the last entry sent as the cookie.
	 * The in-memory server's own cookie counts entries, so changes to entries of an earlier page,
	 * such as deleting the attribute searched for, would make the next page skip entries. Relies
	 * on the server returning the entries in DN order.
	 */
	private static final class PagedResultsInterceptor extends InMemoryOperationInterceptor {
		private static final String PAGE = "page";

		private static final class Page {
			final int size;
			final DN after;
			int sent = 0;
			DN last = null;
			boolean more = false;

			Page(int size, DN after) {
				this.size = size;
				this.after = after;
			}
		}

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
			ReadOnlySearchRequest search = request.getRequest();
			Control control = search.getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
			if (control == null) return;
			SimplePagedResultsControl paged = new SimplePagedResultsControl(control.getOID(), control.isCritical(), control.getValue());
			String cookie = paged.getCookie().stringValue();
			request.setProperty(PAGE, new Page(paged.getSize(), cookie.isEmpty() ? null : new DN(cookie)));
			request.setRequest(search.duplicate(Arrays.stream(search.getControls())
					.filter(c -> c != control).toArray(Control[]::new)));
		}

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
			Page page = (Page) entry.getProperty(PAGE);
			if (page == null) return;
			DN dn;
			try {
				dn = entry.getSearchEntry().getParsedDN();
			} catch (LDAPException e) {
				throw new IllegalStateException(e);
			}
			if (page.after != null && dn.compareTo(page.after) <= 0) {
				entry.setSearchEntry(null);
			} else if (page.sent == page.size) {
				page.more = true;
				entry.setSearchEntry(null);
			} else {
				page.sent++;
				page.last = dn;
			}
		}

		@Override
		public void processSearchResult(InMemoryInterceptedSearchResult result) {
			Page page = (Page) result.getProperty(PAGE);
			if (page == null) return;
			LDAPResult done = result.getResult();
			String cookie = page.more ? page.last.toString() : "";
			result.setResult(new LDAPResult(done.getMessageID(), done.getResultCode(), done.getDiagnosticMessage(),
					done.getMatchedDN(), done.getReferralURLs(),
					new Control[] { new SimplePagedResultsControl(0, new ASN1OctetString(cookie)) }));
		}
	}
}
