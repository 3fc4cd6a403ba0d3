/*
 * Stand-in for the client library's oracle.sql.ArrayDescriptor: it only remembers the name of the
 * SQL collection type (TopoMap always asks for MDSYS.SDO_LIST_TYPE) and never touches the connection.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Describes a SQL collection type by name.
 */
public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name)
  {
    this.name = name;
  }

  /**
   * Returns a descriptor for the named collection type.
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException
  {
    return new ArrayDescriptor(name);
  }
}
