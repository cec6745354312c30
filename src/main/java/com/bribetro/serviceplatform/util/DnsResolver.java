/*
 * Resolves a service address string to one host and port through dnsjava, with a resolver and a
 * cache shared in static fields. resolveDns chooses among a brace-wrapped name, a literal IPv4
 * address, localhost, a name with a port, and a bare name, which is tried first as an SRV service
 * under _db._tcp and then as an A record. Every query goes through lookupDns, which runs _lookup
 * and classifies the outcome with _analyze.
 */
package com.bribetro.serviceplatform.util;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsResolver {
    public static void main(final String[] args) throws UnknownHostException, TextParseException {
        if("loop".equals(args[0])) {
            while(true) {
                System.out.println(resolveDns(args[1]));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    System.exit(0);
                }
            }
        }
        for(final String arg : args) {
            System.out.println(resolveDns(arg));
        }
    }

    /**
     * Equality compares host and port, so one IP on two ports counts as two entries; this is what
     * ignoreHosts.contains uses in resolveSrvAndPickOne.
     */
    public static class NetAddress {
       @Override
       public boolean equals(final Object o) {
           if (o instanceof NetAddress) {
               final NetAddress n = (NetAddress) o;
               return n.host.equals(this.host) && n.port == this.port;
           } else {
               return false;
           }
       }
    	public NetAddress() {}
        
        public String host;
        public int port;
        public NetAddress (final String host, final int port) {
            this.host = host;
            this.port = port;
        }
        
        /**
         * Port stays at the int default of 0 here, unlike the -1 that resolveDns uses when no port
         * is given.
         */
        public NetAddress (final ARecord a) {
        	this.host = a.getAddress().getHostAddress();
        }
        
        public NetAddress (final ARecord a, final int port) {
        	this.host = a.getAddress().getHostAddress();
        	this.port = port;
        }

        public String toString() {
            return this.host + ":" + this.port;
        }
    }


    private static Cache cache = new Cache();
    private static Resolver resolver = null;
    private static long lastRefresh =-1;
    
    static {
        // Caps how long positive and negative answers stay in the shared cache, at five seconds
        // each.
        cache.setMaxCache(5);
        cache.setMaxNCache(5);
        ResolverConfig.refresh();
        lastRefresh = System.currentTimeMillis();
        try {
            resolver= new ExtendedResolver();
        } catch (UnknownHostException e) {
          e.printStackTrace();
        }
    }
    static {
    	// Assigned before the declarations below, which have no initializer, so these values are
    	// kept. Example: "db{svc.example:5432}" gives group 1 "svc.example:5432".
    	bracePattern = Pattern.compile(".*\\{(.*)\\}.*", Pattern.CASE_INSENSITIVE);
	    ip = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}(:\\d{2,})?", Pattern.CASE_INSENSITIVE);
    }

    private static Pattern bracePattern;
    private static Pattern ip;

    /**
     * Gives one NetAddress per A record of each SRV target, each with that SRV record's port; two
     * targets with two addresses each give four entries.
     */
    public static List<NetAddress> resolveSrv (String host) throws UnknownHostException, TextParseException  {
    	host = "_db._tcp."+host+".";
    	final Record[] lookups = lookupDns(host, Type.SRV);
    	final ArrayList<NetAddress> records = new ArrayList<NetAddress>();
    	if (lookups != null) {
    		if (lookups.length > 0) {
    			for (final Record rec : lookups) {
                    final SRVRecord record = (SRVRecord) rec;
    				String target = record.getTarget().toString();

    				// A target with no A answer makes lookupDns throw, which ends the whole call
    				// instead of skipping that target.
    				final Record[] ARecords = lookupDns(target, Type.A);
    				if (ARecords.length > 0) {
    					for (final Record r : ARecords) {
                            final ARecord ar = (ARecord)r;
    						String hostaddr = ar.getAddress().getHostAddress();
    						if( hostaddr!= null) {
    							NetAddress n = new NetAddress (hostaddr, record.getPort());
    							records.add(n);
    						}
    					}

    				}
    			}
    		}
    	}
    	return records;
    }
    
    public static NetAddress resolveSrvAndPickOne(final String host) throws UnknownHostException, TextParseException {
    	return DnsResolver.resolveSrvAndPickOne(host, null);
    }
    
    /**
     * Draws random entries and drops those in ignoreHosts until one is not listed; null comes back
     * only when resolveSrv finds nothing.
     */
    public static NetAddress resolveSrvAndPickOne(final String host, final List<NetAddress> ignoreHosts) throws UnknownHostException, TextParseException {
    	final List<NetAddress> records = resolveSrv(host);
    	NetAddress record = null;
    	while (records.size() >0) {
    		final int random = (int)(Math.random() * records.size());
    		record = records.get(random);
    		if (ignoreHosts == null || !ignoreHosts.contains(record))
    			break;
    		records.remove(record);
    	}
    	return record;
    }
    
    public static NetAddress resolveDns(String host) throws UnknownHostException, TextParseException {
        String [] tokens;
    	host = host.trim();
    	// The brace pattern is tried on the whole input, before it is cut at the first colon.
    	final Matcher m = bracePattern.matcher(host);
    	// Only the text before the first colon and the part after it are used.
    	tokens = host.split(":");
    	host = tokens[0];
    	if (m.find()) {
    		host = m.group(1);
    		tokens = host.split(":");
    		final Record[] records = lookupDns(tokens[0], Type.A);
            return new NetAddress (((ARecord)records[0]), (tokens.length > 1)?Integer.parseInt(tokens[1]):-1);
    	}
    	if (ip.matcher(host).matches()) {
            return new NetAddress (host, (tokens.length >1)?Integer.parseInt(tokens[1]):-1);
    	}
        if ("localhost".equals(host)) {
        	return new NetAddress ("127.0.0.1", (tokens.length >1)?Integer.parseInt(tokens[1]):-1);
        }
    	if (tokens.length > 1) {
    		final Record[] records = lookupDns(host, Type.A);
            return new NetAddress (((ARecord)records[0]), Integer.parseInt(tokens[1]));
        } else {
	        // A null pick, or any Exception from the SRV path, falls back to an A lookup with port
	        // -1; the catch repeats that lookup if it was the one that failed.
	        try {
	        	final NetAddress srvRecord = resolveSrvAndPickOne(host);
	        	if (srvRecord!=null) return srvRecord;
	        	final Record[] records = lookupDns(host, Type.A);
	            return new NetAddress (((ARecord)records[0]), -1);
	        } catch (final Exception ex) {
	            final Record[] records = lookupDns(host, Type.A);
	            return new NetAddress (((ARecord)records[0]), -1);
	        }
        }
    }
    
    /**
     * Rereads the system resolver configuration when over 5000 ms have passed since the last
     * reread: lookups at 0 s and 3 s share one configuration, and one at 6 s rereads it.
     */
    private static Lookup _lookup (final String host, final int type) throws UnknownHostException, TextParseException {
    	if (System.currentTimeMillis() - lastRefresh > 5000) {
            ResolverConfig.refresh();
            lastRefresh = System.currentTimeMillis();
        }
        final Lookup lookup = new Lookup(host, type);
    	lookup.setResolver(resolver);
        lookup.setCache(cache);

        lookup.run();
        return lookup;
    }  
    
    /**
     * A non-empty success is returned; no host, no record of that type or an empty success throw
     * UnknownHostException; TRY_AGAIN gives null, so lookupDns may retry.
     */
    private static Record[] _analyze(final Lookup lookup) throws UnknownHostException {
    	final Record[] records = lookup.getAnswers();
        final int result = lookup.getResult();
        switch (result) {
	        case Lookup.SUCCESSFUL:
	        	if (records == null || records.length == 0)
	        		throw new UnknownHostException();
	            return records;
	        case Lookup.HOST_NOT_FOUND:
	        	throw new UnknownHostException();
	        case Lookup.TYPE_NOT_FOUND:
	        	throw new UnknownHostException();
	        case Lookup.TRY_AGAIN:
	        	break;
	        // UnknownError is an Error, so it escapes the catch (Exception) in resolveDns.
	        case Lookup.UNRECOVERABLE:
	        	throw new UnknownError();
        }
        // null signals the caller to retry
        return null;
    }

    private static Record[] lookupDns(final String host, final int type) throws UnknownHostException, TextParseException {
    	return lookupDns(host, type, 0);
    }
    
    /**
     * Makes at most retries + 1 queries and stops at the first non-null answer: with retries 2,
     * three TRY_AGAIN results mean three queries and then UnknownHostException. The result is
     * either a non-empty array or an exception.
     */
    private static Record[] lookupDns(final String host, final int type, int retries) throws UnknownHostException, TextParseException {
    	Lookup lookup;
    	Record[] records;
    	while (true) {
    		lookup = _lookup(host, type);
    		records = _analyze(lookup);
    		if (records != null) break;
    		if (retries-- <=0)
    			break;
    	} 
    	if (records == null)
    		throw new UnknownHostException();
    	return records;
    }
}
