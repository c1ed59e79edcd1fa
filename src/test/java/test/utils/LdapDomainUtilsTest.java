/*
 * Tests the entry-building and lookup methods of LdapDomainUtils. These cover users and accounts,
 * groups, permissions, roles and their parameters, obligations, and proposal lists. They also
 * cover privilege assignments with dates and flags, SoD policies and exceptions, rules, scripts,
 * containers, workflow instances, linked-entry searches and bulk history cleanup. Each test builds
 * under its own base container and reads results back through value().
 */
package test.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import netscape.ldap.LDAPException;

public class LdapDomainUtilsTest extends StandInTest {
	private static final String[] TEST_CLASSES = { "top", "dxrTest" };

	/**
	 * Gives the first value of the attribute, or null when readAttribute returns null for a
	 * missing entry or attribute.
	 */
	private String value(String dn, String attrName) throws LDAPException {
		String[] values = ldap.readAttribute(dn, attrName);
		return (values == null) ? null : values[0];
	}

	@Test
	public void createsUsersAndAccounts() throws LDAPException {
		// With null object classes, the user gets a default set that includes dxrUser, and its RDN
		// is the given name followed by the surname.
		String user = ldap.createUser(base, null, "Doe", "Jane");
		assertEquals("cn=Jane Doe," + base, user);
		assertTrue(StringCheckUtils.contains("dxrUser", ldap.readAttribute(user, "objectClass")));
		// Explicit object classes replace the default set entirely.
		String named = ldap.createUser(base, new String[] { "top", "person" }, "Roe", "Rick", "rr");
		assertEquals("Rick", value(named, "givenName"));
		assertArrayEquals(new String[] { "top", "person" }, ldap.readAttribute(named, "objectClass"));

		// An account made for a user links back to it through dxrUserLink.
		String account = ldap.createAccountForUser(user, base, null, "Doe", "J", "acc1");
		assertEquals(user, value(account, "dxrUserLink"));
		String withState = ldap.createAccount(base, "Moe", "Mo", "DISABLED");
		assertEquals("DISABLED", value(withState, "dxrState"));
		// A plain account's dxrPrimaryKey is its own DN.
		assertEquals(withState, value(withState, "dxrPrimaryKey"));
	}

	@Test
	public void createOnAnExistingDnReplacesTheEntry() throws LDAPException {
		String user = ldap.createUser(base, null, "Doe", "Jane");
		String uid = value(user, "dxrUid");
		ldap.replaceAttribute(user, "dxrUserLink", new String[] { "cn=x" });
		// The same names give the user's DN, and the old entry is replaced, not merged: dxrUid
		// differs, dxrUserLink is gone and the account object class is present.
		assertEquals(user, ldap.createAccount(base, "Doe", "Jane", "ENABLED"));
		assertNotEquals(uid, value(user, "dxrUid"));
		assertNull(value(user, "dxrUserLink"));
		assertTrue(StringCheckUtils.contains("dxrTargetSystemAccount", ldap.readAttribute(user, "objectClass")));
	}

