/*
 * Keeps one shared client area panel. It shows a single component directly or, once a second one
 * is added with tabs enabled, all of them in a tabbed pane. Three parallel Vectors (ids,
 * descriptors, components) share one index, and selectedAppletIdx_ points into them. A caller gets
 * an id from startLoading, which shows a loading placeholder, then replaces it by that id with
 * setComponent or setLoadingError and may retitle it with setTitle. remove closes the selected
 * entry and returns to a single view when one remains. Additions, removals and selection changes
 * are reported to the registered IClientAreaListeners.
 */
package com.cyrario.netstart.browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLEditorKit;

public class ClientAreaManager {

  /**
   * Created eagerly; the constructor is private, so instance() is the only way to reach it.
   */
  private final static ClientAreaManager instance_ = new ClientAreaManager();
  private JPanel applArea_;
  private JTabbedPane tabbedPane_;
  /**
   * Entry i of componentIds_, descriptors_ and components_ belongs to the same component, so every
   * add and remove must touch all three at the same index.
   */
  private Vector componentIds_;
  private Vector components_;
  /**
   * Source of new ids; it only increases, so an id from a removed component is not handed out
   * again and later lookups with it simply find nothing.
   */
  private int componentSequence_;
  /**
   * -1 means nothing is selected; in single view it is set directly, in tabbed view by the tab
   * pane's change listener.
   */
  private int selectedAppletIdx_;
  private Vector descriptors_;
  private ChangeListener selectListener_;
  /**
   * Preference only: a tabbed pane actually exists while this is true and more than one component
   * is present.
   */
  private boolean showTabs_;
  private Vector listeners_;

  public static ClientAreaManager instance() {
    return instance_;
  }

  private ClientAreaManager() {
    applArea_ = new JPanel(new BorderLayout());
    // Empty list shown while no component has been added; remove puts a fresh one back when the
    // last component goes.
    applArea_.add(new JList(), BorderLayout.CENTER);    // default component

    listeners_ = new Vector();
    componentIds_ = new Vector();
    descriptors_ = new Vector();
    components_ = new Vector();

    selectedAppletIdx_ = -1;
    showTabs_ = true;       // tabs are shown as soon as a second component gets added.
  }

  // application code operations

  public JPanel getApplicationArea() {
    return applArea_;
  }

  public void addListener(IClientAreaListener listener) {
    listeners_.add(listener);
  }

  private void fireComponentAdded() {
    for (int i = 0; i < listeners_.size(); ++i) {
      IClientAreaListener listener = (IClientAreaListener) listeners_.get(i);
      listener.componentAdded();
    }
  }

  private void fireComponentRemoved() {
    for (int i = 0; i < listeners_.size(); ++i) {
      IClientAreaListener listener = (IClientAreaListener) listeners_.get(i);
      listener.componentRemoved();
      // A removal always changes the selection too, since the selected entry is the one removed.
      listener.selectionChanged();
    }
  }

  private void fireComponentSelectionChanged() {
    for (int i = 0; i < listeners_.size(); ++i) {
      IClientAreaListener listener = (IClientAreaListener) listeners_.get(i);
      listener.selectionChanged();
    }
  }

