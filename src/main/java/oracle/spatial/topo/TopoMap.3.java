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

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

public class TopoMap
{
  final String topologyNameUnquoted;
  private int topoTxID = 0;
  protected Connection conn;
  /**
   * Fixed slots of lazily prepared statements, reused across calls; this class uses slots 12 to
   * 23, and each slot must always hold the same SQL.
   */
  private PreparedStatement[] pstmt = new PreparedStatement[38];
  private int srid;

  /*prepared statement strings for creating and updating topologies in the database*/
  private final String sqlInsertEdgePrepString;
  private final String sqlInsertNodePrepString;
  private final String sqlInsertFacePrepString;
  private final String sqlUpdateEdgePrepString;
  private final String sqlUpdateNodePrepString;
  private final String sqlUpdateFacePrepString;
  private final String sqlUpdateUniversePrepString;

  /*statement prefixes to remove edges, nodes and faces from the database; the id is appended as a bind variable*/
  private final String sqlDeleteEdgePartString;
  private final String sqlDeleteNodePartString;
  private final String sqlDeleteFacePartString;

  private final String sqlGetNearestEdgePrepString;
  private final String sqlGetNearestNodePrepString;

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

  private boolean isEditable = false;        // true when the topology is ready to be updated
  private boolean isWholeTopologyLoaded = false;      // true when the entire topology is in the cache
  private boolean isWindowLoaded = false;             // true when a window is loaded in the cache
  private boolean isUniverseLocked = false;
  private boolean isValid0 = false;            //true when the topology cache is in a valid state
  private boolean areEdgesIndexed = false;            //true when the edge RTree can be searched
  private boolean areFacesIndexed = false;
  private boolean isUpdated = false;                 //true when changes have been written to the DB
  // but not yet committed

  private RTree edgeRTree;
  private RTree faceRTree;

