package com.cyrario.netstart.browser;

/*
 * A class implementing this interface declares which methods can be 
 * called in response to a client area being added / removed
 * and or the clients area selection changing
 * 
 */
public interface IClientAreaListener {
    /**
     * No arguments are passed, so a listener only learns that something changed.
     */
    public void componentAdded();
    public void componentRemoved();
    public void selectionChanged();
}