  /**
   * Returns the id that later calls use to replace, retitle or select this component.
   */
  public int startLoading(String title, String description, String url,
                          IComponentListener listener) {
    int compCount = componentIds_.size();

    // first clean up visual elements
    if (compCount == 1 && showTabs_) {
      // Going from one to two components: the existing component moves out of the panel into a new
      // tabbed pane as its first tab before the new one is added as the second.
      Component oldComp = applArea_.getComponent(0); // the only one
      applArea_.removeAll();
      ComponentDescriptor desc = (ComponentDescriptor) descriptors_.get(0);
      String tabTip = desc.description;
      tabbedPane_ = buildTabbedPane();
      tabbedPane_.addTab(desc.title, null, oldComp, tabTip);
      applArea_.add(tabbedPane_, BorderLayout.CENTER);
      applArea_.validate();
    }

    // then add microapplet view which means that the applet is starting up.

    JComponent comp = createLoadingComponent();

    // add internal info

    int currId = componentSequence_++;
    // Entries are appended, so after the increment below the new entry's index is compCount - 1
    // (the first component gets index 0).
    componentIds_.add(new Integer(currId));
    ComponentDescriptor descriptor =
        new ComponentDescriptor(title, description, url, listener);
    descriptors_.add(descriptor);
    components_.add(comp);

    compCount++;
    if (compCount == 1 || !showTabs_)         // single view, no tabs
    {
      applArea_.removeAll();
      comp.setVisible(false);
      applArea_.add(comp, BorderLayout.CENTER);
      comp.setVisible(true);
      applArea_.validate();
      selectedAppletIdx_ = compCount - 1;
    } else {
      tabbedPane_.addTab(title, null, comp, description);
      // Selecting the tab fires the pane's change listener, which sets selectedAppletIdx_ to the
      // new tab.
      tabbedPane_.setSelectedIndex(compCount - 1);
    }

    // The wait cursor belongs to the placeholder, so it disappears when setComponent or
    // setLoadingError swaps in another component.
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    KeyActionManager.instance().registerKeyboardActions(comp);

    fireComponentAdded();

    return currId;
  }

  private JComponent createLoadingComponent() {
    JTextField text = new JTextField("Loading ...");
    text.setHorizontalAlignment(JTextField.CENTER);
    text.setEditable(false);
    text.getCaret().setVisible(false);
    text.setFont(new Font("Arial Bold", Font.PLAIN, 18));

    return text;
  }

  public void setTitle(int componentId, String title, String tooltip, String url) {
    int idx;
    // Lookup with a new Integer works because Vector.indexOf compares with equals, which compares
    // Integer values.
    idx = componentIds_.indexOf(new Integer(componentId));

    if (idx < 0) // not found? connected to application that is already removed
    {
      return;
    }

    ComponentDescriptor descriptor = (ComponentDescriptor) descriptors_.get(idx);
    descriptor.title = title;
    descriptor.description = tooltip;
    descriptor.url = url;

    // In single view tabbedPane_ is null; only the descriptor changes, and showTabbedPane or
    // startLoading reads the title and tooltip from it when tabs are built later.
    if (tabbedPane_ != null)
    {
      tabbedPane_.setTitleAt(idx, title);
      tabbedPane_.setToolTipTextAt(idx, tooltip);
    }
    fireComponentSelectionChanged();
  }

  public void setComponent(int componentId, Component comp) {
    int idx;
    idx = componentIds_.indexOf(new Integer(componentId));

    if (idx < 0) // not found? connected to application that is already removed
    {
      return;
    }

    // set as a part of components array

    components_.setElementAt(comp, idx);

    // replace in GUI
    if (componentIds_.size() == 1 || !showTabs_)         // single view, no tabs
    {
      // In single view a component that is not selected is only stored; it becomes visible when
      // selectApplication or showTabbedPane puts it into the panel.
      if (selectedAppletIdx_ == idx)       // used selected
      {
        applArea_.removeAll();
        comp.setVisible(false);
        applArea_.add(comp, BorderLayout.CENTER);
        comp.setVisible(true);
        applArea_.validate();
      }
    } else {
      tabbedPane_.setComponentAt(idx, comp);
    }

    Component contentPane = null;
    // For a JApplet the keyboard actions are registered on its content pane rather than on the
    // applet itself.
    if (comp instanceof JApplet) {
      contentPane = ((JApplet) comp).getContentPane();
    } else {
      contentPane = comp;
    }
    if (contentPane == null) {
      System.out.println("Content is null");
    }
    // finally register as internal
    if (contentPane instanceof JComponent) {
      KeyActionManager.instance().registerKeyboardActions((JComponent) contentPane);
    }
  }

