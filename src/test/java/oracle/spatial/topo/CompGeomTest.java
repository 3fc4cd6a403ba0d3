package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.util.RTree;
import org.junit.jupiter.api.Test;

class CompGeomTest
{
  @Test
  void inSectorSweepsClockwiseFromFirstRay()
  {
    Point2DD o = p(0, 0), east = p(1, 0), south = p(0, -1), se = p(1, -1), nw = p(-1, 1);
    Point2DD[] convex = {east, o, south}; // 90 degrees clockwise from east to south
    assertTrue(CompGeom.inSector(se, convex));
    assertFalse(CompGeom.inSector(nw, convex));
    // A point on a boundary ray is never inside.
    assertFalse(CompGeom.inSector(p(2, 0), convex)); // on a boundary ray
    Point2DD[] reflex = {south, o, east}; // 270 degrees clockwise from south round to east
    // (-1,-1) is clockwise of south, so it lies within the 270-degree sweep.
    assertTrue(CompGeom.inSector(p(-1, -1), reflex)); // clockwise of the first ray only
    assertTrue(CompGeom.inSector(p(1, 1), reflex)); // anticlockwise of the last ray only
    assertFalse(CompGeom.inSector(se, reflex));
  }

  @Test
  void onLineAndLineLineIntersectExcludeEndpoints()
  {
    Point2DD a = p(0, 0), b = p(4, 4);
    assertTrue(CompGeom.onLine(p(1, 1), a, b));
    assertFalse(CompGeom.onLine(p(4, 4), a, b));
    assertFalse(CompGeom.onLine(p(5, 5), a, b));
    Point2DD out = new Point2DD();
    assertTrue(CompGeom.lineLineIntersect(a, b, p(0, 4), p(4, 0), out));
    assertEquals(p(2, 2), out);
    // (2,2) lies on a but is an end of b, so the crossing is not proper.
    assertFalse(CompGeom.lineLineIntersect(a, b, p(2, 2), p(4, 0), null)); // T-touch
    assertFalse(CompGeom.lineLineIntersect(a, b, p(4, 4), p(8, 0), null)); // shared endpoint
  }

  @Test
  void lineStringsIntersectIgnoresOnlySharedEnds()
  {
    Point2DD[] bend = line(0, 0, 2, 0, 2, 2);
    // The two polylines meet only where the last point of one equals the first point of the other,
    // which coalesceOK allows.
    assertMeet(false, bend, line(2, 2, 4, 2, 4, 4)); // last meets first
    assertTrue(CompGeom.lineStringsIntersect(bend, line(2, 2, 4, 2, 4, 4), false));
    // The only shared point, (2,0), is the last of both, so the collinear halves are allowed to
    // meet.
    assertMeet(false, line(0, 0, 2, 0), line(4, 0, 2, 0)); // collinear halves of a split edge
    // Overlap along (0,0)-(2,0) is two common points, never exempt.
    assertMeet(true, line(0, 0, 4, 0), line(0, 0, 2, 0)); // overlap from a shared end
    assertMeet(true, bend, line(2, 0, 4, 0)); // end on an interior vertex
    assertMeet(true, line(0, 0, 4, 0), line(2, 0, 2, 2)); // end on a segment
  }

  @Test
  void incPointInPolygonCountsSharedVertexOnce()
  {
    // A diamond split into two edges at (4,2); the ray from p passes through that vertex.
    Point2DD[] e1 = line(2, 0, 4, 2), e2 = line(4, 2, 2, 4, 0, 2, 2, 0);
    Point2DD p = p(1, 2);
    boolean afterE1 = CompGeom.incPointInPolygon(p, e1, false);
    // The ray from (1,2) passes (4,2). It is counted once, in e2, where (4,2) is the lower end of
    // a segment.
    assertTrue(CompGeom.incPointInPolygon(p, e2, afterE1));
    assertTrue(CompGeom.incPointInPolygon(p, reverse(e2), afterE1)); // stored direction is free
    // Outside: the ray passes through both side vertices.
    Point2DD q = p(-1, 2);
    // The ray from (-1,2) passes both side vertices, (0,2) and (4,2): two crossings, so outside.
    assertFalse(CompGeom.incPointInPolygon(q, e2, CompGeom.incPointInPolygon(q, e1, false)));
  }

