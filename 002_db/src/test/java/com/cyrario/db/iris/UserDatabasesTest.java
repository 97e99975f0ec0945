/*
 * Checks the two user stores on files in a temporary folder. UserPswd keeps a digest per user name
 * and supports add, update, delete, get, count and ordered iterators; UserRoles keeps a role list
 * per name. Each store is filled, closed and reopened, and the same contents must come back; a
 * last test expects an over-long name to be refused.
 */
package com.cyrario.db.iris;

import static org.junit.Assert.*;

import com.cyrario.db.data.DuplicateIndexException;
import com.cyrario.db.data.NotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDatabasesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Drains an iterator into a list, in the order the iterator gives the names.
     */
    private static List<String> users(IUsersIterator it) throws Exception {
        List<String> names = new ArrayList<>();
        while (it.hasNext())
            names.add(it.getNextUser());
        return names;
    }

    /**
     * Builds a digest of the required length with every byte set to v, so each user's value can be
     * told apart; v is cast to byte, so 250 is kept as -6.
     */
    private static byte[] digest(int v) {
        byte[] d = new byte[UserPswd.MSG_DGST_LEN];
        Arrays.fill(d, (byte) v);
        return d;
    }

    @Test
    public void usersAreAddedFoundIteratedDeletedAndKeptAcrossReopen() throws Exception {
        String file = new File(dir.getRoot(), "users.db").getPath();
        UserPswd db = new UserPswd(file);
        // more users than one block holds, so the tree splits
        for (int i = 0; i < 300; i++)
            db.add(String.format("user%03d", i), digest(i));
        try {
            db.add("user007", digest(0));
            fail("duplicate user");
        } catch (DuplicateIndexException expected) {
        }
        db.update("user007", digest(-9));
        db.delete("user100");
        try {
            db.get("user100");
            fail("deleted user");
        } catch (NotFoundException expected) {
        }
        // 300 added and user100 deleted leaves 299.
        assertEquals(299, db.count());
        // GreaterEqual starts at the given name itself and Greater at the name after it; with
        // user100 gone, the first name above user099 is user101.
        assertEquals(Arrays.asList("user001", "user002"), users(db.getGreaterEqualUsersIterator("user001")).subList(0, 2));
        assertEquals(Arrays.asList("user101", "user102"), users(db.getGreaterUsersIterator("user099")).subList(0, 2));
        db.close();

        db = new UserPswd(file);
        assertEquals(299, db.count());
        assertArrayEquals(digest(-9), db.get("user007"));
        assertArrayEquals(digest(250), db.get("user250"));
        // The empty name sorts before every other name, so this lists all users; the sort check
        // shows they come in ascending order.
        List<String> all = users(db.getGreaterEqualUsersIterator(""));
        assertEquals(299, all.size());
        assertFalse(all.contains("user100"));
        List<String> sorted = new ArrayList<>(all);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, all);
        for (String user : all)
            assertEquals(user, db.getLessEqualUsersIterator(user).getNextUser());
        db.close();
    }

    @Test
    public void rolesAreSetReplacedClearedAndKeptAcrossReopen() throws Exception {
        String file = new File(dir.getRoot(), "grants.db").getPath();
        UserRoles db = new UserRoles(file);
        db.setRoles("alice", new String[] { "launcher", "administrator" });
        db.setRoles("bob", new String[] { "individual" });
        // A second setRoles replaces the list and null clears it. The reopened store must return
        // the roles sorted, and an empty array rather than null for an unknown or cleared user.
        db.setRoles("bob", new String[] { "guest", "launcher" });
        db.setRoles("carol", new String[] { "x" });
        db.setRoles("carol", null);
        assertEquals(0, db.getRoles("nobody").length);
        db.close();

        db = new UserRoles(file);
        assertArrayEquals(new String[] { "administrator", "launcher" }, db.getRoles("alice"));
        assertArrayEquals(new String[] { "guest", "launcher" }, db.getRoles("bob"));
        assertEquals(0, db.getRoles("carol").length);
        db.close();
    }

    @Test(expected = UserNameTooLongException.class)
    public void aTooLongUserNameIsRefused() throws Exception {
        UserPswd db = new UserPswd(new File(dir.getRoot(), "u.db").getPath());
        db.add("a-user-name-longer-than-the-key", digest(1));
    }
}
