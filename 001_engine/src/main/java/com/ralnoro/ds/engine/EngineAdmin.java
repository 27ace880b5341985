/*
 * Remote administrative operations on the engine: cache syncing and user-log switching.
 */
package com.ralnoro.ds.engine;

public interface EngineAdmin {
    public void synchronizeCache() throws Exception;
    public void synchronizeDataCache(SyncDataCache argument) throws Exception; 
    public void setUserLogOn(boolean argument);
}
