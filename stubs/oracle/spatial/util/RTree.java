/*
 * Stand-in for the client library's oracle.spatial.util.RTree, limited to what TopoMap uses: a
 * spatial index of (box, object) entries, kept as a plain list scanned in insertion order. A box is
 * double[axis][0 = min, 1 = max], e.g. {{minX,maxX},{minY,maxY}}.
 */
package oracle.spatial.util;

import java.util.ArrayList;

/**
 * An editable index of boxes and their objects. Search treats boxes as closed, so boxes that only
 * touch meet.
 */
public class RTree
{
  private final ArrayList<double[][]> boxes = new ArrayList<double[][]>();
  private final ArrayList<Object> objs = new ArrayList<Object>();

  /**
   * An empty tree. The dimension count, node size and minimum fill only tune a real tree and are
   * ignored.
   */
  public RTree(int nD, int nS, int mF)
  {
  }

  /**
   * Adds entry i = (boxes[i], objs[i]) for every i, as repeated addEntry calls would.
   */
  public void packTree(double[][][] boxes, Object[] objs)
  {
    for (int i = 0; i < objs.length; i++)
      addEntry(boxes[i], objs[i]);
  }

  /**
   * Adds o under a copy of box.
   */
  public void addEntry(double[][] box, Object o)
  {
    double[][] c = new double[box.length][];
    for (int d = 0; d < box.length; d++)
      c[d] = box[d].clone();
    boxes.add(c);
    objs.add(o);
  }

  /**
   * Removes the entry holding o itself (==) under an equal box. Returns false, changing nothing,
   * when there is none.
   */
  public boolean removeEntry(double[][] box, Object o)
  {
    for (int i = 0; i < objs.size(); i++)
    {
      if (objs.get(i) == o && sameBox(boxes.get(i), box))
      {
        boxes.remove(i);
        objs.remove(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Appends to list, in insertion order, every stored object whose box meets box (closed
   * intervals on every axis). The list is not cleared and box is not changed. Returns true if
   * this call found at least one entry.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public boolean search(double[][] box, ArrayList list)
  {
    boolean found = false;
    for (int i = 0; i < boxes.size(); i++)
    {
      if (meets(boxes.get(i), box))
      {
        list.add(objs.get(i));
        found = true;
      }
    }
    return found;
  }

  /**
   * A new box around all entries, or null when the tree is empty.
   */
  public double[][] getMBH()
  {
    double[][] m = null;
    for (double[][] b : boxes)
    {
      if (m == null)
      {
        m = new double[b.length][];
        for (int d = 0; d < b.length; d++)
          m[d] = b[d].clone();
      }
      for (int d = 0; d < b.length; d++)
      {
        m[d][0] = Math.min(m[d][0], b[d][0]);
        m[d][1] = Math.max(m[d][1], b[d][1]);
      }
    }
    return m;
  }

  private static boolean meets(double[][] a, double[][] b)
  {
    for (int d = 0; d < a.length; d++)
      if (a[d][0] > b[d][1] || b[d][0] > a[d][1])
        return false;
    return true;
  }

  private static boolean sameBox(double[][] a, double[][] b)
  {
    for (int d = 0; d < a.length; d++)
      if (a[d][0] != b[d][0] || a[d][1] != b[d][1])
        return false;
    return true;
  }
}