  public void setLoadingError(int componentId, String errorMsg) {
    int idx;
    idx = componentIds_.indexOf(new Integer(componentId));

    if (idx < 0) // not found? connected to application that is already removed
    {
      return;
    }
    JComponent comp = null;

    JEditorPane epane = new JEditorPane(); // do not show content but error information
    epane.setEditable(false);
    epane.setEditorKit(new HTMLEditorKit());

    StringBuffer buf = new StringBuffer();

    ClassLoader cl = getClass().getClassLoader();
    URL warnImageUrl = cl.getResource("com/sun/java/swing/plaf/windows/icons/Warn.gif");
    // One-row table: the warning icon cell (when found), then the message text placed into the
    // HTML as given.
    buf.append("<table valign=middle padding=5><tr>");
    // the icon is left out where the runtime does not have it
    if (warnImageUrl != null) {
      buf.append("<td><img src=\"" + warnImageUrl.toString() + "\"></td>");
    }
    buf.append("<td>" + errorMsg + "</td>");

    buf.append("</tr></table>");
    epane.setText(buf.toString());

    comp = epane;

    if (componentIds_.size() == 1 || !showTabs_)         // single view, no tabs
    {
      if (selectedAppletIdx_ == idx)       // used selected
      {
        applArea_.removeAll();
        applArea_.add(comp, BorderLayout.CENTER);
        applArea_.validate();
      }
    } else     // added - set in the index
    {
      tabbedPane_.setComponentAt(idx, comp);
    }

    // The error pane replaces the placeholder in components_, so later selection or tab rebuilding
    // shows the error.
    components_.setElementAt(comp, idx);
  }

  public void selectComponent(int componentId) {
    int idx;
    idx = componentIds_.indexOf(new Integer(componentId));

    if (idx < 0) // not found? connected to application that is already removed
    {
      return;
    }

    selectApplication(idx);
  }

  public String getSelectedComponentURL() {
    if (selectedAppletIdx_ < 0) {
      return null;
    }
    ComponentDescriptor descriptor = (ComponentDescriptor) descriptors_.get(selectedAppletIdx_);
    return descriptor.url;
  }

  public int getSelectedComponentId() {
    if (selectedAppletIdx_ < 0) {
      return -1;
    }
    return ((Integer) componentIds_.get(selectedAppletIdx_)).intValue();
  }

  public int getComponentCount() {

    return componentIds_.size();
  }

  public void selectPrevious() {
    int size = componentIds_.size();
    if (size <= 1) {
      return;
    }
    // Steps back with wrap-around: with 3 components and index 0 selected, (0 + 3 - 1) % 3 = 2
    // picks the last one.
    int nextIdxPrev = (selectedAppletIdx_ + size - 1) % size;
    selectApplication(nextIdxPrev);
  }

  public void selectNext() {
    int size = componentIds_.size();
    if (size <= 1) {
      return;
    }
    // Wraps from the last index to 0, e.g. with 3 components index 2 gives (2 + 1) % 3 = 0.
    int nextIdxPrev = (selectedAppletIdx_ + 1) % size;
    selectApplication(nextIdxPrev);
  }

  private void selectApplication(int idx) {
    // a single component is shown without tabs
    if (showTabs_ && componentIds_.size() > 1) {
      // The tab pane's change listener updates selectedAppletIdx_, so it is not set here.
      tabbedPane_.setSelectedIndex(idx);       // shall generate the change
    } else {
      selectedAppletIdx_ = idx;
      applArea_.removeAll();
      Component comp = (Component) components_.get(idx);
      comp.setVisible(false);
      applArea_.add(comp, BorderLayout.CENTER);
      comp.setVisible(true);
      applArea_.revalidate();
    }
    fireComponentSelectionChanged();
  }

  public void showTabbedPane(boolean show) {
    if (show == showTabs_) {
      return;
    }

    showTabs_ = show;
    int compCount = components_.size();

    // With at most one component only the flag changes; startLoading reads it when the next
    // component arrives.
    if (compCount <= 1) {
      return;
    }

    if (showTabs_) {
      int selIdx = selectedAppletIdx_;
      tabbedPane_ = buildTabbedPane();
      for (int i = 0; i < compCount; ++i) {
        Component comp = (Component) components_.get(i);
        ComponentDescriptor desc = (ComponentDescriptor) descriptors_.get(i);
        String tooltip = desc.description;
        tabbedPane_.addTab(desc.title, null, comp, tooltip);
      }
      applArea_.removeAll();
      applArea_.add(tabbedPane_, BorderLayout.CENTER);

      // A freshly built pane selects its first tab, so the earlier selection is restored
      // explicitly.
      tabbedPane_.setSelectedIndex(selIdx);
    } else {
      destroyTabbedPane();
      applArea_.removeAll();
      Component comp = (Component) components_.get(selectedAppletIdx_);
      comp.setVisible(false);
      applArea_.add(comp, BorderLayout.CENTER);
      comp.setVisible(true);
    }
    applArea_.validate();
  }

