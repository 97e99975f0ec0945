package com.cyrario.netstart.interfaces;

/**
 * This class provides a transport object that is used to communicate the
 * hosted applications to the Application Manager's connected clients.
 */
public class HostedApplicationRegister implements IHostedApplicationRegister {

    /** The application id. */
    private IHostedApplicationID applicationId;

    /** True if the application is running. */
    private boolean running;

    /** True if the application is active. */
    private boolean active;

    /** The description of the application. */
    private String description;

    /**
     * A constructor that clones an existing {@link IHostedApplicationRegister}.
     * 
     * @param register
     *            the register to be cloned.
     */
    public HostedApplicationRegister(final IHostedApplicationRegister register) {
        this(register.getApplicationID(), register.getRunning(), register.getActive(), register.getDescription());
    }

    /**
     * An explicit constructor.
     * 
     * @param appID
     *            the application id.
     * @param running
     *            true if the application is running.
     * @param active
     *            is the application active.
     * @param description
     *            the application description.
     */
    public HostedApplicationRegister(final IHostedApplicationID appID, final boolean running, final boolean active,
            final String description) {
        // Wrapping the id means the register always holds a HostedApplicationID, whatever
        // implementation is passed, so its equals and hashCode apply; a null id throws
        // NullPointerException.
        applicationId = new HostedApplicationID(appID);
        this.running = running;
        this.active = active;
        this.description = description;
    }

    /**
     * Getter for applicationId.
     * 
     * @return the applicationId
     */
    @Override
    public IHostedApplicationID getApplicationID() {
        return applicationId;
    }

    /**
     * Getter for running.
     * 
     * @return the running
     */
    @Override
    public boolean getRunning() {
        return running;
    }

    /**
     * Setter for running.
     * 
     * @param running
     *            the running to set
     */
    public void setRunning(final boolean running) {
        this.running = running;
    }

    /**
     * Getter for active.
     * 
     * @return the active
     */
    @Override
    public boolean getActive() {
        return active;
    }

    /**
     * Setter for active.
     * 
     * @param active
     *            the active to set
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Getter for description.
     * 
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }

}
