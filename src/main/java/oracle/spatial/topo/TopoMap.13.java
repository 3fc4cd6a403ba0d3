package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

public class TopoMap {

  /**
   * The Connection to the database
   */
  protected Connection  conn;

 /* cached prepared statements */
  private PreparedStatement[] pstmt = new PreparedStatement[38];

  /* SQL that records an edge transaction in the relation table */

  private final String    sqlTransactPrepString;


  /* lists for keeping track of changes */

  private HashSet<Edge> edgeChangedList;
  private HashSet<Edge> edgeAddedList;
  private HashSet<Node> nodeChangedList;
  private HashSet<Node> nodeAddedList;
  private HashSet<Face> faceChangedList;
  private HashSet<Face> faceAddedList;

  /* used to determine whether or not to write to the relation table */

  private boolean haveRelationTable = false;

  /* to determine whether the loaded data may be edited */

  private boolean isEditable = false;

  /*variables that define the edit window */

  Point2DD[] editWindow;

  /* to determine whether the entire topology is loaded in it */

  private boolean isWholeTopologyLoaded = false;

  /* to determine whether some portion of the entire topology is loaded in it */

  private boolean isWindowLoaded = false;

  /* to determine whether the universe has been locked */

  private boolean isUniverseLocked = false;

   /* to determine whether the edges are indexed in the Tree */
  private boolean areEdgesIndexed = false;

  /* to determine whether the faces are indexed in the Tree */
  private boolean areFacesIndexed = false;

  // spatial index trees for edges and faces

  private RTree edgeRTree;
  private RTree faceRTree;

  /* hook for preprocessing routines; null when none is set */

  private TopoPreprocess tp = null;