	@Test
	public void createsPrivilegesAndPolicyEntries() throws LDAPException {
		String entry = ldap.createEntry(base, TEST_CLASSES, "cn", "E", "d");
		assertEquals("d", value(entry, "description"));
		ldap.createGroup("cn=G," + base);
		// A new group gets the root DN cn=My-Company as its uniqueMember.
		assertEquals("cn=My-Company", value("cn=G," + base, "uniqueMember"));
		ldap.createPermission("cn=P," + base, new String[] { "cn=G," + base }, null);
		assertEquals("cn=G," + base, value("cn=P," + base, "dxrGroupLink"));
		ldap.createRoleParamEntry("cn=RP," + base, "text");
		ldap.createRole("cn=R," + base, new String[] { "cn=P," + base }, new String[] { "cn=RP," + base }, new String[] { "m" });
		// The role ID is the RDN value of the role DN: cn=R,... gives R.
		assertEquals("R", value("cn=R," + base, "dxrRoleID"));
		assertEquals("cn=RP," + base, value("cn=R," + base, "dxrRoleParamLink"));
		// The one-argument form creates a role without any permission link.
		ldap.createRole("cn=R2," + base);
		assertNull(value("cn=R2," + base, "dxrPermissionLink"));
		assertEquals("text", value("cn=RP," + base, "dxrType"));
		// The arguments fill dxrOnAssignment and dxrOnRevocation, and a null one leaves its
		// attribute absent.
		ldap.createObligation("cn=O," + base, "a", null, "v");
		assertEquals("a", value("cn=O," + base, "dxrOnAssignment"));
		assertNull(value("cn=O," + base, "dxrOnRevocation"));
		ldap.createStaticProposalList("cn=SP," + base, "t", "dxrProposalValue", new String[] { "p1", "p2" });
		assertEquals(2, ldap.readAttribute("cn=SP," + base, "dxrProposalValue").length);
	}

	@Test
	public void createsAssignmentsAndMarksThemForTheResolver() throws LDAPException {
		String user = ldap.createUser(base, null, "Doe", "Jane");
		String role = "cn=R1," + base;
		// The assignment DN is cn=uid-<role RDN value> under the user: role cn=R1 gives cn=uid-R1;
		// both utility classes derive it the same way.
		String asg = LdapDomainUtils.asgDNFrom(user, role);
		assertEquals("cn=uid-R1," + user, asg);
		assertEquals(asg, BasicLdapUtils.asgDNFrom(user, role));
		// Only the end date is given, so dxrStartDate stays absent; dxrTbDelByResolver is absent
		// until setTbDelByResolver(true) writes lowercase "true".
		assertEquals(asg, ldap.createPrivilegeAsgEntry(user, role, "dxrRoleAssignment", null, "20301231000000.000Z"));
		assertEquals(role, value(asg, "dxrAssignTo"));
		assertEquals("20301231000000.000Z", value(asg, "dxrEndDate"));
		assertNull(value(asg, "dxrStartDate"));
		assertNull(value(asg, "dxrTbDelByResolver"));
		ldap.setTbDelByResolver(asg, true);
		assertEquals("true", value(asg, "dxrTbDelByResolver"));

		// The same user and role give the same DN, so this call rewrites that assignment, and the
		// trailing Boolean.TRUE sets dxrneedsreapproval.
		ldap.createPrivilegeAsgEntry(user, role, "dxrRoleAssignment", null, (Calendar) null, null, Boolean.TRUE);
		assertEquals("true", value(asg, "dxrneedsreapproval"));
		ldap.createPrivilegeAsgEntry(user, role, "dxrRoleAssignment", null, "s", "e", null, new String[] { "rp" }, "ENABLED");
		assertEquals("rp", value(asg, "dxrRoleParamValue"));
		assertEquals("ENABLED", value(asg, "dxrState"));
		// An explicit name given as the third argument makes the DN cn=<name> under the user
		// instead of the derived one.
		String named = ldap.createPrivilegeAsgEntry(user, role, "a2", "dxrRoleAssignment", null, null, null, null, null, null);
		assertEquals("cn=a2," + user, named);
	}

