/*
 * Command-line check that resolves its first argument with DnsResolver.resolveDns and prints the
 * resulting host:port and the elapsed wall-clock time in milliseconds.
 */
package com.bribetro.serviceplatform.util;

import java.net.UnknownHostException;

import org.xbill.DNS.TextParseException;

class CheckResolver {

    public static void main(final String[] args) throws UnknownHostException, TextParseException {
        final long start = System.currentTimeMillis();
        

        final DnsResolver.NetAddress n = DnsResolver.resolveDns(args[0]);
        System.out.println(n.host + ":" + n.port);
        final long end = System.currentTimeMillis();

        System.out.println("\n\nTotal time taken for requests is " + (end-start));
    }
}
