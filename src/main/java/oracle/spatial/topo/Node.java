package oracle.spatial.topo;

/**
 * A node of the topology. startEdge is a signed edge id: positive for an edge that leaves the
 * node, negative for one that arrives at it, 0 for an isolated node. containFace is the face that
 * holds an isolated node, 0 for a node on edges.
 */
public class Node
{
  public int id;
  public Point2DD coord;
  /**
   * Sign shows direction at this node: +e leaves, -e arrives.
   */
  public int startEdge;
  public int containFace;

  /**
   * A node with the given id, no coordinate, no edge and no containing face.
   */
  public Node(int id)
  {
    this.id = id;
  }

  /**
   * The face that holds this node when it is isolated, else 0.
   */
  public int getContainFace()
  {
    return containFace;
  }

  /**
   * The node's coordinate itself, not a copy.
   */
  public Point2DD getCoord()
  {
    // Changing the returned point moves this node's coordinate in place.
    return coord;
  }
}
