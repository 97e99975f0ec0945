/*
 * Pairs a hosted application's id with a running sequence number, so that several instances of one
 * application can be told apart.
 */
package com.cyrario.netstart.interfaces;

public class RunningApplication implements IRunningApplication {

    private IHostedApplicationID applicationId;

    private int runningSequence;

    public RunningApplication(final IRunningApplication application) {
        this(application.getApplicationID(), application.getRunningSequence());
    }

    public RunningApplication(final IHostedApplicationID applicationId, final int runningSequence) {
        // Rewrapping the id gives name-and-timestamp equality whatever id type is passed; a null
        // id throws NullPointerException here.
        this.applicationId = new HostedApplicationID(applicationId);
        this.runningSequence = runningSequence;
    }

    @Override
    public IHostedApplicationID getApplicationID() {
        return applicationId;
    }

    @Override
    public int getRunningSequence() {
        return runningSequence;
    }

}
