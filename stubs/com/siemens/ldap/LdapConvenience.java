/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers.
 */
package com.siemens.ldap;

import java.util.Arrays;

import netscape.ldap.LDAPControl;

public class LdapConvenience {

	/**
	 * @return a new array of the given controls followed by control; null controls give an array
	 * of control alone
	 */
	public static LDAPControl[] addControlToControlArray(LDAPControl control, LDAPControl[] controls) {
		if (controls == null)
			return new LDAPControl[] { control };
		LDAPControl[] result = Arrays.copyOf(controls, controls.length + 1);
		result[controls.length] = control;
		return result;
	}
}
