package oracle.spatial.topo;

/**
 * Thrown when validation finds the cache inconsistent.
 */
public class TopoValidationException extends Exception
{
  /**
   * Carries a message only, no cause.
   */
  public TopoValidationException(String message)
  {
    super(message);
  }
}
