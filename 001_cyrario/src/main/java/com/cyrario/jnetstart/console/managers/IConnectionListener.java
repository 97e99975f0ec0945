/*
 * Callbacks that ConnectionManager invokes after a connection opens or closes.
 */
package com.cyrario.jnetstart.console.managers;

public interface IConnectionListener
{
public void connected();
public void disconnect();
}
