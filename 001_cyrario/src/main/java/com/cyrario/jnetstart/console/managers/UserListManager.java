package com.cyrario.jnetstart.console.managers;

import com.cyrario.iris.admin.interfaces.IUsersBrowser;
import com.cyrario.iris.admin.interfaces.IUsersBrowserFactory;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.interfaces.ISessionCommand;
import com.cyrario.jnetstart.console.ApplicationError;

import java.io.IOException;
import java.util.Arrays;

/**
 * Singleton paging through the server's user list in batches of 10. users_ holds the current
 * batch.
 */
public class UserListManager implements IConnectionListener
{
private static final int USERS_BATCH_SIZE=10;

private static UserListManager instance_;

private IUsersBrowser usersBrowser_;
private String users_[];

public static UserListManager getInstance()
{
if(instance_==null) instance_=new UserListManager();
return instance_;
}

private UserListManager()
{
// Registered so that a disconnect drops the browser and the next getUsers starts a new search.
ConnectionManager.getInstance().addConnectionListener(this);
}

public void connected()
{
}

public void disconnect()
{ usersBrowser_=null; }

/**
 * Opens a new browse with filter sch (null for all) and returns its first batch. An IOException is
 * rethrown as is; any other Throwable is wrapped in ApplicationError.
 */
public String[] searchUsers(String sch) throws IOException
{
ServerContext ctx=ConnectionManager.getInstance().getServerContext();
try {
	IUsersBrowserFactory factory=(IUsersBrowserFactory)
			ctx.getFactoryProxy("admin","user_browser");
	// the browser of an earlier search is released on the server
	if(usersBrowser_!=null) ((ISessionCommand)usersBrowser_).remove();
	usersBrowser_=factory.getUsersBrowser(sch);
	users_=usersBrowser_.getNext(USERS_BATCH_SIZE);
	return users_;
	}
catch(IOException err) { throw err; }
catch(Throwable err) { throw new ApplicationError(err); }
}

public String[]	getUsers() throws IOException
{
// A null browser means no search yet or a disconnect since the last one.
if(usersBrowser_==null) return searchUsers(null);
else return users_;
}

public String[] nextUsers() throws IOException
{
// A null batch means the end has been passed, so the batch before is shown instead.
users_=usersBrowser_.getNext(USERS_BATCH_SIZE);
if(users_==null)
	{
	// no more entries - retry in reverse
	users_=usersBrowser_.getPrevious(USERS_BATCH_SIZE);
	}
else if(users_.length<USERS_BATCH_SIZE)
	{
	// end of the list
	usersBrowser_.getNext(USERS_BATCH_SIZE);
	// After a short last batch, reads past the end once more and returns what getPrevious gives,
	// not the short batch.
	users_=usersBrowser_.getPrevious(USERS_BATCH_SIZE);
	}
return users_;
}

public String[]	previousUsers() throws IOException
{
users_=usersBrowser_.getPrevious(USERS_BATCH_SIZE);
// A batch shorter than 10 marks the start. The server browser is released and the whole list is
// fetched again with a null filter, so any earlier filter is lost.
if((users_==null) || users_.length<USERS_BATCH_SIZE)
	{
	// beginning of the list - release and search the whole list
	((ISessionCommand)usersBrowser_).remove();
	usersBrowser_=null;
	users_=searchUsers(null);
	}
return users_;
}

public void removeUser(String user) throws IOException
{
if(users_==null) return; // not opened
// NOTE : users MUST be sorted for the binary search
int ndx=Arrays.binarySearch(users_,user);
if(ndx<0) return; // not found

// Note, the matching user entry is present in the cached list.
// This means that the current partial list is in the right range !!!
String temp[]=new String[users_.length-1];
// Example: 5 entries with ndx=2. Entries 0-1 are copied, then 3-4 go into positions 2-3, giving 4
// entries.
System.arraycopy(users_,0,temp,0,ndx);
System.arraycopy(users_,ndx+1,temp,ndx,temp.length-ndx);
users_=temp;
}
}
