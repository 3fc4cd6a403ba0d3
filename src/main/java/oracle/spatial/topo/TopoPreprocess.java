package oracle.spatial.topo;

/**
 * Hook that a caller hands to TopoMap to check an edit before it is made. TopoMap calls the method
 * of an edit after its own checks; when it returns false the edit is aborted with an
 * InvalidTopoOperationException. Every method here lets the edit continue: override the ones to
 * check.
 */
public class TopoPreprocess
{
  /**
   * Called before an edge with coordinates c is added from sourceNode to targetNode.
   */
  public boolean addEdgePre(int sourceNode, int targetNode, Point2DD[] c, TopoMap map)
  {
    // TopoMap's own checks have already passed when this runs, so false here is the only reason
    // the add fails.
    return true;
  }

  /**
   * Called before a loop edge with coordinates c is added at nodeID.
   */
  public boolean addLoopPre(int nodeID, Point2DD[] c, TopoMap map)
  {
    return true;
  }

  /**
   * Called before a node is added at dd, splitting the edge edgeID.
   */
  public boolean addNodePre(int edgeID, Point2DD dd, int addType, boolean clobber, TopoMap map)
  {
    // addType and clobber are passed through as the caller of the node add gave them.
    return true;
  }

  /**
   * Called before an isolated node is added at dd.
   */
  public boolean addIsolatedNodePre(Point2DD dd, TopoMap map)
  {
    return true;
  }
}
