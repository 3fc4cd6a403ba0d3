package oracle.spatial.topo;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.STRUCT;

/**
 * Caches the edges, nodes and faces of one topology keyed by id, with per-kind changed, added and
 * deleted sets and optional RTree indexes over edges and faces.
 */
public class TopoMap {
  final String topologyNameUnquoted;
  final String topologyName_edge$;
  final String topologyName_node$;
  final String topologyName_face$;
  boolean snapGrid = false;
  private int topoTxID=0;

  protected Connection conn;
  /**
   * Statements are prepared lazily and reused across calls; even slots hold locking queries and
   * odd slots read-only ones: 0/1 window edges, 2/3 window nodes, 4/5 all faces, 6/7 window faces,
   * 8/9 edges by face, 10/11 nodes by face.
   */
  private PreparedStatement pstmt[] = new PreparedStatement[38];
  private final String sqlLoadWindowEdgesPrepString;
  private final String sqlLoadWindowNodesPrepString;
  private final String sqlLoadWindowFacesPrepString;
  private final String sqlLoadWindowEdgesLockString;
  private final String sqlLoadWindowNodesLockString;
  private final String sqlLoadWindowFacesLockString;

  private HashMap<Integer, Edge> edgeHashMap;
  private HashMap<Integer, Node> nodeHashMap;
  private HashMap<Integer, Face> faceHashMap;

  private HashSet<Edge> edgeChangedList;
  private HashSet<Edge> edgeAddedList;
  private HashSet<Edge> edgeDeletedList;

  private HashSet<Node> nodeChangedList;
  private HashSet<Node> nodeAddedList;
  private HashSet<Node> nodeDeletedList;

  private HashSet<Face> faceChangedList;
  private HashSet<Face> faceAddedList;
  private HashSet<Face> faceDeletedList;
  
  private boolean isEditable = false;
  Point2DD[] editWindow;
  private boolean isWholeTopologyLoaded=false;
  private boolean isWindowLoaded=false;
  private boolean isUniverseLocked=false;  
  private boolean isValid0 = false;
  private boolean isValid1 = false;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;
  
  /**
   * Empties every map and change set and drops both indexes, but leaves the load flags,
   * editability, the transaction id and the prepared statements untouched, so a new window can be
   * loaded into the same session.
   */
  public void clearCacheForNLW() throws SQLException, InvalidTopoOperationException {
  	this.edgeHashMap.clear();
  	this.nodeHashMap.clear();
  	this.faceHashMap.clear();
  	this.edgeChangedList.clear();
  	this.edgeAddedList.clear();
  	this.edgeDeletedList.clear();
  	this.nodeChangedList.clear();
  	this.nodeAddedList.clear();
  	this.nodeDeletedList.clear();
  	this.faceChangedList.clear();
  	this.faceAddedList.clear();
  	this.faceDeletedList.clear();
  	this.edgeRTree = null;
  	this.faceRTree = null;
  	this.areEdgesIndexed = false;
  	this.areFacesIndexed = false;
  }
  
  /**
   * Needs the edge RTree, so it fails after a load that skipped index building or after the cache
   * was cleared.
   */
  public Point2DD[] getCacheBounds() throws InvalidTopoOperationException {
    if (areEdgesIndexed == false)
      throw new InvalidTopoOperationException("Cannot determine cache "
        + "bounds without an edge RTree index");
    // The extent is indexed [axis][0 = min, 1 = max], so the first point is the lower-left corner
    // and the second the upper-right.
    double[][] mbh = edgeRTree.getMBH();
    return new Point2DD[] 
    {new Point2DD(mbh[0][0], mbh[1][0]), new Point2DD(mbh[0][1], mbh[1][1])};
  }
  
