package com.cyrario.iris.implementation;

import com.cyrario.iris.interfaces.ISessionCommand;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Handler for session command stubs; it binds every call to one server-side instance index.
 */
public class SessionCommandProxy implements InvocationHandler {

	// Method of ISessionCommand which removes command instance on server
	private static Method removeMethod_;
	
	static {
		removeMethod_ = null;
		try {
			// If the lookup fails, removeMethod_ stays null and no call is treated as a removal.
			removeMethod_ = ISessionCommand.class.getMethod("remove");
		} catch (NoSuchMethodException e) {
		}
	}
	
	// Call streamer with link to server
	private DynCommandInvocationProxy dynamicCommandProxy_;
	
	// Command instance index on server
	private int instanceIdx_;
	
	// Removed flag
	private boolean removed_;
	
	public SessionCommandProxy(DynCommandInvocationProxy dynamicCommandProxy_, int instanceIdx_) {
		super();
		this.dynamicCommandProxy_ = dynamicCommandProxy_;
		this.instanceIdx_ = instanceIdx_;
		this.removed_ = false;
	}

	// Passes call to dynamic command proxy
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Checking standard Java methods
		Class methodClass = method.getDeclaringClass();
		if (methodClass.equals(Object.class)) {
			return method.invoke(this, args);
		} else if (method.equals(removeMethod_)) {
			dynamicCommandProxy_.removeInstance(instanceIdx_);
			// This flag stops finalize from sending a second removal.
			removed_ = true;
			// returning null for void return
			return null;
		} else {
			// Every other call carries this stub's instance index.
			return dynamicCommandProxy_.makeCall(instanceIdx_, method, args);
		}
	}

	@Override
	public boolean equals(Object proxy) {
		if (!(proxy instanceof Proxy) ) {
			return false;
		} else {
			InvocationHandler h = Proxy.getInvocationHandler(proxy);
			return h == this;
		}
	}

	// Called when stub is garbage collected
	@Override
	protected void finalize() throws Throwable {
		// if command has been removed before then removal is not sent again, otherwise removal is sent
		if (!removed_) {
			// Runs once the stub is unreachable. Any exception thrown here is discarded by the
			// finalizer.
			dynamicCommandProxy_.removeInstance(instanceIdx_);
		}
	}
	
}
