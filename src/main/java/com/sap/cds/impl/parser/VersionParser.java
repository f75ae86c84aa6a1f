package com.sap.cds.impl.parser;

import com.sap.cds.reflect.impl.CdsVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionParser {

  /**
   * Groups 1 to 3 are required; group 4 is optional and absent when the text has only three
   * numbers.
   */
  private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

  private VersionParser() {}

  /**
   * Parses a version "major.minor.patch" with an optional fourth number, e.g. "1.24.0"; text after
   * the numbers, e.g. "-beta", is ignored and a missing fourth number is 0.
   *
   * @throws IllegalArgumentException if the text does not start with such a version
   */
  public static CdsVersion parse(String version) {
    Matcher m = VERSION.matcher(version);
    // lookingAt anchors at the start only. Text after the version is allowed, but text before it,
    // e.g. "v1.2.3", is rejected.
    if (!m.lookingAt()) {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    // A number too large for int, e.g. "99999999999.0.0", makes parseInt throw
    // NumberFormatException.
    int build = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
    return new CdsVersion(
        Integer.parseInt(m.group(1)),
        Integer.parseInt(m.group(2)),
        Integer.parseInt(m.group(3)),
        build);
  }
}
