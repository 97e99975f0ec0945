/*
 * Ties the hosted applets launched by SwingLauncher to their client-area tabs. Three vectors hold,
 * at the same index, the loader, the tab id from ClientAreaManager and the ApplicationDescriptor
 * of one launch. startLoading appends to all three together, and componentRemoved removes from all
 * three together, so their indexes stay aligned.
 */
package com.cyrario.netstart.browser;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JApplet;

public class SwingManager implements IComponentListener {

    private static final SwingManager instance_ = new SwingManager();
    private Vector loaderIds_;
    private Vector clientIds_;
    private Vector applications_;

    public static SwingManager instance() {
        return instance_;
    }

    private SwingManager() {
        loaderIds_ = new Vector();
        clientIds_ = new Vector();
        applications_ = new Vector();
    }

    /**
     * Opens a loading tab titled with the application name and a host - application tooltip, and
     * registers this manager to hear when that tab is removed.
     */
    public synchronized void startLoading(Object loader, ApplicationDescriptor app) {
        loaderIds_.add(loader);
        applications_.add(app);
        String url = app.getURL();
        String titleHint = app.getApplication();
        String toolTip = createTooltip(app);
        ClientAreaManager manager = ClientAreaManager.instance();
        int clientId = manager.startLoading(titleHint, toolTip, url, this);
        clientIds_.add(new Integer(clientId));
    }

    /**
     * Replaces the loading tab's content with the applet once the applet has started.
     */
    public synchronized void setApplet(Object loader, JApplet applet) {
        int index = loaderIds_.indexOf(loader);
        if (index < 0) {
            /* Loading was cancelled. */
            return;
        }

        Integer clientId = (Integer) clientIds_.get(index);
        ClientAreaManager manager = ClientAreaManager.instance();
        manager.setComponent(clientId.intValue(), applet);
    }

    public synchronized void setLoadingError(Object loader, String error) {
        int index = loaderIds_.indexOf(loader);
        if (index < 0) {
            /* Loading was cancelled. */
            return;
        }

        Integer clientId = (Integer) clientIds_.get(index);
        ClientAreaManager manager = ClientAreaManager.instance();
        manager.setLoadingError(clientId.intValue(), error);
    }

    @Override
    public synchronized void componentRemoved(int id, Component component) {
        // Only tabs opened here are handled. The applet is stopped and then destroyed before its
        // remote loader, and the entry at one index is removed from all three vectors.
        int index = clientIds_.indexOf(new Integer(id));
        if (index < 0)
            return;

        if (component instanceof JApplet) {
            JApplet applet = (JApplet) component;
            applet.stop();
            applet.destroy();
        }
        ApplicationDescriptor d = (ApplicationDescriptor) applications_.get(index);
        d.getLoader().destroy();
        loaderIds_.remove(index);
        clientIds_.remove(index);
        applications_.remove(index);
    }

    private String createTooltip(ApplicationDescriptor app) {
        return app.getHostname() + " - " + app.getApplication();
    }
}
