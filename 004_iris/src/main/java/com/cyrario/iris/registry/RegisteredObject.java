/*
 * Holds a name, a class name and an enabled flag for one configured entry; ordering compares names
 * only.
 */
package com.cyrario.iris.registry;

/**
	Instances of this class represent Objects that are registered with the application.
 */
public class RegisteredObject implements Comparable  {
	
	private String name_;
	private String objectClass_;
	private boolean enabled_;

	public RegisteredObject(String name) {
		name_ = name;
	}
	
	public String getName() {
		return name_;
	}

	public void setObjectClass(String objectClass) {
		objectClass_ = objectClass;
	}
	
	public String getObjectClass() {
		return objectClass_;
	}

	public void setEnabled (boolean enabled) {
		enabled_ = enabled;
	}
	
	public boolean getEnabled() {
		return enabled_;
	}
	
	/**
	 * Objects with equal names compare as 0, so a sorted set keeps just one of them.
	 */
	public int compareTo(Object that) {
		RegisteredObject ro = (RegisteredObject)that;
		return name_.compareTo(ro.name_);
	}
}
