/*
 * Parses ids like "3#cam|x" into index 3 and name "cam"; a missing '#' or '|', or a non-numeric
 * prefix, throws.
 */
package com.fenvitec.armedcam_videomodule;

public class IndexedName {
  public int index;
  public String name;

  public IndexedName(String id) {
    index = Integer.parseInt(id.substring(0, id.indexOf("#")));
    name = id.substring(id.indexOf("#") + 1, id.indexOf("|"));
  }

  @Override
  public String toString() {
    return "[" + index + ":" + name + "]";
  }
}