  public void updateTopology() throws SQLException, TopoEntityNotFoundException, TopoValidationException, Exception
  {

    if (!isValid0)
      validateCache(0);

    CallableStatement cstmt = null;

    try
    {

      // Deletions are flushed first, then additions, then changes, with each statement's batch
      // sent before the next statement type runs.
      if (pstmt[12] == null)
      {
        // The id is appended as the only bind variable after the delete prefix.
        pstmt[12] = conn.prepareStatement(sqlDeleteEdgePartString + " ?");
        ((OraclePreparedStatement) pstmt[12]).setExecuteBatch(30);
      }
      for (Edge edge : edgeDeletedList)
      {
        pstmt[12].setInt(1, edge.id);
        pstmt[12].executeUpdate();
      }
      if (pstmt[12] != null)
        ((OraclePreparedStatement) pstmt[12]).sendBatch();

      if (pstmt[13] == null)
      {
        pstmt[13] = conn.prepareStatement(sqlDeleteNodePartString + " ?");
        ((OraclePreparedStatement) pstmt[13]).setExecuteBatch(30);
      }
      for (Node node : nodeDeletedList)
      {
        pstmt[13].setInt(1, node.id);
        pstmt[13].executeUpdate();
      }
      if (pstmt[13] != null)
        ((OraclePreparedStatement) pstmt[13]).sendBatch();

      if (pstmt[14] == null)
      {
        pstmt[14] = conn.prepareStatement(sqlDeleteFacePartString + " ?");
        ((OraclePreparedStatement) pstmt[14]).setExecuteBatch(30);
      }
      for (Face face : faceDeletedList)
      {
        pstmt[14].setInt(1, face.id);
        pstmt[14].executeUpdate();
      }
      if (pstmt[14] != null)
        ((OraclePreparedStatement) pstmt[14]).sendBatch();

      if (pstmt[15] == null)
      {
        pstmt[15] = conn.prepareStatement(sqlInsertEdgePrepString);
        ((OraclePreparedStatement) pstmt[15]).setExecuteBatch(30);
      }
      for (Edge edge : edgeAddedList)
      {

        // The points are flattened as x,y pairs; for example, three points give
        // [x0,y0,x1,y1,x2,y2], six doubles.
        double[] coords2 = new double[2 * edge.coords.length];
        for (int n = 0; n < edge.coords.length; n++)
        {
          coords2[2 * n] = edge.coords[n].x;
          coords2[2 * n + 1] = edge.coords[n].y;
        }

        // 2002 is a two-dimensional line string and {1,2,1} is one element of straight segments
        // starting at ordinate 1.
        STRUCT struct = JGeometry.store(new JGeometry(2002, srid, new int[]{1, 2, 1}, coords2), conn, true);

        // The parameter order must match the columns in sqlInsertEdgePrepString.
        pstmt[15].setInt(1, edge.id);
        pstmt[15].setInt(2, edge.originNode);
        pstmt[15].setInt(3, edge.endNode);
        pstmt[15].setInt(4, edge.nextEdgeL);
        pstmt[15].setInt(5, edge.prevEdgeL);
        pstmt[15].setInt(6, edge.nextEdgeR);
        pstmt[15].setInt(7, edge.prevEdgeR);
        pstmt[15].setInt(8, edge.boundedFaceL);
        pstmt[15].setInt(9, edge.boundedFaceR);
        pstmt[15].setObject(10, struct);

        pstmt[15].executeUpdate();
      }
      if (pstmt[15] != null)
        ((OraclePreparedStatement) pstmt[15]).sendBatch();

      if (pstmt[16] == null)
      {
        pstmt[16] = conn.prepareStatement(sqlInsertNodePrepString);
        ((OraclePreparedStatement) pstmt[16]).setExecuteBatch(30);
      }
      for (Node node : nodeAddedList)
      {

        STRUCT struct = JGeometry.store(new JGeometry(node.coord.x, node.coord.y, srid), conn, true);

        pstmt[16].setInt(1, node.id);
        pstmt[16].setInt(2, node.startEdge);
        pstmt[16].setInt(3, node.containFace);
        pstmt[16].setObject(4, struct);

        pstmt[16].executeUpdate();
      }
      if (pstmt[16] != null)
        ((OraclePreparedStatement) pstmt[16]).sendBatch();

      if (pstmt[17] == null)
      {
        pstmt[17] = conn.prepareStatement(sqlInsertFacePrepString);
        ((OraclePreparedStatement) pstmt[17]).setExecuteBatch(30);
      }
      // Island edge and node id arrays are bound as MDSYS.SDO_LIST_TYPE collections.
      ArrayDescriptor desc = ArrayDescriptor.createDescriptor("MDSYS.SDO_LIST_TYPE", conn);
      for (Face face : faceAddedList)
      {
        pstmt[17].setInt(1, face.id);
        pstmt[17].setInt(2, face.boundaryEdge);
        ARRAY array = new ARRAY(desc, conn, face.islandEdges);
        pstmt[17].setArray(3, array);
        array = new ARRAY(desc, conn, face.islandNodes);
        pstmt[17].setArray(4, array);
        // The face MBR is stored as a rectangle built from its two corner points.
        STRUCT struct = JGeometry.store(new JGeometry(face.mbr[0].x,
                face.mbr[0].y, face.mbr[1].x, face.mbr[1].y, srid),
                conn, true);
        pstmt[17].setObject(5, struct);
        pstmt[17].executeUpdate();

      }
      if (pstmt[17] != null)
        ((OraclePreparedStatement) pstmt[17]).sendBatch();

      if (pstmt[18] == null)
      {
        pstmt[18] = conn.prepareStatement(sqlUpdateEdgePrepString);
        ((OraclePreparedStatement) pstmt[18]).setExecuteBatch(30);
      }
      for (Edge edge : edgeChangedList)
      {

        double[] coords2 = new double[2 * edge.coords.length];
        for (int n = 0; n < edge.coords.length; n++)
        {
          coords2[2 * n] = edge.coords[n].x;
          coords2[2 * n + 1] = edge.coords[n].y;
        }

        STRUCT struct = JGeometry.store(new JGeometry(2002, srid, new int[]{1, 2, 1}, coords2), conn, true);

        // The id is bound last at 10, after the nine new values, so indexes must stay in step with
        // sqlUpdateEdgePrepString.
        pstmt[18].setInt(10, edge.id);
        pstmt[18].setInt(1, edge.originNode);
        pstmt[18].setInt(2, edge.endNode);
        pstmt[18].setInt(3, edge.nextEdgeL);
        pstmt[18].setInt(4, edge.prevEdgeL);
        pstmt[18].setInt(5, edge.nextEdgeR);
        pstmt[18].setInt(6, edge.prevEdgeR);
        pstmt[18].setInt(7, edge.boundedFaceL);
        pstmt[18].setInt(8, edge.boundedFaceR);
        pstmt[18].setObject(9, struct);

        pstmt[18].executeUpdate();
      }
      if (pstmt[18] != null)
        ((OraclePreparedStatement) pstmt[18]).sendBatch();

      if (pstmt[19] == null)
      {
        pstmt[19] = conn.prepareStatement(sqlUpdateNodePrepString);
        ((OraclePreparedStatement) pstmt[19]).setExecuteBatch(30);
      }
      for (Node node : nodeChangedList)
      {

        STRUCT struct = JGeometry.store(new JGeometry(node.coord.x, node.coord.y, srid), conn, true);

        // The node id goes at 4, after the three new values.
        pstmt[19].setInt(4, node.id);
        pstmt[19].setInt(1, node.startEdge);
        pstmt[19].setInt(2, node.containFace);
        pstmt[19].setObject(3, struct);

        pstmt[19].executeUpdate();
      }
      if (pstmt[19] != null)
        ((OraclePreparedStatement) pstmt[19]).sendBatch();

      if (pstmt[20] == null)
      {
        pstmt[20] = conn.prepareStatement(sqlUpdateFacePrepString);
        ((OraclePreparedStatement) pstmt[20]).setExecuteBatch(30);
      }
      for (Face face : faceChangedList)
      {

        // The universe face is skipped here because it is written only by the universe statement
        // below, which sets just its island lists.
        if (face.id != -1)
        {
          pstmt[20].setInt(5, face.id);
          pstmt[20].setInt(1, face.boundaryEdge);
          ARRAY array = new ARRAY(desc, conn, face.islandEdges);
          pstmt[20].setArray(2, array);
          array = new ARRAY(desc, conn, face.islandNodes);
          pstmt[20].setArray(3, array);
          STRUCT struct = JGeometry.store(new JGeometry(face.mbr[0].x,
                  face.mbr[0].y, face.mbr[1].x, face.mbr[1].y, srid),
                  conn, true);
          pstmt[20].setObject(4, struct);
          pstmt[20].executeUpdate();
        }
      }
      if (pstmt[20] != null)
        ((OraclePreparedStatement) pstmt[20]).sendBatch();

      // carefully update universe face
      boolean isInCache = true;
      // When the universe face is not cached, it is loaded only for this check. If unchanged, it
      // is removed again so the cache is left as it was found.
      Face univ = faceHashMap.get(-1);
      if (univ == null)
      {
        isInCache = false;
        univ = getFace(-1, true);
      }
      if (faceChangedList.contains(univ))
      {
        if (!isInCache)
        {
          faceHashMap.remove(-1);
          // The universe is reloaded without forcing and stays in the cache afterwards.
          univ = getFace(-1, false);
        }
        if (pstmt[21] == null)
        {
          // This statement is not batched, so executeUpdate runs it at once.
          pstmt[21] = conn.prepareStatement(sqlUpdateUniversePrepString);
        }
        ARRAY array = new ARRAY(desc, conn, univ.islandEdges);
        pstmt[21].setArray(1, array);
        array = new ARRAY(desc, conn, univ.islandNodes);
        pstmt[21].setArray(2, array);
        pstmt[21].executeUpdate();
      }
      else if (!isInCache)
      {
        faceHashMap.remove(-1);
      }

      // Runs only after every table write succeeded and passes the current transaction id.
      cstmt = conn.prepareCall("{call mdsys.sdo_topo_metadata.updateTopology(?,?)}");
      cstmt.setString(1, topologyNameUnquoted);
      cstmt.setInt(2, topoTxID);

      cstmt.execute();

      // clear lists of changes
      edgeChangedList.clear();
      edgeDeletedList.clear();
      edgeAddedList.clear();

      nodeChangedList.clear();
      nodeDeletedList.clear();
      nodeAddedList.clear();

      faceChangedList.clear();
      faceDeletedList.clear();
      faceAddedList.clear();

      isUpdated = true;

    }
    catch (Exception e)
    {
      // Rolls back the database and the cache before rethrowing, so a failed update leaves nothing
      // pending.
      rollbackDB();
      throw e;
    }
    finally
    {
      if (cstmt != null)
      {
        cstmt.close();
      }
    }

  }

