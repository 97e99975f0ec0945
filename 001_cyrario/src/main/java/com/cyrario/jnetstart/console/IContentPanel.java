package com.cyrario.jnetstart.console;

import javax.swing.JComponent;

/**
 * Console creates these by reflection, so implementations need a public no-argument constructor.
 */
public interface IContentPanel {

    /**
     * @return component to put in content area
     */
    public JComponent build();

    /**
     * Used to initially fill data and add listeners. This method will be 
     * called after putting result component build() into tree
     */
    public void init();

    /**
     * Used to set focus in content area
     */
    public void setFocus();
}
