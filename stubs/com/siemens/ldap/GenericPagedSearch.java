/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers.
 */
package com.siemens.ldap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.ber.stream.BERElement;
import netscape.ldap.ber.stream.BERInteger;
import netscape.ldap.ber.stream.BEROctetString;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.client.JDAPBERTagDecoder;

/**
 * Searches in pages with the Simple Paged Results control (RFC 2696).
 */
public class GenericPagedSearch {
	public static final String PAGED_RESULTS_OID = "1.2.840.113556.1.4.319";

	private final LDAPConnection ldapConn;
	private final LDAPSearchConstraints constraints;
	private final int sizeLimit;
	private final int pageSize;

	/**
	 * @param constraints search constraints; null for the connection's own
	 * @param sizeLimit the most entries one search returns; 0 for no limit
	 * @param pageSize entries per page
	 */
	public GenericPagedSearch(LDAPConnection ldapConn, LDAPSearchConstraints constraints, int sizeLimit, int pageSize) {
		this.ldapConn = ldapConn;
		this.constraints = constraints;
		this.sizeLimit = sizeLimit;
		this.pageSize = pageSize;
	}

	/**
	 * Calls consumer for every entry found, page by page, until the server returns an empty cookie.
	 * @throws InvocationTargetException wraps an exception thrown by the consumer
	 */
	public void search(String base, String filter, int scope, String[] attrs, Consumer<LDAPEntry> consumer)
			throws LDAPException, InvocationTargetException {
		LDAPSearchConstraints cons = (LDAPSearchConstraints)
				((constraints == null) ? ldapConn.getSearchConstraints() : constraints).clone();
		cons.setMaxResults(sizeLimit);
		LDAPControl[] otherControls = cons.getServerControls();
		byte[] cookie = new byte[0];
		do {
			cons.setServerControls(LdapConvenience.addControlToControlArray(pagedControl(cookie), otherControls));
			LDAPSearchResults results = ldapConn.search(base, scope, filter, attrs, false, cons);
			while (results.hasMoreElements()) {
				LDAPEntry entry = results.next();
				try {
					consumer.accept(entry);
				} catch (RuntimeException e) {
					throw new InvocationTargetException(e);
				}
			}
			cookie = cookieOf(results.getResponseControls());
		} while (cookie.length > 0);
	}

	private LDAPControl pagedControl(byte[] cookie) {
		BERSequence value = new BERSequence();
		value.addElement(new BERInteger(pageSize));
		value.addElement(new BEROctetString(cookie));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			value.write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e); // a byte array stream does not fail
		}
		return new LDAPControl(PAGED_RESULTS_OID, false, out.toByteArray());
	}

	/**
	 * @return the cookie of the paged results response control; empty without one
	 */
	private static byte[] cookieOf(LDAPControl[] controls) throws LDAPException {
		if (controls == null)
			return new byte[0];
		for (LDAPControl control : controls) {
			if (!PAGED_RESULTS_OID.equals(control.getID()))
				continue;
			try {
				BERSequence value = (BERSequence) BERElement.getElement(new JDAPBERTagDecoder(),
						new ByteArrayInputStream(control.getValue()), new int[1]);
				byte[] cookie = ((BEROctetString) value.elementAt(1)).getValue();
				return (cookie == null) ? new byte[0] : cookie;
			} catch (IOException | RuntimeException e) {
				throw new LDAPException("Cannot decode paged results control: " + e.getMessage(), LDAPException.PROTOCOL_ERROR);
			}
		}
		return new byte[0];
	}
}
