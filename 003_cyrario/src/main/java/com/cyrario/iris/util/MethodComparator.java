/*
 * Orders reflected Methods by name, then by parameter count with fewer first, then by the names of
 * their parameter types in order; declaring class and return type are not compared.
 */
package com.cyrario.iris.util;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Method comparator
 *
 */
public class MethodComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
		if(o1 instanceof Method && o2 instanceof Method){
			Method method1=(Method) o1;
			Method method2=(Method) o2;
			int r=method1.getName().compareTo(method2.getName());
			if(r!=0 ){
			  return r;
			}else{
			  Class[] class1=method1.getParameterTypes();
			  Class[] class2=method2.getParameterTypes();
			  if(class1.length<class2.length){
				  return -1;
			  }else if(class1.length>class2.length){
				  return 1;
			  }else{
				  for(int i=0;i<class1.length;i++){
					  r=class1[i].getName().compareTo(class2[i].getName());
					  if(r!=0){
					     return r;
					  }
				  }
				  return 0;

			  }
			}
		}else{
		    // Any pair that is not two Methods compares as equal.
		    return 0;
		}
	}

    @Override
    public boolean equals(Object obj){
        // Equality stays Object identity.
        return super.equals(obj);
    }

}
