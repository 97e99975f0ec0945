/*
 * Builds the implementing-side serializer tables for each configured interface: one marshaller for
 * each method's return value and one unmarshaller per parameter. Entries are indexed
 * [interface][method][parameter], using the method order sorted by InterfacesImplementor, so they
 * line up with the interface and method indices that RemoteCallStreamer derives on the calling
 * side. Unconfigured (null) interface slots keep null rows in both tables.
 */
package com.cyrario.iris.invocation;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;

import java.lang.reflect.Method;

public class ImplementationProxy extends InterfacesImplementor {
	
	// Marshallers for return objects
	protected IMarshallingStreamer[][] returnMarshallers;
	// Unmarshallers for parameters for implementation proxy
	protected IUnmarshallingStreamer[][][] parameterUnmarshallers;
	
	// Creates implementation proxy for configured interfaces providing serializers factories
	public ImplementationProxy(Class[] interfaces_, 
			MarshallingStreamerFactory streamersFactory_, UnmarshallingStreamerFactory objectsFactory_) {
		super(interfaces_);
		int interfacesCount = this.interfaces_.length;
		returnMarshallers = new IMarshallingStreamer[interfacesCount][];
		parameterUnmarshallers = new IUnmarshallingStreamer[interfacesCount][][];
		for (int i = 0; i < interfacesCount; ++i) {
			// Not null interface = is configured
			if (this.interfaces_[i] != null) {
				// interfacesMethods_ was already filled and sorted by the superclass constructor,
				// so j matches the sorted method position.
				int methodsCount = interfacesMethods_[i].length;
				returnMarshallers[i] = new IMarshallingStreamer[methodsCount];
				parameterUnmarshallers[i] = new IUnmarshallingStreamer[methodsCount][];
				for (int j = 0; j < methodsCount; ++j) {
					Method method = interfacesMethods_[i][j];
					// Return class handling
					Class returnClass = method.getReturnType();
					// Marshaller for return parameter, if return parameter exists
					if (!returnClass.equals(void.class)) {
						this.returnMarshallers[i][j] = streamersFactory_.getStreamer(returnClass);
					} else {
						// A null entry marks a void method that has no return value to marshal.
						this.returnMarshallers[i][j] = null;
					}
					
					// Building parameter unmarshallers
					Class[] parameters = method.getParameterTypes();
					int paramsCount = parameters.length;
					// A method without parameters gets an empty array rather than null, so loops
					// over it simply do nothing.
					this.parameterUnmarshallers[i][j] = new IUnmarshallingStreamer[paramsCount];
					for (int k = 0; k < paramsCount; ++k) {
						Class cl = parameters[k];
						this.parameterUnmarshallers[i][j][k] = objectsFactory_.getStreamer(cl);
					}
				}
			}
		}
	}

}
