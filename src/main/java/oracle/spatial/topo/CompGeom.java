package oracle.spatial.topo;

import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.spatial.util.RTree;

/**
 * Static planar geometry on Point2DD, with y up, so counter-clockwise is positive. Every decision
 * comes from one orientation function, the exact sign of a cross product, so the predicates agree
 * with each other and with Point2DD.equals, and swapping a segment's endpoints never changes one.
 * An MBR is {(minX,minY),(maxX,maxY)}. Results are written into the caller's points and never
 * alias an input.
 */
public class CompGeom
{
  /** Relative rounding-error bound of a 2x2 cross product of coordinate differences. */
  private static final double CROSS_ERR = (3 + 16 * 0x1p-53) * 0x1p-53;

  /**
   * Grows mbrTarget to cover mbrAdd. A target with a null slot becomes a copy of mbrAdd.
   */
  public static void augmentMBR(Point2DD[] mbrAdd, Point2DD[] mbrTarget)
  {
    // Only the target's slots are tested for null; both points of mbrAdd must be set.
    augment(mbrAdd[0], mbrAdd[1], mbrTarget);
  }

  /**
   * Grows mbrTarget to cover p. A target with a null slot becomes the box of a copy of p.
   */
  public static void augmentMBR(Point2DD p, Point2DD[] mbrTarget)
  {
    augment(p, p, mbrTarget);
  }

  /**
   * Resets mbr to the bounding box of coords, writing into its points (allocated if null).
   */
  public static void computeMBR(Point2DD[] coords, Point2DD[] mbr)
  {
    // Existing points are overwritten in place, so callers holding them see the new box. coords
    // must not be empty.
    if (mbr[0] == null)
      mbr[0] = new Point2DD();
    if (mbr[1] == null)
      mbr[1] = new Point2DD();
    mbr[0].x = mbr[1].x = coords[0].x;
    mbr[0].y = mbr[1].y = coords[0].y;
    for (int i = 1; i < coords.length; i++)
      augment(coords[i], coords[i], mbr);
  }

  /**
   * True when p lies in the closed box mbr.
   */
  public static boolean pointInMBR(Point2DD p, Point2DD[] mbr)
  {
    return mbr[0].x <= p.x && p.x <= mbr[1].x && mbr[0].y <= p.y && p.y <= mbr[1].y;
  }

  /**
   * True when the closed boxes mbr1 and mbr2 share at least one point.
   */
  public static boolean overlapMBR(Point2DD[] mbr1, Point2DD[] mbr2)
  {
    return mbr1[0].x <= mbr2[1].x && mbr2[0].x <= mbr1[1].x
        && mbr1[0].y <= mbr2[1].y && mbr2[0].y <= mbr1[1].y;
  }

  /**
   * Euclidean distance from p to the closed segment ab; exactly 0 when p equals a or b or
   * onLine(p, a, b) holds.
   */
  public static double distToLine(Point2DD p, Point2DD a, Point2DD b)
  {
    // When p does not project strictly inside ab, the nearest point is an end. This also covers a
    // == b, where both dot products are 0.
    if (!between(p, a, b))
      return Math.min(Math.hypot(p.x - a.x, p.y - a.y), Math.hypot(p.x - b.x, p.y - b.y));
    // Collinear gives exactly 0, so this agrees with onLine instead of leaving a rounding residue.
    if (orient(a, b, p) == 0)
      return 0;
    double dx = b.x - a.x, dy = b.y - a.y;
    return Math.abs(cross(dx, dy, p.x - a.x, p.y - a.y)) / Math.hypot(dx, dy);
  }

  /**
   * True when p lies on the open segment (a,b): endpoints excluded, false when a equals b.
   */
  public static boolean onLine(Point2DD p, Point2DD a, Point2DD b)
  {
    // between() is false for p equal to a or b, since one dot product is then exactly 0.
    return orient(a, b, p) == 0 && between(p, a, b);
  }

