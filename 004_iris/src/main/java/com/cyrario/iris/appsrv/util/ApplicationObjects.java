/*
 * Holds the command and factory name arrays and the checksum interface objects given to the
 * constructor, and returns them unchanged. The arrays are stored and returned by reference, so
 * every caller shares the same arrays.
 */
package com.cyrario.iris.appsrv.util;

import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.system.interfaces.IApplicationObjects;

public class ApplicationObjects implements IApplicationObjects
{
	private String[] 				commands_;
	private String[] 				factories_;
	private IChecksumInterfaces		clientInterfaces_;
	private IChecksumInterfaces[]	dynamicCommands_;

	public ApplicationObjects( String[] cmds, String[] facts, IChecksumInterfaces cif, IChecksumInterfaces[] dcmds )
	{
		commands_ = cmds;
		factories_ = facts;
		clientInterfaces_ = cif;
		dynamicCommands_ = dcmds;
	}

	public String[] getCommands()
	{
		return commands_;
	}

	public String[] getFactories()
	{
		return factories_;
	}

	public IChecksumInterfaces getClientInterfaces()
	{
		return clientInterfaces_;
	}

	public IChecksumInterfaces[] getDynamicCommands()
	{
		return dynamicCommands_;
	}
}