  @Test
  void mbrsAreResetOrGrownWithoutAliasing()
  {
    Point2DD[] src = {p(1, 2), p(3, 4)}, target = new Point2DD[2];
    CompGeom.augmentMBR(src, target);
    // If target had kept src's points, this refill would have changed it.
    CompGeom.computeMBR(line(6, 7, 5, 5), src); // src is refilled, as TopoMap does per edge
    assertEquals(p(5, 5), src[0]);
    assertEquals(p(1, 2), target[0]);
    assertEquals(p(3, 4), target[1]);
    CompGeom.augmentMBR(src, target);
    assertEquals(p(1, 2), target[0]);
    assertEquals(p(6, 7), target[1]);

    Point2DD q = p(1, 1);
    Point2DD[] fromPoint = new Point2DD[2];
    CompGeom.augmentMBR(q, fromPoint);
    // Only fromPoint[1] grows; q is unchanged because the first call copied it.
    CompGeom.augmentMBR(p(3, 3), fromPoint);
    assertNotSame(q, fromPoint[0]);
    assertEquals(p(1, 1), q);
    assertEquals(p(1, 1), fromPoint[0]);
  }

  @Test
  void selfIntersectionDependsOnClosedAndTreeFormAgrees()
  {
    Point2DD[] triangle = line(0, 0, 4, 0, 0, 4, 0, 0);
    assertSelf(false, triangle, true);
    // Open, segments 0 and 2 share (0,0) without being adjacent.
    assertSelf(true, triangle, false); // open: first point touches last
    assertSelf(false, line(0, 0, 4, 0, 4, 4, 0, 4), false);
    // Segments 0 and 1 are adjacent but share all of (2,0)-(4,0), more than their common vertex.
    assertSelf(true, line(0, 0, 4, 0, 2, 0), false); // folds back along segment 0
    assertSelf(true, line(0, 0, 4, 0, 4, 0), false); // zero-length segment
    assertSelf(true, line(0, 0, 4, 4, 4, 0, 0, 4), false); // bow tie
  }

  @Test
  void edgeAreaEqualsCompGeomAndIsPositiveCounterClockwise()
  {
    Point2DD[] c = line(0.1, 0.7, 3.3, 0.2, 2.9, 4.1, -1.7, 2.3);
    // Compared bit for bit because Edge only delegates to CompGeom.
    assertEquals(Double.doubleToLongBits(CompGeom.subtendedArea(c)),
                 Double.doubleToLongBits(edge(c).subtendedArea()));
    Point2DD[] ring = line(1, 1, 5, 1, 5, 4, 1, 4, 1, 1); // counter-clockwise, area 12
    assertEquals(12.0, edge(ring).subtendedArea(), 0.0);
    // Needs a tolerance: measuring from (7,-3) changes rounding, not the area.
    assertEquals(12.0, edge(ring).subtendedArea(p(7, -3)), 1e-12);
    assertEquals(-12.0, edge(reverse(ring)).subtendedArea(), 0.0);
    assertFalse(CompGeom.isClockwise(ring));
    assertTrue(CompGeom.isClockwise(reverse(ring)));
  }

  private static void assertMeet(boolean expected, Point2DD[] a, Point2DD[] b)
  {
    assertEquals(expected, CompGeom.lineStringsIntersect(a, b, true));
    assertEquals(expected, edge(a).intersects(edge(b), true, segTree(a)));
  }

  private static void assertSelf(boolean expected, Point2DD[] c, boolean closed)
  {
    assertEquals(expected, CompGeom.lineStringSelfIntersects(c, closed));
    assertEquals(expected, CompGeom.lineStringSelfIntersects(c, closed, segTree(c)));
  }

  /** The segment tree TopoMap builds for validation: box of segment i, data Integer i. */
  private static RTree segTree(Point2DD[] c)
  {
    // One box per segment, with data i, as the tree-based searches expect.
    double[][][] boxes = new double[c.length - 1][][];
    Object[] data = new Object[c.length - 1];
    for (int i = 0; i + 1 < c.length; i++)
    {
      boxes[i] = new double[][] {{Math.min(c[i].x, c[i + 1].x), Math.max(c[i].x, c[i + 1].x)},
                                 {Math.min(c[i].y, c[i + 1].y), Math.max(c[i].y, c[i + 1].y)}};
      data[i] = i;
    }
    RTree t = new RTree(2, 4, 1);
    t.packTree(boxes, data);
    return t;
  }

  private static Edge edge(Point2DD[] c)
  {
    Edge e = new Edge(1);
    e.fillCoords(c);
    return e;
  }

  private static Point2DD p(double x, double y)
  {
    return new Point2DD(x, y);
  }

  private static Point2DD[] line(double... xy)
  {
    Point2DD[] c = new Point2DD[xy.length / 2];
    for (int i = 0; i < c.length; i++)
      c[i] = p(xy[2 * i], xy[2 * i + 1]);
    return c;
  }

  private static Point2DD[] reverse(Point2DD[] c)
  {
    Point2DD[] r = new Point2DD[c.length];
    // The reversed array shares the original point objects.
    for (int i = 0; i < c.length; i++)
      r[i] = c[c.length - 1 - i];
    return r;
  }
}
