package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A face of the topology. boundaryEdge is the signed id of an edge of its outer ring (0 for the
 * universe); islandEdges holds one signed edge id per island ring and islandNodes the ids of its
 * isolated nodes. mbr is {lower-left, upper-right}, null for the universe.
 */
public class Face
{
  public int id;
  public int boundaryEdge;
  /**
   * Empty rather than null, so callers iterate island lists without a null check.
   */
  public int[] islandEdges = new int[0];
  public int[] islandNodes = new int[0];
  public Point2DD[] mbr;

  /**
   * A face with the given id, no boundary, empty island lists and no MBR.
   */
  public Face(int id)
  {
    this.id = id;
  }

  /**
   * Appends edgeId to the island edge list.
   */
  public void extendIslandEdges(int edgeId)
  {
    islandEdges = append(islandEdges, new int[] {edgeId});
  }

  /**
   * Appends nodeId to the island node list.
   */
  public void extendIslandNodes(int nodeId)
  {
    islandNodes = append(islandNodes, new int[] {nodeId});
  }

  /**
   * Removes the first island edge id equal to edgeId, sign included; false if there is none.
   */
  public boolean trimIslandEdges(int edgeId)
  {
    int[] r = remove(islandEdges, edgeId);
    // remove returns the same array when the id is absent, so identity shows whether anything was
    // found.
    boolean found = r != islandEdges;
    islandEdges = r;
    return found;
  }

  /**
   * Removes the first island node id equal to nodeId; false if there is none.
   */
  public boolean trimIslandNodes(int nodeId)
  {
    int[] r = remove(islandNodes, nodeId);
    boolean found = r != islandNodes;
    islandNodes = r;
    return found;
  }

  /**
   * Removes each id of remove (absent ones are ignored), then appends the ids of add in order.
   */
  public void adjustIslandEdges(ArrayList<Integer> remove, ArrayList<Integer> add)
  {
    adjustIslandEdges(toInts(remove), toInts(add));
  }

  /**
   * Removes each id of remove (absent ones are ignored), then appends the ids of add in order.
   */
  public void adjustIslandNodes(ArrayList<Integer> remove, ArrayList<Integer> add)
  {
    adjustIslandNodes(toInts(remove), toInts(add));
  }

  /**
   * Removes each id of remove (absent ones are ignored), then appends a copy of add.
   */
  public void adjustIslandEdges(int[] remove, int[] add)
  {
    islandEdges = adjust(islandEdges, remove, add);
  }

  /**
   * Removes each id of remove (absent ones are ignored), then appends a copy of add.
   */
  public void adjustIslandNodes(int[] remove, int[] add)
  {
    islandNodes = adjust(islandNodes, remove, add);
  }

  private static int[] adjust(int[] a, int[] remove, int[] add)
  {
    // Removal comes before appending, so an id in both lists ends up present once, at the end.
    for (int r : remove)
      a = remove(a, r);
    return append(a, add);
  }

  private static int[] append(int[] a, int[] add)
  {
    // Every change builds a new array; a reference taken earlier keeps the old contents.
    int[] r = Arrays.copyOf(a, a.length + add.length);
    System.arraycopy(add, 0, r, a.length, add.length);
    return r;
  }

  // A new array without the first element equal to v, or a itself when v is absent.
  private static int[] remove(int[] a, int v)
  {
    for (int i = 0; i < a.length; i++)
    {
      if (a[i] == v)
      {
        // Only the first match goes; duplicate ids stay.
        int[] r = new int[a.length - 1];
        System.arraycopy(a, 0, r, 0, i);
        System.arraycopy(a, i + 1, r, i, a.length - i - 1);
        return r;
      }
    }
    return a;
  }

  private static int[] toInts(ArrayList<Integer> list)
  {
    int[] r = new int[list.size()];
    for (int i = 0; i < r.length; i++)
      r[i] = list.get(i);
    return r;
  }
}
