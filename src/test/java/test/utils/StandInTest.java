package test.utils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestName;

import netscape.ldap.LDAPException;
import standin.StandInServers;

/**
 * Starts the stand-in directory and broker once per JVM, and gives each test its own container
 * cn=&lt;test&gt;,cn=&lt;class&gt;,cn=My-Company.
 */
public abstract class StandInTest {
	@Rule
	public TestName testName = new TestName();

	protected static LdapDomainUtils ldap;
	protected String base;

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandInServers.start();
		ldap = new LdapDomainUtils();
	}

	@Before
	public void createBase() throws LDAPException {
		String classBase = ldap.createContainer(StandInServers.COMPANY_BASE, getClass().getSimpleName(), "test");
		base = ldap.createContainer(classBase, testName.getMethodName(), "test");
	}
}
