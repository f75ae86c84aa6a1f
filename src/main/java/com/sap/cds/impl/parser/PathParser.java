/*
 * Turns a dotted path or separate names into ref segments, one per name, so "a.b.c" gives three
 * segments.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PathParser {

  private PathParser() {}

  public static List<RefSegment> segments(String path) {
    // Splits on a literal dot; String.split drops trailing empty parts, so "a.b." yields two
    // segments.
    return segments(path.split("\\."));
  }

  public static List<RefSegment> segments(String... segments) {
    return Arrays.stream(segments)
        .map(RefSegmentImpl::refSegment)
        .collect(Collectors.toList());
  }
}
