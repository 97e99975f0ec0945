/*
 * Shows a modal dialog in which the user edits, adds, reorders and removes favorites in a private
 * table model. The result goes to FavoritesManager and is saved only when Ok is pressed. The
 * model's list is built from the manager's array when the dialog is constructed. The table's
 * selection listener loads a single selected row into the Address and Name fields. Edits in those
 * fields go back into the model row named by selectedIdx_ when a field loses focus, the selection
 * changes, an entry is added or Ok is pressed. The move actions set selectedIdx_ to -1 before
 * deleting a row so that no such save lands on a shifted index.
 */
package com.cyrario.netstart.browser;

import com.cyrario.netstart.client.SwingLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class FavoritesDialog {

    private static final String FAVORITES_TITLE = "Manage Favorites";
    private JDialog   dialog_;
    private JTable    favsTable_;
    private FavoritesTableModel favsModel_;
    /**
     * Model row whose values are shown in the edit fields, or -1 when zero or several rows are
     * selected; saveSelectedIndex writes to this row, so it must be reset before rows shift.
     */
    private int selectedIdx_;
    
    // edit favorite components  
    private JTextField             url_;
    private JTextField             name_;
    
    // add favorite 
    private JButton                addNew_;
    private JButton                addCurrent_;
    
    // actions
    private JButton first_;
    /**
     * The four move buttons start disabled by their actions, and the selection listener enables
     * them only for a single selected row that can still move that way.
     */
    private JButton up_;
    private JButton down_;
    private JButton last_;
    private JButton remove_;
  
    // ok/cancel
    private JButton ok_;
    private JButton cancel_;
    
    
    public FavoritesDialog() {
        JFrame frame = BrowserFrame.instance().getFrame();
        // Modal with the browser frame as owner, so setVisible in show() blocks until the dialog
        // is disposed.
        dialog_ = new JDialog(frame, FAVORITES_TITLE, true);
        dialog_.setResizable(false);
        dialog_.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        JPanel content = new JPanel();
        content.setBorder(SwingLayout.createEmptyBorder());
        content.setLayout(new GridBagLayout());
        dialog_.setContentPane(content);
        
        GridBagConstraints constraint    = new GridBagConstraints();
        constraint.anchor                = GridBagConstraints.CENTER;
        constraint.insets                = new Insets(0, 0, 5, 5);
        constraint.fill                  = GridBagConstraints.BOTH;
        // RELATIVE then REMAINDER gives a two-column grid: the edit panel beside the add buttons
        // on the first row, and the favorites table beside the action buttons on the second.
        constraint.gridwidth             = GridBagConstraints.RELATIVE;

        // first column                
        content.add(buildEditEntryPanel(), constraint);
        
        // second column
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        content.add(buildAddFavoritePanel(), constraint);
        constraint.gridwidth             = GridBagConstraints.RELATIVE;
        content.add(buildFavoritesPanel(), constraint);
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        content.add(buildButtonsPanel(), constraint);
        
        // Needs ok_, which buildButtonsPanel creates above; Enter in the dialog then triggers
        // OkAction.
        dialog_.getRootPane().setDefaultButton(ok_);
        registerEscapeKey(content);
        
        
        // Runs after every panel exists, and disables and empties the edit fields until the user
        // selects a row.
        setSelectedIndex(-1);
    }
    
    
    public void show() {
        dialog_.pack();
        SwingLayout.centerWindow(BrowserFrame.instance().getFrame(), dialog_);
        dialog_.setVisible(true);
    }
    
    
    private void registerEscapeKey(JComponent component) {
        // map escape to cancel
        InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = component.getActionMap();
        
        String closeKey = "escape_cancel";
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever component in the dialog has focus,
        // including the table and the text fields.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeKey);
        actionMap.put(closeKey, new CancelAction());
    }
    
    
    private JComponent buildEditEntryPanel() {
        // First panel        
        JPanel addressPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint    = new GridBagConstraints();
        constraint.anchor                = GridBagConstraints.NORTHWEST;
        constraint.insets                = new Insets(0, 0, 5, 0);
        
        // One listener serves both fields: leaving either one writes both field values into the
        // selected row, so edits survive clicking elsewhere.
        FocusListener focusListener = new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                saveSelectedIndex();
            }
        };
       
        constraint.gridwidth             = GridBagConstraints.RELATIVE;
        addressPanel.add(new JLabel("Address: "), constraint);

        // Minimum size is pinned to preferred so GridBagLayout cannot shrink the field below its
        // 30-column width when space is short; the name field does the same with 10 columns.
        url_                             = new JTextField(30) {
                                         public Dimension getMinimumSize() {
                                             return getPreferredSize();
                                         }
                                     };
        url_.addFocusListener(focusListener);
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        addressPanel.add(url_, constraint);

        constraint.gridwidth             = GridBagConstraints.RELATIVE;
        addressPanel.add(new JLabel("Name: "), constraint);
        
        name_                            = new JTextField(10) {
                                         public Dimension getMinimumSize() {
                                             return getPreferredSize();
                                         }
                                     };
        name_.addFocusListener(focusListener);
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        addressPanel.add(name_, constraint);
        
        JPanel  panel = new JPanel(new BorderLayout());
        panel.add(addressPanel, BorderLayout.CENTER);

        Border  border = new TitledBorder("Edit Favorite");
        panel.setBorder(border);
        
        return panel;
    }
    
    
    private JComponent buildFavoritesPanel() {
        // The model is built here from FavoritesManager's current list, so the dialog shows the
        // favorites as they are when it is constructed.
        favsModel_ = new FavoritesTableModel();
        favsTable_ = new JTable(favsModel_);
        ListSelectionModel selModel = favsTable_.getSelectionModel();
        // This listener drives the edit fields and enables or disables the move and remove buttons
        // as the selection changes.
        selModel.addListSelectionListener(new FavoriteSelectionListener()); 
        
        return new JScrollPane(favsTable_);
    }
    
    private JComponent buildAddFavoritePanel() {
        // Add New panel        
        JPanel     addNewPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint    = new GridBagConstraints();
        constraint.anchor                = GridBagConstraints.NORTHWEST;
        constraint.insets                = new Insets(0, 0, 5, 0);
        
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        constraint.weightx               = 1.0;
        constraint.fill                  = GridBagConstraints.BOTH;
        addNew_                          = new JButton(new AddNewFavorite());
        addNewPanel.add(addNew_, constraint);
        addCurrent_                      = new JButton(new AddCurrentFavorite());
        addNewPanel.add(addCurrent_, constraint);
        
        JPanel  mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(addNewPanel, BorderLayout.CENTER);
        
        return mainPanel;
    }
    
    
    private JComponent buildButtonsPanel() {
        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint    = new GridBagConstraints();
        constraint.anchor                = GridBagConstraints.NORTHWEST;
        constraint.insets                = new Insets(0, 0, 5, 0);
        // Each component gets its own row, and the vertical struts space the move, remove and
        // Ok/Cancel groups apart.
        constraint.gridwidth             = GridBagConstraints.REMAINDER;
        constraint.weightx               = 1.0;
        constraint.fill                  = GridBagConstraints.BOTH;
        
        first_                           = new JButton(new SetFirstFavorite());
        buttonPanel.add(first_, constraint);
        up_                              = new JButton(new MoveUpFavorite());
        buttonPanel.add(up_, constraint);
        down_                            = new JButton(new MoveDownFavorite());
        buttonPanel.add(down_, constraint);
        last_                            = new JButton(new SetLastFavorite());
        buttonPanel.add(last_, constraint);
        
        buttonPanel.add(Box.createVerticalStrut(5), 
                        constraint);
        remove_                            = new JButton(new RemoveFavorites());
        buttonPanel.add(remove_, constraint);

        buttonPanel.add(Box.createVerticalStrut(10), 
                        constraint);
        
        // ok/cancel buttons
        ok_ = new JButton(new OkAction());
        buttonPanel.add(ok_, constraint);
        cancel_ = new JButton(new CancelAction());
        buttonPanel.add(cancel_, constraint);
        
        JPanel  mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buttonPanel, BorderLayout.NORTH);
        
        return mainPanel;
    }
    
    
    /**
     * Copies both edit fields into the model row at selectedIdx_ and does nothing when it is -1;
     * callers rely on this running before selectedIdx_ changes or rows move.
     */
    private void saveSelectedIndex() {
        if (selectedIdx_ != -1) {
            String name = name_.getText();
            String url  = url_.getText();
            
            favsModel_.updateFavorite(selectedIdx_, name, url);
        }
    }
    
    /**
     * Inserts a new entry at the selected row, pushing that row down, or at the top when nothing
     * is selected; e.g. with row 2 selected the new entry becomes row 2 and the old one row 3.
     */
    private void addNewFavorite(String name, String url) {
        // save selected index (if there is one)
        saveSelectedIndex();
        
        ListSelectionModel listSel = favsTable_.getSelectionModel();
        // taken before clearing the selection, which resets selectedIdx_
        int selected = selectedIdx_;
        listSel.clearSelection();
                
        // add new entry
        int index;
        // With several rows selected, selectedIdx_ was already -1, so the new entry goes to row 0.
        if (selected != -1) {
            index = selected;
        } else {
            index = 0;
        }
        favsModel_.addFavorite(index, name, url);
        
        // select it & place cursor on addy field
        listSel.setSelectionInterval(index, index);
        // The selection set just above has made the listener load and enable the fields, so the
        // address field can take focus for typing.
        url_.requestFocusInWindow();
    }
    
    /**
     * Sets the edit row and syncs the fields: any negative index disables and empties them, and a
     * valid one loads that entry's name and address.
     */
    private void setSelectedIndex(int index) {
        selectedIdx_ = index;
        
        boolean enabled = (selectedIdx_ >= 0);
        name_.setEnabled(enabled);
        url_.setEnabled(enabled);
        
        if (enabled) {
            FavoriteEntry entry = favsModel_.getFavorite(selectedIdx_);
            name_.setText(entry.getName());
            url_.setText(entry.getURL());
        }
        else {
            name_.setText(null);
            url_.setText(null);
        }
    }
    

   
    //
    //  Inner Class
    //
    private class FavoriteSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // ignore if user is still working it
            if (event.getValueIsAdjusting())
                return;
        
            // selectedIdx_ still names the previously selected row here, so this saves its edits
            // before the new selection replaces it.
            saveSelectedIndex();
            
            int selectedIndices[] = favsTable_.getSelectedRows();
            // Exactly one row enables editing and the moves that apply; e.g. with 4 rows and row 0
            // selected, First and Up are disabled while Down and Last are enabled.
            if (selectedIndices.length == 1) {
                // get entry selected
                setSelectedIndex(selectedIndices[0]);
                
                // set up sort buttons
                boolean up = (selectedIdx_ > 0);
                first_.setEnabled(up);
                up_.setEnabled(up);
                
                boolean down = (selectedIdx_ < (favsModel_.getRowCount() -1));
                down_.setEnabled(down);
                last_.setEnabled(down);
            }
            else {
                // No row or several rows turns editing and moves off, since they act on a single
                // selectedIdx_.
                setSelectedIndex(-1);

                first_.setEnabled(false);
                up_.setEnabled(false);
                down_.setEnabled(false);
                last_.setEnabled(false);
            }
            
            // Remove acts on every selected row, so it stays enabled for multi-row selections.
            remove_.setEnabled(selectedIndices.length != 0);
        }
    }
              
    
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super("Cancel");
        }
        
        public void actionPerformed(ActionEvent event) {
            // Only disposes the dialog: it neither hands the table's list to FavoritesManager nor
            // saves it.
            dialog_.dispose();
        }
    }       
    
    
    private class OkAction extends AbstractAction {
        OkAction() {
            super("Ok");
        }
        
        public void actionPerformed(ActionEvent event) {
            // save the current entry
            saveSelectedIndex();
            
            // The model's rows, in their current table order, become the manager's whole list,
            // replacing the array it held.
            FavoriteEntry deltaFavorites[] = favsModel_.getFavorites();
            FavoritesManager favMgr = FavoritesManager.instance();
            favMgr.setFavorites(deltaFavorites);
            
            // save favorites changes
            favMgr.save();
            
            // get rid of dialog
            dialog_.dispose();
        }
    }       
    
    private class RemoveFavorites extends AbstractAction {
        RemoveFavorites() {
            super("Remove");
            setEnabled(false);
        }
        public void actionPerformed(ActionEvent event) {
            // Clearing the selection first lets the listener save edits and reset selectedIdx_ to
            // -1 before any row is deleted.
            int selectedIndices[] = favsTable_.getSelectedRows();
            favsTable_.clearSelection();
            
            // Deleting from the highest index down keeps the lower indices valid; e.g. with rows 1
            // and 3 selected, row 3 is removed and then row 1.
            for (int i = selectedIndices.length-1 ; i >= 0 ; i--) 
                favsModel_.removeFavorite(selectedIndices[i]);
       }
    }       
    
    private class SetLastFavorite extends AbstractAction {
        SetLastFavorite() {
            super("Last");
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent event) {
            // remove 
            int index = selectedIdx_;
            // Resetting first means selection events fired by the removal below save nothing to a
            // shifted index; text in the fields is dropped here, so edits must already have been
            // saved, as the fields' focus-lost listener does.
            setSelectedIndex(-1);
            FavoriteEntry entry = favsModel_.removeFavorite(index);
            
            // add back at end
            index = favsModel_.getRowCount();
            // After the removal the row count is one less, so inserting at it appends; e.g. 5 rows
            // with row 1 selected: row 1 is removed, 4 rows are left, and the entry is reinserted
            // at index 4, the new last row.
            favsModel_.addFavorite(index, entry.getName(), entry.getURL());
            
            // select entry
            ListSelectionModel listSel = favsTable_.getSelectionModel();
            listSel.setSelectionInterval(index, index);
        }
    }    
    
    private class MoveDownFavorite extends AbstractAction {
        MoveDownFavorite() {
            super("Down");
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent event) {
            // remove 
            int index = selectedIdx_;
            setSelectedIndex(-1);
            // Down is enabled only above the last row, so the incremented index is at most the
            // reduced row count; e.g. 5 rows with row 2 selected: the row is removed, then
            // reinserted at 3.
            FavoriteEntry entry = favsModel_.removeFavorite(index);
            
            // add back at new location
            favsModel_.addFavorite(++index, entry.getName(), entry.getURL());
            
            // select entry
            ListSelectionModel listSel = favsTable_.getSelectionModel();
            listSel.setSelectionInterval(index, index);
        }
    }
    
    private class MoveUpFavorite extends AbstractAction {
        MoveUpFavorite() {
            super("Up");
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent event) {
            // remove 
            int    index = selectedIdx_;
            setSelectedIndex(-1);
            // Up is enabled only for rows above 0, so the decremented index is never negative;
            // e.g. row 3 is removed and reinserted at 2.
            FavoriteEntry entry = favsModel_.removeFavorite(index);
            
            // add back at new location
            favsModel_.addFavorite(--index, entry.getName(), entry.getURL());
            
            // select entry
            ListSelectionModel listSel = favsTable_.getSelectionModel();
            listSel.setSelectionInterval(index, index);
        }
    }
    
    private class SetFirstFavorite extends AbstractAction {
        SetFirstFavorite() {
            super("First");
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent event) {
            // remove 
            int    index = selectedIdx_;
            setSelectedIndex(-1);
            FavoriteEntry entry = favsModel_.removeFavorite(index);
            
            // add back at beginning
            index = 0;
            // Index 0 is always a valid insertion point, even when the removal left the list
            // empty.
            favsModel_.addFavorite(index, entry.getName(), entry.getURL());
            
            // select entry
            ListSelectionModel listSel = favsTable_.getSelectionModel();
            listSel.setSelectionInterval(index, index);
        }
    }
    
    private class AddCurrentFavorite extends AbstractAction {
        AddCurrentFavorite() {
            super("Add Current");
        }
        
        public void actionPerformed(ActionEvent event) {
            String url = BrowserFrame.instance().getLocationAddress();
            addNewFavorite("untitled", url);
        }
    }
    
    private class AddNewFavorite extends AbstractAction {
        AddNewFavorite() {
            super("Add New");
       }
        
        public void actionPerformed(ActionEvent event) {
           // Uses an empty address and a placeholder name; addNewFavorite then focuses the address
           // field for typing.
           addNewFavorite("untitled", "");
        }
    }
    
   
    //
    // Data Class
    //
    private class FavoritesTableModel extends AbstractTableModel {
        /**
         * The model's own list of FavoriteEntry objects, built from the manager's array; row i of
         * the table is element i.
         */
        private Vector  favs_;
    
        public FavoritesTableModel () {
            // preload the favorites
            FavoriteEntry entries[] = FavoritesManager.instance().getFavorites();
            // A null array from FavoritesManager, as when loading failed, gives an empty list; in
            // either case the list grows 5 slots at a time.
            if (entries != null) {
                favs_ = new Vector(entries.length, 5);
                for (int i = 0 ; i < entries.length ; i++ )
                    favs_.add(entries[i]);
            }
            else
                favs_ = new Vector(5, 5);
        }
    
       /**
        * @see javax.swing.table.TableModel#getRowCount()
        */
       public int getRowCount() {
           return favs_.size();
       }
    
       /**
        * @see javax.swing.table.TableModel#getColumnCount()
        */
       public int getColumnCount() { 
           return 2;  // two columns, location and name
       }
    
       /**
        * @see javax.swing.table.TableModel#getValueAt(int, int)
        */
       public Object getValueAt(int row, int column) { 
           FavoriteEntry entry = (FavoriteEntry) favs_.get(row); 
           switch(column) {
               // Column 0 is the address and column 1 the name, matching getColumnName; any other
               // column yields null.
               case 0: return entry.getURL();
               case 1: return entry.getName();
           }
           
           return null;
       }
       
       public String getColumnName(int column) {
           switch(column) {
           case 0: return "Location";
           case 1: return "Name";
       }
       
           return null;
       }
       
       public FavoriteEntry getFavorite(int index) {
           return (FavoriteEntry) favs_.get(index);
       }
       
       public FavoriteEntry[] getFavorites() {
           return (FavoriteEntry[]) favs_.toArray(
                                        new FavoriteEntry[0]);
       }
       
       /**
        * Creates a fresh entry from the strings, inserts it and shifts later rows down, then
        * notifies the table so it repaints and adjusts its selection.
        */
       public void addFavorite(int index, String name, String url) {
           FavoriteEntry entry = new FavoriteEntry(name, url);
           favs_.insertElementAt(entry, index);
           fireTableRowsInserted(index, index);
       }
       
       /**
        * Changes the stored entry in place and fires an update for its row so the table shows the
        * new values.
        */
       public void updateFavorite(int index, String name, String url) {
           FavoriteEntry entry = (FavoriteEntry) favs_.get(index);
           entry.setName(name);
           entry.setURL(url);
           
           fireTableRowsUpdated(index, index);
       }
       
       /**
        * Returns the removed entry so the move actions can reinsert its name and address
        * elsewhere.
        */
       public FavoriteEntry removeFavorite(int index) {
           FavoriteEntry entry = (FavoriteEntry) favs_.remove(index);
           fireTableRowsDeleted(index, index);
           return entry;
       }
    }
  
}
