/*
 * Builds the calling-side serializer tables: for each method of each configured interface, one
 * marshaller per parameter and an unmarshaller for the return value. The invocation proxies find a
 * method's index by binary search over the sorted method arrays, then write the arguments in order
 * with these marshallers. A null return unmarshaller makes them send without waiting for a reply.
 * Rows for null interface slots stay null.
 */
package com.cyrario.iris.invocation;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.MethodComparator;

import java.lang.reflect.Method;

public class RemoteCallStreamer extends InterfacesImplementor {
	
	/**
	 * The proxies' binary search over interfacesMethods_ gives correct indices only if this
	 * comparator orders methods the same way as the sort in InterfacesImplementor.
	 */
	protected static MethodComparator methodComparator_ = new MethodComparator();
	
	// Unmarshallers for return objects
	protected IUnmarshallingStreamer[][] returnUnmarshallers;
	// Marshallers for parameters for call streamer
	protected IMarshallingStreamer[][][] parameterMarshallers;
	
	// Creates call streamer for configured interfaces providing serializers factories
	public RemoteCallStreamer(Class[] interfaces_, 
			MarshallingStreamerFactory streamersFactory_, UnmarshallingStreamerFactory objectsFactory_) {
		super(interfaces_);
		int interfacesCount = this.interfaces_.length;
		// Creating marshallers structures
		returnUnmarshallers = new IUnmarshallingStreamer[interfacesCount][];
		parameterMarshallers = new IMarshallingStreamer[interfacesCount][][];
		for (int i = 0; i < interfacesCount; ++i) {
			// Not null interface = is configured
			if (this.interfaces_[i] != null) {
				// Index j is the sorted position, which is the methodIdx the proxies write into
				// each call.
				int methodsCount = interfacesMethods_[i].length;
				returnUnmarshallers[i] = new IUnmarshallingStreamer[methodsCount];
				parameterMarshallers[i] = new IMarshallingStreamer[methodsCount][];
				for (int j = 0; j < methodsCount; ++j) {
					Method method = interfacesMethods_[i][j];
					// Return class handling
					Class returnClass = method.getReturnType();
					// Unmarshaller for return parameter, if return parameter exists
					if (!returnClass.equals(void.class)) {
						this.returnUnmarshallers[i][j] = objectsFactory_.getStreamer(returnClass);
					} else {
						// A null entry makes the proxies use send instead of request and return
						// null.
						this.returnUnmarshallers[i][j] = null;
					}
					
					// Building parameter marshallers
					Class[] parameters = method.getParameterTypes();
					int paramsCount = parameters.length;
					// A parameterless method gets an empty array, so paramsCount is 0 and no
					// argument bytes are written.
					this.parameterMarshallers[i][j] = new IMarshallingStreamer[paramsCount];
					for (int k = 0; k < paramsCount; ++k) {
						Class cl = parameters[k];
						this.parameterMarshallers[i][j][k] = streamersFactory_.getStreamer(cl);
					}
				}
			}
		}
	}
}
