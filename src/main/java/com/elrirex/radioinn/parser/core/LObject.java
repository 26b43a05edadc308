/*
 * Generic tree node for parsed documents, holding a name, a string value and a parent link, with
 * its children grouped by name in the order they were added. addChild links a child to this node
 * and returns it, and the getters look children up by name, reading only the first of a group for
 * single-object and value reads.
 */
package com.elrirex.radioinn.parser.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LObject {

  public String name;
  public String value;
  public LObject parent;

  /**
   * Maps each child name to an ArrayList of the LObject children added under that name.
   */
  private HashMap map;

  public LObject(String name) {
    this.name = name;
    this.value = "";
    this.parent = null;
    this.map = new HashMap();
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Sets the child's parent before storing it, so a caller can climb back up from the returned
   * child, as LXmlPullParser does while walking.
   */
  public LObject addChild(String name, LObject object) {
    object.parent = this;

    // search
    ArrayList list = (ArrayList) this.map.get(name);

    // allocate list when if name not found
    if (list == null) {
      list = new ArrayList();
      this.map.put(name, list);
    }
    // append object
    list.add(object);

    return object;
  }

  /**
   * Returns the stored list itself, not a copy, or null when the name has no children.
   */
  public ArrayList getChildArray(String name) {
    // search
    ArrayList list = (ArrayList) this.map.get(name);

    // size check
    if (list == null || list.size() <= 0) {
      return null;
    } else {
      return list;
    }
  }

  public LObject getChildObject(String name) {
    // search
    ArrayList list = (ArrayList) this.map.get(name);

    // size check
    if (list == null || list.size() <= 0) {
      return null;
    } else {
      return (LObject) list.get(0);
    }
  }

  /**
   * Reads the first child under the name and yields "" when there is none, when its value is null,
   * or when it trims to "null" in any case, so " NULL " gives "".
   */
  public String getValue(String name) {
    // search
    ArrayList list = (ArrayList) this.map.get(name);

    // size check
    if (list == null || list.size() <= 0) {
      return "";
    } else {
      // null check
      if (((LObject) list.get(0)).value == null
          || ((LObject) list.get(0)).value.trim().equalsIgnoreCase("null")) {
        return "";
      } else {
        return ((LObject) list.get(0)).value;
      }
    }
  }

  /**
   * Counts distinct child names, not children: two "item" children give 1.
   */
  public int size() {
    return map.size();
  }

  /**
   * Each level adds one tab of indent, and sibling groups follow HashMap iteration order, which is
   * not defined.
   */
  protected String toString(int depth, String tab) {
    //tab+root
    String str = tab + this.name + ",value=" + this.value + "\n";
    String subTab = tab + "\t";

    Iterator iterator = this.map.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, ArrayList> target = (Map.Entry<String, ArrayList>) iterator.next();
      ArrayList<LObject> list = target.getValue();

      Iterator<LObject> listIterator = list.iterator();
      while (listIterator.hasNext()) {
        str += listIterator.next().toString(depth + 1, subTab);
      }
    }
    return str;
  }

  public String toString() {
    return toString(0, "");
  }
}
