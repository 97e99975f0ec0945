/*
 * Pairs interface names with CRC32ForClass checksums of their public method signatures, working
 * either from names resolved through a class loader or from given Class objects.
 */
package com.cyrario.iris.util;

import com.cyrario.iris.interfaces.IChecksumInterfaces;

public class ChecksumInterfaces implements IChecksumInterfaces {

    public ChecksumInterfaces(String[] interfaces, ClassLoader classLoader) {
        checksums_ = new int[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            try {
                // Passing false loads the class without initializing it. A name that cannot be
                // found gets checksum 0.
                Class intfc = Class.forName(interfaces[i], false, classLoader);
                checksums_[i] = CRC32ForClass.calculate(intfc);
            } catch (ClassNotFoundException e) {
                checksums_[i] = 0;
            }
        }
        interfaceNames_ = interfaces;
    }

    public ChecksumInterfaces(String[] interfaces, Class[] service) {
        // The checksum count follows service, not interfaces, so callers must keep both arrays in
        // the same order. A null entry gets 0.
        checksums_ = new int[service.length];
        for (int i = 0; i < service.length; i++) {
            Class intfc = service[i];
            checksums_[i] = CRC32ForClass.calculate(intfc);
        }
        interfaceNames_ = interfaces;
    }

    public String[] getInterfaces() {
        return interfaceNames_;
    }

    public int[] getChecksums() {
        return checksums_;
    }

    private String[] interfaceNames_;
    private int[] checksums_;

}
