package test.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;

public class StringCheckUtils {
	/**
	 * Does valueOfInterest contained in values? Case-insensitive matching.
	 * @param valueOfInterest
	 * @param values
	 * @return true if valueOfInterest is in values; false otherwise.
	 */
	public static boolean contains(String valueOfInterest, String[] values) {
		// Null values gives false. A null valueOfInterest throws, while null elements in values
		// simply don't match.
		if (values == null) return false;

		for (String val : values) {
			if (valueOfInterest.equalsIgnoreCase(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if one of the expected values is in values?
	 * @param valueOfInterest
	 * @param values
	 * @return true if at least one value of interest is in values (case-insensitive); false otherwise.
	 */
	public static boolean containsOneOf(String[] valueOfInterest, String[] values) {
		if (values == null) return false;

		// create a Set with the values
		Set<String> existingValSet = new HashSet<String>();
		for (String val : values) {
			// Values are lowercased into a set so that lookup is case-insensitive. A null element
			// in values throws here.
			existingValSet.add(val.toLowerCase());
		}

		// does the Set contain any of the expected values?
		for (String expVal : valueOfInterest) {
			if (existingValSet.contains(expVal.toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if all of the expected values are in values?
	 * @param valueOfInterest
	 * @param values
	 * @return true if every value of interest is in values (case-insensitive); false otherwise.
	 */
	public static boolean containsAll(String[] valueOfInterest, String[] values) {
		// An empty valueOfInterest returns true, but null values still returns false.
		if (values == null) return false;

		// create a Set with the values
		Set<String> existingValSet = new HashSet<String>();
		for (String val : values) {
			existingValSet.add(val.toLowerCase());
		}

		// does the Set contain all of the expected values?
		for (String expVal : valueOfInterest) {
			if (!existingValSet.contains(expVal.toLowerCase())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only found elements are lowercased, so expectedSet must already hold lower-case strings.
	 * Without equalLen, having fewer found than expected fails, and every found element must be
	 * expected.
	 */
	public static boolean containsAll(Collection<String> foundElements, Set<String> expectedSet,
			boolean equalLen) {
		if (equalLen && expectedSet.size() != foundElements.size()) {
			System.err.println(String.format("Not same number of elements: expected %d, found %d",
					expectedSet.size(), foundElements.size()));
			return false;
		}

		if (expectedSet.size() > foundElements.size()) {
			System.err.println(String.format("Not enough elements: expected %d, found %d",
					expectedSet.size(), foundElements.size()));
			return false;
		}

		for (String found : foundElements) {
			if (!expectedSet.contains(found.toLowerCase())) {
				System.err.println(String.format("Not expected %s", found));
				return false;
			}
		}

		return true;
	}
	
	public static void checkResolveMessages(String userDN, List<Map<String, String>> resolveMsgs) {
		boolean msg4UserFound = false;
		
		for(Map<String, String> msg : resolveMsgs) {
			String rcvdDN = msg.get("dn");
			// DNs are compared case-insensitively, and a message without "dn" does not match.
			if (userDN.equalsIgnoreCase(rcvdDN)) {
				msg4UserFound = true;
				break;
			}
		}
		Assert.assertTrue("No resolve Msg received for User " + userDN, msg4UserFound);		
	}

	
	public static void checkResolveMessages(String userDN, 
			List<Map<String, String>> resolveMsgs,
			boolean expectCauseID) {
		// DN in resolve messages
		checkResolveMessages(userDN, resolveMsgs);
		// Every message, not only the user's, must carry a non-empty auditCauseUID.
		if (!expectCauseID) return;
		
		for(Map<String, String> msg : resolveMsgs) {
			String causeID = msg.get("auditCauseUID");
			Assert.assertTrue("No causeID in resolve event.", causeID != null && !causeID.isEmpty());
		}		
	}
	
	/**
	 * Check that every resolve message is for one of the expected DNs and carries dxruid and entryChangeTime.
	 * @param userDNs
	 * @param resolveMsgs
	 */
	public static void checkResolveMessages(String[] userDNs, List<Map<String, String>> resolveMsgs) {
		// DN matching here is case-sensitive, unlike the single-DN overload. An empty message list
		// passes.
		Set<String> expectedDNs = new HashSet<String>();
		for(String dn : userDNs) {
			expectedDNs.add(dn);
		}
		
		for(Map<String, String> msg:resolveMsgs) {
			String rcvdDN = msg.get("dn");
			Assert.assertTrue("Wrong userDN in resolveMsg: " + rcvdDN, expectedDNs.contains(rcvdDN));
			
			// get all resolved attributes from the messages
			String dxruid = msg.get("dxruid");
			Assert.assertNotNull(dxruid);
			String changeTimeString = msg.get("entryChangeTime");
			Assert.assertNotNull(changeTimeString);
		}
	}
	
	public static void checkEntryChangeMessages(String userDN, List<Map<String, String>> changeMsgs) {
		for (Map<String, String> msg : changeMsgs) {
			String content = msg.get(MessageConsumer4Test.KEY_CONTENT);
			
			// Check modified user: content should contain "modifyEvent"
			int idxEvent = content.indexOf("modifyEvent");
			// Requires "modifyEvent" to start at index 2 or later, and the DN must appear after
			// it. Every message must have a text body under KEY_CONTENT.
			Assert.assertTrue("Expected modifyEvent in message body", idxEvent > 1);
			// And the user DN
			int idxUser = content.indexOf(userDN);
			Assert.assertTrue("Expected user DN in message body", idxUser > idxEvent);
		}		
	}

	/**
	 * Count the number of entryChanged notifications for an entry.
	 * @param entryDN
	 * @param changeMsgs
	 * @return number of messages whose body contains entryDN
	 */
	public static int countEntryChangedMessagesForEntry(String entryDN, List<Map<String, String>> changeMsgs) {
		int count = 0;
		for (Map<String, String> msg : changeMsgs) {
			String content = msg.get(MessageConsumer4Test.KEY_CONTENT);
			
			// Check modified user: content should contain the entry dn
			int idxEntry = content.indexOf(entryDN);
			if (idxEntry >= 0) ++count;			
		}
		
		return count;
	}
	
	/**
	 * Count the number of resolved notifications for an entry.
	 * @param userDN
	 * @param resolveMsgs
	 * @return number of messages whose "dn" property matches userDN (case-insensitive)
	 */
	public static int countResolveMessagesForEntry(String userDN, List<Map<String, String>> resolveMsgs) {
		int count = 0;
		for(Map<String, String> msg : resolveMsgs) {
			String rcvdDN = msg.get("dn");
			// Every message must carry a "dn" property, since the call is made on it.
			if (rcvdDN.equalsIgnoreCase(userDN)) ++count;
		}
		
		return count;
	}

}
