package com.cyrario.iris.admin.applet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils {

  public Utils() {
  }
  
  /**
   * Reads a classpath resource and returns its lines joined without separators.
   * 
   * @param resourceName
   * @return
   * @throws IOException 
   */
  public static String loadTemplate(String resourceName) throws IOException {
    StringBuffer buf = new StringBuffer();
    
    // The name is resolved by the class loader, so it takes no leading slash. Bytes are decoded
    // with the platform default charset.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(Utils.class.getClassLoader().getResourceAsStream(resourceName)))) {

      String line = r.readLine();
      while (line != null) {
        // Line terminators are dropped, so "a\nb" becomes "ab".
        buf.append(line);
        line = r.readLine();
      }
    
      return buf.toString();
    }
  }


}
