package de.cynomex.foundation.object;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

/**
 * 
 * Generate Time Based UUID's at runtime
 * 
 * 
 */
class UUID1Generator {

	/**
	 * Created lazily under the class lock in getInstance, so all callers share one clock sequence
	 * and node id.
	 */
	private static UUID1Generator singelton;
	// Milliseconds between the UUID epoch (1582-10-15) and the Unix epoch
	private static final long timeOffset = 12219292800000L;

	public static synchronized UUID1Generator getInstance() {
		if (singelton == null) {
			singelton = new UUID1Generator();
		}
		return singelton;
	}

	private short clockSequence;
	private long lastUUIDTimestamp;
	private byte[] nodeId;

	private Random random = new Random();

	// Counts 100 ns steps within one ms
	private short timeCounter;

	private UUID1Generator() {
		this.retrieveNodeId();
		this.retrieveRandomClockSequence();

		lastUUIDTimestamp = 0;
		timeCounter = 0;
	}

	/**
	 * Builds a version 1 layout: 100 ns intervals since the UUID epoch, then a 14-bit clock
	 * sequence with variant bits, then the 6-byte node id. Synchronized so the counter state is
	 * not updated concurrently.
	 */
	public synchronized byte[] getUUID() {
		long timestamp = System.currentTimeMillis();
		// The clock went backwards. Changing the clock sequence keeps repeated times from
		// producing earlier values.
		if (timestamp < lastUUIDTimestamp) {
			// Detected Java time reset
			retrieveNextClockSequence();
			timeCounter = 0;
		} else if (timestamp == lastUUIDTimestamp) {
			// Normal
			timeCounter++;
			// A millisecond holds 10000 UUIDs (10000 x 100 ns). The next one borrows the following
			// millisecond. lastUUIDTimestamp then runs ahead of the clock, so the next call takes
			// the clock-sequence branch.
			if (timeCounter >= 10000) {
				// ms increased -> Reset sub ms counter and increase ms counter
				timestamp++;
				timeCounter = 0;
			}
		} else {
			// Normal ms increase
			timeCounter = 0;
		}
		// Java timestamp is ms and UUID timestamp is 100ns intervals

		lastUUIDTimestamp = timestamp;
		timestamp = timestamp + timeOffset;
		// Example: Unix millisecond 0 becomes 12219292800000 ms, which is 122192928000000000
		// intervals.
		timestamp = timestamp * 10000;
		// Add in Java sub ms counter
		timestamp = timestamp + timeCounter;

		// Construct UUID
		// time low
		final int timeLow = (int) (timestamp & 0x00000000FFFFFFFF);

		// time mid
		final short timeMid = (short) ((timestamp >> 32) & 0x00000000000FFFF);

		// time high and version
		final short timeHighAndVersion = (short) (((timestamp >> 48) & 0x0000000000000FFF) | 0x0000000000001000);

		// clock sequence high and reserved
		final byte clockSequenceHighRes = (byte) (((clockSequence >> 8) & 0x000000000000003F) | 0x0000000000000080);

		// clock sequence low
		final byte clockSequenceLow = (byte) (clockSequence & 0x00000000000000FF);

		// Write UUID
		final ByteBuffer guidBytes = ByteBuffer.allocate(16);
		guidBytes.putInt(timeLow);
		guidBytes.putShort(timeMid);
		// The 0x1000 added above puts version 1 in the top nibble.
		guidBytes.putShort(timeHighAndVersion);
		// The top bits 10 mark the RFC 4122 variant, leaving 6 bits of clockSequence in this byte.
		guidBytes.put(clockSequenceHighRes);
		guidBytes.put(clockSequenceLow);
		// nodeId is always 6 bytes, which fills the buffer to exactly 16.
		guidBytes.put(nodeId);
		return guidBytes.array();
	}

	private short retrieveNextClockSequence() {
		clockSequence++;
		// Wraps within the 14 bits the layout provides.
		if (clockSequence > 16383) {
			clockSequence = 0;

		}
		return clockSequence;
	}

	private void retrieveNodeId() {

		retrieveNodeIdFromFirstMAC();
		// Falls back to random bytes when no suitable interface exists or lookup failed.
		if (nodeId == null) {
			retrieveRandomNodeId();
		}

	}

	private void retrieveNodeIdFromFirstMAC() {
		NetworkInterface networkInterface = null;
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface nInterface = interfaces.nextElement();
				if (networkInterface == null) {
					// Takes the first interface that has a hardware address and is not
					// point-to-point.
					if (nInterface.getHardwareAddress() != null) {
						if (nInterface.isPointToPoint() == false) {
							networkInterface = nInterface;
							break;
						}
					}
				}
			}
			if (networkInterface != null) {
				// copyOf pads with zeros or truncates, so the node id is exactly 6 bytes.
				nodeId = Arrays.copyOf(networkInterface.getHardwareAddress(), 6);
			} else {
				nodeId = null;
			}

		} catch (final SocketException e) {
			nodeId = null;
		}
	}

	private void retrieveRandomClockSequence() {
		// Yields values from 0 to 16382.
		clockSequence = (short) random.nextInt(16383);
	}

	private void retrieveRandomNodeId() {
		nodeId = new byte[6];
		random.nextBytes(nodeId);
		// Spec says this must be set to indicate Random (All MAC is pseudo)
		nodeId[0] = (byte) (nodeId[0] | 0x01);

	}

}
