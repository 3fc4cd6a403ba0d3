package oracle.spatial.topo;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class TopoMap {

  // A TopoMap is associated with specific topology and transactions
  // in a single database session.
  final String topologyNameUnquoted;
  private int topologyID;
  // 0 if there is no active topology transaction, > 0 otherwise
  private int topoTxID = 0;

  protected Connection conn;

  // DB access stuff
  private Statement stmt = null;
  /**
   * Statements are prepared lazily on first use at fixed slots: 29 edge load, 30 edge load with
   * lock, 31 node load, 32 face load, 34 node lock, 35 edge lock.
   */
  private PreparedStatement[] pstmt = new PreparedStatement[38];
  private PreparedStatement pstmt_newEdgeID = null;
  private PreparedStatement pstmt_newNodeID = null;
  private PreparedStatement pstmt_newFaceID = null;

  // Coordinate system
  private int srid;

  // Strings to access sequences
  private final String sqlGetEdgeSeqString;
  private final String sqlGetNodeSeqString;
  private final String sqlGetFaceSeqString;

  // SELECT statements to load row data from the topology tables
  private final String sqlLoadEdgePrepString;
  private final String sqlLoadEdgeLockString;

  private final String sqlLoadNodePrepString;
  private final String sqlLoadNodeLockString;

  private final String sqlLoadFacePartString;
  private final String sqlLoadFacePrepString;

  private final String sqlLoadAllEdgesString;
  private final String sqlLoadAllEdgesLockString;

  private final String sqlLoadAllNodesString;
  private final String sqlLoadAllNodesLockString;

  private final String sqlLoadAllFacesString;
  private final String sqlLoadAllFacesLockString;

  // Table-entity hash maps
  private HashMap<Integer, Edge> edgeHashMap;

  private HashMap<Integer, Node> nodeHashMap;

  private HashMap<Integer, Face> faceHashMap;

  // transactional stuff
  private boolean isEditable = false;
  private boolean isUniverseLocked = false;
  private boolean isValid0 = false;
  private boolean isValid1 = false;
  // Auto commit value of the connection, restored on dispose
  private final boolean oldAutoCommit;

  private int newEdgeID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newEdgeID == null)
        pstmt_newEdgeID = conn.prepareStatement(sqlGetEdgeSeqString);

      rs = pstmt_newEdgeID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Edge placeholder to the map
      Edge e = new Edge(nid);
      edgeHashMap.put(nid, e);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  private int newFaceID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newFaceID == null)
        pstmt_newFaceID = conn.prepareStatement(sqlGetFaceSeqString);

      rs = pstmt_newFaceID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Face placeholder to the map
      Face f = new Face(nid);
      faceHashMap.put(nid, f);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }
 
  private int newNodeID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newNodeID == null)
        pstmt_newNodeID = conn.prepareStatement(sqlGetNodeSeqString);

      rs = pstmt_newNodeID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Node placeholder to the map
      Node n = new Node(nid);
      nodeHashMap.put(nid, n);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  private <T> void listAdd(HashSet<T> ls, T objectToAdd) {
    // Any change to a list clears both validity flags.
    isValid0 = false;
    isValid1 = false;
    ls.add(objectToAdd);
  }

  public Edge loadEdge(int eid)
  throws TopoEntityNotFoundException, InvalidTopoOperationException,
         SQLException {
    int abseid = Math.abs(eid);
    // Validate if the edge is already in the internal hashmap
    Edge r = edgeHashMap.get(abseid);
    // Loading an already cached edge is rejected, so a cached edge with local changes is never
    // replaced by the database row. Use getLoadEdge to accept a cached copy.
    if (r != null)
      throw new InvalidTopoOperationException("Attempt to load Edge ID " + abseid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[29] == null)
        pstmt[29] = conn.prepareStatement(sqlLoadEdgePrepString);
      pstmt[29].setInt(1, abseid);
      rs = pstmt[29].executeQuery();

      // Retrieve the row's data into a placeholder edge
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  Edge getLoadEdge(int eid)
  throws TopoEntityNotFoundException, SQLException {
    // ID 0 means "no edge", so null is returned without any query.
    if (eid == 0)
      return null;
    int abseid = Math.abs(eid);
    // Validate if the edge is already in the internal hashmap
    Edge r = edgeHashMap.get(abseid);
    if (r != null)
      return r;

    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[29] == null)
        pstmt[29] = conn.prepareStatement(sqlLoadEdgePrepString);
      pstmt[29].setInt(1, abseid);
      rs = pstmt[29].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Load an edge from the DB with the locking statement, without checking the cache first
  private Edge loadEdgeLocked(int eid)
  throws TopoEntityNotFoundException, SQLException {
    int abseid = Math.abs(eid);
    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[30] == null)
        pstmt[30] = conn.prepareStatement(sqlLoadEdgeLockString);
      pstmt[30].setInt(1, abseid);
      rs = pstmt[30].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Load a SQL result set row into an edge data member variable
  private Edge loadEdgeFromRS(ResultSet rs, int eid)
  throws SQLException {
    Edge r = new Edge (eid);

    // assign Member variables
    r.originNode = rs.getInt("start_node_id");
    r.endNode = rs.getInt("end_node_id");
    r.boundedFaceL = rs.getInt("left_face_id");
    r.boundedFaceR = rs.getInt("right_face_id");
    r.nextEdgeL = rs.getInt("next_left_edge_id");
    r.prevEdgeL = rs.getInt("prev_left_edge_id");
    r.nextEdgeR = rs.getInt("next_right_edge_id");
    r.prevEdgeR = rs.getInt("prev_right_edge_id");
    {
      JGeometry jg = JGeometry.load((STRUCT)rs.getObject("geometry"));
      double[] d = jg.getOrdinatesArray();
      // Ordinates are read as x,y pairs; for example, 6 ordinates give 3 points.
      r.coords = new Point2DD[d.length / 2];
      for (int k = 0; k < r.coords.length; k++)
        r.coords[k] = new Point2DD(d[2 * k], d[2 * k + 1]);
    }

    // put r into map
    edgeHashMap.put(eid, r);

    return r;
  }

  // Load all edges into the edge map
  private boolean loadAllEdges(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery((forUpdate ? sqlLoadAllEdgesLockString : sqlLoadAllEdgesString));

      boolean hasEdges = false;

      // Process all rows
      while (rs.next()) {
        hasEdges = true;
        loadEdgeFromRS(rs, rs.getInt("edge_id"));
      }

      // Returns false when the query gave no rows, and the map is then left as it was.
      return hasEdges;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  public Node loadNode(int nid)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
    // Validate if the node is already in the internal hashmap
    Node r = nodeHashMap.get(nid);
    if (r != null)
      throw new InvalidTopoOperationException("Attempt to load Node ID " + nid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the node
      if (pstmt[31] == null)
        pstmt[31] = conn.prepareStatement(sqlLoadNodePrepString);
      pstmt[31].setInt(1, nid);
      rs = pstmt[31].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadNodeFromRS(rs, nid);
      else
        throw new TopoEntityNotFoundException("Node ID " + nid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  Node getLoadNode(int nid)
  throws TopoEntityNotFoundException, SQLException {
    if (nid == 0)
      return null;
    // Validate if the node is already in the internal hashmap
    Node r = nodeHashMap.get(nid);
    if (r != null)
      return r;

    ResultSet rs = null;
    try {
      // SELECT data for the node
      if (pstmt[31] == null)
        pstmt[31] = conn.prepareStatement(sqlLoadNodePrepString);
      pstmt[31].setInt(1, nid);
      rs = pstmt[31].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadNodeFromRS(rs, nid);
      else
        throw new TopoEntityNotFoundException("Node ID " + nid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Load a SQL result set row into a node data member variable
  private Node loadNodeFromRS(ResultSet rs, int nid)
  throws SQLException {
    Node r = new Node (nid);

    // assign Member variables
    r.startEdge = rs.getInt("edge_id");
    r.containFace = rs.getInt("face_id");
    {
      JGeometry jg =  JGeometry.load((STRUCT)rs.getObject("geometry"));
      double[] d = jg.getPoint();
      // Only x and y of the point are kept.
      r.coord = new Point2DD(d[0], d[1]);
    }

    nodeHashMap.put(nid, r);

    return r;
  }

  // Load all nodes into the node map
  private boolean loadAllNodes(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery(forUpdate ? sqlLoadAllNodesLockString : sqlLoadAllNodesString);

      boolean hasNodes = false;

      // Process all rows
      while (rs.next()) {
        hasNodes = true;
        loadNodeFromRS(rs, rs.getInt("node_id"));
      }

      return hasNodes;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  public Face loadFace(int fid)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
    Edge r = null;

    // Validate if the face is already in the internal hashmap
    Face f = faceHashMap.get(fid);
    if (f != null)
      throw new InvalidTopoOperationException("Attempt to load Face ID " + fid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the face
      if (pstmt[32] == null)
        pstmt[32] = conn.prepareStatement(sqlLoadFacePrepString);
      pstmt[32].setInt(1, fid);
      rs = pstmt[32].executeQuery();

    // Retrieve the data of the row
      if (rs.next()) {
        f = loadFaceFromRS(rs, fid);
        // Only the universe face (-1) may lack an MBR. Every other face needs one for the quick
        // rejection in pointInFace.
        if (fid != -1 && f.mbr == null)
          throw new TopoEntityNotFoundException("Non-universe face id " + fid + " being loaded has a null MBR");
        return f;
      }
      else
        throw new TopoEntityNotFoundException("Face ID " + fid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  private Face loadUniverse(boolean oneFaceOnly)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
    Edge r = null;

    // Validate if the face is already in the internal hashmap
    Face f = faceHashMap.get(-1);
    if (f != null)
      throw new InvalidTopoOperationException("Attempt to load universe which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the face
      if (pstmt[32] == null)
        pstmt[32] = conn.prepareStatement(sqlLoadFacePrepString);
      pstmt[32].setInt(1, -1);
      rs = pstmt[32].executeQuery();

    // Retrieve the data of the row
      if (rs.next()) {
        f = loadFaceFromRS(rs, -1);

        // Retrieve the island edges
        if (!oneFaceOnly) {
          for (int k = 0; k < f.islandEdges.length; k++) {
            Edge e;
            int m = f.islandEdges[k];
            int n;
            boolean done = false;
            do {
              try {
                e = loadEdge(m);
              }
              catch (InvalidTopoOperationException e2) {
                // loadEdge throws InvalidTopoOperationException for an edge already in the map, so
                // an edge shared with an earlier ring is taken from the cache instead.
                e = getEdge(m);
              }
              // The sign of an edge ID gives the direction of travel: a positive ID follows
              // nextEdgeL and a negative one nextEdgeR, so the ring is walked with the face on one
              // consistent side. The loop ends when the walk returns to the starting island edge,
              // so each island ring is loaded once.
              n = (m > 0 ? e.nextEdgeL : e.nextEdgeR);
              m = n;
            }
            while (m != f.islandEdges[k]);
          }
        }

        return f;
      }
      else
        throw new TopoEntityNotFoundException("Universe not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Load a SQL result set row into a face data member variable
  private Face loadFaceFromRS(ResultSet rs, int fid)
  throws SQLException {
    Face f = new Face (fid);

    // assign Member variables
    f.boundaryEdge = rs.getInt("boundary_edge_id");
    {
      ARRAY iedges = (ARRAY)rs.getArray("island_edge_id_list");
      // A null array column becomes an empty array, so callers can loop over it without a null
      // check.
      if (iedges == null)
        f.islandEdges = new int[0];
      else
        f.islandEdges = iedges.getIntArray();
    }
    {
      ARRAY inodes = (ARRAY)rs.getArray("island_node_id_list");
      if (inodes == null)
        f.islandNodes = new int[0];
      else
        f.islandNodes = inodes.getIntArray();
    }
    {
      // The universe row is not read for an MBR, so its mbr stays null.
      if (fid != -1) {
        STRUCT stmbr = (STRUCT)rs.getObject("mbr_geometry");
        if (stmbr != null) {
          JGeometry jg =  JGeometry.load(stmbr);
          double[] d = jg.getOrdinatesArray();
          // The MBR is kept as its two corner points
          f.mbr = new Point2DD[2];
          f.mbr[0] = new Point2DD(d[0], d[1]);
          // Corners come from the first four ordinates, as (d[0], d[1]) and (d[2], d[3]).
          f.mbr[1] = new Point2DD(d[2], d[3]);
        }
      }
    }

    // put f into the hashmap
    faceHashMap.put(fid, f);

    return f;
  }

  // Load all faces into the face map
  private boolean loadAllFaces(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery(forUpdate ? sqlLoadAllFacesLockString : sqlLoadAllFacesString);

      boolean hasFaces = false;

      // Process all rows
      while (rs.next()) {
        hasFaces = true;
        loadFaceFromRS(rs, rs.getInt("face_id"));
      }

      return hasFaces;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Lock the universe
  private void lockUniverse()
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;
    try {
      if (!isUniverseLocked) {
        // NOWAIT makes a lock held by another session fail at once with ORA-00054, the
        // resource-busy error, instead of blocking. isUniverseLocked is set only after the query
        // succeeds, so a failed lock is tried again on the next call.
        rs = stmt.executeQuery(sqlLoadFacePartString + -1 + " for update" + " NOWAIT");
        isUniverseLocked = true;
      }
    }
    catch (SQLException e) {
      // Check if error message indicates resource busy
      String errMsg = e.getMessage();
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An edit operation tried to modify external face which is locked for another transaction");
      else
        throw new InvalidTopoOperationException(errMsg);
    }

    CallableStatement cStmt = null;
    try {
      // This runs on every call, even when isUniverseLocked was already true.
      cStmt = conn.prepareCall(" { call mdsys.sdo_topo.lockrow_universeface(?)}");
      cStmt.setInt(1, topologyID);
      cStmt.execute();
    }
    finally{
      if (rs != null) rs.close();
      if (cStmt != null) {
        cStmt.close();
        cStmt = null;
      }
    }
  }

  private void lockNode(int nid)
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;

    // SELECT data for the node with a for update NO WAIT
    if (pstmt[34] == null)
      pstmt[34] = conn.prepareStatement(sqlLoadNodeLockString);
    pstmt[34].setInt(1, Math.abs(nid));
    try {
      // The rows are never read. The query only takes the row lock.
      rs = pstmt[34].executeQuery();
    }
    catch (SQLException e1) {
      // Check if error message indicates resource busy
      String errMsg = e1.getMessage();
      // Only resource-busy is turned into an InvalidTopoOperationException here. Other errors are
      // rethrown unchanged, while lockUniverse wraps every error.
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An attempt to lock a node which is locked for another transaction");
      else
        throw e1;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  private void lockEdge(int eid)
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;

    // SELECT data for the edge
    if (pstmt[35] == null)
      pstmt[35] = conn.prepareStatement(sqlLoadEdgeLockString);
    pstmt[35].setInt(1, Math.abs(eid));
    try {
      rs = pstmt[35].executeQuery();
    }
    catch (SQLException e) {
      // Check if error message indicates resource busy
      String errMsg = e.getMessage();
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An attempt to lock an edge which is locked for another transaction");
      else
        throw e;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }

  // Determine which face of a node a given point lies in
  // id is preallocated and should be length 2
  // returns value is the face ID
  // id[0] and id[1] will be the edges bounding the sector that holds the point
  private int faceInto(Node n, Point2DD p, int[] id)
  throws TopoEntityNotFoundException, SQLException {
    Edge e1;
    Point2DD[] q = new Point2DD[3];

    // An isolated node has no edges. Both sector edges are set to 0 and the face stored on the
    // node is returned.
    if (n.startEdge == 0) {
        id[0] = 0;
        id[1] = 0;
        return n.containFace;
    }
    else {
        id[0] = n.startEdge;
        Edge e = getEdge(id[0]);
        id[1] = (id[0] > 0 ? e.nextEdgeR : e.nextEdgeL);
        // The next edge around the node is the same edge, so only one edge touches the node and
        // both sides of it face the same way from the node.
        if (id[0] == id[1])
            return e.boundedFaceL;
        else {
            e1 = getEdge(id[1]);
            q[1] = n.coord;

            while (true) {
                // Takes the edge vertex next to the node: a negative ID means the edge ends at the
                // node, so its second-to-last vertex is used; otherwise the edge starts there and
                // coords[1] is used. With q[1] as the node, q[0] and q[2] span the sector between
                // two consecutive edges.
                q[0] = (id[0] < 0 ? e.coords[e.coords.length - 2] : e.coords[1]);
                q[2] = (id[1] < 0 ? e1.coords[e1.coords.length - 2] : e1.coords[1]);
                // A point outside this sector moves the pair one step around the node. After a
                // full turn back to startEdge, the face of the last edge is returned even if no
                // sector matched.
                if (!CompGeom.inSector(p, q)) {
                    id[0] = id[1];
                    e = e1;
                    id[1] = (id[0] > 0 ? e.nextEdgeR : e.nextEdgeL);
                    e1 = getEdge(id[1]) ;

                    if (id[0] == n.startEdge)
                        return (id[0] < 0 ? e.boundedFaceL : e.boundedFaceR);
                } else
                    return (id[0] < 0 ? e.boundedFaceL : e.boundedFaceR);
            }
        }
    }
  }

  // Determine if a point is in a face
  // If onlyBoundary is true, the island edges of the face are ignored
  private boolean pointInFace(Point2DD p, Face f, boolean onlyBoundary)
  throws TopoEntityNotFoundException, SQLException, Exception {
    int i, n;

    if (f.id == -1) {
      // Without islands the universe contains every point
      if (onlyBoundary)
        return true;
      else {
          // The universe holds every point that lies in no other face. getContainingFace returning
          // -1 means no bounded face holds p.
          boolean ret = (getContainingFace(p) == -1 ? true : false);
          return ret;
      }
    } else {
      // Quick rejection by the face MBR
      if (!CompGeom.pointInMBR(p, f.mbr))
        return false;

      boolean bContained = false;
      n = (onlyBoundary ? 0 : f.islandEdges.length);
      for (i = -1; i < n; i++) {
        int eid = (i < 0 ? f.boundaryEdge : f.islandEdges[i]);
        Edge e;
        int e_old = eid;
        do {
          e = getEdge(eid);
          // Each call toggles the result for each crossing, so all rings (the boundary first,
          // since i starts at -1, then the islands) add up to even-odd containment. A point inside
          // an island ring ends up outside the face.
          bContained = CompGeom.incPointInPolygon(p, e.coords, bContained);

          eid = (eid > 0 ? e.nextEdgeL : e.nextEdgeR);
        }
        while (eid != e_old);
      }
      return bContained;
    }
  }

  public int getSrid() {
    return srid;
  }

  public int getTopoTransactionID() {
    return topoTxID;
  }

  public String getTopoName() {
    return topologyNameUnquoted;
  }

  public boolean getIsEditable() {
    return isEditable;
  }

  /**
   * Closes the statements only. Auto commit is left as it is, and the array entries keep their
   * closed statements.
   */
  public void closeStmt() throws SQLException {
    if (stmt != null)
      stmt.close();
    for (int i = 0; i < pstmt.length; i++) {
      if (pstmt[i] != null) {
        pstmt[i].close();
      }
    }
    if (pstmt_newEdgeID != null)
      pstmt_newEdgeID.close();
    if (pstmt_newNodeID != null)
      pstmt_newNodeID.close();
    if (pstmt_newFaceID != null)
      pstmt_newFaceID.close();
  }

  protected void finalize() {
    // Close the statements and restore the connection's auto commit value
    try {
      if (stmt != null)
        stmt.close();
      for (int i = 0; i < pstmt.length; i++) {
        if (pstmt[i] != null) {
          pstmt[i].close();
        }
      }
      if (pstmt_newEdgeID != null)
        pstmt_newEdgeID.close();
      if (pstmt_newNodeID != null)
        pstmt_newNodeID.close();
      if (pstmt_newFaceID != null)
        pstmt_newFaceID.close();
      
      conn.setAutoCommit(oldAutoCommit);
    }
    catch (SQLException e) {
    }
  }

  /**
   * Stops at the first SQLException: the statements after it stay open and auto commit is not
   * restored. The exception is dropped.
   */
  public void dispose() {
    try {
      if (stmt != null)
        stmt.close();
      for (int i = 0; i < pstmt.length; i++) {
        if (pstmt[i] != null) {
          pstmt[i].close();
        }
      }
      if (pstmt_newEdgeID != null)
        pstmt_newEdgeID.close();
      if (pstmt_newNodeID != null)
        pstmt_newNodeID.close();
      if (pstmt_newFaceID != null)
        pstmt_newFaceID.close();
      
      conn.setAutoCommit(oldAutoCommit);
    }
    catch (SQLException e) {
    }
  }
  
  
  // Class to put sorted points on a stack
	static class PointStackEntry {
		SmartPoint sp;  // full reference to the point
		boolean fromTree;
		
		PointStackEntry() { } // default constructor
		PointStackEntry(SmartPoint m, boolean b) {
			sp = m;
			fromTree = b;
		}		
	}

  static class EdgeSplit {
    // edge split information, sorted along the edge by AlongEdgeComparator
    Point2DD coord = new Point2DD();  // the x,y coordinate where it intersects
    SmartPoint sp; // reference to the intersection smart point
    int vertex;  // index of the edge vertex the split is measured from
    boolean openSet;  // whether this is an open or closed split relative to the split vertex
    
    EdgeSplit() {
      
    }
    /**
     * The coordinates are copied into the split's own point, and the SmartPoint is kept as a
     * shared reference.
     */
    EdgeSplit(Point2DD coordm, SmartPoint sm, int vm, boolean om) {
      coord.x = coordm.x;
      coord.y = coordm.y;
      sp = sm;
      vertex = vm;
      openSet = om;      
    }
  }

  static class SmartPoint {
    // class to reference the x-y coordinates of the smart point, and pointers representing the linked list
    int index;
    Point2DD coord = new Point2DD();
    SmartPoint next = null;
    SmartPoint prev = null;
    ArrayList<SmartPoint> aL = null; // list of smart points attached at this point
    ArrayList<Integer> nodeList = null; // node IDs which the point matches
    int nodeID;  // node ID which the point matches
    SmartPoint() {
    }
    SmartPoint(Point2DD cm) {
      coord.x = cm.x;
      coord.y = cm.y;
    }
    SmartPoint(int k, Point2DD cm) {
      index = k;
      coord.x = cm.x;
      coord.y = cm.y;
    }
    public String toString() {
      return "SmartPoint(" + coord.x + ", " + coord.y + ")";
    }
  }
  
  static class AlongEdgeComparator implements Comparator<EdgeSplit>{
    Edge e; // edge whose coords are being used for sorting

    AlongEdgeComparator(Edge e) {
      this.e = e;
    }
    /**
     * Sorts by vertex index first. At the same vertex a closed split comes before an open one, and
     * after that splits are ordered by squared distance from coords[vertex]. For example, points 1
     * and 2 units from the vertex compare as 1 and 4.
     */
    public int compare(EdgeSplit s1, EdgeSplit s2) {
      if (s1.vertex > s2.vertex){
        return 1;
      }
      else if (s1.vertex < s2.vertex) {
        return -1;
      }
      else { // vertices are the same
        if (s1.openSet && !s2.openSet) // only s1 is open
          return 1;
        if (s2.openSet && !s1.openSet) // only s2 is open
          return -1;
        Point2DD s1Dats1= e.coords[s1.vertex];
        double d1 = (s1.coord.x - s1Dats1.x) * (s1.coord.x - s1Dats1.x) + (s1.coord.y - s1Dats1.y) * (s1.coord.y - s1Dats1.y);
        double d2 = (s2.coord.x - s1Dats1.x) * (s2.coord.x - s1Dats1.x) + (s2.coord.y - s1Dats1.y) * (s2.coord.y - s1Dats1.y);
        if (d1 > d2)
          return 1;
        else if (d1 == d2)
          return 0;
        else
          return -1;
      }
    }
  }

  static class AlongSegmentComparator implements Comparator<SmartPoint>{
    Point2DD p; // reference point to check distance relative to

    AlongSegmentComparator(Point2DD pm) {
      // A new Point2DD is built from pm, so the reference point does not follow later changes to
      // the caller's object.
      p = new Point2DD(pm);
    }
    public int compare(SmartPoint o1, SmartPoint o2) {
      // Squared distances keep the same order as true distances and avoid the square root.
      double d1 = (o1.coord.x - p.x) * (o1.coord.x - p.x) + (o1.coord.y - p.y) * (o1.coord.y - p.y);
      double d2 = (o2.coord.x - p.x) * (o2.coord.x - p.x) + (o2.coord.y - p.y) * (o2.coord.y - p.y);
      if (d1 > d2)
        return 1;
      else if (d1 == d2)
        return 0;
      else
        return -1;
    }
  }

}
