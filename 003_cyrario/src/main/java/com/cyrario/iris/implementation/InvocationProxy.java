package com.cyrario.iris.implementation;

import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.client.InvocationException;
import com.cyrario.iris.invocation.InvocationCodes;
import com.cyrario.iris.invocation.RemoteCallStreamer;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Invocation handler for static command stubs. The method index sent is the method's position in
 * the comparator-sorted list, so it does not depend on the order from getMethods.
 */
public class InvocationProxy extends RemoteCallStreamer implements InvocationHandler {
	// Container for keeping marshalling writes
	private DataBuffer output = new DataBuffer();
	// Application index
	private int appIdx_;
	// Command index on server
	private int cmdIdx_;
	// Connection to send data through
	private IConnector connector_; 
	
	// Creates call streamer for configured interfaces providing connector and serializers factories
	public InvocationProxy(Class[] interfaces_, int appIdx_, int cmdIdx_, IConnector connector_, 
			MarshallingStreamerFactory streamersFactory_, UnmarshallingStreamerFactory objectsFactory_) {
		super(interfaces_, streamersFactory_, objectsFactory_);
		this.appIdx_ = appIdx_;
		this.cmdIdx_ = cmdIdx_;
		this.connector_ = connector_;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Checking standard Java methods
		Class methodClass = method.getDeclaringClass();
		// Object methods run on this handler instead of going to the server, and the overridden
		// equals makes stubs compare by handler.
		if (methodClass.equals(Object.class)) {
			return method.invoke(this, args);
		}
		
		// Get interface index  = command channel
		int interfaceIdx = getInterfaceIndex(method.getDeclaringClass());
		// Get method index = sub-channel
		int methodIdx = Arrays.binarySearch(interfacesMethods_[interfaceIdx], method, methodComparator_);
		// Arrays of marshallers for the method
		IMarshallingStreamer[] marshallers = parameterMarshallers[interfaceIdx][methodIdx];
		// Return object unmarshaller for the method
		IUnmarshallingStreamer unmarshaller = returnUnmarshallers[interfaceIdx][methodIdx];
		// Both tables are indexed by the same interface and method positions that are written into
		// the frame.
		int paramsCount = marshallers.length;
		
		// Marshalling data into memory
		byte[] bytes;
		// The shared buffer is locked while the frame is built and copied, because concurrent
		// calls would otherwise interleave their writes.
		synchronized (output) {
			// Leaving free space for content length
			output.position(4);
			// Application ID
			output.writeInt(appIdx_);
			// 0 - standard call
			output.writeByte(InvocationCodes.COMMAND);
			// Command index to be called
			output.writeInt(cmdIdx_);
			// Interface index (channel) to call
			output.writeInt(interfaceIdx);
			// Method index inside the interface (sub-channel) to call
			output.writeInt(methodIdx);
			// Writing marshalled parameters
			for (int i = 0; i < paramsCount; ++i) {
				marshallers[i].write(output, args[i]);
			}
			// Recreating raw data array
			output.writeInt(0, output.position() - 4);
			// A standard call has no instance index, so its length before the parameters is
			// 4+1+4+4+4 = 17.
			bytes = output.toByteArray();
		}
		
		// If unmarshallers is null - there's no return object and simple send is used, otherwise - request is sent
		if (unmarshaller != null) {
			// Response data
			DataBuffer input = new DataBuffer(connector_.request(bytes));
			// Checking exit code
			int resultCode = input.readInt(); 
			// Any non-zero code is thrown as an InvocationException carrying that code.
			if (resultCode == IReturnCodes.OK) {
				// Returning object read by return unmarshaller
				return unmarshaller.read(input);
			} else {
				// If result code is non-zero, then this is an error code. Generating and throwing exception.
				throw new InvocationException(resultCode);
			}
		} else {
			// If return type is void then send will be used instead of request
			connector_.send(bytes); 
			// Void methods get null back and no reply is awaited.
			return null;
		}
	}

	/**
	 * Returns true only when the other object is a proxy backed by this very handler.
	 */
	@Override
	public boolean equals(Object proxy) {
		if (!(proxy instanceof Proxy) ) {
			return false;
		} else {
			InvocationHandler h = Proxy.getInvocationHandler(proxy);
			return h == this;
		}
	}
}