  public boolean isTabbedPaneVisible() {
    return showTabs_;
  }

  /**
   * Always closes the currently selected component, not one chosen by id.
   */
  public synchronized void remove() {
    // close current applet screen
    int compCount = componentIds_.size();
    if (compCount == 0) {
      return;
    }

    // remove in internal arrays
    int idx = selectedAppletIdx_;   // preserve idx to use

    ComponentDescriptor descriptor = (ComponentDescriptor) descriptors_.get(idx);
    int componentId = ((Integer) componentIds_.get(idx)).intValue();
    Component comp = (Component) components_.get(idx);

    componentIds_.remove(idx);
    descriptors_.remove(idx);
    components_.remove(idx);

    Component compToSelect = null;

    if (compCount == 1 || !showTabs_)         // single view, no tabs
    {
      applArea_.removeAll();
      // remove and set another visible screen from remaining
      if (compCount == 1) {
        selectedAppletIdx_ = -1;
        compToSelect = new JList(); // the default list component
      } else {
        // Keeps the same index unless it fell off the end: with 3 components and index 2 removed,
        // 2 % 2 = 0 wraps to the first; with index 1 removed, 1 % 2 = 1 shows the entry that slid
        // into that slot.
        selectedAppletIdx_ %= (compCount - 1);     // rotate if needed
        compToSelect = (Component) components_.get(selectedAppletIdx_);
      }
      compToSelect.setVisible(false);
      applArea_.add(compToSelect, BorderLayout.CENTER);
      compToSelect.setVisible(true);
      applArea_.validate();
    } else     // added - set in the index
    {
      // Removing the tab may move the pane's selection, which the change listener copies into
      // selectedAppletIdx_.
      tabbedPane_.remove(selectedAppletIdx_);
    }

    IComponentListener listener = descriptor.listener;
    if (listener != null) {
      // The owner is told only after the component is out of the GUI, and receives the last
      // component stored for it, which may be the placeholder or an error pane.
      listener.componentRemoved(componentId, comp);
    }

    compCount--;
    // One component left in tabbed mode: the pane is torn down and the remaining component is
    // shown directly as index 0.
    if (compCount == 1 && showTabs_) {
      destroyTabbedPane();
      compToSelect = (Component) components_.get(0);
      applArea_.removeAll();
      compToSelect.setVisible(false);
      applArea_.add(compToSelect, BorderLayout.CENTER);
      compToSelect.setVisible(true);
      applArea_.validate();
      selectedAppletIdx_ = 0;
    }

    fireComponentRemoved();
  }

  private JTabbedPane buildTabbedPane() {
    // Also stored in the field because the listener below reads tabbedPane_ to get the selected
    // index.
    tabbedPane_ = new JTabbedPane();
    selectListener_ = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        selectedAppletIdx_ = tabbedPane_.getSelectedIndex();
        fireComponentSelectionChanged();
      }
    };
    tabbedPane_.addChangeListener(selectListener_);

    return tabbedPane_;
  }

  private void destroyTabbedPane() {
    // The listener is detached first so that emptying the pane does not reset selectedAppletIdx_
    // through it.
    tabbedPane_.removeChangeListener(selectListener_);
    tabbedPane_.removeAll();
    tabbedPane_ = null;
  }

  /**
   * Mutable per-component metadata; setTitle changes it in place, and tabs are built from it when
   * they are created.
   */
  private static class ComponentDescriptor {
    public String title;
    public String description;
    public String url;

    public IComponentListener listener;

    public ComponentDescriptor(String title_, String description_,
                               String url_, IComponentListener listener_) {
      title = title_;
      description = description_;
      url = url_;

      listener = listener_;
    }
  };
}