  public void commitDB() throws SQLException,
          TopoEntityNotFoundException, TopoValidationException, Exception
  {
    // If the update throws, it has already rolled back, and the flags, the transaction id and the
    // commit below are not reached.
    updateTopology();
    isEditable = false;
    isUniverseLocked = false;
    isUpdated = false;
    // A commit ends the edit session, so the transaction id and the lock flags start fresh.
    topoTxID = 0;
    conn.commit();
  }

  public void rollbackDB() throws SQLException
  {
    // If clearCache throws InvalidTopoOperationException, the flag resets and conn.rollback after
    // it are skipped, and the exception is dropped.
    try
    {
      isUpdated = false;
      clearCache();
      isEditable = false;
      isUniverseLocked = false;
      conn.rollback();
    }
    catch (InvalidTopoOperationException e)
    {
      ;   // ignored
    }
  }

  public boolean searchEdgeRTree(double[][] mbr, ArrayList rslt)
  {
    // When the index is not built, rslt is left untouched and false is returned.
    if (areEdgesIndexed)
      return edgeRTree.search(mbr, rslt);
    else
      return false;
  }

  public boolean searchFaceRTree(double[][] mbr, ArrayList rslt)
  {
    if (areFacesIndexed)
      return faceRTree.search(mbr, rslt);
    else
      return false;
  }

