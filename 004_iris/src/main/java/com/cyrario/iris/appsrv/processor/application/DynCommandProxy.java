/*
 * Runs calls on objects that factories returned earlier, keeping those objects per connection. For
 * each connection context, as the client proxy factory reports it for the current call, a
 * SessionDynamicCommands list maps slot numbers to objects. addDynamicCommand fills a free slot or
 * appends, removeDynamicCommand destroys an object and frees its slot, and
 * removeSessionDynamicCommands drops a whole connection's list. makeCall looks up the addressed
 * object in the current connection's list, invokes the method on it and replies with the same
 * size, status and payload block as the other proxies.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.invocation.ImplementationProxy;
import com.cyrario.iris.server.IClientProxyFactory;
import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.iris.server.IDynamicCommand;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DynCommandProxy extends ImplementationProxy {
    /**
     * A freed slot holds null, so slot numbers already given to the client stay valid;
     * numDynamicCommands_ counts the non-null slots.
     */
    private class SessionDynamicCommands {
    	private ArrayList dynCommands_ = new ArrayList(1024);
    	private int numDynamicCommands_ = 0;
    	
    	public SessionDynamicCommands() {
    		return;
    	}
    	public int addDynamicCommand(Object command) {
    		synchronized(dynCommands_) {
	    		int size = dynCommands_.size();
	    		// do not search through the array in this case
	    		if (numDynamicCommands_ != size) {
		    		for(int i = 0; i < size; i++) {
		    			if (dynCommands_.get(i) == null) {
		    				dynCommands_.set(i, command);
		    				numDynamicCommands_++;
		    				return i;
		    			}
		    		}
	    		}
    			dynCommands_.add(command);
    			numDynamicCommands_++;
    			// size was read before the add, so it is the new element's index.
    			return size;
    		}
    	}
    	public Object getDynamicCommand(int index) {
    		return dynCommands_.get(index);
    	}
    	public void removeDynamicCommand(int index) {
    		synchronized(dynCommands_) {
	    		Object command = dynCommands_.get(index);
	    		// Objects that implement IDynamicCommand are destroyed before their slot is freed;
	    		// other objects are just dropped.
	    		if (command instanceof IDynamicCommand) {
	    			((IDynamicCommand) command).destroy();
	    		} 
	    		dynCommands_.set(index, null);
	    		numDynamicCommands_--;
    		}
    	}
    	public void removeAll() {
    		Iterator it = dynCommands_.iterator();
    		while (it.hasNext()) {
    			Object command = it.next();
	    		if (command instanceof IDynamicCommand) {
	    			((IDynamicCommand) command).destroy();
	    		} 
    		}
    		// removeSessionDynamicCommands calls this after it has taken the list out of the
    		// session map.
    		dynCommands_.clear();
    		return;
    	}
    };
  
	// Hashtable maintains references on all dynamic commands of each session.
    private Hashtable sessionToDynCommands_ = new Hashtable();
    private IClientProxyFactory clientProxyFactory_;
  
    private DataBuffer output_ = new DataBuffer();
  
    public DynCommandProxy(Class[] dynCommandInterfaces,
    		                   IClientProxyFactory clientProxyFactory,
    		                   MarshallingStreamerFactory marshallingFactory,
                           UnmarshallingStreamerFactory unmarshallingFactory) {
      super(dynCommandInterfaces, marshallingFactory, unmarshallingFactory);
      clientProxyFactory_ = clientProxyFactory;
    }
    
    /**
     * Request layout: slot number, interface index, method index, then the arguments encoded for
     * that method.
     */
    public byte[] makeCall(
    		DataBuffer buffer) {
      // deserialize parameters
      int serverDynCommandId = buffer.readInt();
      int interfaceIndex = buffer.readInt();
      int methodIndex = buffer.readInt();
      IUnmarshallingStreamer[] unmarshallers = parameterUnmarshallers[interfaceIndex][methodIndex];
      IMarshallingStreamer returnMarshaller = returnMarshallers[interfaceIndex][methodIndex];
      Method m = interfacesMethods_[interfaceIndex][methodIndex];
      
      int paramCount = unmarshallers.length;
      Object[] params = new Object[paramCount];
      for(int i = 0; i < paramCount; i++){
        params[i] = unmarshallers[i].read(buffer);
      }
      
      //execute server command
      Object response;
      try{
    	  // The context identifies the connection this call runs for. The object is looked up only
    	  // in that connection's list, so slot numbers of different connections never collide.
    	  IConnectionContext sessionContext = clientProxyFactory_.getConnectionContext(); 

    	  // get dynamic comnmand for current session
    	  SessionDynamicCommands dynamicCommands = 
    		  	(SessionDynamicCommands) sessionToDynCommands_.get(sessionContext);
    	  
    	  // A connection with no list, or a slot past the list end, throws here and is handled
    	  // like a failing command. A freed slot yields null, and invoking on null also throws.
    	  Object dynamicCommand = dynamicCommands.getDynamicCommand(serverDynCommandId);
    	  
    	  response = m.invoke(dynamicCommand, params);
    	  
      }catch(Throwable t) {
        // Void methods get no reply even when the lookup or the call fails.
        if(returnMarshaller != null) {
          synchronized(output_){
            // command failed, send error response
            output_.reset();
            output_.writeInt(4);           // size of data in this block
            output_.writeInt(IReturnCodes.COMMAND_FAILED); // status code
            return output_.toByteArray();
          }
        } else {
          // void command
          return null;
        }
      }

      // request return value
      if(returnMarshaller != null){
        synchronized(output_){
          // marshall the result
          output_.position(8);
          // The payload starts at offset 8; the size (position minus 4) and the status fill the
          // reserved header afterwards.
          returnMarshaller.write(output_, response);
  
          // prepend size & status
          output_.writeInt(0, output_.position() - 4);
          output_.writeInt(4, IReturnCodes.OK);
          return output_.toByteArray();
        }
      } else {
        // void return
        return null;
      }
    }
    
    public int addDynamicCommand(Object command) {
    	// The connection's list is created on first use, so the first factory call in a new
    	// connection allocates it.
    	IConnectionContext sessionContext = clientProxyFactory_.getConnectionContext(); 
    	SessionDynamicCommands dynamicCommands = 
    		  	(SessionDynamicCommands) sessionToDynCommands_.get(sessionContext);
    	if (dynamicCommands == null) {
    	  dynamicCommands = new SessionDynamicCommands();	
    	  sessionToDynCommands_.put( sessionContext, dynamicCommands);
    	}
    	return dynamicCommands.addDynamicCommand(command);
    }
    
    public void removeDynamicCommand(int index) {
    	IConnectionContext sessionContext = clientProxyFactory_.getConnectionContext(); 
    	SessionDynamicCommands dynamicCommands = 
    		  	(SessionDynamicCommands) sessionToDynCommands_.get(sessionContext);
    	// Removing a slot in a connection that never stored an object does nothing.
    	if (dynamicCommands != null) {
	    	  dynamicCommands.removeDynamicCommand(index);	
    	}
    	return;
    }
    
    public void removeSessionDynamicCommands(IConnectionContext sessionContext) {
    	SessionDynamicCommands dynamicCommands = 
    		  	(SessionDynamicCommands) sessionToDynCommands_.remove(sessionContext);
    	if (dynamicCommands != null) {
    		dynamicCommands.removeAll();
    	}
    	return;
    }
}
