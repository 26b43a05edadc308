/*
 * Base for parsers that read from a URL given as a string; subclasses call getInputStream to open
 * it, and a malformed string fails at construction as an unchecked exception.
 */
package com.elrirex.radioinn.parser.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class LBaseParser implements IParser {

  private URL mUrl;

  public LBaseParser() {

  }

  /** url string */
  public LBaseParser(String url) {
    try {
      mUrl = new URL(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * On IOException it prints the trace and returns null, which LXmlPullParser.parse() turns into a
   * null result.
   */
  public InputStream getInputStream() {
    try {
      return mUrl.openConnection().getInputStream();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

}
