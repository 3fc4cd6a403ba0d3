package oracle.spatial.topo;

/**
 * Thrown when an edit would break the topology or is not allowed in the current state of the cache.
 */
public class InvalidTopoOperationException extends Exception
{
  /**
   * Carries a message only, no cause.
   */
  public InvalidTopoOperationException(String message)
  {
    super(message);
  }
}
