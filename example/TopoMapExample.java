import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;

/**
 * One short run of TopoMap: creates a topology, edits it, saves it, reads it back through a
 * window and shows one harmless mistake. It runs on the database stand-in of stubs/.
 */
public class TopoMapExample
{
  public static void main(String[] args) throws Exception
  {
    Connection conn = TopoMap.getConnection("jdbc:oracle:thin:@//localhost:1521/EXAMPLE",
                                            "scott", "tiger");
    // A topology with a 0.001 grid: digits_right_of_decimal below 12 switches snapping on.
    CallableStatement cs = conn.prepareCall("{call sdo_topo.create_topology(?, ?, ?, ?)}");
    cs.setString(1, "CITY");
    // 0.0005 is half of the 0.001 grid step.
    cs.setDouble(2, 0.0005);
    cs.setNull(3, java.sql.Types.INTEGER);
    cs.setInt(4, 3);
    cs.execute();
    cs.close();
    System.out.println("Created topology CITY");

    // Edit: an isolated node, a square, and a line that crosses the square.
    TopoMap map = new TopoMap(conn, "city", 100, 100, 100);
    map.loadTopology(true);
    int node = map.addIsolatedNode(new Point2DD(20, 20));
    System.out.println("Added isolated node " + node + " at (20, 20)");
    int[] square = map.addPolygonGeometry(new Point2DD[] {new Point2DD(0, 0),
        new Point2DD(10, 0), new Point2DD(10, 10), new Point2DD(0, 10), new Point2DD(0, 0)});
    System.out.println("Added square (0,0)-(10,10) as edges " + Arrays.toString(square));
    // On the 0.001 grid 5.00004 becomes 5.000, so the line ends up vertical at x = 5 and crosses
    // the square's bottom and top edges.
    int[] line = map.addLinearGeometry(new Point2DD[] {new Point2DD(5, -5),
        new Point2DD(5.00004, 15)});
    System.out.println("Added line (5,-5)-(5.00004,15), snapped to the grid, as edges "
                       + Arrays.toString(line));
    System.out.println("Cache valid: " + map.validateCache());
    // Committing before dispose lets the second TopoMap below read these edits from the database.
    map.commitDB();
    System.out.println("Committed");
    map.dispose();

    // Read back a window over the square in a second TopoMap.
    TopoMap view = new TopoMap(conn, "CITY", 100, 100, 100);
    view.loadWindow(0, 0, 10, 10, false);
    System.out.println("Window (0,0)-(10,10): " + view.getCacheEdgeCount() + " edges, "
                       + view.getCacheNodeCount() + " nodes, "
                       + view.getCacheFaceCount() + " faces");
    for (Iterator<Face> it = view.getFaceIterator(); it.hasNext(); )
    {
      Face f = it.next();
      // The universe face has no outer ring (boundaryEdge 0, mbr null), so it is left out of the
      // boundary listing.
      if (f.id != TopoMap.UNIVERSE_FACE)
        System.out.println("  face " + f.id + " bounded by edges "
                           + Arrays.toString(view.getFaceBoundary(f.id, 0)));
    }
    System.out.println("Face containing (2,5): " + view.getContainingFace(new Point2DD(2, 5)));
    System.out.println("Nearest edge to (5,11): " + view.getNearestEdge(new Point2DD(5, 11)));
    view.dispose();

    // A harmless mistake: a topology name that does not exist.
    try
    {
      // The constructor itself throws for an unknown name, so no TopoMap object exists to dispose.
      new TopoMap(conn, "NO_SUCH_TOPOLOGY", 10, 10, 10);
    }
    catch (TopoEntityNotFoundException e)
    {
      System.out.println("Opening NO_SUCH_TOPOLOGY: " + e.getMessage());
    }
    conn.close();
  }
}
