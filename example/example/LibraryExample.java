/*
 * Creates a user, a role and a role assignment in the directory through LdapDomainUtils, and
 * prints the user and assignment entries. It then sends one entry-changed event for the user over
 * JMS and reads it back through a consumer whose queue was emptied first. It checks and counts
 * those messages. Finally it deletes the three entries and closes the JMS and LDAP connections.
 */
package example;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

import test.utils.JmsUtils;
import test.utils.LdapDomainUtils;
import test.utils.MessageConsumer4Test;
import test.utils.StringCheckUtils;

/**
 * Example of the library against a running directory and broker: a user with a role assignment,
 * and an entry-changed event for the user.
 */
public class LibraryExample {

	/**
	 * Prints the DN, then one line per attribute with all of its values as strings; the attribute
	 * set is walked as an untyped Enumeration, hence the cast.
	 */
	private static void print(LDAPEntry entry) {
		System.out.println(entry.getDN());
		Enumeration<?> attrs = entry.getAttributeSet().getAttributes();
		while (attrs.hasMoreElements()) {
			LDAPAttribute attr = (LDAPAttribute) attrs.nextElement();
			System.out.println("  " + attr.getName() + ": " + Arrays.toString(attr.getStringValueArray()));
		}
	}

	public static void main(String[] args) throws Exception {
		LdapDomainUtils ldap = new LdapDomainUtils();
		JmsUtils jms = new JmsUtils();

		String userDN = ldap.createUser("cn=My-Company", null, "Doe", "Jane");
		String roleDN = "cn=Example Role,cn=My-Company";
		ldap.createRole(roleDN);
		// The returned DN is that of the assignment entry, which is placed under the user's DN.
		String asgDN = ldap.createPrivilegeAsgEntry(userDN, roleDN, "dxrRoleAssignment", null, "20201203120000.000Z", null);
		print(ldap.readEntry(userDN));
		print(ldap.readEntry(asgDN));

		// The consumer is created on an emptied queue before anything is sent, so the read below
		// sees only the event sent next.
		MessageConsumer4Test consumer = jms.getMessageConsumerCleanQueue(JmsUtils.QU_ENTRY_CHANGED, "example");
		// The event names the user by DN and by the first dxrUid value; readAttribute gives null
		// for a missing attribute, so the [0] assumes the user has one.
		jms.createProducer(JmsUtils.QU_ENTRY_CHANGED, "example").sendMsg(JmsUtils.createModifyEntryChangedEvent(
				"user", userDN, ldap.readAttribute(userDN, "dxrUid")[0], "example", "description"));
		// Each message comes back as a map of its properties plus its text body.
		List<Map<String, String>> changeMsgs = consumer.readMessages(1);
		StringCheckUtils.checkEntryChangeMessages(userDN, changeMsgs);
		System.out.println("entry-changed messages for " + userDN + ": "
				+ StringCheckUtils.countEntryChangedMessagesForEntry(userDN, changeMsgs));

		// The assignment lies under the user, so it is deleted before the user; the role goes
		// last.
		ldap.deleteEntry(asgDN);
		ldap.deleteEntry(userDN);
		ldap.deleteEntry(roleDN);
		jms.close();
		ldap.ldapConn.disconnect();
	}
}
