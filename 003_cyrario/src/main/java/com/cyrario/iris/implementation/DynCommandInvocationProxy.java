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

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

// Invocation proxy for non-static commands
public class DynCommandInvocationProxy extends RemoteCallStreamer {
	// Container for keeping marshalling writes
	private DataBuffer output = new DataBuffer();
	// Application index
	private int appIdx_;
	// Command index on server
	private int cmdIdx_;
	// Connection to send data through
	private IConnector connector_;
	
	// Creates call streamer for configured non-static command providing connector and serializers factories
	public DynCommandInvocationProxy(Class[] interfaces_, int appIdx_, int cmdIdx_, IConnector connector_, 
			MarshallingStreamerFactory streamersFactory_, UnmarshallingStreamerFactory objectsFactory_) {
		super(interfaces_, streamersFactory_, objectsFactory_);
		this.appIdx_ = appIdx_;
		this.cmdIdx_ = cmdIdx_;
		this.connector_ = connector_;
	}
	
	// Makes command call
	public Object makeCall(int instanceIdx, Method method, Object[] args) throws Throwable {
		// Get interface index  = command channel
		int interfaceIdx = getInterfaceIndex(method.getDeclaringClass());
		// Get method index = sub-channel
		int methodIdx = Arrays.binarySearch(interfacesMethods_[interfaceIdx], method, methodComparator_);
		// Arrays of marshallers for the method
		IMarshallingStreamer[] marshallers = parameterMarshallers[interfaceIdx][methodIdx];
		// Return object unmarshaller for the method
		IUnmarshallingStreamer unmarshaller = returnUnmarshallers[interfaceIdx][methodIdx];
		// There is one marshaller per declared parameter, and args must hold at least that many
		// entries. For a method with no parameters the loop never reads args.
		int paramsCount = marshallers.length;
		
		// Marshalling data into memory
		byte[] bytes;
		// The output buffer is shared by every call through this proxy, so the whole frame is
		// built and copied out under its lock. Sending happens outside the lock, so a slow reply
		// does not hold up other callers.
		synchronized (output) {
			// Leaving free space for content length
			output.position(4);
			// Application ID
			output.writeInt(appIdx_);
			// 2 - Dynamic command call
			output.writeByte(InvocationCodes.DYN_COMMAND);
			// Command index to be called
			output.writeInt(cmdIdx_);
			// Command instance index to be called
			output.writeInt(instanceIdx);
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
			// The length excludes its own 4 bytes. Before the parameters it is 4+1+4+4+4+4 = 21
			// (app, code, command, instance, interface, method).
			bytes = output.toByteArray();
		}
		
		// If unmarshallers is null - there's no return object and simple send is used, otherwise - request is sent
		if (unmarshaller != null) {
			// Response data
			DataBuffer input = new DataBuffer(connector_.request(bytes));
			// Checking exit code
			int resultCode = input.readInt(); 
			// Only code 0 means success, and the remaining bytes are the return value.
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
			// Void methods return null without reading any result code.
			return null;
		}
	}
	
	// Sends delete command to server marking server command instance for releasing resources
	public void removeInstance(int instanceIdx) throws IOException {
		// Marshalling data into memory
		byte[] bytes;
		synchronized (output) {
			// Leaving free space for content length
			output.position(4);
			// Application ID
			output.writeInt(appIdx_);
			// 3 - Removing command instance
			output.writeByte(InvocationCodes.DELETE_DYN_COMMAND);
			// Command index to be removed
			output.writeInt(cmdIdx_);
			// Command instance index to be removed
			output.writeInt(instanceIdx);
			// Recreating raw data array
			output.writeInt(0, output.position() - 4);
			// For a removal frame the length is 4+1+4+4 = 13 (app, code, command, instance).
			bytes = output.toByteArray();
		}
		
		// Removal is sent without waiting, so no result code is read.
		connector_.send(bytes); 
	}
}
