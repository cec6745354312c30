/*
 * Contract for objects that receive a server configuration manager and then act on it;
 * useConfigManager may throw.
 */
package com.bribetro.serviceplatform.resources;

public interface ConfigDependent
{
    public abstract void setConfigManager(ServerConfigurationManager config);

    public abstract void useConfigManager() throws Exception;
}
