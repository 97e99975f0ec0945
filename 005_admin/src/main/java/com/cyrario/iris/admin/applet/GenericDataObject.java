package com.cyrario.iris.admin.applet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Proxy handler that stores values passed to set(name, value) and returns
 * them from the matching getXxx() methods.
 */
class GenericDataObject implements InvocationHandler {

  private HashMap propertyMap_ = new HashMap();
  
  GenericDataObject() {
  }

  /*
   * (non-Javadoc)
   * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String methodName = method.getName();
    
    if (methodName.equals("set")) {
      // A later set with the same name replaces the earlier value.
      propertyMap_.put(args[0], args[1]);
      return null;
    }
    
    if (methodName.startsWith("get")) {
      if (methodName.length() > 3) {
        // "getUserName" looks up key "userName"; only the fourth character is lower-cased. A
        // method named just "get" returns null.
        String fieldName = methodName.substring(3,4).toLowerCase()+methodName.substring(4);
        Object value = propertyMap_.get(fieldName);
        // A primitive getter whose value was never set gives the type's default, e.g. 0 or false.
        if (value == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
          value = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.getReturnType(), 1), 0);
        }
        return value;
      }
    }
    
    // equals and hashCode answer for the proxy itself.
    if (methodName.equals("equals") && method.getDeclaringClass() == Object.class) {
      return Boolean.valueOf(proxy == args[0]);
    }
    if (methodName.equals("hashCode") && method.getDeclaringClass() == Object.class) {
      return Integer.valueOf(System.identityHashCode(proxy));
    }
    
    // Any other method returns null.
    return null;
  }
  
  
}