  public Point2DD[] getTopologyBounds() throws SQLException,
      InvalidTopoOperationException {
    Point2DD[] mbrEdge = new Point2DD[2];
    Point2DD[] mbrNode = new Point2DD[2];
    java.sql.PreparedStatement statement = null;
    ResultSet rset = null;
    try {
      statement = conn.prepareStatement
        ("select sdo_tune.extent_of(?, 'GEOMETRY') from dual");
      statement.setString(1, topologyNameUnquoted + "_edge$");
      rset = statement.executeQuery();
      if (rset.next()) {
        STRUCT s = (STRUCT)rset.getObject(1);
        if (s != null) {
          JGeometry g = JGeometry.load(s);
          double[] mbr = g.getOrdinatesArray();
          mbrEdge[0] = new Point2DD(mbr[0], mbr[1]); // [<x,y>, <x,y>]
          mbrEdge[1] = new Point2DD(mbr[2], mbr[3]);
        }
      }
      // The result set is closed before the variable is reused for the node query, which the
      // finally block then closes.
      if (rset != null) {rset.close(); rset = null;}
      statement.close();
      
      statement = conn.prepareStatement
        ("select sdo_tune.extent_of(?, 'GEOMETRY') from dual");
      statement.setString(1, topologyNameUnquoted + "_node$");
      rset = statement.executeQuery();
      if (rset.next()) {
        STRUCT s = (STRUCT)rset.getObject(1);
        if (s != null) {
          JGeometry g = JGeometry.load(s);
          double[] mbr = g.getOrdinatesArray();
          mbrNode[0] = new Point2DD(mbr[0], mbr[1]); // [<x,y>, <x,y>]
          mbrNode[1] = new Point2DD(mbr[2], mbr[3]);
          CompGeom.augmentMBR(mbrNode, mbrEdge);
        }
      }
      
      // Only the edge extent is tested here.
      if (mbrEdge[0] == null) // Topology has no data
        throw new InvalidTopoOperationException("Node and edge tables contain"
            + " no data to determine bounds");
      return mbrEdge;
    } finally {
      if (rset != null)
        rset.close();
      if (statement != null)
        statement.close();
    }
  }
  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock) throws SQLException,
      TopoEntityNotFoundException, InvalidTopoOperationException, Exception {
    return loadWindow(minX, minY, maxX, maxY, lock, true, false);
  }
  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock, boolean nonNested)
    throws SQLException, TopoEntityNotFoundException,
      InvalidTopoOperationException, Exception {
  	
  	return loadWindow(minX, minY, maxX, maxY, lock, true, false);
  }
  
  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock, boolean buildIndex, boolean NLW)
    throws SQLException, TopoEntityNotFoundException,
      InvalidTopoOperationException, Exception {
    // A non-NLW load requires an empty session; an NLW load replaces whatever window is cached.
    if (!NLW && (isWindowLoaded || isWholeTopologyLoaded))
      throw new InvalidTopoOperationException("A window cannot be loaded"
          + " while there is data already loaded");
    // Pending edits must be committed or rolled back before switching to a read-only load.
    if (lock == false && isEditable)
      throw new InvalidTopoOperationException("A window cannot be loaded"
          + " read-only until the current transaction is commited"
          + " or rolled back"); 
    if (NLW) {
    	clearCacheForNLW();
    } else {
    	clearCache();
    }

    int edgesFound=0, nodesFound=0, facesFound=0, edgeIndex=0, faceIndex=2, stmtNum=2;
    ResultSet rset = null;
    
    // Widen the window outward to the snap grid
    if (snapGrid) {
      // Taking min and max means the window can only grow, never shrink, when snapped.
      minX = Math.min(minX, snapToGrid(minX));
      minY = Math.min(minY, snapToGrid(minY));
      maxX = Math.max(maxX, snapToGrid(maxX));
      maxY = Math.max(maxY, snapToGrid(maxY));
    }

    try {
      edgeIndex = lock ? 0 : 1;
      if (pstmt[edgeIndex] == null)
        pstmt[edgeIndex] = conn.prepareStatement(lock ? 
            sqlLoadWindowEdgesLockString : sqlLoadWindowEdgesPrepString);
      pstmt[edgeIndex].setDouble(1, minX);
      pstmt[edgeIndex].setDouble(2, minY);
      pstmt[edgeIndex].setDouble(3, maxX);
      pstmt[edgeIndex].setDouble(4, maxY);
      rset = pstmt[edgeIndex].executeQuery();
      while (rset.next()) {
        // Each flag becomes 1 on the first row of its primary query; rows loaded later through
        // neighbours or faces do not count toward the return value.
        if (edgesFound == 0)
          edgesFound = 1;
        loadEdgeFromRS(rset, rset.getInt("edge_id"));
      }
      if (rset != null) {rset.close(); rset = null;}

      if (lock) {
        // Lock the neighbouring edges missing from the cache, and the
        // universe face if any loaded edge borders it
        boolean hasUnbounded = false;
        Iterator eIter = getEdgeIterator();
        // Ids stay signed as stored on the edge, and only the lookup uses the absolute value; the
        // same neighbour can be queued more than once.
        ArrayList<Integer> edgLst = new ArrayList(100);
        while (eIter.hasNext()) {
          Edge e = (Edge)eIter.next();
          // A face id of -1 marks the universe face.
          if (hasUnbounded == false &&
              (e.boundedFaceL == -1 || e.boundedFaceR == -1))
            hasUnbounded = true;
          if (!this.edgeHashMap.containsKey(Math.abs(e.nextEdgeL)))
            edgLst.add(e.nextEdgeL);
          if (!this.edgeHashMap.containsKey(Math.abs(e.nextEdgeR)))
            edgLst.add(e.nextEdgeR);
          if (!this.edgeHashMap.containsKey(Math.abs(e.prevEdgeL)))
            edgLst.add(e.prevEdgeL);
          if (!this.edgeHashMap.containsKey(Math.abs(e.prevEdgeR)))
            edgLst.add(e.prevEdgeR);
        }
        for (int i=0; i<edgLst.size(); i++)
          loadEdgeLocked(edgLst.get(i));
        if (hasUnbounded)
          this.loadUniverse(false);
      }
      
      stmtNum = lock ? 2 : 3;
      if (pstmt[stmtNum] == null)
        pstmt[stmtNum] = conn.prepareStatement(lock ? 
            sqlLoadWindowNodesLockString : sqlLoadWindowNodesPrepString);
      pstmt[stmtNum].setDouble(1, minX);
      pstmt[stmtNum].setDouble(2, minY);
      pstmt[stmtNum].setDouble(3, maxX);
      pstmt[stmtNum].setDouble(4, maxY);
      rset = pstmt[stmtNum].executeQuery();
      while (rset.next()) {
        if (nodesFound == 0)
          nodesFound = 1;
        loadNodeFromRS(rset, rset.getInt("node_id"));
      }
      if (rset != null) {rset.close(); rset = null;}

      // Load either all faces or only those in the window
      if (getTopologyFaceCountMoreThan2() == 1) {
        if (lock) {
          if (pstmt[4] == null)
            pstmt[4] = conn.prepareStatement("select * from "
              + this.topologyName_face$ + " for update" + " NOWAIT");
          rset = pstmt[4].executeQuery();
          isUniverseLocked = true;
        } else {
          if (pstmt[5] == null)
            pstmt[5] = conn.prepareStatement("select * from "
              + this.topologyName_face$);
          rset = pstmt[5].executeQuery();
        }
      } else {
        faceIndex = lock ? 6 : 7;
        if (pstmt[faceIndex] == null)
          pstmt[faceIndex] = conn.prepareStatement(lock ?
              sqlLoadWindowFacesLockString : sqlLoadWindowFacesPrepString);
        pstmt[faceIndex].setDouble(1, minX);
        // Only the y bounds are widened, by 0.002 on each side; a window from y=10 to y=20 queries
        // faces from 9.998 to 20.002, while x stays as given.
        pstmt[faceIndex].setDouble(2, minY - 0.002);
        pstmt[faceIndex].setDouble(3, maxX);
        pstmt[faceIndex].setDouble(4, maxY + 0.002);
        rset = pstmt[faceIndex].executeQuery();
      }
      // The result set comes from whichever branch ran above.
      while (rset.next()) {
        if (facesFound == 0)
          facesFound = 1;
        loadFaceFromRS(rset, rset.getInt("face_id"));
      }
      if (rset != null)
        rset.close();

      // Load the edges and nodes of faces reaching outside the window
      Iterator iterFace = getFaceIterator();
      String sqlEdgeByFace = "select * from " + topologyName_edge$ + 
        " where left_face_id=?" + "or right_face_id=?";
      String sqlNodeByFace = "select * from " + topologyName_node$ + 
        " where face_id=?";
      edgeIndex = lock ? 8 : 9; // For the Edge Statements
      if (pstmt[edgeIndex] == null)
        pstmt[edgeIndex] = conn.prepareStatement(lock ? 
            sqlEdgeByFace + " for update " + " NOWAIT" :
            sqlEdgeByFace);

      stmtNum = lock ? 10 : 11; // For the node Statements
      if (pstmt[stmtNum] == null)
        pstmt[stmtNum] = conn.prepareStatement(lock ?
          sqlNodeByFace + " for update " + " NOWAIT" : 
          sqlNodeByFace);

      // A face that reaches outside the window needs all its edges and nodes cached, even those
      // outside the window; the universe is skipped since that would pull in the whole topology.
      while (iterFace.hasNext()) {
        Face thisFace = (Face)iterFace.next();
        if (thisFace.id == -1) continue; // skip the universe face
        if (thisFace.mbr[0].x >= minX && thisFace.mbr[0].y >= minY &&
            thisFace.mbr[1].x <= maxX && thisFace.mbr[1].y <= maxY)
          continue; // face lies wholly inside the window
        // Edges by face
        pstmt[edgeIndex].setInt(1, thisFace.id);
        pstmt[edgeIndex].setInt(2, thisFace.id);
        rset = pstmt[edgeIndex].executeQuery();
        while (rset.next()) {
          int id=rset.getInt("edge_id");
          if (!this.edgeHashMap.containsKey(id))
            loadEdgeFromRS(rset, rset.getInt("edge_id"));
        }
        if (rset != null)
          rset.close();
        
        // Nodes by face
        pstmt[stmtNum].setInt(1, thisFace.id);
        rset = pstmt[stmtNum].executeQuery();
        while (rset.next()) {
          int id=rset.getInt("node_id");
          if (!this.nodeHashMap.containsKey(id))
            loadNodeFromRS(rset, rset.getInt("node_id"));
        }
        if (rset != null)
          rset.close();
      }
      // Make sure the end nodes of every loaded edge are cached
      Iterator iter0 = getEdgeIterator();
      
      // Edges pulled in by neighbour or face lookups may end at nodes outside the window, so those
      // nodes are fetched one at a time.
      while (iter0.hasNext()) {
      	Edge e = (Edge)iter0.next();
        if (!this.nodeHashMap.containsKey(e.originNode))
          loadNode(e.originNode);
        if (!this.nodeHashMap.containsKey(e.endNode))
          loadNode(e.endNode);
      }
      // Records the window after snap widening, not the caller's original bounds.
      editWindow = new Point2DD[2];
      editWindow[0] = new Point2DD(minX, minY);
      editWindow[1] = new Point2DD(maxX, maxY);
      // Invalidate indexes and create new ones
      this.areEdgesIndexed = this.areFacesIndexed = false;
      this.edgeRTree = this.faceRTree = null;
      // Without an index, getCacheBounds throws until indexes are built.
      if (buildIndex) {
        this.createEdgeIndex();
        this.createFaceIndex();
      }
      
      this.isEditable = lock;
    	// The transaction id is fetched once and then kept for later locked loads; a zero result
    	// is treated as failure.
    	if (isEditable && topoTxID == 0) {
        java.sql.PreparedStatement stmtTxID = null;
        CallableStatement cs = conn.prepareCall
          ("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
        stmtTxID = cs;
        cs.setString(1, topologyNameUnquoted);
        cs.registerOutParameter(2, java.sql.Types.NUMERIC);
        cs.execute();
        topoTxID = cs.getInt(2);
    		if (stmtTxID != null) {
    			try {
    				stmtTxID.close();
    				stmtTxID = null;
    			} catch (SQLException sq) {
    				throw sq;
    			}
    		}
    		if (topoTxID == 0)
    			throw new TopoEntityNotFoundException("Error in calling mdsys.sdo_topo_metadata.loadWindow");
    	}
      isWindowLoaded=true;
      isValid0 = false;
      isValid1 = false;
      // True when at least one of the edge, node or face window queries returned a row.
      return ((edgesFound | nodesFound | facesFound) != 0);
    } finally {
      if (rset != null) rset.close();
    }
  }
  
  public boolean loadTopology(boolean lock)  throws SQLException,
  InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    return loadTopology(lock, true);
  }

  /**
   * The edgeSearch flag only controls whether the RTree indexes are built.
   */
  public boolean loadTopology(boolean lock, boolean edgeSearch) throws SQLException,
      InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    if (isWindowLoaded || isWholeTopologyLoaded)
      throw new InvalidTopoOperationException("The topology cannot be loaded"
          + " while there is data already loaded");
    if (!lock && isEditable)
      throw new InvalidTopoOperationException("The topology cannot be loaded"
          + " read-only until the current transaction is commited"
          + " or rolled back");
    clearCache();

    boolean edgesFound=false, nodesFound=false, facesFound=false;
    ResultSet rset = null;
    
    try {
      edgesFound = this.loadAllEdges(lock);
      nodesFound = this.loadAllNodes(lock);
    
      facesFound = this.loadAllFaces(lock);
        
      // Invalidate indexes and create new ones
      this.areEdgesIndexed = this.areFacesIndexed = false;
      this.edgeRTree = this.faceRTree = null;
      if (edgeSearch) {
        this.createEdgeIndex();
        this.createFaceIndex();
      }
      
      isWholeTopologyLoaded=true;
      // Unlike a window load, a locked full load always counts the universe as locked.
      isUniverseLocked = lock;
      this.isEditable = lock;
    	if (isEditable && topoTxID == 0) {
        java.sql.PreparedStatement stmtTxID = null;
        CallableStatement cs = conn.prepareCall
          ("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
        stmtTxID = cs;
        cs.setString(1, topologyNameUnquoted);
        cs.registerOutParameter(2, java.sql.Types.NUMERIC);
        cs.execute();
        topoTxID = cs.getInt(2);
    		if (stmtTxID != null) {
    			try {
    				stmtTxID.close();
    				stmtTxID = null;
    			} catch (SQLException sq) {
    				throw sq;
    			}
    		}
    		if (topoTxID == 0)
    			throw new TopoEntityNotFoundException("Error in calling mdsys.sdo_topo_metadata.loadWindow");
    	}
      isValid0 = false;
      isValid1 = false;
      return (edgesFound|nodesFound|facesFound);
    } finally {
      if (rset != null) rset.close();
    }
  }
}
