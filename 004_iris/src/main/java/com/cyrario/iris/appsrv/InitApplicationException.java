package com.cyrario.iris.appsrv;

/**
 * Can be thrown on various initialization failures of a fatal nature
 */
public class InitApplicationException extends Exception {

  /**
   * Carries only a message.
   */
  public InitApplicationException(String message) {
    super(message);
  }

  /**
   * Carries a message and the underlying cause.
   */
  public InitApplicationException(String message, Throwable cause) {
    super(message, cause);
  }

  public InitApplicationException(Throwable cause) {
    super(cause);
  }

}
