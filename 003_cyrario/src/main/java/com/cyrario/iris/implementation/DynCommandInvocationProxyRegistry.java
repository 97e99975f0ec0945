package com.cyrario.iris.implementation;

import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;

/**
 * Holds one proxy per non-static command; its array position is the command index sent to the
 * server.
 */
public class DynCommandInvocationProxyRegistry {
	
	// Non-static command interfaces registered with dispatcher
	private Class[][] dynCommandInterfaces_;
	// Interfaces used by dynamic command objects for returning from methods
	private Class[][] dynProxyCommandInterfaces_;
	// Invocation proxies of non-static commands, indexed like their interfaces
	private DynCommandInvocationProxy[] dynamicInvocationProxies_;
	
	public DynCommandInvocationProxyRegistry(Class[][] dynCommandInterfaces_, Class[][] dynProxyCommandInterfaces_, 
			int appId, IConnector connector, MarshallingStreamerFactory streamersFactory_, UnmarshallingStreamerFactory objectsFactory) {
		this.dynCommandInterfaces_ = dynCommandInterfaces_;
		this.dynProxyCommandInterfaces_ = dynProxyCommandInterfaces_;
		int dynCommandsCount = dynCommandInterfaces_.length;
		this.dynamicInvocationProxies_ = new DynCommandInvocationProxy[dynCommandsCount];
		for (int i = 0; i < dynCommandsCount; ++i) {
			// The loop position i becomes the command index, so reordering dynCommandInterfaces_
			// changes which server command each proxy calls.
			this.dynamicInvocationProxies_[i] = new DynCommandInvocationProxy(this.dynCommandInterfaces_[i], appId, i, connector, 
					streamersFactory_, objectsFactory);
		}
	}
	
	// Get dynamic command proxy's array index
	public int getDynamicCommandProxyIdx(Class[] proxyInterfaces) {
		// Searching for dynamic command proxy by interfaces implemented by server side command
		int dynCommandsCount = dynCommandInterfaces_.length;
		for (int i = 0; i < dynCommandsCount; ++i) {
			Class[] interfaces = dynCommandInterfaces_[i];
			boolean identical = true;
			int j = 0;
			// Null entries are skipped. Non-null entries, except the last, must equal
			// proxyInterfaces in the same order. For example {A, null, B, C} matches {A, B}.
			for (int k = 0; k < interfaces.length - 1 && identical; ++k) {
				if (interfaces[k] != null && (j == proxyInterfaces.length || interfaces[k] != proxyInterfaces[j++])) {
					identical = false;
				}
			}
			// j must also have used up every proxy interface, so a longer list does not match.
			if (identical && j == proxyInterfaces.length) {
				return i;
			}
		}
		// Returns -1 when no command matches.
		return -1;
	}
	
	public DynCommandInvocationProxy getDynCommandProxy(int idx) {
		return dynamicInvocationProxies_[idx];
	}

	public Class[] getDynProxyCommandInterfaces(int idx) {
		return dynProxyCommandInterfaces_[idx];
	}

}
