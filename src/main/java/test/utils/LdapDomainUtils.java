package test.utils;

import com.siemens.ldap.GenericPagedSearch;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPSearchResults;

import siemens.dxm.util.GeneralizedTime;

/**
 * Helpers that build test entries directly in the directory. Every create method follows one rule:
 * add the entry, and on ENTRY_ALREADY_EXISTS call replaceAll with the same attribute set. Any
 * other LDAP error is printed to stderr and rethrown. Each create also sets a fresh random dxrUid,
 * so a replaced entry gets a new one.
 */
public class LdapDomainUtils extends BasicLdapUtils {
    public LdapDomainUtils(LDAPConnection ldapConn) {
        super(ldapConn);
    }

    public LdapDomainUtils() throws LDAPException {
        super(createDefaultLdapConnection());
    }

    /**
     * Create helper instance using the settings of the given control file.
     */
    public LdapDomainUtils(String controlFileName) throws LDAPException {
        super(controlFileName);
    }

    /** Delete attribute dxrHistory from all entries under My-Company. */
    public void cleanAllHistoryAttributes() {
        String filter = "dxrHistory=*";
        LDAPAttribute attr = new LDAPAttribute("dxrHistory");
        // A DELETE carrying no values removes the whole dxrHistory attribute from each entry.
        LDAPModification mod = new LDAPModification(LDAPModification.DELETE,attr);

        /* Delete history attributes from found entries. */
        Consumer<LDAPEntry> processEntry = (ldapEntry) -> {
            try {
                ldapConn.modify(ldapEntry.getDN(), mod);
            } catch (LDAPException e) {
                System.err.println(String.format("%s with LDAP error code '%s' deleting attribute dxrHistory at entry '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(),
                        ldapEntry.getDN(), e.getLDAPErrorMessage()));
            }
        };

        // Results are fetched in pages of 1000, and processEntry is called for each entry found.
        GenericPagedSearch pgSearch = new GenericPagedSearch(this.ldapConn, null, 0, 1000);
        try {
            // Search failures are printed rather than thrown, so a caller cannot tell a failed
            // cleanup from one that found nothing.
            pgSearch.search("cn=My-Company", filter, LDAPConnection.SCOPE_SUB , null, processEntry);
        } catch (LDAPException e) {
            System.err.println(String.format("%s with LDAP error code '%s' searching dxrHistory attributes: %s",
                    e.getClass().getCanonicalName(), e.errorCodeToString(), e.getLDAPErrorMessage()));
        } catch (InvocationTargetException e) {
            System.err.println(String.format("%s deleting dxrHistory attributes: %s",
                    e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Set the <i>dxrTbDelByResolver</i> attribute of an assignment identified by {@code asgDN} to {@code true}
     * or {@code false} depending on {@code doDelete}.
     */
    public void setTbDelByResolver(String asgDN, boolean doDelete) throws LDAPException {
        LDAPAttribute attr = new LDAPAttribute("dxrTbDelByResolver");
        attr.addValue(doDelete ? "true" : "false");
        // REPLACE overwrites any existing value with exactly one value, lowercase "true" or
        // "false". The error is logged and then rethrown.
        LDAPModification mod = new LDAPModification(LDAPModification.REPLACE,attr);
        try {
            ldapConn.modify(asgDN, mod);
        } catch (LDAPException e) {
            System.err.println("setTbDelByResolver: " + e.getLDAPErrorMessage());
            throw e;
        }
    }

    /**
     * Creates generic LDAP entry in LDAP directory.
     *
     * @param dnParent DN (parent) of new entry.
     * @param objectclasses Object classes of new entry.
     * @param namingAttribute Naming attribute for new entry, added to LDAP attribute set.
     * @param namingValue Naming value for new entry, added to LDAP attribute set.
     * @param description A description to be added to LDAP attribute set of new entry.
     *
     * @return DN used to create new entry
     */
    public String createEntry(String dnParent, String[] objectclasses, String namingAttribute, String namingValue,
                               String description) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );

        attr = new LDAPAttribute(namingAttribute, namingValue);
        attrSet.add( attr );

        attr = new LDAPAttribute("description", description);
        attrSet.add( attr );

        // Create a new entry in memory
        String dn = namingAttribute + "=" + namingValue + "," + dnParent;
        // The DN is plain concatenation without escaping. A namingValue containing ',', '+', '='
        // or other DN special characters yields a different DN than intended.
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory

        try {
            ldapConn.add(ldapEntry);
        } catch (LDAPException e) {
            // The returned dn is the same whether the entry was added or replaced, so callers
            // cannot tell which path was taken.
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating entry '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Derive assignment DN CN from privilege DN and user DN<br>
     * Assignment CN=uid-&lt;privCN&gt;
     *
     * @param userDN used as parent of assignment
     * @param privDN
     * @return assignment DN
     */
    public static String asgDNFrom(String userDN, String privDN) {
        // explodeDN with true returns the RDN values without their types, most specific first. For
        // example "cn=Admin,cn=Roles,cn=My-Company" with userDN "cn=Jane,cn=Users" gives
        // "cn=uid-Admin,cn=Jane,cn=Users".
        String[] rdnValues = LDAPDN.explodeDN(privDN, true);
        return String.format("cn=uid-%s,%s", rdnValues[0], userDN);
    }

    /**
     * Creates an assignment entry without start date.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String)}
     *
     * @param endDate in LDAP server time format
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                                           String endDate) throws LDAPException {
        // The argument is typed String (endDate is a String), so this resolves to the String
        // overload. Passing two untyped nulls for both dates would be ambiguous between the
        // Calendar and String overloads and would not compile.
        return createPrivilegeAsgEntry(userDN, privDN, objClassType, lockID, /* startDate*/ null, endDate);
    }

    /**
     * Creates an assignment entry.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String)}
     *
     * @param startDate = null sets no start date
     * @param endDate   = null sets no end date
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                        Calendar startDate, Calendar endDate) throws LDAPException {
        // A null Calendar means the attribute is omitted. Otherwise it is converted through its
        // epoch milliseconds.
        String sStartDate = (startDate == null) ? null : new GeneralizedTime(startDate.getTimeInMillis()).toString();
        String sEndDate  = (endDate == null) ? null : new GeneralizedTime(endDate.getTimeInMillis()).toString();
        return createPrivilegeAsgEntry(userDN, privDN, objClassType, lockID, sStartDate, sEndDate);
    }

    /**
     * Creates an assignment entry.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String, Boolean, String[])}
     *
     * @param startDate = null sets no start date
     * @param endDate   = null sets no end date
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                        Calendar startDate, Calendar endDate, Boolean needsReapproval) throws LDAPException {
        String sStartDate = (startDate == null) ? null : new GeneralizedTime(startDate.getTimeInMillis()).toString();
        String sEndDate   = (endDate == null) ? null : new GeneralizedTime(endDate.getTimeInMillis()).toString();
        return createPrivilegeAsgEntry(userDN, privDN, objClassType, lockID, sStartDate, sEndDate, needsReapproval, null);
    }

    /**
     * Creates an assignment entry.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String, Boolean, String[])}
     *
     * @param startDate  = null sets no start date. formatted: 20201203120000.000Z
     * @param endDate    = null sets no end date. formatted: 20201203120000.000Z
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                                          String startDate, String endDate) throws LDAPException {
        // needsReapproval and roleParValues are passed as null, so both attributes are left out.
        return createPrivilegeAsgEntry(userDN, privDN, objClassType, lockID, startDate, endDate, null, null);
    }

    /**
     * Creates an assignment entry.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String, String, Boolean, String[], String)}
     *
     * @param startDate  = null sets no start date. formatted: 20201203120000.000Z
     * @param endDate    = null sets no end date. formatted: 20201203120000.000Z
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                                          String startDate, String endDate, Boolean needsReapproval, String[] roleParValues) throws LDAPException {
        //Convenience wrapper for createPrivilegeAsgEntry with asgCN == null
        return createPrivilegeAsgEntry(userDN, privDN, null, objClassType, lockID, startDate, endDate, needsReapproval, roleParValues, null);
    }

    /**
     * Creates an assignment entry.<br>
     * Convenience wrapper for {@link #createPrivilegeAsgEntry(String, String, String, String, String, String, String, Boolean, String[], String)}
     *
     * @param startDate  = null sets no start date. formatted: 20201203120000.000Z
     * @param endDate    = null sets no end date. formatted: 20201203120000.000Z
     */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String objClassType, String lockID,
                                          String startDate, String endDate, Boolean needsReapproval,
                                          String[] roleParValues, String state) throws LDAPException {
        // createPrivilegeAsgEntry with asgCN == null
        return createPrivilegeAsgEntry(userDN, privDN, null, objClassType, lockID, startDate, endDate, needsReapproval, roleParValues, state);
    }

        /**
         * Creates an assignment entry.
         *
         * @param asgCN if null then CN=uid-&lt;privCN&gt;
         * @param startDate = null sets no start date. formatted: 20201203120000.000Z
         * @param endDate   = null sets no end date. formatted: 20201203120000.000Z
         */
    public String createPrivilegeAsgEntry(String userDN, String privDN, String asgCN, String objClassType, String lockID,
                                          String startDate, String endDate, Boolean needsReapproval,
                                          String[] roleParValues, String state) throws LDAPException {
        // An explicit asgCN wins. Otherwise the CN comes from the privilege's first RDN value, so
        // only one derived assignment per user and privilege pair fits. A second call with the
        // same pair hits ENTRY_ALREADY_EXISTS and replaces the first.
        String asgDN = (asgCN != null) ? ("cn=" + asgCN + "," + userDN) : asgDNFrom(userDN, privDN);
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                                new String[] {objClassType, "dxrAssignment", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrAssignFrom", userDN);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrAssignTo", privDN);
        attrSet.add( attr );
        if (startDate != null) {
            attr = new LDAPAttribute("dxrStartDate", startDate);
            attrSet.add( attr );
        }
        if (endDate != null) {
            attr = new LDAPAttribute("dxrEndDate", endDate);
            attrSet.add( attr );
        }
        // A lock ID always comes paired with dxrTbDelByResolver=TRUE. Without a lock ID neither
        // attribute is written.
        if (lockID != null) {
            attr = new LDAPAttribute("dxrLockID", lockID);
            attrSet.add( attr );

            attr = new LDAPAttribute("dxrTbDelByResolver", "TRUE");
            attrSet.add( attr );
        }

        if (needsReapproval != null) {
            // Boolean.toString writes lowercase "true"/"false". A null needsReapproval leaves the
            // attribute out entirely.
            attr = new LDAPAttribute("dxrneedsreapproval", needsReapproval.toString());
            attrSet.add( attr );
        }
        if (roleParValues != null) {
            attr = new LDAPAttribute("dxrRoleParamValue", roleParValues);
            attrSet.add( attr );
        }

        if (state != null) {
            attr = new LDAPAttribute("dxrState", state);
            attrSet.add( attr );
        }

    	// Create a new entry in memory
    	LDAPEntry ldapEntry = new LDAPEntry(asgDN, attrSet);

    	// Now add the entries to the directory

        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(asgDN, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating assignment entry '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), asgDN, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return asgDN;
    }

    /**
     * Create a new role. Replace any existing role with same DN.
     */
    public void createRole(String dn, String[] permDNs, String[] rpDNs, String[] matchrules) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                                               new String[] {"dxrRole", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        // dxrRoleID is the first RDN value of the role DN, e.g. "cn=Reader,cn=Roles" gives
        // "Reader".
        String[] rdnValues = LDAPDN.explodeDN(dn, /*names*/true);
        attr = new LDAPAttribute("dxrRoleID", rdnValues[0]);
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrUserAssignmentPossible", "TRUE");
        attrSet.add(attr);

        // Each of these link and rule attributes is written only when its array is non-null.
        if (permDNs != null) {
            attr = new LDAPAttribute("dxrPermissionLink", permDNs);
            attrSet.add(attr);
        }
        if (rpDNs != null) {
            attr = new LDAPAttribute("dxrRoleParamLink", rpDNs);
            attrSet.add(attr);
        }
        if (matchrules != null) {
            attr = new LDAPAttribute("dxrRPMatchRule", matchrules);
            attrSet.add(attr);
        }

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating role '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }

    /**
     * Creates a role with no permission links, role parameters or match rules.
     */
    public void createRole(String dn) throws LDAPException {
        createRole(dn, null, null, null);
    }

    /**
     * Creates or replaces a permission; group links and match rules are optional.
     */
    public void createPermission(String dn, String[] groupDNs, String[] matchrules) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrPermission", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrUserAssignmentPossible", "TRUE");
        attrSet.add(attr);

        if (groupDNs != null) {
            attr = new LDAPAttribute("dxrGroupLink", groupDNs);
            attrSet.add(attr);
        }

        if (matchrules != null) {
            attr = new LDAPAttribute("dxrRPMatchRule", matchrules);
            attrSet.add(attr);
        }

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating permission '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }

    /**
     * Used to create test groups. Basic attributes only.
     */
    public void createGroup(String dn) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                                                new String[] {"dxrTargetSystemGroup", "groupOfUniqueNames", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        // The group starts with a single fixed member, "cn=My-Company".
        attr = new LDAPAttribute("uniqueMember", "cn=My-Company");
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrState", "ENABLED");
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrTSState", "NONE");
        attrSet.add( attr );
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating group '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }

    /**
     * Used to create test user: alias of {@link #createUser(String, String[], String, String, String)}
     * with cn derived from givenname and sn.
     */
    public String createUser(String dnParent, String[] objectclasses, String sn, String givenname)
            throws LDAPException {
        // Passes cn as null, so the name is derived from givenname and sn.
        return createUser(dnParent, objectclasses, sn, givenname, null);
    }

    /**
     * Used to create test user.<br>
     * If {@code objectclasses} is null, &lt;dxrUser, person, organizationalPerson, inetOrgPerson, top&gt; is used.
     *
     * @return DN of new user.
     */
    public String createUser(String dnParent, String[] objectclasses, String sn, String givenname, String cn)
            throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        // A null objectclasses falls back to a user entry with inetOrgPerson. The caller's array
        // is never modified.
        if (objectclasses == null)
            // user + inetorgperson + top
            objectclasses = new String[] {"dxrUser", "person", "organizationalPerson", "inetOrgPerson", "top"};
        LDAPAttribute attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        attr = new LDAPAttribute("sn", sn);
        attrSet.add( attr );
        attr = new LDAPAttribute("givenname", givenname);
        attrSet.add( attr );
        // A null cn defaults to "givenname sn", e.g. "Jane" and "Doe" give "Jane Doe". That value
        // also names the entry, so the DN is "cn=Jane Doe,<dnParent>".
        if (cn == null)
            cn = givenname + " " + sn;
        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrState", "ENABLED");
        attrSet.add( attr );
        String dn = "cn=" +cn+ "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating user '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Used to create test account.
     *
     * @param userDN value of <i>dxrUserlink</i> of the new account
     * @return DN of new account
     */
    public String createAccountForUser(String userDN, String dnParent, String[] objectclasses,
                                       String sn, String givenname, String cn) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        // The default object classes for an account differ from a user's only in
        // dxrTargetSystemAccount.
        if (objectclasses == null)
            // targetsystemaccount+top
            objectclasses = new String[] {"dxrTargetSystemAccount", "person", "organizationalPerson", "inetOrgPerson", "top"};
        LDAPAttribute attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        attr = new LDAPAttribute("sn", sn);
        attrSet.add( attr );
        attr = new LDAPAttribute("givenname", givenname);
        attrSet.add( attr );
        if (cn == null)
            cn = givenname + " " + sn;
        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );
        // The link back to the owning user; searchAccountDNsFor finds accounts by this value.
        attr = new LDAPAttribute("dxrUserlink", userDN);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrState", "ENABLED");
        attrSet.add( attr );
        String dn = "cn=" +cn+ "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating account '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Used to create test account.
     *
     * @param state value of state attribute in account entry
     * @param dnParent DN of the parent entry of the new account
     * @return DN of new account
     */
    public String createAccount(String dnParent, String sn, String givenname, String state) throws LDAPException  {
        // Unlike createUser, the CN here is always "givenname sn" and cannot be overridden.
        String cn = givenname + " " + sn;
        String dn = "cn=" +cn+ "," + dnParent;

        // The attribute set built below never contains these three attributes. They are cleared on
        // the target DN first, which matters when the account already exists and the add falls
        // back to replaceAll. This must run before the add.
        String[] attrs2Clean = {"dxrUserLink", "dxrUserUid", "dxrHistory"};
        cleanAttributesForEntries(new String[]{dn}, attrs2Clean);

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        UUID uuid = UUID.randomUUID();
        LDAPAttribute attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        var objectclasses = new String[] {"dxrTargetSystemAccount", "person", "organizationalPerson", "inetOrgPerson", "top"};
        attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );

        attr = new LDAPAttribute("sn", sn);
        attrSet.add( attr );

        attr = new LDAPAttribute("givenname", givenname);
        attrSet.add( attr );

        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );

        // The primary key is the account's own DN, built unescaped from "givenname sn".
        attr = new LDAPAttribute("dxrPrimaryKey", dn);
        attrSet.add( attr );
        // state is stored unchanged, while dxrTSState always starts as "NONE".
        attr = new LDAPAttribute("dxrState", state);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrTSState", "NONE");
        attrSet.add( attr );

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating account '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Used to create JavaScript object containing test code.
     *
     * @return DN of new JavaScript object
     */
    public String createJavaScript(String dnParent, String cn, String scriptFilename) throws IOException, LDAPException {
        String dn = null;
        Path path = Paths.get(scriptFilename);

        // The file is read before anything touches the directory, so a missing or unreadable file
        // throws IOException without leaving a partial entry. Files.readString decodes as UTF-8
        // and fails with an IOException on malformed bytes. The whole script becomes one
        // dxrObjDesc value.
        String fileContent = Files.readString(path);
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        LDAPAttribute attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        var objectclasses = new String[] {"dxrConfiguration", "dxrObjectDesc", "top"};
        attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrObjDesc", fileContent);
        attrSet.add( attr );

        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );

        dn = "cn=" +cn+ "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating javascript '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Used to create consistency rule.
     *
     * @return DN of new Consistency rule
     */
    public String createConsistencyRule(String dnParent, String cn, String opLink, String filter, String values)
                                                    throws IOException, LDAPException {
        String dn = null;

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        LDAPAttribute attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        var objectclasses = new String[] {"dxrConsistencyRule", "dxrPolicy", "top"};
        attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );

        // The rule is always created active.
        attr = new LDAPAttribute("dxrIsActive", "TRUE");
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrOplink", opLink);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrFilter", filter);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrValues", values);
        attrSet.add( attr );

        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );

        dn = "cn=" +cn+ "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
            // rethrow any other exception
            System.err.println(String.format("%s with LDAP error code '%s' creating consistency rule '%s': %s",
                    e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
            throw e;
            }
        }
        return dn;
    }

    /**
     * Used to create provisioning rule.
     *
     * @return DN of new provisioning rule
     */
    public String createProvisioningRule(String dnParent, String cn, String opImp, String filter, String[] privLinks)
        throws IOException, LDAPException {
        String dn = null;

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        LDAPAttribute attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        var objectclasses = new String[] {"dxrProvisionRule", "dxrPolicy", "top"};
        attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrType", "ProvisioningRule");
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrIsActive", "TRUE");
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrOperationImp", opImp);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrFilter", filter);
        attrSet.add( attr );
        // All privilege links are stored as values of one multi-valued attribute.
        attr = new LDAPAttribute("dxrPrivilegeLink", privLinks);
        attrSet.add(attr);

        attr = new LDAPAttribute("cn", cn);
        attrSet.add( attr );

        dn = "cn=" +cn+ "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating provisioning rule '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Fixed approval XML stored as-is in dxrSodApproveDetails. It does not depend on any argument,
     * so every SoD exception created here carries the same approver, timestamp and activity text.
     * Inside it, "-&gt;" is XML-escaped and must stay escaped for the document to remain
     * well-formed.
     */
    private String appDetailsTmpl = "<?xml version=\"1.0\" encoding=\"utf-8\"?><order:Approval " +
            "xmlns:order=\"urn:siemens:dxm:ORDER:1:0\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "who=\"cn=Sample Approver,o=My-Company,cn=Users,cn=My-Company\" " +
            "when=\"20210713220000.000Z\"><order:Reason>need it for testing</order:Reason>" +
            "<order:ActivityID>confdb/workflows/Definitions/My-Company/Approval/4-Eye Approval/" +
            "Jane TestAsgSimple -&gt; SoDGroup2/Approval by User Manager-0</order:ActivityID></order:Approval>";

    /**
     * Create a SoD Exception entry.<br>
     * Convenience wrapper for {@link #createSodException(String, String, String, String, int)}
     *
     * @param policyDN will hold the new LDAP entry
     * @param userDN is referenced in new LDAP entry attribute <i>dxrUserLink</i>
     * @param privilegeDN is referenced in new LDAP entry attribute <i>dxrPrivilegeLink</i>
     * @param conflictingDN is the second value in <i>dxrAcceptedSodViolationsLink</i>
     * @return DN of created SoD Exception
     */
    public String createSodException(String policyDN, String userDN, String privilegeDN, String conflictingDN) throws LDAPException {
        return createSodException(policyDN, userDN, privilegeDN, conflictingDN, 0);
    }

    /**
     * Create a SoD Exception entry.<br>
     *
     * @param policyDN will hold the new LDAP entry
     * @param userDN is referenced in new LDAP entry attribute <i>dxrUserLink</i>
     * @param privilegeDN is referenced in new LDAP entry attribute <i>dxrPrivilegeLink</i>
     * @param conflictingDN is the second value in <i>dxrAcceptedSodViolationsLink</i>
     * @param tries number of tries to create an LDAP entry with generated DN.
     * @return DN of created SoD Exception
     */
    public String createSodException(String policyDN, String userDN, String privilegeDN, String conflictingDN, int tries) throws LDAPException {
        // The exception is named after the first RDN value of the user, without its type. For
        // example "cn=Jane Doe,cn=Users,cn=My-Company" gives "cn=Jane Doe,<policyDN>".
        String[] rdnValues = LDAPDN.explodeDN(userDN, /*names*/true);
        String cn = rdnValues[0];                       // cn = user CN
        String dn = String.format("cn=%s,%s", cn, policyDN);

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrSodException", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrPrivilegeLink", privilegeDN);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrUserLink", userDN);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrAcceptedSodViolationsLink");
        attr.addValue(privilegeDN);
        attr.addValue(conflictingDN);
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrSodApproveDetails", appDetailsTmpl);
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrState", "ENABLED");
        attrSet.add( attr );

        // Create a new entry in memory
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entry to the directory

        for (int i = 1;;i++) {
            // The loop ends in one of three ways: a successful add, a replace when tries is 0, or
            // an exception. The returned dn is the one actually used, which may carry a numeric
            // suffix.
            try {
                ldapConn.add(ldapEntry);
                break;

            } catch (LDAPException e) {
                if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                    // Only tries == 0 overwrites an existing exception. Any other value leaves
                    // existing entries alone and moves to a numbered DN: the suffix i is appended
                    // straight to the CN, so "cn=Jane" becomes "cn=Jane1", "cn=Jane2" and so on
                    // under the same policyDN.
                    if (tries == 0) {
                        // replace the existing entry instead
                        replaceAll(dn, attrSet);
                        break;
                    }
                    // try again with other DN
                    dn = String.format("cn=%s%s,%s", cn, i, policyDN);
                    ldapEntry = new LDAPEntry(dn, attrSet);
                    // Retry arithmetic: with tries=2, adds are attempted for "cn=X", "cn=X1" and
                    // "cn=X2". The third collision builds "cn=X3" but throws before adding it, so
                    // a positive tries means tries+1 adds in all. A negative tries throws on the
                    // first collision, since i=1 already exceeds it.
                    if (i > tries)
                        throw new LDAPException("Too many SoD exceptions for policy", LDAPException.ENTRY_ALREADY_EXISTS);

                } else {
                    // rethrow any other exception
                    System.err.println(String.format("%s with LDAP error code '%s' creating SoD exception '%s': %s",
                            e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                    throw e;
                }
            }
        }
        return dn;
    }

    /**
     * Create a SoD Policy entry.<br>
     * Use fix container, DN, etc. Replace any existing entry with same DN.
     *
     * @param conflictingPrivileges is referenced in new LDAP entry attribute <i>dxrConflictingPrivilegesLink</i>
     * @param isActive value of <i>dxrIsActive</i> attribute
     * @return DN of created SoD policy
     */
    public String createSoDPolicy(String[] conflictingPrivileges, boolean isActive) throws LDAPException {
        // The DN is fixed, so each call replaces the same single test policy.
        String dn = "cn=SoDTestPolicy,cn=SOD Policies,cn=Policies,cn=My-Company";

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrSodPolicy", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrConflictingPrivilegesLink", conflictingPrivileges);
        attrSet.add( attr );
        // Writes uppercase "TRUE"/"FALSE".
        attr = new LDAPAttribute("dxrIsActive", (isActive ? "TRUE" : "FALSE"));
        attrSet.add( attr );

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entry to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating SoD policy '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * Create a Role Parameter entry.<br>
     * Replace any existing entry with same DN.
     *
     * @param dn DN of Role Parameter entry
     * @param type value of <i>dxrType</i> attribute
     */
    public void createRoleParamEntry(String dn, String type) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrRoleParam", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );

        attr = new LDAPAttribute("dxrType", type);

        attrSet.add( attr );

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entry to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating role parameter '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }

    /**
     * Create a Proposal entry.<br>
     * Replace any existing entry with same DN.
     *
     * @param dn DN of Proposal entry
     * @param type value of <i>dxrType</i> attribute
     */
    public void createStaticProposalList(String dn, String type, String attributeForValues, String[] values) throws LDAPException {
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrProposal", "dxrConfiguration", "top"});
        attrSet.add( attr );
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add( attr );
        attr = new LDAPAttribute("dxrType", type);

        attrSet.add( attr );

        // The value attribute is written only when both its name and its values are given.
        if (attributeForValues != null && values != null){
            attr = new LDAPAttribute(attributeForValues, values);
            attrSet.add(attr);
        }

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entry to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating role parameter '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }

    /**
     * Return DNs of all entries with attribute {@code linkAttr} = {@code entryDN} below {@code searchbase}
     */
    public List<String> searchLinkedEntryDNs(String entryDN, String linkAttr, String searchbase) throws LDAPException {
        List<String> foundEntries = new ArrayList<>();
        // The filter is built without escaping. An entryDN containing '(', ')', '*' or '\' changes
        // the filter's meaning or makes it invalid.
        String filter = linkAttr + "=" + entryDN;
        LDAPSearchResults searchResult;
        try {
            // null requests all attributes and false asks for values as well. Only the DNs are
            // kept. An error raised while iterating is logged and rethrown, and the partial list
            // is discarded.
            searchResult = ldapConn.search(searchbase, LDAPConnection.SCOPE_SUB , filter, null, false);
            while (searchResult.hasMoreElements()) {
                LDAPEntry ldapEntry = searchResult.next();
                foundEntries.add(ldapEntry.getDN());
            }
        } catch (LDAPException e) {
            System.err.println(String.format("%s with LDAP error code '%s' reading entries linked to '%s': %s",
                    e.getClass().getCanonicalName(), e.errorCodeToString(), entryDN, e.getLDAPErrorMessage()));
            throw e;
        }
        return foundEntries;
    }

    /**
     * Return all LDAP entry DNs of accounts linked to {@code userDN} below root "cn=TargetSystems,cn=My-Company".<br>
     * Convenience wrapper for {@link #searchAccountDNsFor(String, String)} with searchbase="cn=TargetSystems,cn=My-Company"
     */
    public List<String> searchAccountDNsFor(String userDN) throws LDAPException {
        return searchAccountDNsFor(userDN, "cn=TargetSystems,cn=My-Company");
    }

    /**
     * Return all LDAP entry DNs of accounts linked to {@code userDN} below {@code searchbase}
     */
    public List<String> searchAccountDNsFor(String userDN, String searchbase) throws LDAPException {
        List<String> foundEntries = new ArrayList<>();
        // Same unescaped filter rule as searchLinkedEntryDNs: userDN must not contain filter
        // special characters.
        String filter = "dxrUserlink=" + userDN;
        LDAPSearchResults searchResult;
        try {
            searchResult = ldapConn.search(searchbase, LDAPConnection.SCOPE_SUB , filter, null, false);
            while (searchResult.hasMoreElements()) {
                LDAPEntry ldapEntry = searchResult.next();
                foundEntries.add(ldapEntry.getDN());
            }
        } catch (LDAPException e) {
            System.err.println(String.format("%s with LDAP error code '%s' reading accounts of user '%s': %s",
                    e.getClass().getCanonicalName(), e.errorCodeToString(), userDN, e.getLDAPErrorMessage()));
            throw e;
        }
        return foundEntries;
    }

    /**
     * Delete (if exists) all LDAP accounts of user {@code userDN}.<br>
     * Convenience wrapper for {@link #deleteAccountsFor(String, String)} with searchbase="cn=TargetSystems,cn=My-Company"
     */
    public void deleteAccountsFor(String userDN) throws LDAPException {
        deleteAccountsFor(userDN, "cn=TargetSystems,cn=My-Company");
    }

    /**
     * Delete (if exists) all LDAP accounts of user {@code userDN} below {@code searchbase}.
     */
    public void deleteAccountsFor(String userDN, String searchbase) throws LDAPException {
        // When nothing is found the loop is skipped and nothing is printed.
        List<String> foundEntries = searchAccountDNsFor(userDN, searchbase);
        if (!foundEntries.isEmpty()) {
            System.out.println(String.format("Deleting %s accounts for user '%s': %s",
                    foundEntries.size(), userDN, foundEntries));
        }
        try {
            // Deletion stops at the first failing entry. Accounts already deleted stay deleted and
            // the remaining ones are kept.
            for (String accDN : foundEntries) {
                deleteEntry(accDN);
            }
        } catch (LDAPException e) {
            System.err.println(String.format("%s with LDAP error code '%s' deleting accounts of user '%s': %s",
                    e.getClass().getCanonicalName(), e.errorCodeToString(), userDN,
                    e.getLDAPErrorMessage()));
            throw e;
        }
    }

    /** True iff any dn in {@code accounts} ends with {@code targetSystemDN}, case insensitive */
    public boolean isAccountInTargetSystem(List<String> accounts, String targetSystemDN) {
        for (String accDN : accounts) {
            // This is a plain case-insensitive string suffix test, not DN matching. Spacing and
            // escaping must match exactly: "cn=A, cn=TS" does not match "cn=A,cn=TS".
            if (accDN.toLowerCase().endsWith(targetSystemDN.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Remove any references on {@code entryDN} in attribute {@code linkAttr} below {@code searchbase} by setting it to null.
     */
    public void removeReferences(String entryDN, String linkAttr, String searchbase) throws LDAPException {
        List<String> referringDNs = searchLinkedEntryDNs(entryDN, linkAttr, searchbase);
        for (String referringDN : referringDNs) {
            // The search finishes before any modification, so the changes cannot disturb the
            // result set being read.
            replaceAttribute(referringDN, linkAttr, null);
        }
    }

    /**
     * Create a workflow instance entry in LDAP directory to be used in tests
     *
     * Parent: cn=My-Company,cn=Monitor,cn=wfRoot,cn=My-Company (created if missing)
     *
     * dxmType: Request
     * dxrOperationImp: create,delete,modify,reapprove,SOD
     * dxrState: RUNNING
     * dxrStartDate: 20001231235959Z
     * dxrEndDate: 20991231235959Z
     * dxrUid: UUID.randomUUID
     *
     * dxrUserLink ( actiononbehalf ) : cn=DomainAdmin,cn=My-Company
     * dxrSubjectLink ( workflowsubject ) : dnSubject
     * dxmSubjectState : subOrder
     * dxrResourceLink ( workflowResource ) : dnResource, if not null
     * dxmResourceState : resOrder, if not null
     *
     *
     * @param cn - will be used as is to name the workflow instance; "wf4Test" if null
     * @return dn of created LDAP entry
     *
     */
    public String createWorkflowInstance(String cn, String dnSubject, String dnResource, String subOrder, String resOrder) throws LDAPException {
        String dnMonitor =  "cn=Monitor,cn=wfRoot,cn=My-Company";
        String dnParent =  "cn=My-Company," + dnMonitor;
        // A null cn falls back to "wf4Test". Repeated calls with the same cn replace one another.
        cn = Objects.isNull(cn) ? "wf4Test": cn;
        {   // create folder if not there
            LDAPEntry monitorEntry = null;
            try {
                // A read failure of any kind is treated the same as a missing container, and the
                // container is then created.
                monitorEntry = readEntry(dnParent);
            } catch (LDAPException e) {
                // entry has to be recreated..
            }
            if (Objects.isNull(monitorEntry)) {
                // create container
                dnParent = createEntry(dnMonitor, new String[]{"top", "dxrContainer"}, "cn", "My-Company", "for tests");
                // The container type is set in a second modify after creation. If this call fails,
                // the container exists without dxrType.
                replaceAttribute(dnParent, "dxrType", new String[]{"dxrWorkflowInstanceContainer"});
            }
        }
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        String[] objectclasses = {"top", "dxmIDMWorkflowInstance"};
        LDAPAttribute attr = new LDAPAttribute("objectclass", objectclasses);
        attrSet.add(attr);
        UUID uuid = UUID.randomUUID();             // Must never, never, never generate the same UUID twice.
        attr = new LDAPAttribute("dxrUid", uuid.toString());
        attrSet.add(attr);
        attr = new LDAPAttribute("dxrSubjectLink", dnSubject);
        attrSet.add(attr);
        attr = new LDAPAttribute("dxmSubjectState", subOrder);
        attrSet.add(attr);
        if (Objects.nonNull(dnResource)) {
            attr = new LDAPAttribute("dxrResourceLink", dnResource);
            attrSet.add(attr);
        }
        if (Objects.nonNull(resOrder)) {
            attr = new LDAPAttribute("dxmResourceState", resOrder);
            attrSet.add(attr);
        }
        attr = new LDAPAttribute("dxrUserLink", "cn=DomainAdmin,cn=My-Company");
        attrSet.add(attr);
        attr = new LDAPAttribute("dxmType", "Request");
        attrSet.add(attr);
        // A single value holding the comma-separated list, not five separate values.
        attr = new LDAPAttribute("dxrOperationImp", new String[]{"create,delete,modify,reapprove,SOD"});
        attrSet.add(attr);
        attr = new LDAPAttribute("dxrState", "RUNNING");
        attrSet.add(attr);
        attr = new LDAPAttribute("dxrStartDate", "20001231235959Z");
        attrSet.add(attr);
        attr = new LDAPAttribute("dxrEndDate", "20991231235959Z");
        attrSet.add(attr);
        attr = new LDAPAttribute("cn", cn);
        attrSet.add(attr);
        String dn = "cn=" + cn + "," + dnParent;
        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        // Now add the entries to the directory
        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating workflow '%s': %s",
                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
        return dn;
    }

    /**
     * @param contRootDn - root dn container to check/create another container ( look for sub cn entry )
     * @param contCn - container CN to check if the container already exists
     * @return - dn of the container found or created
     * @throws LDAPException - if container create fails
     */
    public String createContainer(String contRootDn, String contCn) throws LDAPException {
        // Defaults the container type to dxrWorkflowInstanceContainer.
        return createContainer(contRootDn, contCn, "dxrWorkflowInstanceContainer");
    }

    public String createContainer(String contRootDn, String contCn, String type) throws LDAPException {
        // create folder if not there
        String dnContainer =  "cn=" + contCn + "," + contRootDn;
        try {
            LDAPEntry containerEntry = readEntry(dnContainer);
            // The DN returned here comes from the server and may differ in case or spacing from
            // dnContainer. When the entry is missing or unreadable, the code falls through to
            // creation.
            if (Objects.nonNull(containerEntry) ) {
                return containerEntry.getDN();
            }
        } catch (LDAPException e) {
            // entry has to be recreated..
        }
        dnContainer = createEntry(contRootDn, new String[]{"top", "dxrContainer"}, "cn", contCn, "for tests");
        // As in createWorkflowInstance, dxrType is written by a separate modify after the entry
        // exists.
        replaceAttribute(dnContainer, "dxrType", new String[]{type});
        return dnContainer;
    }


    /**
     * create Obligation Group entry in LDAP directory
     */
    public void createObligation(String dn, String onAsg, String onRev, String onVal) throws LDAPException {

        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        LDAPAttribute attr = new LDAPAttribute("objectclass",
                new String[] {"dxrObligation","dxrTargetSystemGroup", "groupOfUniqueNames", "top"});
        attrSet.add( attr );

        // A fresh dxrUid is set here as for every other entry type.
        attrSet.add(new LDAPAttribute("dxrUid", UUID.randomUUID().toString()));

        attrSet.add(new LDAPAttribute("uniqueMember", "cn=My-Company"));
        attrSet.add(new LDAPAttribute("dxrType", "Obligation"));
        // Each trigger attribute is written only when its value is non-null.
        if (Objects.nonNull(onAsg)) {
            attrSet.add(new LDAPAttribute("dxrOnAssignment", onAsg));
        }
        if (Objects.nonNull(onRev)) {
            attrSet.add(new LDAPAttribute("dxrOnRevocation", onRev));
        }
        if (Objects.nonNull(onVal)) {
            attrSet.add(new LDAPAttribute("dxrOnValidation", onVal));
        }

        LDAPEntry ldapEntry = new LDAPEntry(dn, attrSet);

        try {
            ldapConn.add(ldapEntry);

        } catch (LDAPException e) {
            if (LDAPException.ENTRY_ALREADY_EXISTS == e.getLDAPResultCode()) {
                // replace the existing entry instead
                replaceAll(dn, attrSet);
            } else {
                // rethrow any other exception
                System.err.println(String.format("%s with LDAP error code '%s' creating obligation '%s': %s",
                                        e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
                throw e;
            }
        }
    }
}
