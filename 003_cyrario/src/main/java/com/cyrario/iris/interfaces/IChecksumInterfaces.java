/*
 * Declares lookup of parallel arrays of interface names and checksums.
 */
package com.cyrario.iris.interfaces;

public interface IChecksumInterfaces {
	public String[] getInterfaces();
	public int[] getChecksums();
}
