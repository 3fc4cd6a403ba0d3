package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;

public class TopoMap {

  public void moveEdge(int edgeId, int destNode, int originNode, Point2DD[] dds) 
      throws InvalidTopoOperationException, TopoEntityNotFoundException, 
             Exception, SQLException {
    // Each call passes fresh empty lists, so nothing is shared between calls; flag fixed true.
    this.moveEdge(edgeId, destNode, originNode, dds, new ArrayList<Integer>(), new ArrayList<Integer>(), true);
  }

}
