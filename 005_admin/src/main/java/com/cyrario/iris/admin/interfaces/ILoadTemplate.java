package com.cyrario.iris.admin.interfaces;

/**
 * A callback interface for loading templates.
 */
public interface ILoadTemplate {
  
  /**
   * @param templateName
   * @return The template contents as a string
   */
  public String loadTemplate(String templateName);
}