  /**
   * Splits an edge by adding a node to it. Without clobber the node is
   * placed on the existing vertex at addType; with clobber the given
   * coordinate is inserted after that vertex and becomes the new node.
   * The part of the edge after the new node becomes a new edge.
   * The operation is done in the context of a database transaction,
   * which is rolled back on error.
   * @return The ID of the new node
   */
  private int addNode(int prevEdgeL, Point2DD dd, int addType,
                     boolean clobber, boolean doGeomChecks)
          throws TopoEntityNotFoundException,
                 InvalidTopoOperationException,
                 SQLException {

    try {

      if (!isWindowLoaded && !isWholeTopologyLoaded) {
        throw new InvalidTopoOperationException("Attempted add node operation when there is no data loaded");
      }

      if (!isEditable) {
        throw new InvalidTopoOperationException("Attempted add node operation on read-only data");
      }

      Edge edge;
      try {
        edge = getEdge(prevEdgeL);
      }
      catch (TopoEntityNotFoundException enfe) {
        throw new InvalidTopoOperationException("addNode called with an edge ID that does not exist");
      }

      Edge edge2;
      Edge edge3;
      Node node1;

      if (!clobber) {
        // Without clobber the node takes an existing vertex, and that vertex must be interior.
        // Indexes 0 and length-1 are the end nodes, so addType must run from 1 to length-2.
        if (addType <= 0 || addType >= (edge.coords.length - 1)) {
          System.out.println("offending node at: " + dd);
          throw new InvalidTopoOperationException("Attempted to add a node at an edge terminus or outside the range of the vertex array");
        }
        else {
          // the new node goes on the existing vertex
          dd = new Point2DD(edge.coords[addType].x, edge.coords[addType].y);
        }
      }

      if (!isWholeTopologyLoaded && (dd != null) && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
              || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
        // the new node must lie inside the edit window

        throw new InvalidTopoOperationException("Attempted add node operation outside the update window");

      }

      // verify that the new coordinate will not coincide with an existing isolated node in either face

      if (clobber) {
        Face face;
        Node node;
        int faceId;

        // When both sides of the edge bound the same face, that face is checked once.
        for (int i = 0; i < (edge.boundedFaceL == edge.boundedFaceR ? 1
                : 2); i++) {

          faceId = (i == 0 ? edge.boundedFaceL : edge.boundedFaceR);
          face = getFace(faceId);

          for (int j = 0; j < face.islandNodes.length; j++) {

            try {
              node = getNode(face.islandNodes[j]);
            }
            catch (TopoEntityNotFoundException tenfe) {
              // An island node that cannot be fetched is skipped rather than treated as a
              // conflict.
              continue;
            }

            if (dd.equals(node.coord)) {
              throw new InvalidTopoOperationException("addNode coordinate coincides with an existing isolated node");
            }
          }
        }
      }

      // coordinates of the two halves of the split edge

      Point2DD[] tempCoordArrayA = new Point2DD[addType + 1 + (clobber ? 1 : 0)];
      // For example, with 5 coordinates and addType 2, A holds coords[0..2] and B holds dd,
      // coords[3] and coords[4]. With clobber, A also ends with dd. B[0] is always the new node,
      // so both halves share it.
      Point2DD[] tempCoordArrayB = new Point2DD[edge.coords.length - addType];

      for (int i = 0; i <= addType; i++) {
        tempCoordArrayA[i] = edge.coords[i];
      }

      if (clobber) {
        tempCoordArrayA[addType + 1] = new Point2DD(dd.x, dd.y);
      }

      tempCoordArrayB[0] = new Point2DD(dd.x, dd.y);

      for (int i = 1; i < (edge.coords.length - addType); i++) {
        tempCoordArrayB[i] = edge.coords[i + addType];
      }

      Point2DD[] edgeMBR = new Point2DD[2];
      edgeMBR[0] = new Point2DD();
      edgeMBR[1] = new Point2DD();

      double[][] mbr = new double[2][2];

      // Without clobber the split uses an existing vertex and the geometry is unchanged, so these
      // checks apply only when a coordinate is inserted.
      if (clobber && doGeomChecks) {

        // 1. Check for self intersection of both lines after the split

        if (CompGeom.lineStringSelfIntersects(tempCoordArrayA,false)) {
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        }
        if (CompGeom.lineStringSelfIntersects(tempCoordArrayB,false)) {
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        }

        // 2. Check each line against the other one

        if (CompGeom.lineStringsIntersect(tempCoordArrayA, tempCoordArrayB,true)) {
          throw new InvalidTopoOperationException("Add node results in two pieces of split edge intersecting each other");
        }

        // 3. Finally, check for intersections with the other indexed edges near each half

        if (areEdgesIndexed) {

          CompGeom.computeMBR(tempCoordArrayA,edgeMBR); // compute the MBR of the L half of the split edge

          mbr[0][0] = edgeMBR[0].x;
          mbr[0][1] = edgeMBR[1].x;
          mbr[1][0] = edgeMBR[0].y;
          mbr[1][1] = edgeMBR[1].y;

          ArrayList<Edge> list = new ArrayList<Edge>(6);

          if (edgeRTree.search(mbr,list)) {
            for (int i = 0; i < list.size(); i++) {
              Edge spatialEdge = (Edge) list.get(i);

              if (spatialEdge != edge) { // don't test against the edge undergoing the update

                if (spatialEdge.intersects(tempCoordArrayA, true))
                {
                  throw new InvalidTopoOperationException("add node results in an intersection with another edge");
                }
              }
            }
          }

          CompGeom.computeMBR(tempCoordArrayB,edgeMBR); // compute the MBR of the R half of the split edge

          mbr[0][0] = edgeMBR[0].x;
          mbr[0][1] = edgeMBR[1].x;
          mbr[1][0] = edgeMBR[0].y;
          mbr[1][1] = edgeMBR[1].y;

          if (edgeRTree.search(mbr,list)) {
            for (int i = 0; i < list.size(); i++) {
              Edge spatialEdge = (Edge) list.get(i);
              if (spatialEdge != edge) { // don't test against the edge undergoing the update

                if (spatialEdge.intersects(tempCoordArrayB, true))
                {
                  throw new InvalidTopoOperationException("add node results in an intersection with another edge");
                }
              }
            }
          }
        }
      }

      // final pre-processing hook before the transaction is updated

      if (tp != null) {
        // The hook runs after all checks and can still veto the split before anything is modified.
        if (!tp.addNodePre(prevEdgeL, dd, addType, clobber,this)) {
          throw new InvalidTopoOperationException("Add node operation failed preprocessing");
        }
      }

      Face face;

      if (clobber && edge.boundedFaceL != edge.boundedFaceR) { // a face MBR may have to be extended

        int faceId;

        for (int i = 0; i < 2; i++) {

          faceId = (i == 0 ? edge.boundedFaceL : edge.boundedFaceR);

          face = getFace(faceId);

          // Face -1 never gets an MBR update.
          if (face.id != -1) {

	      /* an MBR update is only needed when the new coordinate
         * falls outside the face's MBR
         */

            if (dd.x < face.mbr[0].x || dd.x > face.mbr[1].x
                || dd.y < face.mbr[0].y || dd.y > face.mbr[1].y) {

              // The tree entry is keyed by the old MBR, so it is removed before augmentMBR changes
              // face.mbr and added again afterwards.
              if (areFacesIndexed) { // remove the old value from the tree
                mbr[0][0] = face.mbr[0].x;
                mbr[0][1] = face.mbr[1].x;
                mbr[1][0] = face.mbr[0].y;
                mbr[1][1] = face.mbr[1].y;

                faceRTree.removeEntry(mbr,face);
              }

              CompGeom.augmentMBR(dd,face.mbr);

              if (areFacesIndexed) { // index the new value

                mbr[0][0] = face.mbr[0].x;
                mbr[0][1] = face.mbr[1].x;
                mbr[1][0] = face.mbr[0].y;
                mbr[1][1] = face.mbr[1].y;

                faceRTree.addEntry(mbr, face);
              }

              // A face already in the added list is not also listed as changed. The same rule
              // holds for edges and nodes below.
              if (!faceAddedList.contains(face)) {
                listAdd(faceChangedList, face);
              }

              // the face MBR is only augmented, not recomputed
              break;
            }
          }
        }
      }

      /* remove the edge from the R tree before its coordinates change */

      if (areEdgesIndexed) {
        edge.computeMBR(edgeMBR);

        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.removeEntry(mbr, edge);
      }

      edge.coords = tempCoordArrayA;

      // the new Node

      int nodeId = newNodeID();
      Node newNode = getNode(nodeId);

      /* the new Edge, holding the part of the edge after the new node */

      int edgeId = newEdgeID();
      Edge newEdge = getEdge(edgeId);

      newEdge.coords = tempCoordArrayB;

      // the old end node now starts the new edge

      int endNodeId = edge.endNode;

      node1 = getNode(endNodeId);

      // The old end node now ends the new edge, so it is reached by walking the new edge
      // backwards, hence the negative ID.
      node1.startEdge = -edgeId;
      if (!nodeAddedList.contains(node1)) {
        listAdd(nodeChangedList, node1);
      }

      edge.endNode = nodeId;

      int nextEdgeL = edge.nextEdgeL;
      // Only the two halves meet at the new node, so the shortened edge runs into the new edge on
      // its left, and the reversed new edge precedes it on its right.
      edge.nextEdgeL = edgeId;

      int prevEdgeR = edge.prevEdgeR;
      edge.prevEdgeR = -edgeId;

      // reindex the shortened edge

      if (areEdgesIndexed) {

        edge.computeMBR(edgeMBR);

        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.addEntry(mbr, edge);
      }

      // no change is made to the edge face bindings

      newEdge.originNode = nodeId;
      newEdge.endNode = endNodeId;
      newEdge.boundedFaceL = edge.boundedFaceL;
      newEdge.boundedFaceR = edge.boundedFaceR;

      // prevEdgeL is the positive ID of the split edge. The new edge is therefore preceded by the
      // shortened edge on its left and followed by it reversed on its right.
      newEdge.prevEdgeL = prevEdgeL;
      newEdge.nextEdgeR = -prevEdgeL;

      // A negative ID names an edge walked backwards. If the split edge's next left edge is the
      // split edge itself reversed, no other edge meets its end node, so the new edge must turn
      // back onto itself there.
      if (nextEdgeL == -(edge.id)) { // the end node has no other edge

        newEdge.nextEdgeL = -edgeId;
        newEdge.prevEdgeR = edgeId;
      }
      else {
        newEdge.nextEdgeL = nextEdgeL;
        newEdge.prevEdgeR = prevEdgeR;

        // rebind the edges that followed the split edge at its end node

        try {
          edge2 = getEdge(nextEdgeL);
        }
        catch (TopoEntityNotFoundException enfe) { // not loaded yet -- pull it in

          // A neighbour may lie outside what is loaded. It is loaded here so its links can be
          // rebound.
          edge2 = loadEdge(nextEdgeL);
        }

        // load edge3 ONLY if it's not edge2

        if (nextEdgeL == -prevEdgeR) {
          // The same neighbour is reached both ways when only one other edge meets the end node.
          // Reusing the object keeps both link updates on it and records it only once.
          edge3 = edge2;
        }
        else {
          try {
            edge3 = getEdge(prevEdgeR);
          }
          catch (TopoEntityNotFoundException enfe) { // not loaded yet -- pull it in
            edge3 = loadEdge(prevEdgeR);
          }
        }

        // A positive ID means edge2 starts at the old end node, so its left predecessor pointed at
        // the split edge. A negative ID means edge2 ends there, so its right predecessor did.
        if (nextEdgeL > 0) {
          edge2.prevEdgeL = edgeId;
        }
        else {
          edge2.prevEdgeR = edgeId;
        }

        // Likewise, a positive prevEdgeR means edge3 starts at the end node and its left successor
        // is rebound. Otherwise its right successor is rebound.
        if (prevEdgeR > 0) {
          edge3.nextEdgeL = -edgeId;
        }
        else {
          edge3.nextEdgeR = -edgeId;
        }

        if (!edgeAddedList.contains(edge2)) {
          listAdd(edgeChangedList, edge2);
        }

        if ((edge3.id != edge2.id) && !(edgeAddedList.contains(edge3))) {
          listAdd(edgeChangedList, edge3);
        }
      }

      // index the new edge

      if (areEdgesIndexed) {

        newEdge.computeMBR(edgeMBR);


        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.addEntry(mbr, newEdge);
      }

      newNode.startEdge = edgeId;
      newNode.coord = new Point2DD(dd.x, dd.y);

      // record the changes

      listAdd(edgeAddedList, newEdge);

      if (!edgeAddedList.contains(edge)) {
        listAdd(edgeChangedList, edge);
      }

      listAdd(nodeAddedList, newNode);

      if (haveRelationTable) {
        // The statement is prepared on first use and cached in slot 24 for later calls.
        if (pstmt[24] == null) {
          pstmt[24] =
                  conn.prepareStatement(sqlTransactPrepString);
        }
          pstmt[24].setInt(1, edgeId);
          pstmt[24].setInt(2, 2);
          pstmt[24].setString(3, "I");
          pstmt[24].setInt(4, prevEdgeL);
          pstmt[24].executeUpdate();
      }

      return nodeId;
    }
    catch (SQLException exc) {
      // Only SQL and not-found errors roll back. Every InvalidTopoOperationException is thrown
      // before any entity is modified, so it propagates without a rollback.
      rollbackDB();
      throw exc;
    }
    catch (TopoEntityNotFoundException exc) {
      rollbackDB();
      throw exc;
    }
  }

