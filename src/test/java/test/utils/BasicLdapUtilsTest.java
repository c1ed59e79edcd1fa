/*
 * Tests BasicLdapUtils against a running directory: how it connects (by default, with a given
 * connection, from an ini file, with a fallback), and how it reads, searches, replaces, adds,
 * removes, cleans and deletes attributes and entries. Before each test, the shared LdapDomainUtils
 * from the base class creates entry E1 with description "first" under that test's own base
 * container. A separate BasicLdapUtils instance then runs the operations under test, so every
 * result is read back through a second connection.
 */
package test.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

public class BasicLdapUtilsTest extends StandInTest {
	/**
	 * Made anew before each test with the default connection, which binds as the provisioning user
	 * according to the first test.
	 */
	private BasicLdapUtils utils;
	private String entry;

	@Before
	public void createEntry() throws LDAPException {
		utils = new BasicLdapUtils();
		// Object classes top and dxrTest, RDN cn=E1; the last argument is stored as description,
		// as the reads below show.
		entry = ldap.createEntry(base, new String[] { "top", "dxrTest" }, "cn", "E1", "first");
	}

	@Test
	public void connectsByDefaultWithAConnectionAndFromTheIniFile() throws LDAPException {
		// The no-argument constructor binds as the provisioning user, while LdapConfDBUtils binds
		// as a different user, as checked at the end.
		assertEquals(Constants4TestUtils.BIND_USER_PROV, utils.ldapConn.getAuthenticationDN());
		LDAPConnection conn = BasicLdapUtils.createDefaultLdapConnection();
		// A connection passed in is kept as the same object, not replaced by a new one.
		assertTrue(new BasicLdapUtils(conn).ldapConn == conn);
		// Reading the ini file sets securePort and domainDN, and the connection it opens can read
		// the test entry.
		BasicLdapUtils fromFile = new LdapDomainUtils(BasicLdapUtils.defaultLdapPropsFilePath);
		assertEquals("636", fromFile.securePort);
		assertEquals("cn=My-Company", fromFile.domainDN);
		assertEquals("first", fromFile.readAttribute(entry, "description")[0]);
		assertEquals(Constants4TestUtils.BIND_USER_CONN,
				LdapConfDBUtils.createDefaultLdapConnection().getAuthenticationDN());
		assertEquals(Constants4TestUtils.BIND_USER_CONN, new LdapConfDBUtils().ldapConn.getAuthenticationDN());
	}

	@Test
	public void unreadableIniFileFallsBackToTheDefaultConnection() throws LDAPException {
		// A path that cannot be read leaves securePort null but still yields a working default
		// connection, instead of throwing.
		BasicLdapUtils fallback = new BasicLdapUtils("no/such/file.ini");
		assertNull(fallback.securePort);
		assertEquals(Constants4TestUtils.BIND_USER_PROV, fallback.ldapConn.getAuthenticationDN());
		assertEquals("first", fallback.readAttribute(entry, "description")[0]);
	}

	@Test
	public void readsEntriesAttributesAndSubtrees() throws LDAPException {
		ldap.createEntry(entry, new String[] { "top", "dxrTest" }, "cn", "E2", "second");
		assertEquals(entry, utils.readEntry(entry).getDN());
		assertArrayEquals(new String[] { "first" }, utils.readAttribute(entry, "description"));

		// The result holds the base entry first and then E2; each map is keyed by "dn" and by the
		// attribute name spelled as the caller gave it.
		List<Map<String, String>> found = utils.searchSubtree(entry, new String[] { "Description" });
		assertEquals(2, found.size());
		assertEquals("second", found.get(1).get("Description"));
		assertEquals("cn=E2," + entry, found.get(1).get("dn"));
		// With a filter only E2 matches, and with the last argument true the key comes back as
		// lowercase "description" though "Description" was asked for.
		found = utils.searchSubtree(entry, "description=second", new String[] { "Description" }, true);
		assertEquals(1, found.size());
		assertEquals("second", found.get(0).get("description"));
		assertEquals("E2", BasicLdapUtils.getLastRdnValueFromDN("cn=E2," + entry));
		// A DN with no RDN gives the text "missing RDN" instead of null or an exception.
		assertEquals("missing RDN", BasicLdapUtils.getLastRdnValueFromDN(""));
	}

	@Test
	public void readAttributeGivesNullForAMissingEntryOrAttribute() throws LDAPException {
		// readAttribute returns null both for an entry that does not exist and for an attribute
		// the entry lacks; it does not throw or give an empty array.
		assertNull(utils.readAttribute("cn=missing," + base, "description"));
		assertNull(utils.readAttribute(entry, "sn"));
	}

