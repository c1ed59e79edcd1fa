package test.utils;

import com.siemens.dirxcommon.ldap.LdapDN;
import com.siemens.ldap.LdapConvenience;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPConstraints;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;

import siemens.ldap.controls.LDAPRelaxedUpdateControl;

/**
 * Convenience class with ldap utilities
 */
public class BasicLdapUtils {
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	static public String defaultLdapPropsFilePath = "src/test/resources/ldapProperties.ini";
	
	//configuration parameters from ini file
	public String hostname = "localhost";
	public int port = 389;
	public String securePort = null;
	public boolean isSSL = false;
	public String user = "cn=DomainAdmin,cn=My-Company";
	public String pwd = "dirx";	
	public String authenticationType = "SIMPLE";
	public String domainDN = "cn=My-Company";
	
	/**
	 * Bound connection that every instance method uses; the constructors set it.
	 */
	public LDAPConnection ldapConn = null;

	
	/**
	 * Returns null for a null or empty name and for any failure opening or parsing the file, so
	 * the caller falls back to the default connection.
	 */
	private Properties getConfigFromIniFile(String filename)
	{
		if (filename == null || filename.length() == 0)
			return null;
		
		try (InputStream is = new FileInputStream(filename)){
			Properties properties = new Properties();
			properties.load(is);						    
			return properties;
		}catch (Exception ex) {
			return null;
		}
	}	

	/**
	 * Overwrites every field. A missing key leaves that field null, Boolean.parseBoolean gives
	 * false for a missing isSSL, and a missing or non-numeric port makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private void loadProperties(Properties properties)
	{
		if (properties==null)
			return;
			
		hostname = properties.getProperty("hostname");
		port = Integer.parseInt(properties.getProperty("port"));
		securePort = properties.getProperty("securePort");
		isSSL = Boolean.parseBoolean(properties
				.getProperty("isSSL"));
		user = properties.getProperty("user");
		pwd = properties.getProperty("pwd");
		authenticationType = properties
				.getProperty("authenticationType");
		// The file holds only the RDN value, e.g. domainName=X gives "cn=X"; a missing key gives
		// "cn=null".
		domainDN = "cn="+properties.getProperty("domainName");

	}	
	
	/**
	 * The connect call uses only hostname, port, user and pwd from the file. If the file cannot be
	 * read, the fallback connection ignores the fields and uses Constants4TestUtils with port 389.
	 */
	public BasicLdapUtils ( String controlFileName) throws LDAPException
	{
		Properties ldapprops = getConfigFromIniFile(controlFileName);
		if(Objects.nonNull(ldapprops))
		{
			loadProperties(ldapprops);
			ldapConn = new LDAPConnection();
			ldapConn.connect(hostname, port, user, pwd);
		}
		else
		{
			ldapConn=createDefaultLdapConnection();
		}

	}
	
	/**
	 * Uses the given connection as is, without connecting; the configuration fields keep their
	 * defaults.
	 */
	public BasicLdapUtils (LDAPConnection ldapConn)
	{
		this.ldapConn = ldapConn;
		
	}
	
	
	public BasicLdapUtils() throws LDAPException {
		this(createDefaultLdapConnection());
	}

	/**
	 * Always port 389 and the fixed bind DN, whatever the ini file says.
	 */
	static public LDAPConnection createDefaultLdapConnection() throws LDAPException {
		LDAPConnection ldapcon = new LDAPConnection();
		ldapcon.connect(Constants4TestUtils.HOST, 389, Constants4TestUtils.BIND_USER_PROV, "dirx");
		return ldapcon;
	}
	
	public static String getLastRdnValueFromDN(String dn) {
		if (dn == null) return "<none>";

		String lastRdn = LdapDN.getLastRDN(dn);
		return LdapDN.getRDNComponentValue(Optional.ofNullable(lastRdn).orElse("missing RDN"));
	}
	
	
	/**
	 * Read the LDAPEntry dn from ldap.
	 */
	public LDAPEntry readEntry(String dn) throws LDAPException {
		// filter: (objectclass=*)
		final String filter = "objectclass=*";
		// get all attributes of the entry
		final String[] attrs = { "*" };
		// search only the entry
		final int scope = LDAPConnection.SCOPE_BASE; //LDAP_SCOPE_BASE;
		// return only the attribute information
		final boolean attrsOnly = false;

		// Unlike readAttribute, no LDAPException is caught here, so every result code reaches the
		// caller.
		final LDAPSearchResults res = ldapConn.search(dn, scope,
				filter, attrs, attrsOnly);
		LDAPEntry e = null;
		if (res != null) e = res.next();
		return e;
	}

