/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers.
 */
package siemens.ldap.controls;

import netscape.ldap.LDAPControl;

/**
 * The Relax Rules control, without a value. Not critical, so a directory that does not know it
 * ignores it instead of refusing the request.
 */
public class LDAPRelaxedUpdateControl extends LDAPControl {
	public static final String OID = "1.3.6.1.4.1.4203.666.5.12";

	public LDAPRelaxedUpdateControl() {
		super(OID, false, null);
	}
}
