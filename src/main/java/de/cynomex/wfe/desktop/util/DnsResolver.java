/*
 * Finds a usable network address for a named service over multicast DNS. resolve asks JmmDNS for
 * matching service entries and stores the first address that passes the checks, and getResult and
 * hasResult read that stored address afterwards. Until resolve has found one, getResult returns
 * null and hasResult returns false.
 */
package de.cynomex.wfe.desktop.util;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsResolver {
	private static final Logger logger = LoggerFactory.getLogger(DnsResolver.class);
	private JmmDNS jmdns;
	private final String service;
	private final String name;
	private InetAddress ipAddress;

	public static DnsResolver forService(String service, String name) {
		return new DnsResolver(service, name);
	}

	private DnsResolver(String service, String name) {
		this.service = service;
		this.name = name;
	}

	private boolean extractReachableInetAddress(ServiceInfo info) {
		InetAddress[] inetAddresses = info.getInetAddresses();
		for (InetAddress address : inetAddresses) {
			logger.trace("test address: " + address);
			try {
				// Link-local and loopback addresses are skipped, and isReachable waits at most 60
				// milliseconds. An IOException counts as unreachable, and the loop tries the next
				// address.
				if (!address.isLinkLocalAddress() && !address.isLoopbackAddress() && address.isReachable(60)) {
					ipAddress = address;
					logger.trace("address OK");
					return true;
				}
			} catch (IOException e) {
				logger.debug("address not reachable: " + address, e);
			}
		}
		return false;
	}

	public InetAddress getResult() {
		return ipAddress;
	}

	public boolean hasResult() {
		return ipAddress != null;
	}

	public void resolve() {
		jmdns = JmmDNS.Factory.getInstance();
		ServiceInfo[] infos = jmdns.getServiceInfos(service, name);
		for (ServiceInfo info : infos) {
			// Stops at the first service entry that yields a reachable address.
			if (extractReachableInetAddress(info)) break;
		}
		logger.trace("DONE");
	}
}