  /**
   * True when the segments a1a2 and b1b2 cross properly, in one point interior to both; that point
   * is then written into out (which may be null). Touching, collinear or parallel segments give
   * false.
   */
  public static boolean lineLineIntersect(Point2DD a1, Point2DD a2, Point2DD b1, Point2DD b2,
                                          Point2DD out)
  {
    // A product of 0 means one segment's end touches the other's line, so touching and collinear
    // cases fall out here.
    if (orient(b1, b2, a1) * orient(b1, b2, a2) >= 0
        || orient(a1, a2, b1) * orient(a1, a2, b2) >= 0)
      return false;
    if (out != null)
    {
      double dx = a2.x - a1.x, dy = a2.y - a1.y, ex = b2.x - b1.x, ey = b2.y - b1.y;
      // The denominator is never 0 here: a proper crossing rules out parallel segments. For
      // (0,0)-(4,4) against (0,4)-(4,0), t = -16 / -32 = 0.5, giving (2,2).
      double t = cross(ex, ey, a1.x - b1.x, a1.y - b1.y) / cross(dx, dy, ex, ey);
      // Clamping to the overlap of both segments' ranges keeps a rounded result from falling
      // outside either segment.
      out.x = clamp(a1.x + t * (a2.x - a1.x), a1.x, a2.x, b1.x, b2.x);
      out.y = clamp(a1.y + t * (a2.y - a1.y), a1.y, a2.y, b1.y, b2.y);
    }
    return true;
  }

  /**
   * True when the directions a2-a1 and b2-b1 are parallel, and also of the same sense if
   * sameSenseOnly. A zero-length segment gives false.
   */
  public static boolean areSegmentsParallel(Point2DD a1, Point2DD a2, Point2DD b1, Point2DD b2,
                                            boolean sameSenseOnly)
  {
    // d is the dot product. A zero-length segment makes both the cross sign and d zero, so it
    // gives false.
    double d = (a2.x - a1.x) * (b2.x - b1.x) + (a2.y - a1.y) * (b2.y - b1.y);
    return crossSign(a1, a2, b1, b2) == 0 && (sameSenseOnly ? d > 0 : d != 0);
  }

  /**
   * True when the direction from the apex sector[1] to p lies strictly inside the angle swept
   * clockwise from the ray towards sector[0] to the ray towards sector[2]. The angle may be
   * convex, straight or reflex; rays in the same direction sweep a full turn.
   */
  public static boolean inSector(Point2DD p, Point2DD[] sector)
  {
    Point2DD a = sector[0], o = sector[1], b = sector[2];
    int ap = orient(o, a, p), bp = orient(o, b, p), ab = orient(o, a, b);
    // b clockwise of a by less than half a turn: p must be clockwise of a and anticlockwise of b.
    if (ab < 0)
      return ap < 0 && bp > 0;
    // Reflex sweep: being on either side of one boundary ray is enough.
    if (ab > 0)
      return ap < 0 || bp > 0;
    // Opposite rays, a straight angle: inside means strictly clockwise of a.
    if ((a.x - o.x) * (b.x - o.x) + (a.y - o.y) * (b.y - o.y) < 0)
      return ap < 0;
    // Same direction, a full turn: everything except the ray itself, since ap == 0 with a positive
    // dot product is on that ray.
    return ap != 0 || (a.x - o.x) * (p.x - o.x) + (a.y - o.y) * (p.y - o.y) <= 0;
  }

  /**
   * Returns state toggled once for each segment (q[i],q[i+1]) crossed by the half-line from p
   * towards +x. No closing segment is added. A segment counts when exactly one endpoint is above
   * p and p is strictly left of it directed upward, whatever its stored direction; a segment
   * through p never counts.
   */
  public static boolean incPointInPolygon(Point2DD p, Point2DD[] q, boolean state)
  {
    for (int i = 0; i + 1 < q.length; i++)
    {
      Point2DD lo = q[i], hi = q[i + 1];
      // Ordering by y makes the result independent of each segment's stored direction.
      if (lo.y > hi.y)
      {
        lo = q[i + 1];
        hi = q[i];
      }
      // The half-open y test counts a vertex shared by two segments exactly once, and horizontal
      // segments never.
      if (lo.y <= p.y && p.y < hi.y && orient(lo, hi, p) > 0)
        state = !state;
    }
    return state;
  }