  public Edge getEdge(int edgeID) throws TopoEntityNotFoundException
  {
    // A return of null, not an exception, means id 0.
    if (edgeID == 0)
    {
      return null;    // id 0 means no edge
    }
    // The sign of an edge id gives direction only, so -7 and 7 return the same cached edge.
    edgeID = Math.abs(edgeID);
    Edge edge = edgeHashMap.get(edgeID);
    if (edge == null)
      throw new TopoEntityNotFoundException("Edge ID " + edgeID + " not found in cache");
    return edge;
  }

  /**
   * Unlike edges, node ids are looked up as given, without taking the absolute value.
   */
  public Node getNode(int nodeID) throws TopoEntityNotFoundException
  {
    if (nodeID == 0)
    {
      return null;
    }
    Node node = nodeHashMap.get(nodeID);
    if (node == null)
      throw new TopoEntityNotFoundException("Node ID " + nodeID + " not found in cache");
    return node;
  }

  /**
   * forceLoad is passed to loadUniverse only when the universe face is missing from the cache; any
   * other missing id throws.
   */
  private Face getFace(int faceID, boolean forceLoad) throws TopoEntityNotFoundException
  {
    if (faceID == 0)
    {
      return null;    // id 0 means no face
    }
    Face face = faceHashMap.get(faceID);
    if (face == null)
    {
      // the universe face (-1) is loaded on demand
      if (faceID == -1)
      {
        try
        {
          face = loadUniverse(forceLoad);
        }
        catch (Exception e1)
        {
          // The cause of the load failure is not kept.
          throw new TopoEntityNotFoundException("Unable to load universe face");
        }
        faceHashMap.put(faceID, face);
      }
      else
      {
        throw new TopoEntityNotFoundException("Face ID " + faceID + " not found in cache");
      }
    }
    return face;
  }

  public Face getFace(int faceID) throws TopoEntityNotFoundException
  {
    return getFace(faceID, false);
  }

