package com.cyrario.iris.registry;

/**
 * Thrown when a configuration file holds a wrong or missing value.
 */
public class ConfigurationException extends Exception {

  public ConfigurationException(String message) {
    super(message);
  }

}
