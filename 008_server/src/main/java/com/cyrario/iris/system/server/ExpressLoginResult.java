/*
 * Carries an express login outcome back to the client: the code from login, the server version and
 * the installed application names, all set once by the constructor.
 */
package com.cyrario.iris.system.server;

import com.cyrario.iris.system.interfaces.IExpressLoginResult;

public class ExpressLoginResult implements IExpressLoginResult
{
    private int loginCode_;
    private String serverVersion_;
    private String[] applications_;

    public ExpressLoginResult(int loginCode, String serverVersion, String[] applications)
    {
        loginCode_ = loginCode;
        serverVersion_ = serverVersion;
        applications_ = applications;
    }

    public int getLoginCode()
    {
        return loginCode_;
    }

    public String getServerVersion()
    {
        return serverVersion_;
    }

    /**
     * Null when expressLogin rejected the user; the stored array is returned as passed in.
     */
    public String[] getInstalledApplications()
    {
        return applications_;
    }
}