  /**
   * Signed area subtended at (0,0) by the polyline, half the sum of cross(c[i], c[i+1]); on a
   * closed ring it is the ring's area, positive when counter-clockwise.
   */
  public static double subtendedArea(Point2DD[] coords)
  {
    double s = 0;
    for (int i = 0; i + 1 < coords.length; i++)
      s += cross(coords[i].x, coords[i].y, coords[i + 1].x, coords[i + 1].y);
    return 0.5 * s;
  }

  /**
   * True when the ring, closed by its last-to-first segment, has negative signed area.
   */
  public static boolean isClockwise(Point2DD[] ring)
  {
    Point2DD f = ring[0], l = ring[ring.length - 1];
    // This adds the closing segment's term; it is 0 when the ring already repeats its first point.
    return subtendedArea(ring) + 0.5 * cross(l.x, l.y, f.x, f.y) < 0;
  }

  /**
   * True when the polyline has a zero-length segment, two non-adjacent segments sharing a point,
   * or two adjacent segments sharing more than their common vertex. If closed, coords[0] equals
   * the last point and the first and last segments are adjacent.
   */
  public static boolean lineStringSelfIntersects(Point2DD[] coords, boolean closed)
  {
    // j starts at i so each pair is tested once and i == j checks for zero length.
    for (int i = 0; i + 1 < coords.length; i++)
      for (int j = i; j + 1 < coords.length; j++)
        if (selfPair(coords, i, j, closed))
          return true;
    return false;
  }

  /**
   * Same result as lineStringSelfIntersects(coords, closed), using segTree (entry i: box of
   * segment i, data Integer i) to find candidate segment pairs. The tree is not modified.
   */
  public static boolean lineStringSelfIntersects(Point2DD[] coords, boolean closed, RTree segTree)
  {
    ArrayList<Object> list = new ArrayList<>();
    for (int i = 0; i + 1 < coords.length; i++)
    {
      Point2DD a = coords[i], b = coords[i + 1];
      list.clear();
      segTree.search(new double[][] {{Math.min(a.x, b.x), Math.max(a.x, b.x)},
                                     {Math.min(a.y, b.y), Math.max(a.y, b.y)}}, list);
      for (Object o : list)
      {
        int j = (Integer) o;
        // The tree also returns i itself, which keeps the zero-length test. j >= i skips pairs
        // already tested from the other side.
        if (j >= i && selfPair(coords, i, j, closed))
          return true;
      }
    }
    return false;
  }

  /**
   * True when the polylines a and b share a point. If coalesceOK, a point where a first or last
   * vertex of a meets a first or last vertex of b is ignored, unless the segments there overlap.
   */
  public static boolean lineStringsIntersect(Point2DD[] a, Point2DD[] b, boolean coalesceOK)
  {
    for (int i = 0; i + 1 < a.length; i++)
      for (int j = 0; j + 1 < b.length; j++)
        if (segsMeet(a[i], a[i + 1], b[j], b[j + 1], coalesceOK && endsOnly(a, i, b, j)))
          return true;
    return false;
  }

  private static double cross(double ux, double uy, double vx, double vy)
  {
    return ux * vy - uy * vx;
  }

  /**
   * The orientation function: the exact sign (-1, 0, 1) of cross(a2-a1, b2-b1). The double
   * result is used when it exceeds its rounding-error bound, otherwise it is recomputed exactly.
   */
  private static int crossSign(Point2DD a1, Point2DD a2, Point2DD b1, Point2DD b2)
  {
    // Filter: trust the double sign only when |l - r| exceeds the error bound of computing l and
    // r.
    double l = (a2.x - a1.x) * (b2.y - b1.y), r = (a2.y - a1.y) * (b2.x - b1.x);
    if (Math.abs(l - r) > CROSS_ERR * (Math.abs(l) + Math.abs(r)))
      return l > r ? 1 : -1;
    // Exact fallback, so orient and everything built on it never disagree over nearly collinear
    // points.
    return diff(a2.x, a1.x).multiply(diff(b2.y, b1.y))
        .compareTo(diff(a2.y, a1.y).multiply(diff(b2.x, b1.x)));
  }

  private static BigDecimal diff(double u, double v)
  {
    // new BigDecimal(double) holds the double's exact binary value, so this difference is exact.
    return new BigDecimal(u).subtract(new BigDecimal(v));
  }

