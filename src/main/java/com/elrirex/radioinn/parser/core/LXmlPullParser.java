/*
 * Builds an LObject tree from XML with Android's pull parser. Each element becomes a child node
 * keyed by its lower-cased tag name, its attributes become child nodes holding their values, and
 * text gathered just before an end tag becomes the element's value. parse() opens the URL stream
 * through LBaseParser and closes it afterwards, while parse(InputStream) does the walk and returns
 * the unnamed root, so callers reach the document element as a child of the result.
 */
package com.elrirex.radioinn.parser.core;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LXmlPullParser extends LBaseParser {

  /**
   * These values match the XmlPullParser event constants that getEventType and next return.
   */
  private static final int END_DOCUMENT = 1;
  private static final int START_TAG = 2;
  private static final int END_TAG = 3;
  private static final int TEXT = 4;

  public LXmlPullParser() {
    super();
  }

  public LXmlPullParser(String url) {
    super(url);
  }

  @Override
  public LObject parse() {
    InputStream is = getInputStream();
    if (is == null) {
      return null;
    } else {
      try {
        return parse(is);
      } finally {
        // Runs whether parse returns or throws, so the URL stream is closed in both cases.
        IOUtils.closeQuietly(is);
      }
    }
  }

  @Override
  public LObject parse(InputStream inputStream) {
    XmlPullParser xmlPullParser = Xml.newPullParser();
    int event = 0;

    // Unnamed root that acts as a cursor: the walk descends on each start tag and climbs back on
    // the matching end tag, ending at this node unless a failed step ends it inside an element.
    LObject root = new LObject("");
    LObject child;

    String currentTagName;
    String attributeName;
    String attributeValue;

    // Holds text gathered since the last start or end tag, so for <a>x<b>y</b>z</a> b gets "y" and
    // a gets "z", because the reset on the start tag of b drops "x".
    String value = "";

    if (inputStream == null) {
      return null;
    }

    // initialize
    try {
      xmlPullParser.setInput(inputStream, null);
      event = xmlPullParser.getEventType();
    } catch (XmlPullParserException e) {
      // If setInput fails, event stays 0, which no case handles, so the loop goes straight to
      // next().
      e.printStackTrace();
    }

    while (event != END_DOCUMENT) {
      try {
        switch (event) {
          case START_TAG:
            if (xmlPullParser.getName() != null) {
              currentTagName = xmlPullParser.getName().toLowerCase(Locale.US);
              root = root.addChild(currentTagName, new LObject(currentTagName));

              for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                attributeName = xmlPullParser.getAttributeName(i);
                attributeValue = xmlPullParser.getAttributeValue(i);
                child = new LObject(attributeName);
                // Attribute names keep their case, unlike tag names, so a lookup must use the name
                // exactly as written in the XML.
                child = root.addChild(attributeName, child);
                child.setValue(attributeValue);
                // Moves the cursor back from the attribute node to the element, so later
                // attributes and nested tags attach to the element.
                root = child.parent;
              }
              value = "";
            }
            break;
          case END_TAG:
            if (xmlPullParser.getName() != null) {
              currentTagName = xmlPullParser.getName().toLowerCase(Locale.US);
              // matched
              if (currentTagName.equals(root.name)) {
                root.setValue(value);
                root = root.parent;
              }
              value = "";
            }
            break;
          case TEXT:
            value += xmlPullParser.getText();
            break;
        }

        event = xmlPullParser.next();
      } catch (XmlPullParserException | IOException | ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
        // A failed step ends the walk, as the parser may fail the same way on every later call.
        break;
      }
    }

    return root;
  }
}
