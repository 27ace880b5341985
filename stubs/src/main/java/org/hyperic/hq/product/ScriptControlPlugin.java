/*
 * Stand-in for the monitoring agent's plug-in API: a control plug-in. The agent reads the result
 * and the message of an action after doAction.
 */
package org.hyperic.hq.product;

public abstract class ScriptControlPlugin extends GenericPlugin {
	private int result;
	private String message;

	public abstract void doAction(String action, String[] args) throws PluginException;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
