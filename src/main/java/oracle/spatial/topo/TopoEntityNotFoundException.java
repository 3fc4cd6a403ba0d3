package oracle.spatial.topo;

/**
 * Thrown when a topology, edge, node or face cannot be found.
 */
public class TopoEntityNotFoundException extends Exception
{
  /**
   * Carries a message only, no cause.
   */
  public TopoEntityNotFoundException(String message)
  {
    super(message);
  }
}