  /**
   * Returns an array of edge ids bounding faceID as specified.
   * @param faceID id of face to return boundary.
   * @param option valid values 0, 1, and 2-
   *  <ul>
   *  <li>0 requests only the external boundary. Not allowed for the universe face.
   *  <li>1 requests both the external boundary and the boundary edges of all islands.
   *  <li>2 is like 1 but also includes edges that have the same face on both sides.
   *  </ul>
   *  For the universe face the whole topology must be loaded.
   * @return boundaries. Each edge occurs only once.
   */
  public int[] getFaceBoundary(int faceID, int option) throws TopoEntityNotFoundException, TopoDataException
  {
    if ((option < 0) || (option > 2))
    {
      throw new TopoDataException("Invalid option " + option + ". Only 0, 1, or 2 allowed");
    }
    if ((faceID == -1) && (option == 0))
      throw new TopoDataException("Universe has no external boundary as requested");

    if ((faceID == -1) && !isWholeTopologyLoaded)
      throw new TopoDataException("Cannot get boundary of universe unless whole topology is loaded");

    Face face = getFace(faceID);
    ArrayList boundaryList = new ArrayList(20);

    // island -1 stands for the external boundary
    for (int island = -1; island < face.islandEdges.length; island++)
    {
      if (!((faceID == -1) && (island == -1)))
      {
        if ((island > -1) && (option == 0))
        {
          break;
        }

        int start = (island == -1) ? face.boundaryEdge : face.islandEdges[island];
        int edgeID = start;
        do
        {
          Edge edge = getEdge(edgeID);
          // Edges with the same face on both sides are kept only for option 2, and duplicates are
          // dropped, so each edge appears once.
          if ((option == 2) || (edge.boundedFaceL != edge.boundedFaceR))
            if (!boundaryList.contains(edge))
            {
              boundaryList.add(edge);
            }
          // A positive id traverses the edge forward and continues with nextEdgeL, a negative one
          // with nextEdgeR. The walk ends on returning to the signed start id.
          edgeID = (edgeID > 0) ? edge.nextEdgeL : edge.nextEdgeR;
        } while (edgeID != start);
      }
    }
    int[] boundary = new int[boundaryList.size()];
    for (int i = 0; i < boundaryList.size(); i++)
    {
      boundary[i] = ((Edge) boundaryList.get(i)).id;
    }
    return boundary;
  }

  public int getNearestEdge(Point2DD point) throws SQLException, TopoEntityNotFoundException
  {
    ResultSet rs = null;
    try
    {
      if (pstmt[22] == null)
      {
        pstmt[22] = conn.prepareStatement(sqlGetNearestEdgePrepString);
      }

      // Only the first row is used, and 0 is returned when the query yields no edge.
      pstmt[22].setDouble(1, point.x);
      pstmt[22].setDouble(2, point.y);
      rs = pstmt[22].executeQuery();
      if (rs.next())
        return rs.getInt(1);
      else
        return 0;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  public int getNearestEdgeInCache(Point2DD point)
  {
    // Returns 0 when nothing is loaded, or when no cached edge has at least two points.
    if ((!isWholeTopologyLoaded) && (!isWindowLoaded))
      return 0;
    Edge nearestEdge = null;
    double smallestDist = 1e100;
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      Edge edge = (Edge) it.next();
      for (int i = 0; i < edge.coords.length - 1; i++)
      {
        double dist = CompGeom.distToLine(point, edge.coords[i], edge.coords[i + 1]);
        // An exact hit returns at once. Otherwise the strict comparison keeps the first edge found
        // at the smallest distance, in hash map order.
        if (dist == 0)
        {
          return edge.id;
        }
        else if (dist < smallestDist)
        {
          smallestDist = dist;
          nearestEdge = edge;
        }
      }
    }
    if (nearestEdge == null)
    {
      return 0;
    }
    return nearestEdge.id;
  }

  public int getNearestNode(Point2DD point) throws SQLException, TopoEntityNotFoundException
  {
    ResultSet rs = null;
    try
    {
      if (pstmt[23] == null)
      {
        pstmt[23] = conn.prepareStatement(sqlGetNearestNodePrepString);
      }

      pstmt[23].setDouble(1, point.x);
      pstmt[23].setDouble(2, point.y);
      rs = pstmt[23].executeQuery();
      if (rs.next())
        return rs.getInt(1);
      else
        return 0;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  public int getNearestNodeInCache(Point2DD point)
  {
    if ((!isWholeTopologyLoaded) && (!isWindowLoaded))
      return 0;
    Node nearestNode = null;
    double smallestDist = 1e100;
    Iterator it = getNodeIterator();
    while (it.hasNext())
    {
      Node node = (Node) it.next();
      // Squared distance is enough for comparison; for example, point (0,0) and node (3,4) give 25
      // instead of 5.
      double dist = (point.x - node.coord.x) * (point.x - node.coord.x) + (point.y - node.coord.y) * (point.y - node.coord.y);
      if (dist == 0)
      {
        return node.id;
      }
      else if (dist < smallestDist)
      {
        smallestDist = dist;
        nearestNode = node;
      }
    }
    if (nearestNode == null)
    {
      return 0;
    }
    return nearestNode.id;
  }

  /**
   * These iterators are live views of the cache maps, so adding or removing entries while
   * iterating fails with ConcurrentModificationException.
   */
  public Iterator<Edge> getEdgeIterator()
  {
    return edgeHashMap.values().iterator();
  }

  public Iterator<Node> getNodeIterator()
  {
    return nodeHashMap.values().iterator();
  }

  public Iterator<Face> getFaceIterator()
  {
    return faceHashMap.values().iterator();
  }

  // collects the ids of the given edges
  private ArrayList<Integer> getEdgeModList(HashSet<Edge> modSet)
  {
    // The ids come out in hash set order, which is unspecified.
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());

    for (Edge edge : modSet)
    {
      modList.add(edge.id);
    }
    return modList;
  }

  // collects the ids of the given nodes
  private ArrayList<Integer> getNodeModList(HashSet<Node> modSet)
  {
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());

    for (Node node : modSet)
    {
      modList.add(node.id);
    }
    return modList;
  }

  // collects the ids of the given faces
  private ArrayList<Integer> getFaceModList(HashSet<Face> modSet)
  {
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());
    for (Face face : modSet)
    {
      modList.add(face.id);
    }
    return modList;
  }

