/*
 * Looks up and updates entries in an LDAP configuration tree over the connection held by
 * BasicLdapUtils (ldapConn). Each base DN constant is built by putting more RDNs in front of
 * CONFDB_BASE. The find methods return the DN or value of the first match, or null when nothing
 * matches. On an LDAPException they print the error code and message to stderr and rethrow it. The
 * workflow methods write dxmActive through the inherited replaceAttribute and turn an LDAP failure
 * into a JUnit failure.
 */
package test.utils;

import java.util.ArrayList;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.junit.Assert;

public class LdapConfDBUtils extends BasicLdapUtils {
	
	public static final String CONFDB_BASE = "dxmC=DirXmetahub";
	public static final String CONFIGURATION_BASE = "dxmC=Configuration,"+CONFDB_BASE;
	/**
	 * Java server entries sit two levels below the configuration base, under the synchronization
	 * services container.
	 */
	public static final String JAVA_SERVER_BASE = "dxmC=Java Servers,dxmC=Metahub Synchronization Services,"+CONFIGURATION_BASE;
	public static final String CONDIR_BASE = "dxmC=Connected Directories,"+CONFDB_BASE;
	public static final String WF_BASE = "dxmC=Workflows,"+CONFDB_BASE;

	/**
	 * Opens the default connection first, so construction throws if connecting or binding fails.
	 */
	public LdapConfDBUtils() throws LDAPException {
		this(createDefaultLdapConnection());
	}
	
	/**
	 * A LDAP connection as Domain administrator.
	 * @param ldapConn LDAP connection bound as domain administrator
	 */
	public LdapConfDBUtils(LDAPConnection ldapConn) {
		super(ldapConn);
	}
	
	public static LDAPConnection createDefaultLdapConnection() throws LDAPException {
		LDAPConnection ldapcon = new LDAPConnection();
		// Connects to Constants4TestUtils.HOST on the standard LDAP port 389 and binds as
		// BIND_USER_CONN in the same call.
		ldapcon.connect(Constants4TestUtils.HOST, 389, Constants4TestUtils.BIND_USER_CONN, "<password>");
		return ldapcon;
	}
	
