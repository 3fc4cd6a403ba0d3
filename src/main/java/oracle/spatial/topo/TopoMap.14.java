package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * The TopoMap class provides loading, updating and querying of a topology
 * held in memory.
 */
public class TopoMap
{
  protected Connection conn;
  private PreparedStatement[] pstmt = new PreparedStatement[38];
  private final String sqlGetNodeRelationPrepString;
  private final String sqlGetEdgeRelationPrepString;
  private final String sqlTransactPrepString;
  private HashMap<Integer, Edge> edgeHashMap;
  private HashMap<Integer, Node> nodeHashMap;
  private HashSet<Edge> edgeChangedList;
  private HashSet<Edge> edgeAddedList;
  private HashSet<Edge> edgeDeletedList;
  private HashSet<Node> nodeChangedList;
  private HashSet<Node> nodeAddedList;
  private HashSet<Node> nodeDeletedList;
  private HashSet<Face> faceChangedList;
  private HashSet<Face> faceAddedList;

  private boolean haveRelationTable = false;
  private boolean isEditable = false;
  Point2DD[] editWindow;
  private boolean isWholeTopologyLoaded = false;
  private boolean isWindowLoaded = false;
  private boolean isUniverseLocked = false;
  private boolean areEdgesIndexed = false;

  private RTree edgeRTree;

  /**
   * Removes a node from the loaded topology.
   * An isolated node is trimmed from the face containing it. A node that bounds
   * exactly two edges is removed by merging those edges into the start edge of
   * the node; the other edge is deleted.
   */
  public void removeNode(int nodeId) throws InvalidTopoOperationException,
    SQLException, TopoEntityNotFoundException
  // ******************************************************************************
  //   nodeId is the ID of the node
  // ******************************************************************************
  {
    if (!(isWindowLoaded || isWholeTopologyLoaded))
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "when there is no data loaded");

