/*
 * Adds a set(name, value) method to each proxy that createDataObject builds.
 */
package com.cyrario.iris.admin.applet;

public interface IGenericSetInterface {
  public void set(String propertyName, Object value);
}