	public String findFirstServerDN() throws LDAPException {
		String ldapFilter = "(objectclass=dxmIDMServer)";
		try {
			// A subtree search for server objects; a null attribute list asks for all attributes,
			// although only the DN is used.
			LDAPSearchResults searchResult = ldapConn.search(JAVA_SERVER_BASE, LDAPConnection.SCOPE_SUB, ldapFilter, null, false);			
			// When no server entry matches, this returns null rather than throwing.
			if (searchResult == null || !searchResult.hasMoreElements()) return null;
			
	        // If several servers match, the one the server returns first wins, so the result
	        // depends on the result order.
	        LDAPEntry ldapEntry = searchResult.next();
	        return ldapEntry.getDN();
		} catch (LDAPException e) {
			System.err.println(String.format("%s with LDAP error code '%s' searching Java servers: %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), e.getLDAPErrorMessage()));
			throw e;
		}
	}

	/**
	 * Read the name of the serverDN (attribute "dxmC") from entry with DN=serverDN.
	 * @param serverDN A server dn.
	 * @return Server name. null if no such server.
	 */
	public String findServerName(String serverDN) throws LDAPException {
		try {
			// Base scope reads only the entry named by serverDN and asks for just the dxmC
			// attribute.
			LDAPSearchResults searchResult = ldapConn.search(serverDN, LDAPConnection.SCOPE_BASE, null, 
					new String[] {"dxmC"}, false);
			if (searchResult == null || !searchResult.hasMoreElements()) return null;
			
	        LDAPEntry ldapEntry = searchResult.next();
	        LDAPAttribute attr = ldapEntry.getAttribute("dxmC");
	        // Only the first value of dxmC is returned, even if the attribute has several values.
	        return attr.getStringValueArray()[0];
		} catch (LDAPException e) {
			System.err.println(String.format("%s with LDAP error code '%s' reading Java server '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), serverDN, e.getLDAPErrorMessage()));
			throw e;
		}
	}
	
	/**
	 * Find the DN for the connected directory identified by displayName
	 * @param displayName DisplayName of the connected directory
	 * @return DN of the connected directory; null if no such entry.
	 */
	public String findCondirDNByDisplayName(String displayName) throws LDAPException {
		// Escaping keeps the display name from changing the filter's structure: for example,
		// "a(b)" becomes "a\28b\29".
		String ldapFilter = String.format("(&(objectclass=dxmConnectedDirectory)(dxmDisplayName=%s))",
				escapeFilterValue(displayName));		

		try {
			LDAPSearchResults searchResult = ldapConn.search(CONDIR_BASE, LDAPConnection.SCOPE_SUB, ldapFilter, new String[] {"dxmDisplayName"}, false);
			if (searchResult == null || !searchResult.hasMoreElements()) return null;
			
	        LDAPEntry ldapEntry = searchResult.next();
	        return ldapEntry.getDN();
		} catch (LDAPException e) {
			System.err.println(String.format("%s with LDAP error code '%s' searching connected directory %s: %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), displayName, e.getLDAPErrorMessage()));
			throw e;
		}
	}
	

	/**
	 * Builds one filter per folder and then a workflow-definition filter, and walks down the tree.
	 * With folders {"A","B"} and name "W", it finds container A under WF_BASE, then B under A,
	 * then W under B, and returns W's DN. Empty folders give a single search under WF_BASE.
	 */
	public String findWfDNByFoldersAndDisplayName(String[] folders, String displayName) throws LDAPException {
		List<String> containerFilters = new ArrayList<String>();
		for(String folder:folders) {
			containerFilters.add(String.format("(&(objectclass=dxmContainer)(dxmDisplayName=%s))",
				escapeFilterValue(folder)));
		}
		containerFilters.add(String.format("(&(objectclass=dxmIDMWorkflowDefinition)(dxmDisplayName=%s))",
				escapeFilterValue(displayName)));

		String containerDN = WF_BASE;
		try {
			for(String containerFilter:containerFilters) {
				// One-level scope matches only direct children of the current container, so the
				// folders must be listed in their exact nesting order from the top.
				LDAPSearchResults searchResult = ldapConn.search(containerDN, LDAPConnection.SCOPE_ONE, containerFilter, null, false);
				// A missing folder or workflow at any step ends the walk with null.
				if (searchResult == null || !searchResult.hasMoreElements()) return null;
			
				LDAPEntry ldapEntry = searchResult.next();
				containerDN = ldapEntry.getDN();
			}
	        return containerDN;
		} catch (LDAPException e) {
			System.err.println(String.format("%s with LDAP error code '%s' searching workflow %s: %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), displayName, e.getLDAPErrorMessage()));
			throw e;
		}
	}

	
	/**
	 * An LDAP failure fails the running test through Assert.fail instead of passing the exception
	 * to the caller.
	 */
	public void activateWorkflow(String wfDN) {
		try {
			replaceAttribute(wfDN, "dxmActive", new String[] { "TRUE" });
		} catch (LDAPException e) {
			Assert.fail(String.format("%s with LDAP error code '%s' when activating workflow: %s",
					e.getClass().getSimpleName(), e.errorCodeToString(), e.getLDAPErrorMessage()));
		}

	}

	public void deactivateWorkflow(String wfDN) {
		try {
			replaceAttribute(wfDN, "dxmActive", new String[] { "FALSE" });
		} catch (LDAPException e) {
			Assert.fail(String.format("%s with LDAP error code '%s' when de-activating workflow: %s",
					e.getClass().getSimpleName(), e.errorCodeToString(), e.getLDAPErrorMessage()));
		}		
	}

	/**
	 * Escape the special characters of an LDAP filter assertion value (RFC 4515).
	 * @param value raw value; null is returned unchanged
	 * @return escaped value
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) return null;

		// The input length is only a starting capacity; each escaped character adds two more
		// characters.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			// The backslash is escaped first, so a literal backslash in the value is not read as
			// the start of an escape sequence.
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
