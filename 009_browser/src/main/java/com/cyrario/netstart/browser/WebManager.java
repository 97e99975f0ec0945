/*
 * Keeps the ids of client-area tabs that show web pages, so that a page load reuses a browser tab
 * instead of always opening a new one. createEmptyPage adds an id when it opens a tab, and
 * componentRemoved drops it when ClientAreaManager reports the tab removed.
 */
package com.cyrario.netstart.browser;

import java.awt.Component;
import java.util.Vector;

public class WebManager implements IComponentListener {

    private static final WebManager instance_ = new WebManager();
    private Vector clientIds_;

    public static WebManager instance() {
        return instance_;
    }

    private WebManager() {
        clientIds_ = new Vector();
    }

    private void addComponent(int id) {
        clientIds_.add(new Integer(id));
    }

    /**
     * With no web tabs, a new one is opened. Otherwise the selected tab is reused if it is a web
     * tab; if not, the most recently added web tab is selected. The chosen tab is retitled
     * untitled for url.
     */
    public int getActiveWebComponent(String url) {
        int size = clientIds_.size();
        if (size == 0) {
            return createEmptyPage(url);
        }

        ClientAreaManager manager = ClientAreaManager.instance();
        int selectedClientId = manager.getSelectedComponentId();
        if (selectedClientId < 0 && clientIds_.size() == 0) {
            return createEmptyPage(url);
        } else if (clientIds_.indexOf(new Integer(selectedClientId)) >= 0) {
            manager.setTitle(selectedClientId, "untitled", null, url);
            return selectedClientId;
        } else {
            /* Get the last browser screen. */
            int id = ((Integer) clientIds_.get(size - 1)).intValue();
            manager.selectComponent(id);
            manager.setTitle(id, "untitled", null, url);
            return id;
        }
    }

    private int createEmptyPage(String url) {
        ClientAreaManager manager = ClientAreaManager.instance();
        int clientId = manager.startLoading("untitled", null, url, this);
        addComponent(clientId);
        return clientId;
    }

    @Override
    public void componentRemoved(int id, Component component) {
        int index = clientIds_.indexOf(new Integer(id));
        if (index < 0)
            return;

        clientIds_.remove(index);
    }
}
