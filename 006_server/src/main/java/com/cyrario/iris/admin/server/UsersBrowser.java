package com.cyrario.iris.admin.server;

import com.cyrario.db.iris.IUsersIterator;
import com.cyrario.db.iris.UserPswd;
import com.cyrario.iris.admin.interfaces.IUsersBrowser;
import com.cyrario.iris.appsrv.security.UserRealm;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * <p>Implementation of the UserRealm users browser.</p>
 *
 */
public class UsersBrowser implements IUsersBrowser {
    
    /**
     * Name of the the user the returned collection starts from.
     */
    private String firstUser_;
    
    /**
     * Name of the last user returned in the collection.
     */
    private String lastUser_;

    /**
     * Flag indicating last response was not empty.
     */
    private boolean dataFound_;
    
    /**
     * Flag indicating browser has gone behind the first data item according 
     * to sorting order.
     */
    private boolean beforeFirst_;
    
    /**
     * Flag indicating browser has gone behind the last item if data 
     * according to sorting order.
     */
    private boolean afterLast_;

    /**
     * Creates new instance of the UserRealm users browser.
     * 
     * @param user name of the user to approximate first response to.
     */
    public UsersBrowser(String user) {
        super();

        if (user == null) {
            // A null start name is replaced by "" and stored in both bounds.
            firstUser_ = "";
        } else {
            firstUser_ = user;
        }

        // Both bounds start at the given name, and dataFound_ is false, so the first call of
        // either direction is inclusive of that name.
        lastUser_ = firstUser_;
    }

    /**
     * Retrieves the portion of the collection.
     * 
     * @param size limit of the size of returned collection.
     * 
     * @return collection of the users. The specified size limit is not exceeded.
     */
    public String[] getNext(int size) throws IOException {
        try {
            UserPswd database = UserRealm.instance().getDatabase();

            IUsersIterator iterator = null;
         
            if (afterLast_) {
                // Past the end, getNext returns null until getPrevious finds data and clears
                // afterLast_.
                return null;
            }
            
            // After a non-empty response the strict iterator skips lastUser_, which has already
            // been shown. Otherwise the search is inclusive.
            if (dataFound_) {
                iterator = database.getGreaterUsersIterator(lastUser_);
            } else {
                iterator = database.getGreaterEqualUsersIterator(lastUser_);
            }

            // A size of 0 gives an empty result, which is treated as the end of data. A negative
            // size makes the Vector constructor throw.
            Vector names = new Vector(size);
            int itemsLeft = size;

            while (iterator.hasNext() && itemsLeft > 0) {
                names.add(iterator.getNextUser());
                itemsLeft--;
            }

            String[] result = (String[]) names.toArray(new String[0]);
            
            if (result.length == 0) {
                afterLast_ = true;
                dataFound_ = false;
                // After this, getPrevious searches inclusively from the last name shown, so that
                // name is listed again.
                firstUser_ = lastUser_;
                
                return null;
            }
            
            firstUser_ = result[0];
            lastUser_ = result[result.length - 1];

            dataFound_ = true;
            beforeFirst_ = false;

            return result;
        } catch (IOException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {

        }
        
        // An IOException reaches the caller; NoSuchAlgorithmException leaves the state unchanged
        // and returns null, which looks the same as end of data to the caller.
        return null;
    }
    
    /**
     * Retrieves the portion of the collection.
     * 
     * @param size limit of the size of returned collection.
     * 
     * @return collection of the users. The specified size limit is not exceeded.
     */
    public String[] getPrevious(int size) throws IOException {
        try {
            UserPswd database = UserRealm.instance().getDatabase();

            IUsersIterator iterator = null;
         
            if (beforeFirst_) {
                return null;
            }
            
            if (dataFound_) {
                iterator = database.getLessUsersIterator(firstUser_);
            } else {
                iterator = database.getLessEqualUsersIterator(firstUser_);
            }

            LinkedList names = new LinkedList();
            int itemsLeft = size;

            while (iterator.hasNext() && itemsLeft > 0) {
                String user = iterator.getNextUser();
                // addFirst reverses the order in which the iterator yields names, so the last name
                // yielded becomes result[0].
                names.addFirst(user);
                itemsLeft--;
            }

            String[] result = (String[]) names.toArray(new String[0]);
            
            if (result.length == 0) {
                beforeFirst_ = true;
                dataFound_ = false;
                // After this, getNext searches inclusively from the first name shown, so that name
                // is listed again.
                lastUser_ = firstUser_;
                
                return null;
            }
            
            firstUser_ = result[0];
            lastUser_ = result[result.length - 1];

            dataFound_ = true;
            afterLast_ = false;

            return result;
        } catch (IOException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {

        }
        
        return null;
    }
}
