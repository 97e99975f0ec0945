/*
 * Holds the console's single server connection and the roles its user has on it. The constructor
 * adopts a context the client already opened, connect() opens a new one and disconnect() closes
 * it, and both notify the registered IConnectionListener objects. After each new context,
 * loadGrants() queries the remote roles service and caches the answers in boolean flags that the
 * is... getters return, so the role checks cost no further calls.
 */
package com.cyrario.jnetstart.console.managers;

import com.cyrario.iris.admin.interfaces.IRoles;
import com.cyrario.iris.client.InvocationException;
import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.iris.client.RemoteObjectNotFoundException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.jnetstart.console.ApplicationError;
import com.cyrario.netstart.client.service.ConnectionContext;

import java.io.IOException;
import java.util.HashSet;

public class ConnectionManager
{
private static ConnectionManager instance_;

private boolean inBrowser_;
private ServerContext serverContext_;
private String user_;

private boolean isUsersAdmin_;
private boolean isIndividual_;
private boolean isServerAdmin_;
private boolean isJNS_;
private boolean isAppAdmin_;
private HashSet listeners_=new HashSet();

public static synchronized ConnectionManager	getInstance()
{
// Synchronized so that two threads calling this for the first time cannot build two instances.
if(instance_==null) instance_=new ConnectionManager();
return instance_;
}

private ConnectionManager()
{
ConnectionContext ctx=ConnectionContext.getConnectionContext();
try
	{
	// A non-null context means a login already exists, so its user is adopted without calling
	// connect().
	serverContext_=ctx.getServerContext();
	if(serverContext_!=null)
		{
		user_=serverContext_.getUser();
		inBrowser_=true;
		}
	} 

// running the client in a browser and there is an active server context (automatic login)
catch(IOException exc)
	{
	inBrowser_=true;
	return;
	}

// load all grants for the current connection, if any
try { loadGrants(); }
catch(IOException exc) { serverContext_=null; }
}

public void connect(String host,int port,boolean safeMode,String user,char password[])
		throws IOException,LoginFailedException
{
// Closes any previous context and notifies listeners first, so at most one context is open at a
// time.
disconnect();

user_=user;
serverContext_=new ServerContext(host,port,user,
		password,safeMode);
// A connection whose grants cannot be read is closed again
try { loadGrants(); }
catch(IOException exc) { closeConnection(); throw exc; }

// Listeners are told only after the grants are loaded, so their callbacks can already read the
// role flags.
fireConnectionEstablished();
}

public void disconnect()
{
if(serverContext_!=null)
	{
	// Closed before the listeners run, so isConnected() already reports false inside their
	// callbacks.
	closeConnection();
	fireConnectionClosed();
	}
}

public boolean isRunningInBrowser()
{ return inBrowser_; }

public boolean isConnected()
{ return serverContext_!=null; }

public ServerContext getServerContext()
{ return serverContext_; }

private void closeConnection()
{
// Clears the field without notifying listeners; only disconnect() sends the notification.
serverContext_.close();
serverContext_=null;
}

public String	getUser()
{ return user_; }

public boolean isServerAdministrator()
{	return isServerAdmin_; }

public boolean isUsersAdministrator()
{ return isUsersAdmin_; }

public boolean isIndividual()
{ return isIndividual_; }

public boolean isJNS()
{ return isJNS_; }

public boolean isLoaderAdministrator()
{ return isAppAdmin_; }

public void addConnectionListener(IConnectionListener listener)
{ listeners_.add(listener); }

public void removeConnectionListener(IConnectionListener listener)
{ listeners_.remove(listener); }

private void fireConnectionEstablished()
{
// Copying the set to an array lets a listener add or remove listeners during its callback; HashSet
// gives no fixed call order.
IConnectionListener ls[]=(IConnectionListener [])listeners_.toArray(new IConnectionListener[0]);
for(int i=0;i<ls.length;i++) ls[i].connected();
}

private void fireConnectionClosed()
{
IConnectionListener ls[]=(IConnectionListener [])listeners_.toArray(new IConnectionListener[0]);
for(int i=0;i<ls.length;i++) ls[i].disconnect();
}

private void loadGrants() throws IOException,ApplicationError
{
isUsersAdmin_=false;
isAppAdmin_=false;
if(serverContext_==null) return; // not connected

try {
	IRoles roles=(IRoles)
			serverContext_.getCommandProxy("admin","roles");
	String grants[]=roles.getGrants("admin");
	// A user named administrator gets each of these flags whatever the grant lists hold.
	isUsersAdmin_=user_.equals("administrator") || 
			checkGrant("administrator",grants);
	isIndividual_=user_.equals("administrator") ||
			checkGrant("individual",grants);
	
	grants=roles.getGrants("netstart");
	// A null list for netstart turns both netstart flags off.
	if(grants==null) 
		{
		isJNS_=false;
		isAppAdmin_=false;
		}
	else
		{
		isJNS_=true;
		isAppAdmin_=user_.equals("administrator") || 
				checkGrant("administrator",grants);
		}

	grants=roles.getGrants("system");
	isServerAdmin_=user_.equals("administrator") || 
			checkGrant("administrator",grants);
	}
catch(RemoteObjectNotFoundException exc)
	{
	// The context is dropped without notifying listeners, then the failure is passed on wrapped in
	// ApplicationError.
	closeConnection();
	throw new ApplicationError(exc);
	}
catch(ClassNotFoundException exc)
	{
	closeConnection();
	throw new ApplicationError(exc);
	}
catch(InvocationException exc)
	{
	closeConnection();
	throw new ApplicationError(exc);
	}
}

private boolean checkGrant(String grant,String[] grants)
{
// Exact, case-sensitive match; an empty list gives false.
for(int i=0;i<grants.length;i++)
	if(grants[i].equals(grant)) return true;
return false;
}
}
