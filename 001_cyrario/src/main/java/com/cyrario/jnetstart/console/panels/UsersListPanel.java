/*
 * Shows user names one page at a time in a one-column table, and lets the operator search, page
 * through the list, edit a user, reset a password, edit grants or delete users. Paging and search
 * go through the UserListManager singleton. After each of these, loadUsers asks it for the current
 * page and puts a new model on the table. Deletions go through the server's admin users command
 * proxy. A selection listener keeps the four action buttons in step with the selected rows. build
 * must run before init or setFocus, because those use the table and search field that build
 * creates. Communication and application errors drop the connection and report the error to the
 * Console.
 */
package com.cyrario.jnetstart.console.panels;

import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.admin.interfaces.IUserOperationReturnCodes;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.jnetstart.console.ApplicationError;
import com.cyrario.jnetstart.console.Console;
import com.cyrario.jnetstart.console.IContentPanel;
import com.cyrario.jnetstart.console.managers.ConnectionManager;
import com.cyrario.jnetstart.console.managers.UserListManager;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class UsersListPanel implements IContentPanel {
    /**
     * Name of the protected account. A selection holding only this row leaves Edit Grants and
     * Delete disabled, and deletion always skips it.
     */
    private static final String adminUser_ = "administrator";

    private JTextField searchUser_;
    private JTable usersTable_;
    private JButton editUserButton_;
    private JButton resetPasswordButton_;
    private JButton editGrantsButton_;
    private JButton deleteUsersButton_;

    /**
     * Puts the titled table section above the button row, with a vertical gap between them. This
     * creates every component the other methods rely on, so it must be called first.
     */
    public JComponent build() {
        JPanel result = new JPanel(SwingLayout.createVerticalBorderLayout());
        result.add(buildContentSection(), BorderLayout.CENTER);
        result.add(buildButtonSection(), BorderLayout.SOUTH);
        return result;
    }

    /**
     * Fills the table with whatever page the user list manager currently holds.
     */
    public void init() {
        loadUsers();
    }

    public void setFocus() {
        searchUser_.requestFocusInWindow();
    }

    private JComponent buildContentSection() {
        usersTable_ = buildUsersTable();
        JScrollPane userTableHolder = new JScrollPane();
        userTableHolder.setViewportView(usersTable_);
        JPanel userSection = new JPanel(SwingLayout.createVerticalBorderLayout());
        userSection.setBorder(SwingLayout.createTitledBorder("Users Administration"));
        userSection.add(buildNavigationSection(), BorderLayout.NORTH);
        userSection.add(userTableHolder, BorderLayout.CENTER);
        return userSection;
    }

    /**
     * Whole rows are selected, never single cells. The listener is attached here so that every
     * selection change updates the button states.
     */
    private JTable buildUsersTable() {
        JTable result = new JTable();
        result.setCellEditor(null);
        result.setShowGrid(false);
        result.setCellSelectionEnabled(false);
        result.setRowSelectionAllowed(true);
        result.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        return result;
    }

    /**
     * The search controls go on the left and the Previous and Next buttons on the right, with a
     * standard gap between the two buttons.
     */
    private JComponent buildNavigationSection() {
        JPanel result = new JPanel(new BorderLayout());
        result.add(buildSearchPanel(), BorderLayout.WEST);
        Box navigationButtons = Box.createHorizontalBox();
        result.add(navigationButtons, BorderLayout.EAST);

        JButton prev = new JButton(new PreviousAction());
        // SIDE_INSETS gives one-pixel left and right margins, which keeps the navigation buttons
        // compact.
        prev.setMargin(SwingLayout.SIDE_INSETS);
        navigationButtons.add(prev);

        navigationButtons.add(SwingLayout.createHorizontalStrut());

        JButton next = new JButton(new NextAction());
        next.setMargin(SwingLayout.SIDE_INSETS);
        navigationButtons.add(next);

        return result;
    }

    private JComponent buildSearchPanel() {
        JPanel result = new JPanel(SwingLayout.createHorizontalBorderLayout());

        result.add(new JLabel("Search:"), BorderLayout.WEST);
        // The eight columns only set the box's preferred width. SearchAction reads its text.
        searchUser_ = new JTextField(8);
        result.add(searchUser_, BorderLayout.CENTER);

        JButton searchButton = new JButton(new SearchAction());
        searchButton.setMargin(SwingLayout.SIDE_INSETS);
        result.add(searchButton, BorderLayout.EAST);

        return result;
    }

    /**
     * Leading glue pushes the four buttons to the right edge. The buttons are kept in fields so
     * the selection listener can enable them, and each action starts disabled.
     */
    private JComponent buildButtonSection() {
        Box buttonSection = Box.createHorizontalBox();
        buttonSection.add(Box.createHorizontalGlue());

        editUserButton_ = new JButton(new EditUserAction());
        buttonSection.add(editUserButton_);

        buttonSection.add(SwingLayout.createHorizontalStrut());

        resetPasswordButton_ = new JButton(new ResetPasswordAction());
        buttonSection.add(resetPasswordButton_);

        buttonSection.add(SwingLayout.createHorizontalStrut());

        editGrantsButton_ = new JButton(new EditGrantsAction());
        buttonSection.add(editGrantsButton_);

        buttonSection.add(SwingLayout.createHorizontalStrut());

        deleteUsersButton_ = new JButton(new DeleteAction());
        buttonSection.add(deleteUsersButton_);

        return buttonSection;
    }

    /**
     * Asks the user list manager for the current page and installs a fresh table model. A null
     * result leaves the existing rows shown. On either failure the connection is dropped and the
     * console shows an error. The exception is not passed on, so callers' catch blocks never see
     * failures raised inside this method.
     */
    private void loadUsers() {
        ConnectionManager connection = ConnectionManager.getInstance();
        UserListManager userLister = UserListManager.getInstance();
        Console console = Console.getInstance();

        try {
            // populate list
            String[] users = userLister.getUsers();
            if (users != null)
                usersTable_.setModel(buildTableModel(users));
        }
        catch (IOException ignored) {
            connection.disconnect();
            console.error("Communication error");
        }
        catch (ApplicationError unexpError) {
            connection.disconnect();
            console.error("Unexpected error");
        }
    }

    /**
     * Wraps each name in a one-cell row, so {"alice","bob"} becomes two rows under the single
     * "User Name" column. The anonymous subclass refuses every edit, which keeps the names
     * read-only even on double-click.
     */
    private TableModel buildTableModel(String[] users) {
        String[][] rows = new String[users.length][1];
        for (int i = 0; i < users.length; i++) {
            rows[i][0] = users[i];
        }
        String[] columns = { "User Name" };

        return new DefaultTableModel(rows, columns) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Deletes each selected user other than the administrator on the server, then removes that
     * user's row and tells the user list manager to drop the name.
     */
    private void removeSelectedUsers() {
        ConnectionManager connection = ConnectionManager.getInstance();
        ServerContext context = connection.getServerContext();
        Console console = Console.getInstance();
        UserListManager userLister = UserListManager.getInstance();

        try {
            // The proxy is fetched before the selection is read. A failure here reaches the catch
            // blocks before anything is deleted.
            IAdminUserProfile userProfile = (IAdminUserProfile)context.getCommandProxy("admin", "users");

            int[] selRows = usersTable_.getSelectedRows();
            DefaultTableModel model = (DefaultTableModel)usersTable_.getModel();
            // Rows are walked from the highest selected index down, because removeRow shifts later
            // rows up. With rows 1 and 3 selected, removing 3 first leaves row 1 where it was.
            for (int i = selRows.length - 1; i >= 0; i--) {
                int row = selRows[i];
                String user = (String)model.getValueAt(row, 0);
                // The administrator row is passed over without any message.
                if (!user.equals(adminUser_)) {
                    if (userProfile.deleteUser(user) == IUserOperationReturnCodes.SUCCESS) {
                        model.removeRow(row);
                        userLister.removeUser(user);
                    }
                    else {
                        console.error("Unexpected error");
                        return;
                    }
                }
            }

            // Also reached when every selected row was the administrator, since skipped rows do
            // not count as failures.
            console.success("Users deleted");
        }
        catch (IOException ignored) {
            connection.disconnect();
            console.error("Communication error");
        }
        catch (Throwable ignored) {
            connection.disconnect();
            console.error("Unexpected error");
        }
    }

    /**
     * Reads the name from the first, lowest-index selected row. It expects at least one row to be
     * selected.
     */
    private String getSelectedUser() {
        int[] selRows = usersTable_.getSelectedRows();
        DefaultTableModel model = (DefaultTableModel)usersTable_.getModel();
        return (String)model.getValueAt(selRows[0], 0);
    }

    /**
     * Recomputes the button states on every selection change. Edit and Reset Password need exactly
     * one selected row. Edit Grants and Delete need at least one selected row whose name is not
     * the administrator.
     */
    private class TableSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent evt) {
            int[] selRows = usersTable_.getSelectedRows();

            boolean singleUserSelected = selRows.length == 1;
            editUserButton_.setEnabled(singleUserSelected);
            resetPasswordButton_.setEnabled(singleUserSelected);

            editGrantsButton_.setEnabled(isNotAdminUserSelected(selRows));
            deleteUsersButton_.setEnabled(isNotAdminUserSelected(selRows));
        }

        /**
         * Returns true as soon as any selected row holds a name other than the administrator.
         * Returns false for an empty selection or one holding only the administrator.
         */
        private boolean isNotAdminUserSelected(int[] selRows) {
            DefaultTableModel model = (DefaultTableModel)usersTable_.getModel();
            for (int i = 0; i < selRows.length; i++) {
                String user = (String)model.getValueAt(selRows[i], 0);
                if (!user.equals(adminUser_))
                    return true;
            }

            return false;
        }
    }

    /**
     * Replaces this panel in the console with an edit panel for the selected user. The action
     * starts disabled until a selection enables it.
     */
    private class EditUserAction extends AbstractAction {
        public EditUserAction() {
            super("Edit");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent evt) {
            Console console = Console.getInstance();
            String userName = getSelectedUser();
            console.setContentPanel(new EditUserPanel(userName));
        }
    }

    /**
     * Replaces this panel with the password reset panel for the selected user.
     */
    private class ResetPasswordAction extends AbstractAction {
        public ResetPasswordAction() {
            super("Reset Password");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent evt) {
            Console console = Console.getInstance();
            String userName = getSelectedUser();
            console.setContentPanel(new ResetUserPasswordPanel(userName));
        }
    }

    /**
     * Replaces this panel with the grants panel for the name in the first selected row.
     */
    private class EditGrantsAction extends AbstractAction {
        public EditGrantsAction() {
            super("Edit Grants");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent evt) {
            Console console = Console.getInstance();
            String userName = getSelectedUser();
            console.setContentPanel(new UserGrantsPanel(userName));
        }
    }

    private class DeleteAction extends AbstractAction {
        public DeleteAction() {
            super("Delete");
            setEnabled(false);
        }

        /**
         * Shows a confirmation dialog over the console's main window. Only an explicit Yes
         * deletes; No or closing the dialog does nothing.
         */
        public void actionPerformed(ActionEvent evt) {
            int decision = JOptionPane.showConfirmDialog(
                Console.getInstance().getMainWindow(),
                "Delete selected users?",
                "Delete Users",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
            );

            if (decision == JOptionPane.YES_OPTION)
                removeSelectedUsers();
        }
    }

    /**
     * Moves the user list manager to the following page and then reloads the table. Failures from
     * the page move are handled here, while loadUsers handles its own.
     */
    private class NextAction extends AbstractAction {
        public NextAction() {
            super("Next");
        }

        public void actionPerformed(ActionEvent evt) {
            ConnectionManager connection = ConnectionManager.getInstance();
            UserListManager userLister = UserListManager.getInstance();
            Console console = Console.getInstance();

            try {
                // next set of users
                userLister.nextUsers();

                // populate list
                loadUsers();
            }
            catch (IOException ignored) {
                connection.disconnect();
                console.error("Communication error");
            }
            catch (ApplicationError unexpError) {
                connection.disconnect();
                console.error("Unexpected error");
            }
        }
    }

    /**
     * Moves the user list manager back one page and then reloads the table, handling errors in the
     * same way as NextAction.
     */
    private class PreviousAction extends AbstractAction {
        public PreviousAction() {
            super("Previous");
        }

        public void actionPerformed(ActionEvent evt) {
            ConnectionManager connection = ConnectionManager.getInstance();
            UserListManager userLister = UserListManager.getInstance();
            Console console = Console.getInstance();

            try {
                // previous set of users
                userLister.previousUsers();

                // populate list
                loadUsers();
            }
            catch (IOException ignored) {
                connection.disconnect();
                console.error("Communication error");
            }
            catch (ApplicationError unexpError) {
                connection.disconnect();
                console.error("Unexpected error");
            }
        }
    }

    /**
     * Passes the search box text, which may be empty, to the user list manager's search and then
     * reloads the table from the manager's current page.
     */
    private class SearchAction extends AbstractAction {
        public SearchAction() {
            super("Search");
        }

        public void actionPerformed(ActionEvent evt) {
            ConnectionManager connection = ConnectionManager.getInstance();
            UserListManager userLister = UserListManager.getInstance();
            Console console = Console.getInstance();

            try {
                // search users
                userLister.searchUsers(searchUser_.getText());

                // populate list
                loadUsers();
            }
            catch (IOException ignored) {
                connection.disconnect();
                console.error("Communication error");
            }
            catch (ApplicationError unexpError) {
                connection.disconnect();
                console.error("Unexpected error");
            }
        }
    }
}
