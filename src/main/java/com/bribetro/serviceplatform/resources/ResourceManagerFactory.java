/*
 * Builds a ServerConfigurationManager by handing the config path, port and early log writer to a
 * new ServerConfigParser; any failure propagates to the caller as a Throwable.
 */
package com.bribetro.serviceplatform.resources;

import java.io.StringWriter;

public class ResourceManagerFactory
{
	public static ServerConfigurationManager createServerConfigurationManager(String configPath, int portNumber, StringWriter prehistoricLog)
			throws Throwable
	{
		ServerConfigParser parser = new ServerConfigParser();
		return parser.parse(configPath, portNumber, prehistoricLog);
	}
}
