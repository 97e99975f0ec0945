/*
 * Acts as the InvocationHandler behind a dynamic proxy for a remote factory, encoding each call as
 * a factory invocation and carrying it over the IConnector. The constructor precomputes, for every
 * method of every non-null interface, parameter marshallers and one of three return handlings that
 * invoke then selects. Methods returning primitives or String make a round trip and unmarshal the
 * value; methods returning other objects with a registered proxy make a round trip yielding a
 * session id wrapped in a new proxy; the rest are sent one-way and return null.
 */
package com.cyrario.iris.implementation;

import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.client.InvocationException;
import com.cyrario.iris.invocation.InterfacesImplementor;
import com.cyrario.iris.invocation.InvocationCodes;
import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;
import com.cyrario.iris.util.MethodComparator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class DynCommandFactoryInvocationProxy extends InterfacesImplementor implements InvocationHandler {

	/**
	 * binarySearch in invoke finds a method only if interfacesMethods_ is sorted by this same
	 * comparator.
	 */
	protected static MethodComparator methodComparator_ = new MethodComparator();

	private IUnmarshallingStreamer[][] returnUnmarshallers;

	/**
	 * Registry index of the proxy type built for a method's object return value, or -1 for void,
	 * primitive or String returns.
	 */
	private int[][] dynamicCommandProxyIdx;

	private IMarshallingStreamer[][][] parameterMarshallers;

	private DynCommandInvocationProxyRegistry proxyRegistry_;

	private int appIdx_;

	private int factoryIdx_;

	private IConnector connector_;

	/**
	 * Shared encoding buffer; invoke locks it so concurrent calls do not interleave their bytes.
	 */
	private DataBuffer output = new DataBuffer();

	public DynCommandFactoryInvocationProxy(final Class[] interfaces,
			final int appIdx, final int factoryIdx,
			final IConnector connector,
			final DynCommandInvocationProxyRegistry proxyRegistry,
			final MarshallingStreamerFactory marshallingStreamerFactory,
			final UnmarshallingStreamerFactory unmarshallingStreamerFactory) {
		super(interfaces);
		proxyRegistry_ = proxyRegistry;
		appIdx_ = appIdx;
		factoryIdx_ = factoryIdx;
		connector_ = connector;
		int interfaceCount = interfaces_.length;
		returnUnmarshallers = new IUnmarshallingStreamer[interfaceCount][];
		dynamicCommandProxyIdx = new int[interfaceCount][];
		parameterMarshallers = new IMarshallingStreamer[interfaceCount][][];
		for (int interfaceIdx = 0;interfaceIdx < interfaceCount;interfaceIdx++) {
			if (interfaces_[interfaceIdx] != null) {
				int methodCount = interfacesMethods_[interfaceIdx].length;
				returnUnmarshallers[interfaceIdx] = new IUnmarshallingStreamer[methodCount];
				dynamicCommandProxyIdx[interfaceIdx] = new int[methodCount];
				parameterMarshallers[interfaceIdx] = new IMarshallingStreamer[methodCount][];
				for (int methodIdx = 0;methodIdx < methodCount;methodIdx++) {
					Method method = interfacesMethods_[interfaceIdx][methodIdx];
					Class returnType = method.getReturnType();
					if (returnType.equals(void.class)) {
						returnUnmarshallers[interfaceIdx][methodIdx] = null;
						dynamicCommandProxyIdx[interfaceIdx][methodIdx] = -1;
					} else if (returnType.isPrimitive() || returnType == String.class) {
						returnUnmarshallers[interfaceIdx][methodIdx] = unmarshallingStreamerFactory
								.getStreamer(returnType);
						dynamicCommandProxyIdx[interfaceIdx][methodIdx] = -1;
					} else {
						returnUnmarshallers[interfaceIdx][methodIdx] = null;
						// For a class return type the proxy is keyed by the interfaces it declares
						// directly, since a dynamic proxy can only implement interfaces.
						if (returnType.isInterface()) {
							dynamicCommandProxyIdx[interfaceIdx][methodIdx] = proxyRegistry_
									.getDynamicCommandProxyIdx(new Class[] { returnType });
						} else {
							dynamicCommandProxyIdx[interfaceIdx][methodIdx] = proxyRegistry_
									.getDynamicCommandProxyIdx(returnType.getInterfaces());
						}
					}
					Class[] parameterTypes = method.getParameterTypes();
					int parameterCount = parameterTypes.length;
					parameterMarshallers[interfaceIdx][methodIdx] = new IMarshallingStreamer[parameterCount];
					for (int parameterIdx = 0;parameterIdx < parameterCount;parameterIdx++) {
						parameterMarshallers[interfaceIdx][methodIdx][parameterIdx] = marshallingStreamerFactory
								.getStreamer(parameterTypes[parameterIdx]);
					}
				}
			}
		}
	}

	public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Throwable {
		// Object methods such as toString run on this handler itself, so equals below decides when
		// a proxy equals another.
		if (method.getDeclaringClass().equals(Object.class)) {
			return method.invoke(this, args);
		} else {
			int interfaceIndex = getInterfaceIndex(method.getDeclaringClass());
			// The index found here is also written into the request as the method number.
			int methodIndex = Arrays.binarySearch(interfacesMethods_[interfaceIndex], method,
					methodComparator_);
			IMarshallingStreamer[] streamers = parameterMarshallers[interfaceIndex][methodIndex];
			IUnmarshallingStreamer streamer = returnUnmarshallers[interfaceIndex][methodIndex];
			int parameterCount = streamers.length;
			byte[] request;
			synchronized (output) {
				// The first 4 bytes hold the message length, filled in afterwards
				output.position(4);
				output.writeInt(appIdx_);
				output.writeByte(InvocationCodes.FACTORY);
				output.writeInt(factoryIdx_);
				output.writeInt(interfaceIndex);
				output.writeInt(methodIndex);
				for (int parameterIdx = 0;parameterIdx < parameterCount;parameterIdx++) {
					streamers[parameterIdx].write(output, args[parameterIdx]);
				}
				// Stores at offset 0 the count of bytes after the header, so the length excludes
				// its own 4 bytes.
				output.writeInt(0, output.position() - 4);
				request = output.toByteArray();
			}
			int proxyIdx = dynamicCommandProxyIdx[interfaceIndex][methodIndex];
			// Example: status OK followed by session id 42 yields a new proxy whose calls go
			// through the registry's DynCommandInvocationProxy for session 42, while id -1 yields
			// null.
			if (proxyIdx >= 0) {
				DataBuffer response = new DataBuffer(connector_.request(request));
				int status = response.readInt();
				if (status == IReturnCodes.OK) {
					int sessionId = response.readInt();
					if (sessionId == -1) {
						return null;
					} else {
						DynCommandInvocationProxy dynCommandProxy = proxyRegistry_
								.getDynCommandProxy(proxyIdx);
						Class[] dynProxyCommandInterfaces = proxyRegistry_
								.getDynProxyCommandInterfaces(proxyIdx);
						return Proxy.newProxyInstance(getClass().getClassLoader(),
								dynProxyCommandInterfaces, new SessionCommandProxy(dynCommandProxy,
										sessionId));
					}
				} else {
					// Any status other than OK surfaces as an InvocationException carrying that
					// code.
					throw new InvocationException(status);
				}
			} else if (streamer != null) {
				DataBuffer response = new DataBuffer(connector_.request(request));
				int status = response.readInt();
				if (status == IReturnCodes.OK) {
					return streamer.read(response);
				} else {
					throw new InvocationException(status);
				}
			} else {
				// Reached for void methods and for object returns the registry gave a negative
				// index; no reply is awaited.
				connector_.send(request);
				return null;
			}
		}
	}

	/**
	 * Equal only to a proxy whose handler is this instance; the handler itself or any other object
	 * compares unequal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Proxy)) {
			return false;
		}
		return Proxy.getInvocationHandler(o) == this;
	}
}