	@Test
	public void replacesAttributesAndValues() throws LDAPException {
		String other = ldap.createEntry(base, new String[] { "top", "dxrTest" }, "cn", "E2", "second");
		utils.replaceAttribute(entry, "sn", new String[] { "a", "b" });
		assertArrayEquals(new String[] { "a", "b" }, utils.readAttribute(entry, "sn"));
		// One replacement is applied to each listed DN.
		utils.replaceAttributes(new String[] { entry, other }, "description", new String[] { "both" });
		assertEquals("both", utils.readAttribute(other, "description")[0]);
		assertEquals("both", utils.readAttribute(entry, "description")[0]);
		// Binary values round-trip unchanged and are read back as byte arrays.
		utils.replaceBinaryAttribute(entry, "dxrPicture", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 },
				utils.readEntry(entry).getAttribute("dxrPicture").getByteValueArray()[0]);
		utils.addValues(entry, "sn", new String[] { "c" });
		utils.removeValues(entry, "sn", new String[] { "a" });
		// Adding c and removing a leaves b and c, in that order.
		assertArrayEquals(new String[] { "b", "c" }, utils.readAttribute(entry, "sn"));

		LDAPAttributeSet attrs = new LDAPAttributeSet();
		attrs.add(new LDAPAttribute("cn", "ignored"));
		attrs.add(new LDAPAttribute("sn", "z"));
		attrs.add(new LDAPAttribute("givenName", "g"));
		// The whole set is applied, but the DN stays the same despite the differing cn value,
		// while sn and givenName take the new values.
		utils.replaceAll(entry, attrs);
		assertArrayEquals(new String[] { "z" }, utils.readAttribute(entry, "sn"));
		assertEquals("g", utils.readAttribute(entry, "givenName")[0]);
		assertEquals(entry, utils.readEntry(entry).getDN());
	}

	@Test
	public void replaceAttributeWithNullDeletesAndOnlyAMissingEntryThrows() throws LDAPException {
		// A null value array removes the attribute; repeating that on an attribute already gone,
		// or passing a null binary value, does not throw.
		utils.replaceAttribute(entry, "description", null);
		assertNull(utils.readAttribute(entry, "description"));
		utils.replaceAttribute(entry, "description", null);
		utils.replaceBinaryAttribute(entry, "dxrPicture", null);
		try {
			// Only a missing entry makes a replace fail, and it fails with NO_SUCH_OBJECT.
			utils.replaceAttribute("cn=missing," + base, "description", new String[] { "x" });
			fail("replace on a missing entry");
		} catch (LDAPException e) {
			assertEquals(LDAPException.NO_SUCH_OBJECT, e.getLDAPResultCode());
		}
	}

	@Test
	public void addingPresentAndRemovingAbsentValuesPassAndSpecificAttributeKeepsOthers() throws LDAPException {
		// Adding a value already present and removing one that is absent both pass without error
		// and leave the attribute unchanged.
		utils.addValues(entry, "description", new String[] { "first" });
		utils.removeValues(entry, "description", new String[] { "absent" });
		assertArrayEquals(new String[] { "first" }, utils.readAttribute(entry, "description"));

		utils.replaceAttribute(entry, "dxrSpecificAttribute", new String[] { "description old", "title t" });
		// Values are "name value" pairs; the name matches ignoring case, so "description old"
		// becomes "description new" while "title t" is kept and the count stays 2.
		utils.setSpecificAttribute(entry, "dxrSpecificAttribute", "Description", "new");
		String[] values = utils.readAttribute(entry, "dxrSpecificAttribute");
		assertEquals(2, values.length);
		assertTrue(StringCheckUtils.containsAll(new String[] { "title t", "description new" }, values));
	}

	@Test
	public void cleansListedAttributesAndSkipsMissingEntries() throws LDAPException {
		utils.replaceAttribute(entry, "dxrHistory", new String[] { "h" });
		utils.replaceAttribute(entry, "dxrLockID", new String[] { "l" });
		utils.replaceAttribute(entry, "sn", new String[] { "kept" });
		// Clears dxrHistory and dxrLockID from each listed entry, keeps other attributes, and
		// skips the missing first DN instead of stopping.
		utils.cleanAttributes(new String[] { "cn=missing," + base, entry });
		assertNull(utils.readAttribute(entry, "dxrHistory"));
		assertNull(utils.readAttribute(entry, "dxrLockID"));
		assertEquals("kept", utils.readAttribute(entry, "sn")[0]);

		// Only the named attributes are removed, and a name the entry lacks is ignored.
		utils.cleanAttributesForEntries(new String[] { entry }, new String[] { "sn", "absent" });
		assertNull(utils.readAttribute(entry, "sn"));
		assertEquals("first", utils.readAttribute(entry, "description")[0]);
	}

	@Test
	public void deletesEntriesAndSubtrees() throws LDAPException {
		String child = ldap.createEntry(entry, new String[] { "top", "dxrTest" }, "cn", "C1", "child");
		String parent = ldap.createEntry(entry, new String[] { "top", "dxrTest" }, "cn", "C2", "child");
		ldap.createEntry(parent, new String[] { "top", "dxrTest" }, "cn", "G1", "grandchild");
		utils.deleteEntry(child);
		// Deleting an entry that is already gone passes silently.
		utils.deleteEntry(child);
		assertNull(utils.readAttribute(child, "description"));
		// With false, the children C2 and G1 go but the root stays, so the subtree search finds
		// one entry; with true the root goes too, and repeating that does not throw.
		utils.deleteSubtree(entry, false);
		assertEquals(1, utils.searchSubtree(entry, null).size());
		utils.deleteSubtree(entry, true);
		assertNull(utils.readAttribute(entry, "description"));
		utils.deleteSubtree(entry, true);
	}
}
