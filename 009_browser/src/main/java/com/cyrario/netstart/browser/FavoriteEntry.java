/*
 * Holds a bookmark as a mutable name and URL pair; the char-array constructor builds new Strings
 * from the arrays, and the String constructor keeps the given references.
 */
package com.cyrario.netstart.browser;

public class FavoriteEntry
{
  private String name_;
  private String url_;

  public FavoriteEntry( char[] name, char[] url )
  {
    name_ = new String( name );
    url_ = new String( url );
  }

  public FavoriteEntry( String name, String url )
  {
    name_ = name;
    url_ = url;
  }

  public String getName()
  {
    return name_;
  }

  public void setName( String name )
  {
    name_ = name;
  }

  public String getURL()
  {
    return url_;
  }

  public void setURL( String url )
  {
    url_ = url;
  }
}