  /**
   * Adds an isolated node at the given point, in the face that contains it.
   * @return The ID of the new node
   * @param dd the location of the new node
   */
  public int addIsolatedNode(Point2DD dd)
          throws TopoEntityNotFoundException,
          InvalidTopoOperationException, SQLException, Exception {

    if (!isWindowLoaded && !isWholeTopologyLoaded) {
      throw new InvalidTopoOperationException("Attempted add iso node operation when there is no data loaded");
    }

    if (!isEditable) {
      throw new InvalidTopoOperationException("Attempted add iso node operation on read-only data");
    }

    if (!isWholeTopologyLoaded && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
            || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
      // the new node must lie inside the edit window

      throw new InvalidTopoOperationException("Attempted add iso node operation outside the update window");

    }

    // The face is found before any entity is created, so a point on an existing edge or node is
    // rejected with nothing to undo.
    int containFace = getContainingFace(dd);

    // 0 means the point lies on an existing edge or node

    if (containFace == 0) {
      throw new InvalidTopoOperationException("Attempted to add an iso node that lies on an existing edge or node");
    }

    return addIsolatedNode(containFace, dd);
    }

  public int addIsolatedNode(int containFace, Point2DD dd)
       throws TopoEntityNotFoundException,
       InvalidTopoOperationException, SQLException {

    try {

     if (!isWindowLoaded && !isWholeTopologyLoaded) {
       throw new InvalidTopoOperationException("Attempted add iso node operation when there is no data loaded");
     }

     if (!isEditable) {
       throw new InvalidTopoOperationException("Attempted add iso node operation on read-only data");
     }

     if (!isWholeTopologyLoaded && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
                                    || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
       // the new node must lie inside the edit window

       throw new InvalidTopoOperationException("Attempted add iso node operation outside the update window");

     }

     Face face;

     try {
       face = getFace(containFace);
     }
     catch (TopoEntityNotFoundException tenfe) {
       throw new InvalidTopoOperationException("addIsolatedNode called with a face ID that does not exist");
     }

     // verify that the new coordinate will not coincide with an existing isolated node in THIS face only

     Node node;

     // Only this face's island nodes are checked. Coincidence with an edge or node is ruled out
     // only by the one-argument overload, through getContainingFace.
     for (int i = 0; i < face.islandNodes.length; i++) {

       try {
         node = getNode(face.islandNodes[i]);
       }
       catch (TopoEntityNotFoundException tenfe) {
         continue;
       }

       if (dd.equals(node.coord)) {
         throw new InvalidTopoOperationException("Attempted to add an iso node on top of an existing one");
       }
     }

     // final pre-processing hook before the transaction is updated

     if (tp != null) {
       if (!tp.addIsolatedNodePre(dd,this)) {
         throw new InvalidTopoOperationException("Add isolated node operation failed preprocessing");
       }
     }

     // record the face as changed unless it is already recorded

     if (!faceChangedList.contains(face)) {
       if (!faceAddedList.contains(face)) {
         // Recording face -1 as changed first locks the universe, at most once. A face already
         // recorded as changed or added skips both steps.
         if (containFace == -1 && !isUniverseLocked) {
           lockUniverse();
         }
         listAdd(faceChangedList, face);
       }
     }

     int nodeId = newNodeID();
     Node newNode = getNode(nodeId);

     face.extendIslandNodes(nodeId);

     newNode.containFace = containFace;
     newNode.coord = new Point2DD(dd.x, dd.y);

     // there is no transaction to make for iso node, just the node addition

     listAdd(nodeAddedList, newNode);

     return nodeId;
    }
    catch (SQLException exc) {
      rollbackDB();
      throw exc;
    }
    catch (TopoEntityNotFoundException exc) {
      rollbackDB();
      throw exc;
    }
  }

}
