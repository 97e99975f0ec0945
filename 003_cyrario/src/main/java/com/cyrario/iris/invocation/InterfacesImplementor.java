package com.cyrario.iris.invocation;

import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.util.ChecksumInterfaces;
import com.cyrario.iris.util.MethodComparator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Gives each configured interface a fixed index (its array position) and each method a fixed index
 * (its position after sorting).
 */
public class InterfacesImplementor {

	private static MethodComparator methodComparator = new MethodComparator();
	
	// Array of configured interfaces indexed by their interface index
	protected Class[] interfaces_;
	// Checksums of the interfaces for versioning
	protected IChecksumInterfaces checksums_;
	// Array of interfaces methods indexed by their interface index
	protected Method[][] interfacesMethods_;
	
	// Collects sorted methods of configured interfaces
	public InterfacesImplementor(Class[] interfaces_) {
		this.interfaces_ = interfaces_;
		int interfacesCount = this.interfaces_.length;
		// Creating interfaces structures
		interfacesMethods_ = new Method[interfacesCount][];
		for (int i = 0; i < interfacesCount; ++i) {
			// Not null interface = is configured
			if (this.interfaces_[i] != null) {
				// getMethods also returns inherited public methods in no fixed order, so sorting
				// is what makes method indexes agree on both ends.
				interfacesMethods_[i] = interfaces_[i].getMethods();
				// We must sort methods to put them in the fixed order
				Arrays.sort(interfacesMethods_[i], methodComparator);
			}
		}
	}

	// Loads interfaces and calculates their checksums. 
	// Checksum is calculated only once per instance at time of first call.
	public IChecksumInterfaces getInterfaces() {
		if (checksums_ == null) {
			int size = interfaces_.length;
			String[] names = new String[size];
			for (int i = 0; i < size; ++i) {
				// An unconfigured (null) entry gets a null name and checksum 0.
				names[i] = interfaces_[i] == null ? null : interfaces_[i].getName();
			}
			checksums_ = new ChecksumInterfaces(names, interfaces_);
		}
		return checksums_;
	}
	
	protected int getInterfaceIndex(Class cls) {
		for (int i = 0; i < interfaces_.length; ++i) {
			if (cls.equals(interfaces_[i])) {
				return i;
			}
		}
		// Returns -1 when cls is not among the configured interfaces.
		return -1;
	}
	
	public static Class[] interfacesFromNames(String[] interfaces) throws ClassNotFoundException {
		Class[] result = new Class[interfaces.length];
		for (int i = 0; i < interfaces.length; ++i) {
			try {
				result[i] = Class.forName(interfaces[i]);
			} catch (ClassNotFoundException e) {
				// Rethrows with the missing interface name, and any classes already loaded are
				// dropped.
				throw new ClassNotFoundException("Interface definition not found: " + interfaces[i]);
			}
		}
		return result;
	}

}