	/**
	* Read the values of an attribute of a LDAP entry.
	* @return The LDAP attribute value; null if the attribute doesn't exist.
	* @throws LDAPException There was a LDAP exception, besides LDAPException: 32 with the search. This can be:
	* <UL>
	* <LI>LDAP_INSUFFICIENT_ACCESS
	* <LI>LDAP_INVALID_CREDENTIALS
	* <LI>LDAP_TIME_LIMIT_EXCEEDED
	* <LI>LDAP_SIZE_LIMIT_EXCEEDED
	* <LI>LDAP_X_CONNECT_ERROR
	* </UL>
	*/
	public String [] readAttribute(String dn, String attrName) throws LDAPException {
		
		String filter = "objectClass=*";
			
		try {
			// Only attrName is requested. The result is null when nothing is returned, when the
			// attribute is absent, or when the entry is missing (code 32).
			LDAPSearchResults searchResult = ldapConn.search(dn, LDAPConnection.SCOPE_BASE, filter, new String[] { attrName }, false);
			if (!searchResult.hasMoreElements()) return null;
			LDAPEntry ldapEntry = searchResult.next();
			LDAPAttribute attr = ldapEntry.getAttribute(attrName);
			return (attr == null) ? null : attr.getStringValueArray();
		} catch (LDAPException e) {
			// A missing entry gives null just like a missing attribute, so callers cannot tell the
			// two apart.
			if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode())
				return null;
			System.err.println(String.format("%s with LDAP error code '%s' reading attribute %s of entry '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
			throw e;
		}
	}

	/**
	* Search all entries beneath a given one
	*
	* @param dn the DN of tha root entry of the subtree
	* @param attrNames An array with the names of the attributes to get back
	* @return A list with the maps for each entry found, where
	* the key is the name of the LDAP attribute and the value it's value.
	* @throws LDAPException Problem accessing the LDAP; LDAP exceptions with result code
	* other than 32 are rethrown
	*/
	public List<Map<String, String>> searchSubtree(String dn, String [] attrNames) throws LDAPException {
		return searchSubtree(dn, "objectClass=*", attrNames, false);
	}

	/**
	* Search all entries beneath a given one
	*
	* @param dn the DN of tha root entry of the subtree
	* @param filter search filter
	* @param attrNames An array the names of the attributes to get back
	* @param lowerMapKeys Makes the attribute names in the map returned lower case
	* @return A list with the maps for each entry found, where
	* the key is the name of the LDAP attribute and the value it's value.
	* @throws LDAPException Problem accessing the LDAP; LDAP exceptions with result code
	* other than 32 are rethrown
	*/
	public List<Map<String, String>> searchSubtree(String dn, String filter,
		String [] attrNames, boolean lowerMapKeys) throws LDAPException {
		List<Map<String, String>> foundEntries = new ArrayList<Map<String, String>>();
			
		try {
			// SCOPE_SUB includes the base entry itself, so the list also holds a map for dn.
			LDAPSearchResults searchResult = ldapConn.search(dn, LDAPConnection.SCOPE_SUB, filter, attrNames, false);
			while (searchResult.hasMoreElements()) {
				Map<String, String> entryAttrs = new HashMap<String, String>();
				LDAPEntry ldapEntry = searchResult.next();
				foundEntries.add(entryAttrs);
				// "dn" is always present. A requested attribute literally named "dn" would
				// overwrite it.
				entryAttrs.put("dn", ldapEntry.getDN());
				// With null attrNames each map carries only the DN.
				if (Objects.isNull(attrNames)) continue;
				for (String attrName : attrNames) {
					LDAPAttribute attr = ldapEntry.getAttribute(attrName);
					if (attr == null) continue;
					// Lower-casing uses the requested name, not the name the server returns.
					String key = lowerMapKeys ? attrName.toLowerCase() : attrName;
					// Only the first value is kept; other values of a multi-valued attribute are
					// dropped.
					entryAttrs.put(key, attr.getStringValueArray()[0]);
				}
			}
			return foundEntries;
		} catch (LDAPException e) {
			if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode())
				return foundEntries;
			System.err.println(String.format("%s with LDAP error code '%s' reading subtree of entry '%s': %s",
				e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
			throw e;
		}
	}
	
	/**
	* Replace the value of one or more attributes
	*
	* @param dn distinguished name of the entry
	* @param attrName name of the attribute
	* @param values new values for the attribute, null means delete one or all values
	* @throws LDAPException replace didn't succeed, usually because the entry is missing;
	* exceptions with result code other than 16 are rethrown
	*/
	public void replaceAttribute(String dn, String attrName, String [] values)
		throws LDAPException {
		LDAPAttribute attr = new LDAPAttribute(attrName);
		LDAPModification mod;
		// Null or empty values send a DELETE without values, which removes the whole attribute.
		if (values != null && values.length > 0) {
			for (String value : values) attr.addValue(value);
			mod = new LDAPModification(LDAPModification.REPLACE, attr);
		} else {
			mod = new LDAPModification(LDAPModification.DELETE, attr);
		}
		try {
			ldapConn.modify(dn, mod);
		} catch (LDAPException e) {
			// Code 16 is swallowed, so deleting an absent attribute is a no-op; a missing entry
			// still throws.
			if (LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode()) {
				System.err.println(String.format("%s with LDAP error code '%s' replacing attribute %s at entry '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
				throw e;
			}
		}
	}
	
	/**
	* Replace the value of an attribute for several entries
	*
	* @param entryDNs array with the distinguished names of the entries to be modified
	* @param attrName name of the attribute
	* @param values new values for the attribute, null for deleting
	* @throws LDAPException replace didn't succeed for one of them,
	* usually because the entry is missing; exceptions with result code
	* other than 16 are rethrown
	*/
	public void replaceAttributes(String[] entryDNs, String attrName, String [] values)
		throws LDAPException{
		// Stops at the first rethrown exception; entries earlier in the array stay modified.
		for (String entryDN : entryDNs)
			replaceAttribute(entryDN, attrName, values);
	}
	
	/**
	* Replace the binary of an attribute with just one value
	*
	* @param dn distinguished name of the entry
	* @param attrName name of the attribute
	* @param value byte array with the new value for the attribute, null for deleting
	* @throws LDAPException replace didn't succeed, usually because the entry is missing;
	* exceptions with result code other than 16 are rethrown
	*/
	public void replaceBinaryAttribute(String dn, String attrName, byte [] value)
	throws LDAPException {
		LDAPAttribute attr = new LDAPAttribute(attrName);
		LDAPModification mod;
		// An empty array deletes the attribute, the same as null.
		if (value != null && value.length > 0) {
			attr.addValue(value);
			mod = new LDAPModification(LDAPModification.REPLACE, attr);
		} else {
			mod = new LDAPModification(LDAPModification.DELETE, attr);
		}
		try {
			ldapConn.modify(dn, mod);
		} catch (LDAPException e) {
			if (LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode()) {
				System.err.println(String.format("%s with LDAP error code '%s' replacing attribute %s at entry '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
				throw e;
			}
		}
	}
	
	

	/**
	* Clean attributes for assignments and users.
	*
	* @param entryDNs Distinguished names of the entries to clean
	* @throws LDAPException
	*/
	public void cleanAttributes(String[] entryDNs)
	    throws LDAPException {
		// Each name is deleted by its own request, so the order does not matter and absent
		// attributes are skipped silently.
		String[] attrNames = new String[]{"dxrGroupLink",
			"dxrPermissionLink", "dxrRoleLink",
			"dxrPrivilegesGrantedLink", "dxrResolvedPrivilegesLink",
			"dxrPrivilegeLink", "dxrInheritedPrivilegeLink",
			"dxrInheritedUserFacetPrivilegeLink",
			"dxrContextLink",
			"dxrCostUnitLink", "dxrLocationLink", "dxrOrganizationLink",
			"dxrOuLink", "dxrProject",
			"dxrSecCostUnitLink", "dxrSecLocationLink",
			"dxrSecOrganizationLink", "dxrSecOuLink",
			
			"dxrLockID", "dxrLockLeaseTime",
			"dxrResolveLockID", "dxrResolveLockLeaseTime",
			"dxrLastResolutionStartTime",
			"dxrStartDate", "dxrEndDate", "dxrDeleteDate",
			"dxrDisableStartDate", "dxrDisableEndDate",
			"dxrAssignedAccounts",
			"dxrHistory", "dxrUserLink", "dxrUserUid",
			"dxrErrorExpDate", "dxrError", "dxrTodo",
			"dxrIsInconsistent", "dxrTBA", "dxrCauseID"
		};
		cleanAttributesForEntries(entryDNs, attrNames);
	}

	public void cleanAttributesForEntries(String[] entryDNs, String[] attrNames)
	    throws LDAPException {
		// Every delete in this method carries the relaxed-update control as a server control.
		LDAPControl[] updateControls = LdapConvenience.addControlToControlArray(new LDAPRelaxedUpdateControl(), null);
	    LDAPConstraints updateConstraints = new LDAPConstraints();
	    updateConstraints.setServerControls(updateControls);

		for (String dn : entryDNs) {
			for (String attrName : attrNames) {
				// One modify per attribute, because an LDAP modify is applied all or nothing. A
				// single absent attribute (code 16) would otherwise make the whole set fail.
				LDAPModificationSet modset = new LDAPModificationSet();
				LDAPAttribute attr = new LDAPAttribute(attrName);
				modset.add(LDAPModification.DELETE, attr);
				try {
					ldapConn.modify(dn, modset, updateConstraints);
				} catch (LDAPException e) {
					// entry missing: skip its remaining attributes
					if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode())
						break;
					// Other errors are only logged, never rethrown, and the loop goes on with the
					// next attribute.
					if (LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode()) {
						System.err.println(String.format("%s with LDAP error code '%s' cleaning attribute %s of entry '%s': %s",
							e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
					}
				}
			}
		}
	}



	/**
	* Remove certain values from an attribute
	*
	* @param dn distinguished name of the entry
	* @param attrName name of the attribute
	* @param values array with the values to remove
	* @throws LDAPException  replace didn't succeed, usually because the entry is missing;
	* exceptions with result code other than 16 are rethrown
	*/
	public void removeValues(String dn, String attrName, String [] values)
		throws LDAPException {
		LDAPAttribute attr = new LDAPAttribute(attrName);
		// Empty input returns before any request is sent.
		if (values == null || values.length == 0) {
			System.out.println("LdapUtils#removeValues: nothing to do");
			return;
		}
		for (String value : values) attr.addValue(value);
		LDAPModification mod = new LDAPModification(
			LDAPModification.DELETE, attr);
		try {
			ldapConn.modify(dn, mod);
		} catch (LDAPException e) {
			// The delete is all or nothing. If any one value is absent, the server answers 16 and
			// none of the values are removed, yet no exception reaches the caller.
			if (LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode()) {
				System.err.println(String.format("%s with LDAP error code '%s' removing values from attribute %s at entry '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
				throw e;
			}
		}
	}
	/**
	* Add certain values to an attribute
	*
	* @param dn distinguished name of the entry
	* @param attrName name of the attribute
	* @param values array with the values to add
	* @throws LDAPException  modification didn't succeed, usually because the entry is missing;
	* exceptions with result code other than 16 or 20 (ATTRIBUTE OR VALUE EXISTS) are rethrown
	*/
	public void addValues(String dn, String attrName, String [] values)
	throws LDAPException {
		LDAPAttribute attr = new LDAPAttribute(attrName);
		if (values == null || values.length == 0) {
			System.out.println("#addValues: nothing to do");
			return;
		}
		for (String value : values) attr.addValue(value);
		LDAPModification mod = new LDAPModification(
				LDAPModification.ADD, attr);
		try {
			ldapConn.modify(dn, mod);
		} catch (LDAPException e) {
			// Likewise, if any value already exists (code 20), the whole add is rejected and none
			// of the new values are stored, without an exception.
			if ((LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode())
					&& (LDAPException.ATTRIBUTE_OR_VALUE_EXISTS != e.getLDAPResultCode())) {
				System.err.println(String.format("%s with LDAP error code '%s' adding values to attribute %s at entry '%s': %s",
						e.getClass().getCanonicalName(), e.errorCodeToString(), attrName, dn, e.getLDAPErrorMessage()));
				throw e;
			}
		}
	}
	/**
	* Set a specific attribute specified by attribute name and added value
	*	e.g.: dxrSpecificAttribute= "Description ManagerManagemenMirror" 
	*
	* @param dn Distinguished name of the entry
	* @param specAttrName Name of the specific attribute
	* @param attrName Name of the original attribute
	* @param value Value of the original attribute
	* @throws LDAPException 
	*/
	public void setSpecificAttribute(String dn, String specAttrName, String attrName, String value)
	throws LDAPException {
		//only this value of this attribute must be modified
		String prefix = attrName.toLowerCase();
		//if some other values exist, save them
		List<String> newValues = new ArrayList<String>();
		String[] existingValues = readAttribute(dn, specAttrName);
		if (existingValues != null) {
			for (String existingVal : existingValues) {
				if (!existingVal.toLowerCase().startsWith(prefix + " "))
					newValues.add(existingVal);
			}
		}
		// A null value only removes this attribute's old entry.
		if (value != null) {
			newValues.add(prefix+" "+value);
		}
		LDAPAttribute attr = new LDAPAttribute(specAttrName);
		//will add in new values even if existingValues==null
		for (String newValue : newValues) attr.addValue(newValue);
		// Read and replace are separate requests; a change made between them is overwritten.
		LDAPModification mod = new LDAPModification(
				LDAPModification.REPLACE, attr);
		try {
			ldapConn.modify(dn, mod);
		} catch (LDAPException e) {
			if (LDAPException.NO_SUCH_ATTRIBUTE != e.getLDAPResultCode()) {
				System.err.println(String.format("%s with LDAP error code '%s' replacing specific attribute %s(%s) at entry '%s': %s",
					e.getClass().getCanonicalName(), e.errorCodeToString(), specAttrName, attrName, dn, e.getLDAPErrorMessage()));
				throw e;
			}
		}
	}
	
	/**
	* Returns the DN of the assignment connecting a user and a privilege
	* @param userDN DN of the user
	* @param privDN DN of an already existing privilege; won't be checked
	* @return an assignment DN beneath the user, named after the privilege's RDN value
	*/
	static public String asgDNFrom(String userDN, String privDN) {
		// noTypes=true yields values only, so privDN "cn=P1,cn=Privs" with userDN "cn=U1,cn=Users"
		// gives "cn=uid-P1,cn=U1,cn=Users".
		String [] rdnValues = LDAPDN.explodeDN(privDN, true);
		return String.format("cn=uid-%s,%s", rdnValues[0], userDN);
	}
	
	/**
	* Replace all changeable attributes in the entry with the given values
	*
	* @param dn Distinguished name of the entry.
	* @param attrSet Attributes with their new values.
	* @throws LDAPException
	*/
	public void replaceAll(String dn, LDAPAttributeSet attrSet)
	throws LDAPException {
		LDAPModificationSet mods = new LDAPModificationSet();
		Enumeration<?> attrEnum = attrSet.getAttributes();
		while (attrEnum.hasMoreElements()) {
			LDAPAttribute attr = (LDAPAttribute) attrEnum.nextElement();
			// The check is by name only; any other naming attribute would still be sent.
			if ("cn".equalsIgnoreCase(attr.getName()))
				continue;	//RDN, can't be changed
			mods.add(LDAPModification.REPLACE, attr);
		}
		try {
			// All replacements go in one modify, so either all apply or none do.
			ldapConn.modify(dn, mods);
		} catch (LDAPException e) {
			System.err.println(String.format("%s with LDAP error code '%s' modifying entry '%s': %s",
				e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
			throw e;
		}
	}
	
	/**
	* Delete one entry
	*
	* @param dn Distinguished name of the entry to be deleted.
	* @throws LDAPException
	*/
	public void deleteEntry(String dn)
		throws LDAPException {
		// A null or empty DN is a no-op.
		if (Objects.isNull(dn) || dn.isEmpty()) return;
			
		try {
			ldapConn.delete(dn);
		} catch (LDAPException e) {
			// A missing entry is a no-op, so repeated deletes do not fail. An entry that still has
			// children fails and is rethrown.
			if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode())
				return;
			System.err.println(String.format("%s with LDAP error code '%s' deleting entry '%s': %s",
				e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
			throw e;
		}	
	}
	
	/**
	* Delete all children of a certain entry
	*
	* @param dn Distinguished name of the base entry
	* @param includeBase whether he base entry must be deleted too
	* @throws LDAPException
	*/
	public void deleteSubtree(String dn, boolean includeBase) throws LDAPException {
		String filter = "objectClass=*";
			
		try {
			// Null attrs returns all attributes, but only the DN is used.
			LDAPSearchResults searchResult = ldapConn.search(dn,
					LDAPConnection.SCOPE_SUB, filter, null, false);
			// The DNs are collected and deleted deepest first, whatever order the server returns
			// them in, so that each entry is a leaf when it is deleted.
			List<String> childDNs = new ArrayList<String>();
			while (searchResult.hasMoreElements()) {
				LDAPEntry ldapEntry = searchResult.next();
				// Plain case-insensitive string comparison; the base only matches when the server
				// returns it in the same form as dn.
				if (dn.equalsIgnoreCase(ldapEntry.getDN())) continue;
				childDNs.add(ldapEntry.getDN());
			}
			childDNs.sort((a, b) -> LDAPDN.explodeDN(b, false).length - LDAPDN.explodeDN(a, false).length);
			for (String childDN : childDNs) deleteEntry(childDN);
			if (includeBase) {
				deleteEntry(dn);
			}
		} catch (LDAPException e) {
			// Only the search can end up here with 32, because deleteEntry swallows that code
			// itself.
			if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode()) {
				System.out.println("BasicLdapUtils#deleteSubtree: " +
					"Could not find entry " + dn);
				return;
			}
			System.err.println(String.format("%s with LDAP error code '%s' deleting subtree of entry '%s': %s",
				e.getClass().getCanonicalName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
			throw e;
		}
	}
}
