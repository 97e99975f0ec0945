package com.cyrario.iris.appsrv;

/**
 * Thrown when the user of a connection is not granted a call.
 */
public class PermissionException extends Exception {

  public PermissionException() {
    super();
  }

}
