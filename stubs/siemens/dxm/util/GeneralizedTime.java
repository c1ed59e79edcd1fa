/*
 * Stand-in for the system's own client class of this name, which no registry serves: only the
 * members that test.utils calls, written from their callers.
 */
package siemens.dxm.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class GeneralizedTime {
	private static final DateTimeFormatter FORMAT =
			DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final long millis;

	public GeneralizedTime(long millis) {
		this.millis = millis;
	}

	/**
	 * @return the instant in UTC, e.g. 20201203120000.000Z
	 */
	@Override
	public String toString() {
		return FORMAT.format(Instant.ofEpochMilli(millis));
	}
}
