/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers.
 */
package com.siemens.dirxcommon.ldap;

import netscape.ldap.LDAPDN;

public class LdapDN {

	/**
	 * @return the entry's own RDN, the leftmost one ("cn=Jane Doe,cn=Users" gives "cn=Jane Doe");
	 * null when the DN has none
	 */
	public static String getLastRDN(String dn) {
		String[] rdns = LDAPDN.explodeDN(dn, false);
		return (rdns == null || rdns.length == 0) ? null : rdns[0];
	}

	/**
	 * @return the value of an RDN ("cn=Jane Doe" gives "Jane Doe"); a text without '=' as it is
	 */
	public static String getRDNComponentValue(String rdn) {
		int idx = rdn.indexOf('=');
		return (idx < 0) ? rdn : rdn.substring(idx + 1).trim();
	}
}
