/*
 * A JAXB-bound holder for a list of DataCacheCmd entries. Through direct field access, it maps to
 * repeated DataCacheCmd elements under a SyncDataCache root.
 */
package com.ralnoro.ds.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"commands"
})
@XmlRootElement(name = "SyncDataCache")
public class SyncDataCache implements Serializable{
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "DataCacheCmd")
	protected List<DataCacheCmd> commands;

	public List<DataCacheCmd> getCommands() {
		// The list is created on first access, so callers and unmarshalling fill the returned live
		// list. After unsetCommands, the next call makes a fresh empty list.
		if (commands == null) {
			commands = new ArrayList<DataCacheCmd>();
		}
		return this.commands;
	}
	
	public boolean isSetCommands() {
		// Returns false both when the list was never created and when it is empty.
		return ((this.commands != null) && (!this.commands.isEmpty()));
	}

	public void unsetCommands() {
		this.commands = null;
	}

}