	@Test
	public void calendarDatesAreWrittenAsGeneralizedTimeAndALockIdMarksForDeletion() throws LDAPException {
		String user = ldap.createUser(base, null, "Doe", "Jane");
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT+01:00"));
		// clear() drops the current time and milliseconds, so the start is exactly 13:00:00.000.
		start.clear();
		start.set(2020, Calendar.DECEMBER, 3, 13, 0, 0);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MILLISECOND, 1500);
		String asg = ldap.createPrivilegeAsgEntry(user, "cn=R1," + base, "dxrRoleAssignment", "lock1", start, end);
		// 13:00 at GMT+01:00 is written as 12:00:00.000 UTC; the end, 1500 ms later, becomes
		// 12:00:01.500, so milliseconds are kept.
		assertEquals("20201203120000.000Z", value(asg, "dxrStartDate"));
		assertEquals("20201203120001.500Z", value(asg, "dxrEndDate"));
		assertEquals("lock1", value(asg, "dxrLockID"));
		// Supplying a lock ID also sets dxrTbDelByResolver, here as uppercase TRUE, unlike
		// setTbDelByResolver's lowercase value.
		assertEquals("TRUE", value(asg, "dxrTbDelByResolver"));
	}

	@Test
	public void createsPoliciesRulesAndScripts() throws Exception {
		// The policy goes into a fixed container, so the Policies and SOD Policies containers are
		// built under the root first.
		String policies = ldap.createContainer(ldap.createContainer("cn=My-Company", "Policies", "test"), "SOD Policies", "test");
		String policy = ldap.createSoDPolicy(new String[] { "cn=R1," + base, "cn=R2," + base }, true);
		assertEquals("cn=SoDTestPolicy," + policies, policy);
		assertEquals("TRUE", value(policy, "dxrIsActive"));
		String user = "cn=Jane Doe," + base;
		String exception = ldap.createSodException(base, user, "cn=R1," + base, "cn=R2," + base);
		// Creating the same exception again returns the same DN instead of failing.
		assertEquals(exception, ldap.createSodException(base, user, "cn=R1," + base, "cn=R2," + base));
		assertEquals(user, value(exception, "dxrUserLink"));
		assertEquals(2, ldap.readAttribute(exception, "dxrAcceptedSodViolationsLink").length);

		String rule = ldap.createConsistencyRule(base, "CR", "cn=op", "(sn=*)", "v");
		assertEquals("(sn=*)", value(rule, "dxrFilter"));
		rule = ldap.createProvisioningRule(base, "PR", "op", "(sn=*)", new String[] { "cn=R1," + base });
		assertEquals("ProvisioningRule", value(rule, "dxrType"));
		Path script = Files.createTempFile("script", ".js");
		Files.writeString(script, "var a = 1;");
		// The script file's content ends up in dxrObjDesc.
		String js = ldap.createJavaScript(base, "JS", script.toString());
		assertEquals("var a = 1;", value(js, "dxrObjDesc"));
	}

	@Test
	public void sodExceptionRetriesTakeNumberedDnsUpToTries() throws LDAPException {
		String user = "cn=Jane Doe," + base;
		// With tries set to 2, the first call takes the plain DN and the next two add 1 and 2 to
		// the RDN; a fourth has no numbered DN left and throws ENTRY_ALREADY_EXISTS.
		assertEquals("cn=Jane Doe," + base, ldap.createSodException(base, user, "cn=R1", "cn=R2", 2));
		assertEquals("cn=Jane Doe1," + base, ldap.createSodException(base, user, "cn=R1", "cn=R2", 2));
		assertEquals("cn=Jane Doe2," + base, ldap.createSodException(base, user, "cn=R1", "cn=R2", 2));
		try {
			ldap.createSodException(base, user, "cn=R1", "cn=R2", 2);
			fail("more SoD exceptions than tries");
		} catch (LDAPException e) {
			assertEquals(LDAPException.ENTRY_ALREADY_EXISTS, e.getLDAPResultCode());
		}
	}

	@Test
	public void createsContainersAndWorkflowInstances() throws LDAPException {
		// The two-argument form makes a workflow instance container, and creating it again with
		// another description returns the existing DN.
		String container = ldap.createContainer(base, "C1");
		assertEquals("dxrWorkflowInstanceContainer", value(container, "dxrType"));
		assertEquals(container, ldap.createContainer(base, "C1", "other"));
		// Builds the monitor container chain that workflow instances are written into.
		String monitor = ldap.createContainer(ldap.createContainer(ldap.createContainer(
				"cn=My-Company", "wfRoot", "test"), "Monitor", "test"), "My-Company");

		// A null name gives wf4Test, the state starts as RUNNING, and a null last argument leaves
		// dxmResourceState absent.
		String wf = ldap.createWorkflowInstance(null, "cn=s", "cn=r", "1", null);
		assertEquals("cn=wf4Test," + monitor, wf);
		assertEquals("cn=r", value(wf, "dxrResourceLink"));
		assertEquals("RUNNING", value(wf, "dxrState"));
		assertNull(value(wf, "dxmResourceState"));
	}

	@Test
	public void workflowInstanceCreatesItsMissingMonitorContainer() throws LDAPException {
		String monitor = "cn=My-Company,cn=Monitor,cn=wfRoot,cn=My-Company";
		ldap.createContainer(ldap.createContainer("cn=My-Company", "wfRoot", "test"), "Monitor", "test");
		// Removes the monitor container so that the next call has to create it again.
		ldap.deleteSubtree(monitor, true);
		assertNull(ldap.readAttribute(monitor, "cn"));

		String wf = ldap.createWorkflowInstance("wf1", "cn=s", null, "1", "2");
		assertEquals("cn=wf1," + monitor, wf);
		assertEquals("dxrWorkflowInstanceContainer", value(monitor, "dxrType"));
	}

	@Test
	public void findsAndRemovesLinkedEntriesAndAccounts() throws LDAPException {
		String user = ldap.createUser(base, null, "Doe", "Jane");
		String ts = ldap.createContainer(ldap.createContainer("cn=My-Company", "TargetSystems", "test"), "TS-" + testName.getMethodName(), "test");
		String acc1 = ldap.createAccountForUser(user, ts, null, "Doe", "J", "a1");
		String acc2 = ldap.createAccountForUser(user, base, null, "Doe", "J", "a2");

		// Without a base, only the account under the TargetSystems tree is found; with the root as
		// base, both accounts are found.
		assertEquals(Arrays.asList(acc1), ldap.searchAccountDNsFor(user));
		List<String> accounts = ldap.searchAccountDNsFor(user, "cn=My-Company");
		assertEquals(2, accounts.size());
		// The target-system check compares DNs ignoring case, since the upper-cased DN still
		// matches.
		assertTrue(ldap.isAccountInTargetSystem(accounts, ts.toUpperCase()));
		assertFalse(ldap.isAccountInTargetSystem(Arrays.asList(acc2), ts));
		assertEquals(2, ldap.searchLinkedEntryDNs(user, "dxrUserLink", "cn=My-Company").size());

		// This removes the target-system account, and removeReferences strips dxrUserLink under
		// the base; once the link is restored, the based delete removes the remaining account.
		ldap.deleteAccountsFor(user);
		assertNull(ldap.readAttribute(acc1, "cn"));
		ldap.removeReferences(user, "dxrUserLink", base);
		assertNull(ldap.readAttribute(acc2, "dxrUserLink"));
		ldap.replaceAttribute(acc2, "dxrUserLink", new String[] { user });
		ldap.deleteAccountsFor(user, base);
		assertTrue(ldap.searchAccountDNsFor(user, "cn=My-Company").isEmpty());
	}

	@Test
	public void cleansHistoryOfEveryEntryOverSeveralPages() throws LDAPException {
		// The 1050 entries span several result pages, as the test name states, so the cleanup has
		// to carry on past the first page; the last entry is checked first.
		for (int i = 0; i < 1050; i++) {
			String entry = ldap.createEntry(base, TEST_CLASSES, "cn", "H" + i, "d");
			ldap.replaceAttribute(entry, "dxrHistory", new String[] { "h" + i });
		}
		assertNotNull(ldap.readAttribute("cn=H1049," + base, "dxrHistory"));
		ldap.cleanAllHistoryAttributes();
		assertTrue(ldap.searchSubtree("cn=My-Company", "dxrHistory=*", null, false).isEmpty());
	}
}
