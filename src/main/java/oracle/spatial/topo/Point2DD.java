package oracle.spatial.topo;

/**
 * A mutable 2-D point of doubles. Two points are equal when their coordinates are exactly equal.
 */
public class Point2DD
{
  public double x;
  public double y;

  /**
   * The point (0,0).
   */
  public Point2DD()
  {
  }

  public Point2DD(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * A copy of p, independent of it.
   */
  public Point2DD(Point2DD p)
  {
    this(p.x, p.y);
  }

  /**
   * True when o is a Point2DD with exactly the same x and y (0.0 equals -0.0).
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof Point2DD))
      return false;
    Point2DD p = (Point2DD) o;
    // A NaN coordinate makes a point unequal to itself.
    return x == p.x && y == p.y;
  }

  public int hashCode()
  {
    // Adding 0.0 turns -0.0 into 0.0, so points that equals treats as equal also hash equally.
    return 31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0);
  }

  /**
   * True when p lies in the square of half-width tol around this point, borders included.
   */
  public boolean equalsWithinBasin(Point2DD p, double tol)
  {
    // tol is a half-width per axis, not a radius: (tol, tol) off still matches.
    return Math.abs(x - p.x) <= tol && Math.abs(y - p.y) <= tol;
  }

  public String toString()
  {
    return "Point2DD(" + x + ", " + y + ")";
  }
}
