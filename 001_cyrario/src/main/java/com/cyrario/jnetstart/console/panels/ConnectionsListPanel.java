/*
 * Lists client connections on the server one page of 16 at a time, through a server-side browser
 * object. Search asks the "admin"/"connection_browser" factory for a browser for the typed user.
 * It first removes any previous browser, then loads the first page and enables
 * First/Previous/Next/Last. Each paging action replaces the table model's array with the page the
 * browser returns. Disconnect closes the one selected connection on the server and deletes that
 * row locally. Every server failure disconnects the whole session through ConnectionManager.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IClientConnection;
import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser;
import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowserFactory;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.interfaces.ISessionCommand;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ConnectionsListPanel implements IContentPanel {

  /**
   * Every page request, whether first, next, previous or last, asks the browser for this many
   * rows.
   */
  private static final int PAGE_SIZE = 16;

  ////////////////////////////////////////////////////////////////
  // These are the member variables for the UI elements.

  private JTextField searchUser_;

  /**
   * The table, model, actions and browser are shared by the inner classes. They are created by
   * build(), except browser_, which stays null until the first successful search.
   */
  private JTable connTable_;

  private ConnectionsTableModel tableModel_;

  private FirstAction firstAction_;

  private PreviousAction previousAction_;

  private NextAction nextAction_;

  private LastAction lastAction_;

  private DisconnectAction disconnectAction_;

  /**
   * browser_ keeps the paging position on the server, so Next and Previous move relative to the
   * last page it returned.
   */
  private IClientConnectionsBrowser browser_;

  public JComponent build() {
    JPanel content = new JPanel(SwingLayout.createVerticalBorderLayout());
    content.add(buildContentSection(), BorderLayout.CENTER);
    content.add(buildButtonSection(), BorderLayout.SOUTH);
    return content;
  }

  public void init() {

  }

  public void setFocus() {
    searchUser_.requestFocusInWindow();
  }

  ////////////////////////////////////////////////////////////////
  // These are the member methods

  private JComponent buildContentSection() {
    connTable_ = buildConnectionsTable();

    JScrollPane sp = new JScrollPane();
    sp.setViewportView(connTable_);

    JPanel cp = new JPanel(SwingLayout.createVerticalBorderLayout());
    cp.setBorder(SwingLayout.createTitledBorder("Client Connections"));
    cp.add(buildSearchPanel(), BorderLayout.NORTH);
    cp.add(sp, BorderLayout.CENTER);

    return cp;
  }

  private JTable buildConnectionsTable() {
    tableModel_ = new ConnectionsTableModel();

    JTable table = new JTable(tableModel_);
    // The table is read-only. Cell selection is turned off and row selection left on, so clicks
    // select whole rows, which Disconnect and removeSelected depend on.
    table.setCellEditor(null);
    table.setShowGrid(false);
    table.setCellSelectionEnabled(false);
    table.setRowSelectionAllowed(true);

    ListSelectionModel sm = table.getSelectionModel();
    // The listener keeps Disconnect enabled only while exactly one row is selected. This
    // guarantees that getSelectedRows()[0] exists when DisconnectAction and removeSelected run.
    sm.addListSelectionListener(new TableSelectionListener());

    return table;
  }

  private JComponent buildSearchPanel() {
    JPanel panel = new JPanel(SwingLayout.createHorizontalBorderLayout());
    panel.add(new JLabel("Search:"), BorderLayout.WEST);
    searchUser_ = new JTextField(10);
    panel.add(searchUser_, BorderLayout.CENTER);
    JButton searchButton = new JButton(new SearchAction());
    searchButton.setMargin(SwingLayout.SIDE_INSETS); // this will make the button smaller
    panel.add(searchButton, BorderLayout.EAST);

    JPanel leftAlign = new JPanel(new BorderLayout());
    leftAlign.add(panel, BorderLayout.WEST);
    // Putting the search row WEST inside an outer BorderLayout keeps it at its preferred width,
    // aligned left.
    return leftAlign;
  }

  private JComponent buildButtonSection() {
    Box buttonBox = Box.createHorizontalBox();
    // Disconnect sits on the left and the glue pushes the four paging buttons to the right edge.
    // All five actions start disabled.
    disconnectAction_ = new DisconnectAction();
    buttonBox.add(new JButton(disconnectAction_));
    buttonBox.add(Box.createHorizontalGlue());
    firstAction_ = new FirstAction();
    buttonBox.add(new JButton(firstAction_));
    buttonBox.add(SwingLayout.createHorizontalStrut());
    previousAction_ = new PreviousAction();
    buttonBox.add(new JButton(previousAction_));
    buttonBox.add(SwingLayout.createHorizontalStrut());
    nextAction_ = new NextAction();
    buttonBox.add(new JButton(nextAction_));
    buttonBox.add(SwingLayout.createHorizontalStrut());
    lastAction_ = new LastAction();
    buttonBox.add(new JButton(lastAction_));

    return buttonBox;
  }

  /**
   * Shared by Search and First. It throws IOException to the caller, so each caller decides how to
   * report the failure and whether to disconnect.
   */
  private void loadFirst() throws IOException {
    Console console = Console.getInstance();

    IClientConnection[] connections = browser_.getFirst(PAGE_SIZE);
    tableModel_.setConnections(connections);
    console.success("Data loaded");
  }

  private IClientConnection getSelectedConnection() {
    int row = connTable_.getSelectedRows()[0];
    return ((ConnectionsTableModel) connTable_.getModel()).getConnection(row);
  }

  ////////////////////////////////////////////////////////////////
  // These are the inner classes

  private class TableSelectionListener implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent e) {
      // valueChanged fires on every selection change, including clearing. Selecting zero rows or
      // two or more rows disables Disconnect.
      boolean single = connTable_.getSelectedRows().length == 1;
      disconnectAction_.setEnabled(single);
    }
  }

  private class DisconnectAction extends AbstractAction {

    public DisconnectAction() {
      super("Disconnect");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Console console = Console.getInstance();

      int option = JOptionPane.showConfirmDialog(console.getMainWindow(), "Close the connection?", "Close Connection", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (option == JOptionPane.YES_OPTION) {
        try {
          // The row index within the current page is what is sent to browser_.remove(). The local
          // row is deleted only when the server returns true, so the table and server stay in
          // step.
          int row = connTable_.getSelectedRows()[0];

          if (browser_.remove(row)) tableModel_.removeSelected();
          else console.error("Unable to close connection");
        } catch (IOException ex) {
          connManager.disconnect();
          console.error("Communication error");
        } catch (Throwable t) {
          connManager.disconnect();
          console.error("Unexpected error");
        }
      }
    }
  }

  /**
   * Next, Previous and Last differ only in which browser method they call. Each replaces the whole
   * page in the model, and any exception disconnects the session.
   */
  private class NextAction extends AbstractAction {

    public NextAction() {
      super("Next");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Console console = Console.getInstance();

      try {
        IClientConnection[] connections = browser_.getNext(PAGE_SIZE);
        tableModel_.setConnections(connections);
        console.success("Data loaded");
      } catch (IOException ex) {
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }

  private class PreviousAction extends AbstractAction {

    public PreviousAction() {
      super("Previous");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Console console = Console.getInstance();

      try {
        IClientConnection[] connections = browser_.getPrevious(PAGE_SIZE);
        tableModel_.setConnections(connections);
        console.success("Data loaded");
      } catch (IOException ex) {
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }

  private class LastAction extends AbstractAction {

    public LastAction() {
      super("Last");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Console console = Console.getInstance();

      try {
        IClientConnection[] connections = browser_.getLast(PAGE_SIZE);
        tableModel_.setConnections(connections);
        console.success("Data loaded");
      } catch (IOException ex) {
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }

  private class FirstAction extends AbstractAction {

    public FirstAction() {
      super("First");
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      Console console = Console.getInstance();

      try {
        // First reuses loadFirst(), so it reloads the page from the start of the current browser's
        // results without creating a new browser.
        loadFirst();
      } catch (IOException ex) {
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }

  private class SearchAction extends AbstractAction {

    public SearchAction() {
      super("Search");
    }

    public void actionPerformed(ActionEvent e) {
      ConnectionManager connManager = ConnectionManager.getInstance();
      ServerContext sctx = connManager.getServerContext();
      Console console = Console.getInstance();

      try {
        // An earlier browser is removed on the server through its ISessionCommand interface before
        // a new one replaces it. On the first search browser_ is null and this is skipped.
        if (browser_ != null) ((ISessionCommand) browser_).remove();
        String user = searchUser_.getText();
        // An empty search box is passed to the factory as null rather than as an empty string.
        if (user != null && user.length() == 0) user = null;

        IClientConnectionsBrowserFactory browserFactory = (IClientConnectionsBrowserFactory) sctx.getFactoryProxy("admin", "connection_browser");
        browser_ = browserFactory.getClientConnectionsBrowser(user);

        // The paging buttons are enabled only after the first page loads. If the factory or
        // loadFirst() throws, they keep their previous state and the session is disconnected.
        loadFirst();
        firstAction_.setEnabled(true);
        previousAction_.setEnabled(true);
        nextAction_.setEnabled(true);
        lastAction_.setEnabled(true);
      } catch (IOException ex) {
        connManager.disconnect();
        console.error("Communication error");
      } catch (Throwable t) {
        connManager.disconnect();
        console.error("Unexpected error");
      }
    }
  }

  private class ConnectionsTableModel extends AbstractTableModel {

    /**
     * Column order here must match the case numbers in getValueAt: 0 user, 1 address, 2 timestamp.
     */
    private final String[] columns = {"User", "Address", "Timestamp"};

    private IClientConnection[] connections_;
    /**
     * A SimpleDateFormat instance is kept per model and is used only from getValueAt.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ConnectionsTableModel() {
      // Starting with an empty array rather than null lets getRowCount() return 0 before any
      // search.
      connections_ = new IClientConnection[0];
    }

    public String getColumnName(int index) {
      return columns[index];
    }

    public boolean isCellEditable(int row, int col) {
      return false;
    }

    public int getRowCount() {
      return connections_.length;
    }

    public int getColumnCount() {
      return columns.length;
    }

    public Object getValueAt(int row, int col) {
      IClientConnection conn = connections_[row];
      switch (col) {
        case 0: return conn.getUser();
        case 1: return conn.getAddress();
        case 2:
          long id = conn.getID();
          // the connection id holds the creation time in milliseconds, multiplied by 1024
          long ts = id / 1024;
          Date d = new Date(ts);

          return sdf.format(d);

        default: return null;
      }
    }

    public IClientConnection getConnection(int row) {
      return connections_[row];
    }

    public void setConnections(IClientConnection[] connections) {
      // The array is stored as given, so the model shows exactly the page last returned by the
      // browser.
      connections_ = connections;
      fireTableDataChanged();
    }

    public void removeSelected() {
      // Example: with 5 connections and row 2 selected, updConns has length 4. The first copy
      // takes rows 0–1, and the second copies 4 − 2 = 2 rows from index 3 into index 2.
      int row = connTable_.getSelectedRows()[0];
      IClientConnection[] updConns = new IClientConnection[connections_.length - 1];
      System.arraycopy(connections_, 0, updConns, 0, row);
      System.arraycopy(connections_, row + 1, updConns, row, updConns.length - row);
      connections_ = updConns;
      // Only the one deleted row is reported, so the table removes that row without reloading the
      // whole page.
      fireTableRowsDeleted(row, row);
    }
  }
}
