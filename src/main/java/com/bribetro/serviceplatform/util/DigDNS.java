/*
 * Lists address strings for a name using dnsjava's default lookup setup. Every address of the name
 * is paired with every port from the name's _db._tcp SRV records, and bare addresses are listed
 * when no such records exist. Unlike DnsResolver, the SRV targets are not resolved; the ports are
 * attached to the name's own addresses.
 */
package com.bribetro.serviceplatform.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DigDNS {

    /**
     * Returns null rather than an empty list when the name does not resolve.
     */
    public static List<InetAddress> getAllIPs(final String dns) {
        List<InetAddress> addr = null;
        try {
            addr= Arrays.asList(Address.getAllByName(dns));
        } catch (UnknownHostException ex) {
        }
        return addr;
    }

    /**
     * An empty answer leaves the list empty, as does a name that cannot be parsed; duplicate ports
     * are kept.
     */
    public static List<Integer> getSRV(final String dns) {
        final List<Integer> ports = new ArrayList<Integer>();
        final String query = "_db._tcp." + dns;
        Record[] records = null;
        try {
            records = new Lookup(query, Type.SRV).run();
            if(records != null) {
                for(final Record record : records) {
                    final SRVRecord srv = (SRVRecord)record;
                    ports.add(srv.getPort());
                }
            }
        } catch (TextParseException ex) {
        }
        return ports;
    }

    public static List<String> resolveDNS(final String dns) {
        final List<String> addresses = new ArrayList<String>();
        // A name that does not resolve gives null here, and no addresses.
        final List<InetAddress> ipAddresses = getAllIPs(dns);
        if(ipAddresses == null) {
            return addresses;
        }
        final List<Integer> ports = getSRV(dns);

        for(final InetAddress ip : ipAddresses) {
            if(ports.size() > 0) {
                for(final Integer port : ports) {
                    addresses.add(ip.getHostAddress()+":"+port);
                }
            }
            else {
                addresses.add(ip.getHostAddress());
            }

        }
        return addresses;
    }

    public static void main(final String[] args) {

        // Exits with status 0 when no name is given.
        if(args.length == 0 || args[0].length() == 0) {
            System.out.println("Provide HostName!!");
            System.exit(0);
        }

        System.out.println("Address Port Combinations : ");
        final List<String> hosts  = resolveDNS(args[0]);
        
        for(final String host : hosts) {
            System.out.println(host);
        }
    }
}
