/*
 * Keeps one DynCommandProxy per distinct ordered list of interface names and hands out the proxy's
 * position as its index. Two lists grow together: the proxies and their ChecksumInterfaces
 * descriptions. An index therefore points to matching entries in both, and
 * getDynamicCommandInterfaces returns the descriptions in proxy-index order. Registration is
 * serialized on the proxy list. Removing a connection's objects asks every proxy to drop its table
 * for that context.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.server.IClientProxyFactory;
import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.ChecksumInterfaces;

import java.util.ArrayList;

public class DynamicCommandProxyRegistry {
  private final static int INITIAL_DYNAMIC_COMMAND_PROXY_CAPACITY = 128;
  private ArrayList dynamicCommandProxies_ = 
      new ArrayList(INITIAL_DYNAMIC_COMMAND_PROXY_CAPACITY);
  private ArrayList dynamicCommandInterfaces_ = 
	      new ArrayList(INITIAL_DYNAMIC_COMMAND_PROXY_CAPACITY);
  private IClientProxyFactory clientProxyFactory_;
  
  public DynamicCommandProxyRegistry(IClientProxyFactory clientProxyFactory) {
    clientProxyFactory_ = clientProxyFactory;
  }
  
  public int registerDynamicCommand(Class[] dynamicCommandInterfaces,
                                    MarshallingStreamerFactory marshallingFactory,
                                    UnmarshallingStreamerFactory unmarshallingFactory) {
    synchronized(dynamicCommandProxies_) {
    	String[] interfaceNames = getInterfaceNames(dynamicCommandInterfaces);
    	int index = getProxyForInterfaces(interfaceNames);
    	// An existing proxy is reused with the streamer factories it was built with, so the
    	// factories passed in this call are not used.
    	if (index >= 0) {
    		return index;
    	}
      	DynCommandProxy dynCommandProxy = 
    		  new DynCommandProxy(
    		    	dynamicCommandInterfaces,
    		    	clientProxyFactory_,
    		    	marshallingFactory,
    		    	unmarshallingFactory);
      
    	// Both adds happen under the same lock, which keeps the two lists the same length.
    	index = dynamicCommandProxies_.size();
      dynamicCommandInterfaces_.add(
    	new ChecksumInterfaces(interfaceNames, dynamicCommandInterfaces));

      dynamicCommandProxies_.add(dynCommandProxy);
      return index;
    }
  }
  
  public DynCommandProxy getDynCommandProxy(int index) {
    return (DynCommandProxy) dynamicCommandProxies_.get(index);
  }
  
  public IChecksumInterfaces[] getDynamicCommandInterfaces(){
    return (IChecksumInterfaces[]) dynamicCommandInterfaces_.toArray(new IChecksumInterfaces[0]);
  }
  
  // Unregister all dynamic commands related to this context
  public void removeSessionDynamicCommands(IConnectionContext sessionContext) {
    // Every proxy is asked, including those the connection never used; a proxy with no table for
    // the context does nothing.
    for(int i = 0; i < dynamicCommandProxies_.size(); i++) {
      ((DynCommandProxy) dynamicCommandProxies_.get(i)).
      		removeSessionDynamicCommands(sessionContext);
    }
  }

  private String[] getInterfaceNames(Class[] dynamicCommandInterfaces) {
	  String[] interfaceNames = new String[dynamicCommandInterfaces.length]; 
	  for (int i = 0; i < dynamicCommandInterfaces.length; i++) {
		  interfaceNames[i] = dynamicCommandInterfaces[i].getName();
	  }
	  return interfaceNames;
  } 
  
  /**
   * A match needs the same length and equal names at each position, so [A, B] and [B, A] map to
   * different proxies. The search is linear over the registered entries.
   */
  private int getProxyForInterfaces(String[] interfaceNames) {
	int size = dynamicCommandInterfaces_.size();
	int length = interfaceNames.length;
	for (int i = 0; i < size; i++) {
		String[] curInterfaceNames = ((IChecksumInterfaces) dynamicCommandInterfaces_.get(i)).getInterfaces();
		if (curInterfaceNames.length != length) {
			continue;
		}
		boolean found = true;
		for (int j = 0; j < length; j++) {
			if (!curInterfaceNames[j].equals(interfaceNames[j])) {
				found = false;
				break;
			}
		}
		if (found) {
			return i;
		}
	}
	return -1;
  }
}