    if (!isEditable)
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "on read-only data");

    Node node;
    try {
      node = getNode(nodeId);
    } catch (TopoEntityNotFoundException tenfe) {
      throw new InvalidTopoOperationException("removeNode called with a node ID that " +
        "does not exist");
    }

    // The window bounds are inclusive. editWindow[0] holds the minimum corner and editWindow[1]
    // the maximum.
    if (!isWholeTopologyLoaded &&
          (node.coord.x < editWindow[0].x || node.coord.x > editWindow[1].x ||
           node.coord.y < editWindow[0].y || node.coord.y > editWindow[1].y))
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "outside the update window");

    ResultSet lineRR1 = null;
    ResultSet lineRR2 = null;
    try {
      if (haveRelationTable) {
        // Statements are prepared on first use and cached by slot index.
        if (pstmt[27] == null)
          pstmt[27] = conn.prepareStatement(
            sqlGetNodeRelationPrepString);
        pstmt[27].setInt(1, nodeId);
        lineRR1 = pstmt[27].executeQuery();
        // Any relation row for the node blocks removal.
        if (lineRR1.next())
          throw new InvalidTopoOperationException("Node ID " + nodeId + " has assigned " +
            "feature(s) and cannot be removed");
        if (lineRR1 != null)
          lineRR1.close();
      }
      // A start edge of 0 marks an isolated node, which is held only in its containing face's
      // island list.
      if (node.startEdge == 0) {
        // *********************** code for dealing with islands is below **************************
        Face boundedFace = getFace(node.containFace);
        // A face already queued as changed or added needs no further queuing. The universe face is
        // locked before its first change.
        if (!faceChangedList.contains(boundedFace) && !faceAddedList.contains(boundedFace)) {
          // -1 is the universe face
          if (node.containFace == -1 && !isUniverseLocked)
            lockUniverse();
          listAdd(faceChangedList, boundedFace);
        }
        boundedFace.trimIslandNodes(nodeId);
      } else {
        Edge el = getEdge(node.startEdge);
        // er1 is the edge that follows el around the node. If it is el itself, the node ends a
        // single edge. If it is el reversed, el is a loop through the node.
        int er1 = node.startEdge > 0 ? el.nextEdgeR : el.nextEdgeL;
        if (er1 == node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which bounds a single edge");
        if (er1 == -node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which is in a loop");
        Edge er = getEdge(er1);
        int erMostClock = er1 > 0 ? er.nextEdgeR : er.nextEdgeL;
        // With exactly two edges at the node, the edge after er1 must lead back to the start edge.
        // Any other value means a third edge is attached.
        if (erMostClock != node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which bounds 3 or more edges");
        // verify that the lineal features match on either side
        if (haveRelationTable) {
          if (pstmt[25] == null)
            pstmt[25] =
              conn.prepareStatement(sqlGetEdgeRelationPrepString);
          if (pstmt[26] == null)
            pstmt[26] =
              conn.prepareStatement(sqlGetEdgeRelationPrepString);
          try {
            boolean haveError = false;
            pstmt[25].setInt(1, el.id);
            pstmt[25].setInt(2, -el.id);
            lineRR1 = pstmt[25].executeQuery();
            pstmt[26].setInt(1, er.id);
            pstmt[26].setInt(2, -er.id);
            lineRR2 = pstmt[26].executeQuery();
            // Rows are compared pairwise on columns 1 and 2. Both sides must return the same
            // number of rows in the same order, or the features count as mismatched.
            while (lineRR1.next()) {
              if (lineRR2.next()) {
                if (!((lineRR1.getLong(1) == lineRR2.getLong(1)) &&
                      (lineRR1.getLong(2) == lineRR2.getLong(2)))) {
                  haveError = true;
                  break;
                }
              } else {
                haveError = true;
                break;
              }
            }
            // lineRR1 is exhausted at this point, so any row still left in lineRR2 is also a
            // mismatch.
            if (!haveError) {
              if (lineRR2.next())
                haveError = true;
            }
            if (haveError)
              throw new InvalidTopoOperationException("Node ID " + nodeId + " " +
                "has mismatched lineal features on each side and can't be removed");
          } finally {
            if (lineRR1 != null)
              lineRR1.close();
            if (lineRR2 != null)
              lineRR2.close();
          }
        }
        // if the edge is part of an island ring of the universe face,
        //   lock universe so can update it later
        int boundedFaceId = er.boundedFaceR;
        if (!isUniverseLocked) {
          universeCheck:
          for (int i = 0; i < 2; i++) {
            Face boundedFace = getFace(boundedFaceId);
            if (boundedFace.id == -1) {
              for (int j = 0; j < boundedFace.islandEdges.length; j++)
                if (Math.abs(boundedFace.islandEdges[j]) == Math.abs(er1)) {
                  lockUniverse();
                  // don't need to do anything else to or check universe from now on
                  break universeCheck;
                }
            }
            boundedFaceId = er.boundedFaceL;
          }
        }
        // if the face edge pointer for boundary or island edge currently points to
        // the deleted edge, update so points in same direction as the new merged edge
        Face boundedFace = getFace(er.boundedFaceL);
        if (Math.abs(boundedFace.boundaryEdge) != Math.abs(er1)) {
          for (int i = 0; i < boundedFace.islandEdges.length; i++)
            if (Math.abs(boundedFace.islandEdges[i]) == Math.abs(er1)) {
              // if add list, assume will persist changes later
              if (!faceAddedList.contains(boundedFace))
                listAdd(faceChangedList, boundedFace);
              // The face pointer is moved from er to el, signed so the face is still traversed in
              // the same direction along the merged edge.
              boundedFace.islandEdges[i] = er1 > 0 ? -node.startEdge : node.startEdge;
              break;
            }
        } else {
          // if add list, assume will persist changes later
          if (!faceAddedList.contains(boundedFace))
            listAdd(faceChangedList, boundedFace);
          boundedFace.boundaryEdge = er1 > 0 ? -node.startEdge : node.startEdge;
        }
        // When er has the same face on both sides, that face was already updated above.
        if (er.boundedFaceL != er.boundedFaceR) {
          boundedFace = getFace(er.boundedFaceR);
          if (Math.abs(boundedFace.boundaryEdge) != Math.abs(er1)) {
            for (int i = 0; i < boundedFace.islandEdges.length; i++)
              if (Math.abs(boundedFace.islandEdges[i]) == Math.abs(er1)) {
                if (!faceAddedList.contains(boundedFace))
                  listAdd(faceChangedList, boundedFace);
                boundedFace.islandEdges[i] = er1 > 0 ? node.startEdge : -node.startEdge;
                break;
              }
          }
          else
          { 
            // if add list, assume will persist changes later
            if (!faceAddedList.contains(boundedFace))
              listAdd(faceChangedList, boundedFace);
            boundedFace.boundaryEdge = er1 > 0 ? node.startEdge : -node.startEdge;
          }
        }
        // update R-tree spatial index
        Point2DD[] mbrC = new Point2DD[2];
        mbrC[0] = new Point2DD();
        mbrC[1] = new Point2DD();
        double[][] mbr = new double[2][2];
        // These entries are removed using MBRs computed from the current coordinates, so this must
        // run before el.coords is rebuilt below.
        if (areEdgesIndexed) {
          el.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.removeEntry(mbr, el);
          er.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.removeEntry(mbr, er);
        }
        // update the updated edge's neighbors pointers
        boolean updateNeighborEdges = true;
        Edge nextNeighborEdge = null;
        Edge prevNeighborEdge = null;
        Node oppNode;
        if (node.startEdge > 0) {
          if (er1 > 0) {
            el.originNode = er.endNode;
            oppNode = getNode(er.endNode);
            // The far node may have pointed at er, which is about to be deleted, so it is
            // repointed to the surviving edge.
            oppNode.startEdge = node.startEdge;
            // er's far node touches only er, so el ends in a dangle and its pointers wrap to
            // itself. No neighbor edges need relinking in this case.
            if (er.nextEdgeL == -er1) {
              updateNeighborEdges = false;
              el.prevEdgeL = -node.startEdge;
              el.nextEdgeR = node.startEdge;
            } else {
              el.nextEdgeR = er.nextEdgeL;
              nextNeighborEdge = getEdge(er.nextEdgeL);
              if (er.nextEdgeL > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeL = er.prevEdgeR;
              prevNeighborEdge = getEdge(er.prevEdgeR);
              if (er.prevEdgeR > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          } else {
            el.originNode = er.originNode;
            oppNode = getNode(er.originNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeR == -er1) {
              updateNeighborEdges = false;
              el.prevEdgeL = -node.startEdge;
              el.nextEdgeR = node.startEdge;
            } else {
              el.nextEdgeR = er.nextEdgeR;
              nextNeighborEdge = getEdge(er.nextEdgeR);
              if (er.nextEdgeR > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeL = er.prevEdgeL;
              prevNeighborEdge = getEdge(er.prevEdgeL);
              if (er.prevEdgeL > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          }
        } else {
          if (er1 > 0) {
            el.endNode = er.endNode;
            oppNode = getNode(er.endNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeL == -er1) {
              updateNeighborEdges = false;
              el.nextEdgeL = node.startEdge;
              el.prevEdgeR = -node.startEdge;
            } else {
              el.nextEdgeL = er.nextEdgeL;
              nextNeighborEdge = getEdge(er.nextEdgeL);
              if (er.nextEdgeL > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeR = er.prevEdgeR;
              prevNeighborEdge = getEdge(er.prevEdgeR);
              if (er.prevEdgeR > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          } else {
            el.endNode = er.originNode;
            oppNode = getNode(er.originNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeR == -er1) {
              updateNeighborEdges = false;
              el.nextEdgeL = node.startEdge;
              el.prevEdgeR = -node.startEdge;
            } else {
              el.nextEdgeL = er.nextEdgeR;
              nextNeighborEdge = getEdge(er.nextEdgeR);
              if (er.nextEdgeR > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeR = er.prevEdgeL;
              prevNeighborEdge = getEdge(er.prevEdgeL);
              if (er.prevEdgeL > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          }
        }
        if (!nodeAddedList.contains(oppNode))
          listAdd(nodeChangedList, oppNode);
        if (updateNeighborEdges) {
          if (!edgeAddedList.contains(nextNeighborEdge))
            listAdd(edgeChangedList, nextNeighborEdge);
          if (!edgeAddedList.contains(prevNeighborEdge))
            listAdd(edgeChangedList, prevNeighborEdge);
        }
        // update the geometry of the merged edge
        Point2DD[] mergedCoords = el.coords;
        // The shared node's coordinate appears once in the merged edge, so the length is the sum
        // minus one. For example, an el with 3 points and an er with 4 points give 6 points.
        el.coords = new Point2DD[mergedCoords.length + er.coords.length - 1];
        if (node.startEdge > 0) {
          // The node is el's origin, so er's points come first. el's points follow from index 1,
          // which skips the node coordinate that er already supplies.
          for (int i = 1, j = er.coords.length; i < mergedCoords.length; i++, j++) {
            el.coords[j] = mergedCoords[i];
          }
          // er stick in first part
          if (er1 > 0) {
            // er starts at the node, so it is copied in reverse to end at the node where el
            // continues.
            for (int i = er.coords.length - 1, j = 0; i >= 0; j++, i--) {
              el.coords[j] = er.coords[i];
            }
          } else {
            for (int i = 0, j = 0; i < er.coords.length; j++, i++) {
              el.coords[j] = er.coords[i];
            }
          }
        } else {
          // The node is el's end, so el keeps every point but its last, and er's points follow
          // from the node onward.
          for (int i = 0, j = 0; i < mergedCoords.length - 1; i++, j++) {
            el.coords[j] = mergedCoords[i];
          }
          // er stick in last part
          if (er1 > 0) {
            for (int i = 0, j = mergedCoords.length - 1; i < er.coords.length; i++, j++) {
              el.coords[j] = er.coords[i];
            }
          } else {
            // er ends at the node, so it is copied in reverse to start at the node.
            for (int i = er.coords.length - 1, j = mergedCoords.length - 1; i >= 0; i--, j++) {
              el.coords[j] = er.coords[i];
            }
          }
        }
        // el is reindexed only after its geometry is merged, so the new MBR covers both former
        // edges.
        if (areEdgesIndexed) {
          el.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.addEntry(mbr, el);
        }
        if (!edgeAddedList.contains(el))
          listAdd(edgeChangedList, el);

        // An edge added in this session is simply forgotten. A stored edge is moved from the
        // changed set to the deleted set, so it is never both updated and deleted.
        if (!edgeAddedList.remove(er))
        {
          edgeChangedList.remove(er);
          listAdd(edgeDeletedList, er);
        }
        // Edges are keyed by absolute ID, while er1 carries a direction sign.
        edgeHashMap.remove(Math.abs(er1));
        if (haveRelationTable) {
          if (pstmt[24] == null)
            pstmt[24] = conn.prepareStatement(sqlTransactPrepString);
          // This records er's deletion against el, the edge that absorbs it.
          pstmt[24].setInt(1, er.id);
          pstmt[24].setInt(2, 2);
          pstmt[24].setString(3, "D");
          pstmt[24].setInt(4, el.id);
          pstmt[24].executeUpdate();
        }
      }
      // The node is handled the same way as er: if it was added in this session it is dropped,
      // otherwise it is queued for deletion.
      if (nodeAddedList.contains(node))
        nodeAddedList.remove(node);
      else {
        nodeChangedList.remove(node);
        listAdd(nodeDeletedList, node);
      }
      nodeHashMap.remove(nodeId);
    } catch (SQLException sqle) {
      rollbackDB();
      throw sqle;
    } catch (TopoEntityNotFoundException tenfe) {
      rollbackDB();
      throw tenfe;
    } finally {
      if (lineRR1 != null)
        lineRR1.close();
      if (lineRR2 != null)
        lineRR2.close();
    }
  }

}
