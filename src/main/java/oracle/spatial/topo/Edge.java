package oracle.spatial.topo;

import java.util.ArrayList;
import oracle.spatial.util.RTree;

/**
 * A topology edge: its end nodes, the signed ids of the neighbouring edges on each side, the faces
 * on its left and right (walking from origin to end) and its coordinates. Equality is identity.
 */
public class Edge
{
  /** Edge id, always > 0. */
  public int id;
  /** Ids of the nodes at coords[0] and at the last point. */
  public int originNode, endNode;
  /** Signed ids of the next and previous edges on the left and right face rings. */
  public int nextEdgeL, prevEdgeL, nextEdgeR, prevEdgeR;
  /** Ids of the faces on the left and right (-1 is the universe). */
  public int boundedFaceL, boundedFaceR;
  /** Coordinates from originNode to endNode. */
  public Point2DD[] coords;
  /** Scratch count of the face-boundary traces through this edge during validation. */
  public int traceCount;

  /**
   * A placeholder with the given id, all other fields 0 and no coordinates.
   */
  public Edge(int id)
  {
    // Callers must fill coords before any geometric method is used.
    this.id = id;
  }

  /**
   * A copy of e, with its own copies of the coordinate points.
   */
  public Edge(Edge e)
  {
    id = e.id;
    originNode = e.originNode;
    endNode = e.endNode;
    nextEdgeL = e.nextEdgeL;
    prevEdgeL = e.prevEdgeL;
    nextEdgeR = e.nextEdgeR;
    prevEdgeR = e.prevEdgeR;
    boundedFaceL = e.boundedFaceL;
    boundedFaceR = e.boundedFaceR;
    traceCount = e.traceCount;
    // Coordinates are deep-copied, so changing the copy's points never moves the original's.
    fillCoords(e.coords);
  }

  /**
   * Returns id.
   */
  public int getId()
  {
    return id;
  }

  /**
   * Stores the bounding box of coords in mbr, as CompGeom.computeMBR(coords, mbr).
   */
  public void computeMBR(Point2DD[] mbr)
  {
    CompGeom.computeMBR(coords, mbr);
  }

  /**
   * Replaces coords by a new array holding copies of the points of c, in order.
   */
  public void fillCoords(Point2DD[] c)
  {
    // An empty c gives an empty coords; a null c throws.
    coords = new Point2DD[c.length];
    for (int i = 0; i < c.length; i++)
      coords[i] = new Point2DD(c[i]);
  }

  /**
   * Signed area subtended at (0,0), equal to CompGeom.subtendedArea(coords).
   */
  public double subtendedArea()
  {
    return CompGeom.subtendedArea(coords);
  }

  /**
   * Signed area subtended at p: half the sum of cross(c[i]-p, c[i+1]-p), positive for a
   * counter-clockwise turn around p.
   */
  public double subtendedArea(Point2DD p)
  {
    // Subtracting p in each term keeps products small near p. On a closed ring the result matches
    // subtendedArea() up to rounding, for any p.
    double s = 0;
    for (int i = 0; i + 1 < coords.length; i++)
      s += (coords[i].x - p.x) * (coords[i + 1].y - p.y)
           - (coords[i].y - p.y) * (coords[i + 1].x - p.x);
    return 0.5 * s;
  }

  /**
   * True when coords and c share a point, as CompGeom.lineStringsIntersect(coords, c, coalesceOK).
   */
  public boolean intersects(Point2DD[] c, boolean coalesceOK)
  {
    return CompGeom.lineStringsIntersect(coords, c, coalesceOK);
  }

  /**
   * Same as intersects(other.coords, coalesceOK).
   */
  public boolean intersects(Edge other, boolean coalesceOK)
  {
    return intersects(other.coords, coalesceOK);
  }

  /**
   * Same result as intersects(other, coalesceOK), using segTree (entry i: box of segment i of this
   * edge, data Integer i) to find candidate segment pairs. The tree is not modified.
   */
  public boolean intersects(Edge other, boolean coalesceOK, RTree segTree)
  {
    Point2DD[] c = other.coords;
    ArrayList<Object> list = new ArrayList<>();
    for (int j = 0; j + 1 < c.length; j++)
    {
      list.clear();
      // The tree indexes this edge's segments, so each of other's segments is the query and i
      // indexes coords.
      segTree.search(new double[][] {{Math.min(c[j].x, c[j + 1].x), Math.max(c[j].x, c[j + 1].x)},
                                     {Math.min(c[j].y, c[j + 1].y), Math.max(c[j].y, c[j + 1].y)}},
                     list);
      for (Object o : list)
      {
        int i = (Integer) o;
        // This edge is passed first to endsOnly to match intersects(Edge, boolean).
        if (CompGeom.segsMeet(coords[i], coords[i + 1], c[j], c[j + 1],
                              coalesceOK && CompGeom.endsOnly(coords, i, c, j)))
          return true;
      }
    }
    return false;
  }

  /**
   * Returns null when the ends of this edge and of other agree: equal points have equal node ids
   * and equal node ids have equal points. Otherwise describes the conflicting node of other.
   */
  public String checkNodes(Edge other)
  {
    // Both mismatches count: equal points with different ids, and the same id at different points.
    int[] na = {originNode, endNode}, nb = {other.originNode, other.endNode};
    Point2DD[] pa = {coords[0], coords[coords.length - 1]};
    Point2DD[] pb = {other.coords[0], other.coords[other.coords.length - 1]};
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++)
        if (pa[i].equals(pb[j]) != (na[i] == nb[j]))
          return "ID " + nb[j] + " of edge " + other.id;
    return null;
  }

}
