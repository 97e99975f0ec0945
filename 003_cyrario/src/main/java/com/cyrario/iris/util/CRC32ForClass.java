package com.cyrario.iris.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Class for calculating CRC, based on Java CRC32 for the given class.
 * It is made by sorting class methods and updating CRC32 with
 * method names, return and parameter types.
 */
public class CRC32ForClass {

    /**
     * Calculate CRC32 for class.
     * @param className class name
     * @return CRC (int)
     * @throws ClassNotFoundException if class cannot be found
     */
    public static int calculate (String className)
        throws ClassNotFoundException
    {
        Class c = Class.forName(className);
        return calculate(c);
    }

    /**
     * Calculate CRC32 for class.
     * @param c java class
     * @return CRC (int)
     */
    public static int calculate(Class c) {
        // A null class gives 0, the same value ChecksumInterfaces stores for a class it cannot
        // load.
        if (c == null) {
            return 0;
        }
        CRC32 crc = new CRC32();
        updateClass(crc, c, new HashSet());
        // getValue holds an unsigned 32-bit value in a long; the cast keeps all 32 bits, so the
        // result may be negative.
        return((int)crc.getValue());
    }

    private static void updateClass(CRC32 crc, Class c, Set alreadyComputed) {
        // Primitives and String contribute only their name, not their methods.
        if (c.isPrimitive() || c == String.class ) {
            updateString(crc, c.getName());
        } else if (c.isArray()){
            updateString(crc, "[");
            updateClass(crc, c.getComponentType(), alreadyComputed);
        } else {
            // Already visited classes contribute only their name, which stops recursion on cycles
            if(alreadyComputed.contains(c)) {
                updateString(crc, c.getName() );
                return;
            }
            // Marked before its methods are walked, so a method that returns or takes c itself
            // adds only the name.
            alreadyComputed.add(c);

            Method[] methods = c.getMethods();
            // Sorting gives a fixed method order, so the same interface always yields the same
            // CRC.
            Arrays.sort(methods, methodComparator__);
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                String methodName = method.getName();
                updateString(crc, methodName);
                updateClass(crc, method.getReturnType(), alreadyComputed);
                Class[] paramTypes = method.getParameterTypes();
                for (int j = 0; j < paramTypes.length; j++) {
                    updateClass(crc, paramTypes[j], alreadyComputed);
                }
            }
        }
    }

    private static void updateString(CRC32 crc, String toUpdate) {
        int length = toUpdate.length();
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low 8 bits of each char, so characters that differ only
            // above 0xFF hash alike.
            crc.update((byte)toUpdate.charAt(i));
        }
    }

    private static MethodComparator methodComparator__ = new MethodComparator();

}
