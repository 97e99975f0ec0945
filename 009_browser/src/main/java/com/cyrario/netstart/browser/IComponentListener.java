package com.cyrario.netstart.browser;

import java.awt.Component;

/*
 * A class implementing this interface declares which methods can be 
 * called in response to a component being removed
 * 
 */
public interface IComponentListener {
    /**
     * Both the removed component and its index are passed to the listener.
     */
    public void componentRemoved(int index, Component component); 
}
