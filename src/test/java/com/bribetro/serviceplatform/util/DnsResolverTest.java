/*
 * Checks DnsResolver.resolveDns and its SRV helpers: literal addresses pass through, names with a
 * port use an A record, bare names prefer an SRV target, and the SRV pick can skip hosts.
 * Assertions compare NetAddress.toString, which prints host:port.
 */
package com.bribetro.serviceplatform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetro.serviceplatform.util.DnsResolver.NetAddress;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Against the local dnsmasq of scripts/services.sh: db.sp.test has the A records 127.0.0.1 and
 * 127.0.0.2, and its _db._tcp SRV record names db1.sp.test:3306 (127.0.0.1) and
 * db2.sp.test:3307 (127.0.0.2).
 */
public class DnsResolverTest
{
	private static final List<String> SRV = Arrays.asList("127.0.0.1:3306", "127.0.0.2:3307");

	@Test
	public void literalAddressesAndLocalhostAreNotLookedUp() throws Exception
	{
		assertEquals("127.0.0.5:3306", DnsResolver.resolveDns("127.0.0.5:3306").toString());
		// Surrounding spaces are trimmed, and with no port given the port is -1.
		assertEquals("127.0.0.1:-1", DnsResolver.resolveDns(" localhost ").toString());
	}

	@Test
	public void namesWithAPortTakeTheirARecord() throws Exception
	{
		NetAddress n = DnsResolver.resolveDns("db.sp.test:3310");
		assertTrue(n.host, n.host.equals("127.0.0.1") || n.host.equals("127.0.0.2"));
		assertEquals(3310, n.port);
		// The host and port are found inside the surrounding text and braces.
		assertEquals("127.0.0.2:3311", DnsResolver.resolveDns("pool {db2.sp.test:3311} old").toString());
	}

	@Test
	public void bareNamesTakeAnSrvTargetElseTheirARecord() throws Exception
	{
		// The SRV pick may vary, so each of ten calls must land on one of the two targets.
		for (int i = 0; i < 10; i++) {
			String picked = DnsResolver.resolveDns("db.sp.test").toString();
			assertTrue(picked, SRV.contains(picked));
		}
		assertEquals("127.0.0.2:-1", DnsResolver.resolveDns("db2.sp.test").toString());
	}

	@Test
	public void srvPickSkipsIgnoredHosts() throws Exception
	{
		assertEquals(SRV.size(), DnsResolver.resolveSrv("db.sp.test").size());
		List<NetAddress> ignore = Arrays.asList(new NetAddress("127.0.0.1", 3306));
		for (int i = 0; i < 10; i++) {
			assertEquals("127.0.0.2:3307", DnsResolver.resolveSrvAndPickOne("db.sp.test", ignore).toString());
		}
	}
}
