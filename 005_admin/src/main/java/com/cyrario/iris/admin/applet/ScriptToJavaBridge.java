/*
 * Gives script code reflective helpers: it builds data objects from a type name, looks up classes,
 * supplies primitive class objects, and creates, measures, reads and writes arrays through
 * java.lang.reflect.Array. Objects from createDataObject are filled with set(name, value) and read
 * back through their getters.
 */
package com.cyrario.iris.admin.applet;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

public class ScriptToJavaBridge {

  /**
   * 
   * @param daoTypeName
   * @return
   * @throws ClassNotFoundException 
   */
  public Object createDataObject(String daoTypeName) throws ClassNotFoundException {
    // The named type must be an interface, because Proxy accepts only interfaces.
    Class daoType = Class.forName(daoTypeName);

    // Each call gets its own GenericDataObject, so values set on one proxy never appear on
    // another.
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {daoType, IGenericSetInterface.class}, new GenericDataObject());
  }
  
  /**
   * 
   * @param className
   * @return
   * @throws ClassNotFoundException 
   */
  public Class classForName(String className) throws ClassNotFoundException {

    return Class.forName(className);
  }

  /**
   * These serve as element types for createArray; createArray(getIntegerClass(), 3) gives an
   * int[3] of zeros.
   */
  public Class getByteClass() {
    return byte.class;
  }

  public Class getCharClass() {
    return char.class;
  }

  public Class getBooleanClass(){
    return boolean.class;
  }
  
  public Class getShortClass() {
    return short.class;
  }
  
  public Class getIntegerClass() {
    return int.class;
  }
  
  public Class getLongClass() {
    return long.class;
  }
  
  public Class getFloatClass() {
    return float.class;
  }
  
  public Class getDoubleClass() {
    return double.class;
  }
  
  public char[] stringToCharArray(String s) {
    return s.toCharArray();
  }
  
  public Object createArray(Class arrayType, int size) {
    return Array.newInstance(arrayType, size);
  }
  
  /**
   * With dimensions {2, 3} and the int class, this builds int[2][3].
   */
  public Object createArray(Class arrayType, int[] dimensions) {
    return Array.newInstance(arrayType, dimensions);
  }
  
  public int getArrayLength(Object array) {
    return Array.getLength(array);
  }

  /**
   * Getters widen where reflection allows, so getIntAt on a byte[] works, but getByteAt on an
   * int[] throws IllegalArgumentException.
   */
  public byte getByteAt(Object array, int index) {
    return Array.getByte(array, index);
  }

  public boolean getBooleanAt(Object array, int index) {
    return Array.getBoolean(array, index);
  }

  public char getCharAt(Object array, int index) {
    return Array.getChar(array, index);
  }

  public short getShortAt(Object array, int index) {
    return Array.getShort(array, index);
  }

  public int getIntAt(Object array, int index) {
    return Array.getInt(array, index);
  }

  public long getLongAt(Object array, int index) {
    return Array.getLong(array, index);
  }

  public float getFloatAt(Object array, int index) {
    return Array.getFloat(array, index);
  }

  public double getDoubleAt(Object array, int index) {
    return Array.getDouble(array, index);
  }

  /**
   * Primitive elements come back boxed, e.g. an Integer from an int[].
   */
  public Object getObjectAt(Object array, int index) {
    return Array.get(array, index);
  }

  /**
   * Setters widen into the element type, so setIntAt on a long[] works; setLongAt on an int[]
   * throws IllegalArgumentException.
   */
  public void setByteAt(Object array, int index, byte val) {
    Array.setByte(array, index, val);
  }

  public void setBooleanAt(Object array, int index, boolean val) {
    Array.setBoolean(array, index, val);
  }

  public void setCharAt(Object array, int index, char val) {
    Array.setChar(array, index, val);
  }

  public void setShortAt(Object array, int index, short val) {
    Array.setShort(array, index, val);
  }

  public void setIntAt(Object array, int index, int val) {
    Array.setInt(array, index, val);
  }

  public void setLongAt(Object array, int index, long val) {
    Array.setLong(array, index, val);
  }

  public void setFloatAt(Object array, int index, float val) {
    Array.setFloat(array, index, val);
  }

  public void setDoubleAt(Object array, int index, double val) {
    Array.setDouble(array, index, val);
  }

  /**
   * For primitive arrays the value is unboxed, so a null value throws IllegalArgumentException.
   */
  public void setObjectAt(Object array, int index, Object val) {
    Array.set(array, index, val);
  } 
}
