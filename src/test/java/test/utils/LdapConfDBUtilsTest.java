/*
 * Tests the LdapConfDBUtils lookups in the configuration tree: servers, connected directories by
 * display name, workflows by folder path and display name, and workflow activation. Before each
 * test, the containers these lookups search are created under the configuration base, through the
 * connection the tool itself uses. Those are Configuration with its Java Servers branch, Connected
 * Directories and Workflows.
 */
package test.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import netscape.ldap.LDAPException;

public class LdapConfDBUtilsTest extends StandInTest {
	private LdapConfDBUtils confDB;
	private LdapDomainUtils confEntries;

	@Before
	public void createConfigurationBases() throws LDAPException {
		confDB = new LdapConfDBUtils();
		// Entries are created with an LdapDomainUtils that shares the configuration database
		// connection.
		confEntries = new LdapDomainUtils(confDB.ldapConn);
		String configuration = container(LdapConfDBUtils.CONFDB_BASE, "Configuration");
		container(container(configuration, "Metahub Synchronization Services"), "Java Servers");
		container(LdapConfDBUtils.CONFDB_BASE, "Connected Directories");
		container(LdapConfDBUtils.CONFDB_BASE, "Workflows");
	}

	private String container(String parent, String name) throws LDAPException {
		return confEntries.createEntry(parent, new String[] { "top", "dxmContainer" }, "dxmC", name, "test");
	}

	private String displayed(String parent, String objectClass, String name) throws LDAPException {
		// The RDN turns * into X because a display name may hold a literal asterisk;
		// dxmDisplayName keeps the name as given, and that is what the lookups match.
		String dn = confEntries.createEntry(parent, new String[] { "top", objectClass }, "dxmC", name.replace("*", "X"), "test");
		confDB.replaceAttribute(dn, "dxmDisplayName", new String[] { name });
		return dn;
	}

	@Test
	public void findsServersDirectoriesAndWorkflowsAndActivatesWorkflows() throws LDAPException {
		String server = confEntries.createEntry(LdapConfDBUtils.JAVA_SERVER_BASE, new String[] { "top", "dxmIDMServer" }, "dxmC", "Server1", "test");
		// With one server under the Java server base, the first server found is this one, and its
		// name comes back as Server1.
		assertEquals(server, confDB.findFirstServerDN());
		assertEquals("Server1", confDB.findServerName(server));

		String condir = displayed(LdapConfDBUtils.CONDIR_BASE, "dxmConnectedDirectory", "LDAP Dir");
		assertEquals(condir, confDB.findCondirDNByDisplayName("LDAP Dir"));
		String folder = displayed(LdapConfDBUtils.WF_BASE, "dxmContainer", "Folder A");
		String wf = displayed(folder, "dxmIDMWorkflowDefinition", "Sync");
		assertEquals(wf, confDB.findWfDNByFoldersAndDisplayName(new String[] { "Folder A" }, "Sync"));

		// Activation writes dxmActive as TRUE and deactivation writes FALSE, both in upper case.
		confDB.activateWorkflow(wf);
		assertEquals("TRUE", confDB.readAttribute(wf, "dxmActive")[0]);
		confDB.deactivateWorkflow(wf);
		assertEquals("FALSE", confDB.readAttribute(wf, "dxmActive")[0]);
	}

	@Test
	public void displayNamesMatchLiterallyAndAMissingFolderGivesNull() throws LDAPException {
		displayed(LdapConfDBUtils.CONDIR_BASE, "dxmConnectedDirectory", "Star Dir");
		String star = displayed(LdapConfDBUtils.CONDIR_BASE, "dxmConnectedDirectory", "Star*");
		// Display names match literally: "Star*" finds only its own entry, and "St*" finds
		// nothing, though as a filter wildcard it would match both.
		assertEquals(star, confDB.findCondirDNByDisplayName("Star*"));
		assertNull(confDB.findCondirDNByDisplayName("St*"));

		String folder = displayed(LdapConfDBUtils.WF_BASE, "dxmContainer", "F*");
		displayed(LdapConfDBUtils.WF_BASE, "dxmContainer", "Folder B");
		String wf = displayed(folder, "dxmIDMWorkflowDefinition", "W");
		assertEquals(wf, confDB.findWfDNByFoldersAndDisplayName(new String[] { "F*" }, "W"));
		// A folder path that does not exist yields null, not an exception.
		assertNull(confDB.findWfDNByFoldersAndDisplayName(new String[] { "Missing" }, "W"));
	}
}
