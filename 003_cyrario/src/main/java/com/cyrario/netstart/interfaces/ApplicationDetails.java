package com.cyrario.netstart.interfaces;

/**
 * Provides the ability to pass the details of a application from the server to
 * the client.
 */
public class ApplicationDetails implements IApplicationDetails {

    /** The description. */
    private String description;

    /** The jar files. */
    private String[] jarFiles;

    /**
     * A constructor that clones another {@link IApplicationDetails}.
     * 
     * @param details
     *            the interface details of the application to copy.
     */
    public ApplicationDetails(final IApplicationDetails details) {
        // The array reference returned by the other object is stored as is; this constructor makes
        // no copy of its own.
        description = details.getDescription();
        jarFiles = details.getJarFiles();
    }

    /**
     * A constructor that takes the description and jar file details.
     * 
     * @param description
     *            the application description.
     * @param jarFiles
     *            an array of the jar files that make up the application.
     */
    public ApplicationDetails(final String description, final String[] jarFiles) {
        // The caller's array object is kept, not copied, so later changes to its elements show
        // through getJarFiles.
        this.description = description;
        this.jarFiles = jarFiles;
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

    /**
     * Getter for jarFiles.
     * 
     * @return the jarFiles
     */
    @Override
    public String[] getJarFiles() {
        return jarFiles;
    }
}
