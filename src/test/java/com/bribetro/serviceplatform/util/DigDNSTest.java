/*
 * Checks DigDNS.resolveDNS on three test names: one with SRV records, one with only an A record,
 * and one that does not resolve.
 */
package com.bribetro.serviceplatform.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DigDNSTest
{
	@Test
	public void everyAddressIsPairedWithEverySrvPort()
	{
		// Two addresses by two ports give four entries, compared as sets since their order is not
		// fixed.
		assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1:3306", "127.0.0.1:3307", "127.0.0.2:3306", "127.0.0.2:3307")),
				new HashSet<String>(DigDNS.resolveDNS("db.sp.test")));
	}

	@Test
	public void addressesWithoutSrvAreListedBare()
	{
		assertEquals(Arrays.asList("127.0.0.1"), DigDNS.resolveDNS("db1.sp.test"));
	}

	@Test
	public void nameThatDoesNotResolveGivesNoAddresses()
	{
		assertEquals(Arrays.asList(), DigDNS.resolveDNS("nohost.sp.test"));
	}
}