  public ArrayList<Integer> getEdgeChanges()
  {
    return getEdgeModList(edgeChangedList);
  }

  public ArrayList<Integer> getNodeChanges()
  {
    return getNodeModList(nodeChangedList);
  }

  public ArrayList<Integer> getFaceChanges()
  {
    return getFaceModList(faceChangedList);
  }

  public ArrayList getEdgeAdditions()
  {
    return getEdgeModList(edgeAddedList);
  }

  public ArrayList getNodeAdditions()
  {
    return getNodeModList(nodeAddedList);
  }

  public ArrayList<Integer> getFaceAdditions()
  {
    return getFaceModList(faceAddedList);
  }

  public ArrayList<Integer> getEdgeDeletions()
  {
    return getEdgeModList(edgeDeletedList);
  }

  public ArrayList<Integer> getNodeDeletions()
  {
    return getNodeModList(nodeDeletedList);
  }

  public ArrayList<Integer> getFaceDeletions()
  {
    return getFaceModList(faceDeletedList);
  }

  public void moveIsolatedNode(int nodeID, Point2DD point, boolean followPoint)
          throws InvalidTopoOperationException, TopoEntityNotFoundException,
          SQLException, Exception
  {
    if (!followPoint)
    {
      // Without followPoint the two-argument overload is called with none of the checks below.
      moveIsolatedNode(nodeID, point);
      return;
    }
    if (! (isWindowLoaded || isWholeTopologyLoaded))
    {
      throw new InvalidTopoOperationException(
              "Attempted move Iso node operation when there is no data loaded");
    }
    if (!isEditable)
    {
      throw new InvalidTopoOperationException(
              "Attempted move Iso node operation on read-only data");
    }

    Node node;
    try
    {
      node = getNode(nodeID);
    }
    catch (TopoEntityNotFoundException e)
    {
      throw new InvalidTopoOperationException(
              "Node ID passed to moveIsolatedNode does not exist in cache");
    }

    try
    {
      // If the point is still in the node's face, a plain move is done; otherwise the overload
      // taking the new face is used.
      int faceID = getContainingFace(point);
      if (node.getContainFace() == faceID)
      {
        moveIsolatedNode(nodeID, point);
      }
      else
      {
        moveIsolatedNode(nodeID, point, faceID);
      }
    }
    catch (TopoEntityNotFoundException e)
    {
      throw new InvalidTopoOperationException(
              "point passed to moveIsolatedNode does not fall in a valid face");
    }
  }


} // end class
