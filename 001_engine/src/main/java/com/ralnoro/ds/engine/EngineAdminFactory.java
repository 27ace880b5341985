/*
 * Creates or returns an EngineAdmin for callers to invoke.
 */
package com.ralnoro.ds.engine;

public interface EngineAdminFactory {
	public EngineAdmin getObject();
}
