package com.cyrario.iris.appsrv;

/**
 * A simple class keeping the version of the dispatching driver 
 * and going to be used and updated as appropriate.
 */
public class VersionManager {
  // the latest version of the dispatcher
  private static final String IRIS_VERSION = "iris2.2";

  // creator of the instance
  private static final VersionManager instance_ = new VersionManager();

  // the current version string
  private String version_ = IRIS_VERSION;

  /**
   * The private constructor allowing instantiation from within only
   */
  private VersionManager() {
  }

  /**
   * The static method providing the single instance
   */
  public static VersionManager instance() {
    return instance_;
  }

  /**
   * Access the string keeping the version detail
   */
  public String getVersion() {
    return version_;
  }

  /**
   * Update the version with a single extra layer
   */
  public void setVersion(String layer) {
    // A null layer leaves the version unchanged.
    if (layer == null)
      return;
    // Layers are appended comma-separated: "iris2.2" with layer "x" becomes "iris2.2,x".
    version_ += ",";
    version_ += layer;
  }

}