  /**
   * 1 when p is left of a->b, -1 when right, 0 when collinear (also when p equals a or b).
   */
  private static int orient(Point2DD a, Point2DD b, Point2DD p)
  {
    // Measuring p from a makes orient(a, b, a) and orient(a, b, b) exactly 0.
    return crossSign(a, b, a, p);
  }

  /**
   * True when the projection of p falls strictly inside segment ab.
   */
  private static boolean between(Point2DD p, Point2DD a, Point2DD b)
  {
    // Each dot product is 0 when p projects onto an end, so ends are excluded.
    return (p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) > 0
        && (p.x - b.x) * (a.x - b.x) + (p.y - b.y) * (a.y - b.y) > 0;
  }

  private static double clamp(double v, double a1, double a2, double b1, double b2)
  {
    double lo = Math.max(Math.min(a1, a2), Math.min(b1, b2));
    double hi = Math.min(Math.max(a1, a2), Math.max(b1, b2));
    return Math.max(lo, Math.min(hi, v));
  }

  private static void augment(Point2DD lo, Point2DD hi, Point2DD[] t)
  {
    // One null slot resets both points.
    if (t[0] == null || t[1] == null)
    {
      // Copies, so the target never aliases the caller's points.
      t[0] = new Point2DD(lo);
      t[1] = new Point2DD(hi);
      return;
    }
    t[0].x = Math.min(t[0].x, lo.x);
    t[0].y = Math.min(t[0].y, lo.y);
    t[1].x = Math.max(t[1].x, hi.x);
    t[1].y = Math.max(t[1].y, hi.y);
  }

  /**
   * Segments i and j of c (i <= j): i == j tests for zero length; adjacent segments, including
   * the first and last of a closed string, may share their common vertex only.
   */
  private static boolean selfPair(Point2DD[] c, int i, int j, boolean closed)
  {
    if (i == j)
      return c[i].equals(c[i + 1]);
    // Adjacent pairs, including the closing pair (0, last segment) of a closed string, may share
    // their common vertex.
    return segsMeet(c[i], c[i + 1], c[j], c[j + 1],
                    j == i + 1 || closed && i == 0 && j == c.length - 2);
  }

  /**
   * True when the closed segments a1a2 and b1b2 share a point, except when vertexOK and the only
   * shared point is a vertex of both.
   */
  static boolean segsMeet(Point2DD a1, Point2DD a2, Point2DD b1, Point2DD b2,
                          boolean vertexOK)
  {
    int o1 = orient(a1, a2, b1), o2 = orient(a1, a2, b2);
    int o3 = orient(b1, b2, a1), o4 = orient(b1, b2, a2);
    // Proper crossing, interior to both segments.
    if (o1 * o2 < 0 && o3 * o4 < 0)
      return true;
    // Otherwise any common point is an endpoint of one segment lying on the other.
    Point2DD p = null;
    for (Point2DD q : new Point2DD[] {touch(o1, b1, a1, a2), touch(o2, b2, a1, a2),
                                      touch(o3, a1, b1, b2), touch(o4, a2, b1, b2)})
    {
      if (q == null)
        continue;
      if (p != null && !p.equals(q))
        return true; // two distinct common points: collinear overlap
      p = q;
    }
    // With vertexOK, a single shared point is tolerated only when it is a vertex of both segments.
    return p != null
        && !(vertexOK && (p.equals(a1) || p.equals(a2)) && (p.equals(b1) || p.equals(b2)));
  }

  /**
   * p when p lies on the closed segment ab, o being orient(a, b, p); otherwise null.
   */
  private static Point2DD touch(int o, Point2DD p, Point2DD a, Point2DD b)
  {
    return o == 0 && (p.equals(a) || p.equals(b) || between(p, a, b)) ? p : null;
  }

  /**
   * True when every vertex of segment i of a that equals a vertex of segment j of b is a first or
   * last vertex of a and equals a first or last vertex of b. Edge.intersects uses it too.
   */
  static boolean endsOnly(Point2DD[] a, int i, Point2DD[] b, int j)
  {
    for (int v = i; v <= i + 1; v++)
      for (int w = j; w <= j + 1; w++)
        if (a[v].equals(b[w]) && (v > 0 && v < a.length - 1 || w > 0 && w < b.length - 1))
          return false;
    return true;
  }
}
