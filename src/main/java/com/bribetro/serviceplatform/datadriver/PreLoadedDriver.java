/*
 * Marks a driver that can load its data ahead of use.
 */
package com.bribetro.serviceplatform.datadriver;

public interface PreLoadedDriver {
	public void preload();
}
