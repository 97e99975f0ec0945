/*
 * Swing panel that shows one user's role grants for the selected application. In edit mode, it
 * also lets roles be moved between the application's role list and the user's grant list and then
 * saved. build must run before init, because init fills fields that build creates: it shows the
 * user name, loads the application names, then loads roles and grants for the selected
 * application. The roles live in three sorted arrays that the grant and revoke actions rebuild
 * from one another, and only Save sends grants to the server. Every server call that fails
 * disconnects the shared connection and reports the error on the console.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IRoles;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.system.interfaces.IAdminCommand;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserGrantsPanel implements IContentPanel {

    private String userName_;
    private JTextField userNameField_;
    private JComboBox  applList_;
    private JList      applRolesList_;
    private JList      userGrantsList_;
    /**
     * Every role of the selected application, sorted; the set that both diffArrays calls in the
     * grant and revoke actions take as their first argument.
     */
    private Object[]   applicationRoles_;
    /**
     * Roles of the application not in grantedRoles_, shown in the left list.
     */
    private Object[]   notGrantedRoles_;
    /**
     * Roles granted to the user, kept sorted because diffArrays binary-searches its second
     * argument; Save sends exactly this array.
     */
    private Object[]   grantedRoles_;
    private JButton    grantButton_;
    private JButton    revokeButton_;
    private Action     grantAction_;
    private Action     revokeAction_;
    /**
     * True for the no-argument constructor: no transfer buttons, no Save button, no list
     * listeners, and grants are fetched without a user name.
     */
    private boolean    readonly_;

    /**
     * Read-only view for the user that the connection manager reports.
     */
    public UserGrantsPanel() {
        userName_ = ConnectionManager.getInstance().getUser();
        readonly_ = true;
    }

    /**
     * Editable view for the named user.
     */
    public UserGrantsPanel(String userName) {
        userName_ = userName;
        readonly_ = false;
    }

    public JComponent build() {

        JPanel panel = new JPanel(SwingLayout.createVerticalBorderLayout());

        panel.add(buildContentPanel(), BorderLayout.CENTER);
        panel.add(buildButtonSection(), BorderLayout.SOUTH);

        return panel;
    }

    public void init() {
        userNameField_.setText(userName_);
        // Applications load first because loadRolesAndGrants reads the combo's selected item,
        // which a DefaultComboBoxModel built from a non-empty array sets to its first entry.
        loadApplications();
        loadRolesAndGrants();
    }

    public void setFocus() {
        userNameField_.requestFocusInWindow();
    }

    private JComponent buildContentPanel() {

        JPanel panel = new JPanel(SwingLayout.createVerticalBorderLayout());
        panel.setBorder(SwingLayout.createTitledBorder(readonly_
                ? "View Grants"
                : "Edit Grants"));

        Box box = Box.createHorizontalBox();
        box.add(buildUserSection());
        box.add(Box.createHorizontalStrut(12));
        box.add(buildApplicationSection());

        panel.add(box, BorderLayout.NORTH);
        panel.add(buildGrantsSection(), BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildUserSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.insets = SwingLayout.EAST_INSETS;
        panel.add(new JLabel("User Name:", SwingConstants.LEFT), gbc);

        // Display only; the user is fixed by the constructor.
        userNameField_ = new JTextField();
        userNameField_.setEditable(false);

        gbc.weightx = 1;
        gbc.insets = SwingLayout.EMPTY_INSETS;
        panel.add(userNameField_, gbc);
        return panel;
    }

    private JPanel buildApplicationSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.insets = SwingLayout.EAST_INSETS;
        panel.add(new JLabel("Application:", SwingConstants.LEFT), gbc);

        applList_ = new JComboBox();
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = SwingLayout.EMPTY_INSETS;
        panel.add(applList_, gbc);

        // Each action event from the combo reloads both lists and clears the modified state,
        // replacing any unsaved grant or revoke moves.
        applList_.addActionListener(new ApplicationSelectedListener());
        return panel;
    }

    private JPanel buildGrantsSection() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        Insets insets = new Insets(0, 0, 0, 12);

        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.insets = insets;

        applRolesList_ = new JList();
        // The selection listeners enable grantAction_ and revokeAction_, which
        // buildTransferSection creates only in edit mode, so they are registered only then.
        if(!readonly_) {
            applRolesList_.addListSelectionListener(new RolesSelectedListener());
        }
        panel.add(buildHeaderList("Application Roles:", applRolesList_), gbc);

        // In edit mode the transfer buttons take a middle column, so the grants list ends up at
        // gridx 2; in read-only mode it is at gridx 1.
        if(!readonly_) {
            gbc.weightx = 0;
            gbc.gridx++;
            gbc.insets = insets;
            panel.add(buildTransferSection(), gbc);
        }

        gbc.weightx = 1;
        gbc.gridx++;
        gbc.insets = SwingLayout.EMPTY_INSETS;

        userGrantsList_ = new JList();
        if(!readonly_) {
            userGrantsList_.addListSelectionListener(new GrantsSelectedListener());
        }
        panel.add(buildHeaderList("User Grants:", userGrantsList_), gbc);

        return panel;
    }

    private JPanel buildHeaderList(String header, JList list) {
        // The preferred size is larger than any space the layout can give, so sizing comes from
        // the 10x10 minimum and the weightx values, with both lists at weight 1 sharing the width.
        JPanel panel = new JPanel(new BorderLayout()) {
            public Dimension getPreferredSize() {
                return new Dimension(Integer.MAX_VALUE,
                                     Integer.MAX_VALUE);
            }

            public Dimension getMinimumSize() {
                return new Dimension(10, 10);
            }
        };

        JLabel label = new JLabel(header, SwingConstants.LEFT);
        list.setBorder(new BevelBorder(BevelBorder.LOWERED));

        panel.add(label, BorderLayout.NORTH);
        panel.add(list, BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildTransferSection() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        grantAction_ = new GrantAction();
        // Grant copies the revoke button's maximum size so both stack at one width; revokeButton_
        // is assigned below, before any layout pass queries this.
        grantButton_ = new JButton(grantAction_) {
            public Dimension getMaximumSize() {
                return revokeButton_.getMaximumSize();
            }

            public Dimension getPrefferedSize() {
                return revokeButton_.getPreferredSize();
            }
        };
        grantButton_.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        panel.add(grantButton_);
        panel.add(Box.createVerticalStrut(12));

        revokeAction_ = new RevokeAction();
        revokeButton_ = new JButton(revokeAction_);
        revokeButton_.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        panel.add(revokeButton_);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private JComponent buildButtonSection() {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        if(!readonly_) {
            box.add(new JButton(new SaveAction()));
            box.add(SwingLayout.createHorizontalStrut());
        }
        box.add(new JButton(new ReloadAction()));
        return box;
    }

    private void loadApplications() {
        ConnectionManager connections = ConnectionManager.getInstance();
        Console console = Console.getInstance();
        ServerContext context = connections.getServerContext();

        try {
            // Fetches the application names through the system/admin command proxy.
            IAdminCommand command = (IAdminCommand)context.getCommandProxy("system", "admin");

            String[] applications = command.getApplications();

            applList_.setModel(new DefaultComboBoxModel(applications));
        } catch(IOException e) {
            connections.disconnect();
            console.error("Communication error");
        } catch(Throwable e) {
            connections.disconnect();
            console.error("Unexpected error");
        }
    }

    /**
     * Re-fetches the selected application's roles and the user's grants, then shows the granted
     * roles and their complement. It discards any local moves that have not been saved.
     */
    private void loadRolesAndGrants() {
        ConnectionManager connections = ConnectionManager.getInstance();
        Console console = Console.getInstance();
        ServerContext context = connections.getServerContext();

        String applName = (String)applList_.getSelectedItem();

        try {
            // The same admin/roles proxy is cast to two interfaces: IRoles for role lookups and
            // read-only grants, IAdminRoles for grants of a named user.
            IAdminRoles adminRolesCommand = (IAdminRoles)context.getCommandProxy("admin", "roles");
            IRoles rolesCommand = (IRoles)context.getCommandProxy("admin", "roles");
            applicationRoles_ = rolesCommand.getRoles(applName);
            Arrays.sort(applicationRoles_);

            // Read-only mode asks for grants by application alone; edit mode passes userName_.
            grantedRoles_ = readonly_
                    ? rolesCommand.getGrants(applName)
                    : adminRolesCommand.getGrants(applName, userName_);
            // Sorting is required before diffArrays, which binary-searches this array.
            Arrays.sort(grantedRoles_);

            notGrantedRoles_ = diffArrays(applicationRoles_, grantedRoles_);

            // Left list holds roles still grantable, right list roles held.
            applRolesList_.setListData(notGrantedRoles_);
            userGrantsList_.setListData(grantedRoles_);

            Console.getInstance().success("Data loaded");
        } catch(IOException e) {
            connections.disconnect();
            console.error("Communication error");
        } catch(Throwable e) {
            connections.disconnect();
            console.error("Unexpected error");
        }
    }

    /**
     * Only true has an effect: it writes "Modified" through the console's error channel. False
     * does nothing, so callers passing false leave the console as it was.
     */
    private void setModified(boolean mode) {
        Console console = Console.getInstance();
        if(mode) {
            console.error("Modified");
        }
    }

    /**
     * Concatenates and sorts, e.g. {C} and {A, D} give {A, C, D}. Duplicates are kept, and the
     * String[] result means every element must be a String or the copy throws ArrayStoreException.
     */
    private Object[] addArrays(Object[] arr1, Object[] arr2) {
        int len1 = arr1.length;
        int len2 = arr2.length;
        String[] addedItem = new String[len1 + len2];
        System.arraycopy(arr1, 0, addedItem, 0, len1);
        System.arraycopy(arr2, 0, addedItem, len1, len2);
        Arrays.sort(addedItem);
        return addedItem;
    }

    // Items of arr1 missing from arr2; arr2 must be sorted and a subset of arr1.
    private Object[] diffArrays(Object[] arr1, Object[] arr2) {
        // The result length assumes each arr2 item occurs in arr1. For example, arr1 {A, B, C, D}
        // and arr2 {B, D} give length 2; A and C fail the search and fill slots 0 and 1.
        Object[] resultArray = new String[arr1.length - arr2.length];
        int count = 0;
        for(int i = 0; i < arr1.length; i++) {
            Object obj = arr1[i];
            if(Arrays.binarySearch(arr2, obj) < 0) {
                resultArray[count++] = obj;
            }
        }
        return resultArray;
    }

    /**
     * Refresh reloads from the server without calling setModified.
     */
    private class ReloadAction extends AbstractAction {
        public ReloadAction() {
            super("Refresh");
        }

        public void actionPerformed(ActionEvent e) {
            loadRolesAndGrants();
        }
    }

    /**
     * Revoke is enabled exactly while at least one granted role is selected.
     */
    private class GrantsSelectedListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            int[] selectedIndexes = userGrantsList_.getSelectedIndices();
            boolean enabledFlag = selectedIndexes != null && selectedIndexes.length != 0;
            revokeAction_.setEnabled(enabledFlag);
        }
    }

    /**
     * Grant is enabled exactly while at least one not-granted role is selected.
     */
    private class RolesSelectedListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            int[] selectedIndexes = applRolesList_.getSelectedIndices();
            boolean enabledFlag = selectedIndexes != null && selectedIndexes.length != 0;
            grantAction_.setEnabled(enabledFlag);
        }
    }

    private class GrantAction extends AbstractAction {
        public GrantAction() {
            super("Grant");
            // Starts disabled because nothing is selected when the list is first filled.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            Object[] selectedValues = applRolesList_.getSelectedValues();
            // Selected roles join the sorted grants, e.g. selecting B with grants {A, C} gives {A,
            // B, C}.
            grantedRoles_ = addArrays(selectedValues, grantedRoles_);
            userGrantsList_.setListData(grantedRoles_);

            // Rebuilding the left list from all roles, rather than removing the selection, keeps
            // it the exact complement of the new grants.
            notGrantedRoles_ = diffArrays(applicationRoles_, grantedRoles_);
            applRolesList_.setListData(notGrantedRoles_);

            setModified(true);
        }
    }

    private class RevokeAction extends AbstractAction {
        public RevokeAction() {
            super("Revoke");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            Object[] selectedValues = userGrantsList_.getSelectedValues();

            // Mirror of GrantAction: selected grants move back into the sorted not-granted array
            // first.
            notGrantedRoles_ = addArrays(selectedValues, notGrantedRoles_);
            applRolesList_.setListData(notGrantedRoles_);

            // Grants are then recomputed as the complement of the new not-granted array, which
            // addArrays left sorted for the binary search.
            grantedRoles_ = diffArrays(applicationRoles_, notGrantedRoles_);
            userGrantsList_.setListData(grantedRoles_);

            setModified(true);
        }
    }

    /**
     * Sends the current grants for the selected application and user, replacing them on the
     * server. Only edit mode builds this button.
     */
    private class SaveAction extends AbstractAction {
        public SaveAction() {
            super("Save");
        }

        public void actionPerformed(ActionEvent e) {
            Console console = Console.getInstance();
            ConnectionManager connections = ConnectionManager.getInstance();
            ServerContext context = connections.getServerContext();

            try {
                IAdminRoles adminRolesCommand = (IAdminRoles)context.getCommandProxy("admin", "roles");
                String applName = (String)applList_.getSelectedItem();
                // grantedRoles_ is typed Object[], so its elements are copied into a String[] for
                // setGrants.
                String[] str = new String[grantedRoles_.length];
                System.arraycopy(grantedRoles_, 0, str, 0, str.length);

                adminRolesCommand.setGrants(applName, userName_, str);

                // Called only after setGrants returns, so a failed save skips this and the success
                // message.
                setModified(false);
                console.success("Saved");
            } catch(IOException e1) {
                connections.disconnect();
                console.error("Communication error");
            } catch(Throwable e1) {
                connections.disconnect();
                console.error("Unexpected error");
            }
        }
    }

    private class ApplicationSelectedListener implements ActionListener {
        /**
         * Reloads first, then clears the modified state for the newly selected application.
         */
        public void actionPerformed(ActionEvent e) {
            loadRolesAndGrants();
            setModified(false);
        }
    }

}
