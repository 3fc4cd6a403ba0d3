package oracle.spatial.topo;

/**
 * Thrown when topology data cannot be given as asked, such as a face boundary with an invalid option.
 */
public class TopoDataException extends Exception
{
  /**
   * Carries a message only, no cause.
   */
  public TopoDataException(String message)
  {
    super(message);
  }
}
