package com.cyrario.netstart.interfaces;

/**
 * The class that identifies a hosted application by its name and timestamp.
 */
public class HostedApplicationID implements IHostedApplicationID {

    /** The name of the application. */
    private String appName;

    /** The timestamp that uniquely identifies the application. */
    private long timestamp;

    /**
     * A constructor that clones another {@link IHostedApplicationID}.
     * 
     * @param id
     *            the id of the application to copy.
     */
    public HostedApplicationID(final IHostedApplicationID id) {
        this(id.getName(), id.getTimestamp());
    }

    /**
     * An explicit constructor.
     * 
     * @param appName
     *            the application name.
     * @param timestamp
     *            the timestamp that uniquely identifies the application.
     */
    public HostedApplicationID(final String appName, final long timestamp) {
        this.appName = appName;
        this.timestamp = timestamp;
    }

    /**
     * Gives the application name in human readable form.
     * 
     * @return the name - this must be unique for the application.
     */
    @Override
    public String getName() {
        return appName;
    }

    /**
     * The timestamp that uniquely identifies the application to the Application
     * Server.
     * 
     * @return the timestamp
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Two application id's match if they have the same name and the same
     * timestamp.
     * 
     * @param id
     *            the id.
     * @return true if the id is identical to this object
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object id) {
        if (!(id instanceof IHostedApplicationID)) {
            return false;
        }
        final IHostedApplicationID thisId = (IHostedApplicationID) id;
        // Only the other id's name is dereferenced, since this id's name is the argument to
        // equals.
        return thisId.getName().equals(appName) && thisId.getTimestamp() == timestamp;
    }

    /**
     * The hashCode can be formed from the timestamp field.
     * 
     * @return the int
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return (int) timestamp;
    }

}
