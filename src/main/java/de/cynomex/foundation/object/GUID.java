/*
 * Holds a 16-byte identifier and converts it between raw bytes, a 32-character lowercase hex
 * string and the hyphenated 8-4-4-4-12 form. Instances come from random Java UUIDs, from the bytes
 * of the time-based generator, or from parsed strings. The constructor and toBytes copy the array,
 * so callers cannot change a GUID's bytes afterwards, and equality and hashing compare byte
 * contents.
 */
package de.cynomex.foundation.object;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * 
 * Representing a GUID
 */
public class GUID  {

	public static GUID fromBytes(final byte[] bytes) {
		if (bytes==null){
			return null;
		}
		return new GUID(bytes);
	}

	public static GUID fromRFCString(final String guidString) {
		// Needs a non-null string; removing every hyphen turns the RFC form into the 32-character
		// form that fromString expects.
		return fromString(guidString.replace("-", ""));
	}

	public static GUID fromString(final String guidString) {
		if (guidString != null && guidString.length() == 32) {
			final ByteBuffer guidBytes = ByteBuffer.allocate(16);
			for (int b = 0; b < 32; b += 8) {
				// Each 8-digit chunk is parsed as a long and then narrowed, so "ffffffff" becomes
				// 4294967295 and then int -1, which writes bytes ff ff ff ff; non-hex text throws
				// NumberFormatException.
				final int value = (int) Long.parseLong(guidString.substring(b, b + 8), 16);
				guidBytes.putInt(value);
			}
			return new GUID(guidBytes.array());
		}

		// Null input, or any length other than 32, gives null rather than an exception.
		return null;
	}

	/**
	 * Get a random GUID
	 * 
	 * @return random GUID
	 */
	public static GUID random() {
		final UUID guid = UUID.randomUUID();
		final ByteBuffer guidBytes = ByteBuffer.allocate(16);
		guidBytes.putLong(guid.getMostSignificantBits());
		guidBytes.putLong(guid.getLeastSignificantBits());
		return new GUID(guidBytes.array());
	}

	public static String randomUUIDString() {
		return random().toString();
	}

	public static GUID timeBasedUUID() {
		return GUID.fromBytes(UUID1Generator.getInstance().getUUID());
	}

	public static String timeBasedUUIDString() {
		return GUID.fromBytes(UUID1Generator.getInstance().getUUID()).toString();
	}

	private byte[] uuidBytes;

	/**
	 * Constructor
	 */
	public GUID(final byte[] bytes) {
		uuidBytes = bytes.clone();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GUID other = (GUID) obj;
		if (!Arrays.equals(uuidBytes, other.uuidBytes)) {
			return false;
		}
		return true;
	}

	public boolean equalsGUIDString(final String guidString) {
		// Compares against the lowercase, unhyphenated form, so uppercase or hyphenated strings
		// never match.
		return this.toString().equals(guidString);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(uuidBytes);
		return result;
	}

	/**
	 * Get the raw byte array.
	 * 
	 * @return Byte array
	 */
	public byte[] toBytes() {
		return uuidBytes.clone();
	}

	public String toRFCString() {

		final StringBuilder sb = new StringBuilder();
		final String guidString = this.toString();

		sb.append(guidString.substring(0, 8));
		sb.append("-");

		sb.append(guidString.substring(8, 12));
		sb.append("-");

		sb.append(guidString.substring(12, 16));
		sb.append("-");

		sb.append(guidString.substring(16, 20));
		sb.append("-");

		sb.append(guidString.substring(20));
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final byte b : uuidBytes) {
			// Masking after the shift drops sign extension, so byte -1 gives "ff"; forDigit
			// returns lowercase digits.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

}
