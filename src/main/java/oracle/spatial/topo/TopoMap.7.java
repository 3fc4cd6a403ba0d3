package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import oracle.spatial.util.RTree;

public class TopoMap {
    private HashMap<Integer, Edge> edgeHashMap;

    private HashSet<Edge> edgeChangedList;
    private HashSet<Edge> edgeAddedList;
    private HashSet<Node> nodeChangedList;
    private HashSet<Node> nodeAddedList;
    private HashSet<Face> faceChangedList;
    private HashSet<Face> faceAddedList;

    private boolean isEditable = false;
    Point2DD[] editWindow;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;

    private RTree edgeRTree;
    private RTree faceRTree;

    /**
     * Moves one end of an edge from movingNodeID to destNodeID, using coords as the
     * new coordinate string. Isolated nodes and edges that change face are added to
     * movedIsoNodes and movedIsoEdges. If isoFlag is false and isolated entities
     * would change face, nothing is modified.
     */
    public void moveEdge(int edgeID, int movingNodeID,
                         int destNodeID, Point2DD[] coords, ArrayList<Integer> movedIsoNodes,
                         ArrayList<Integer> movedIsoEdges, boolean isoFlag)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception, SQLException {
      try {
        // Error and parameter checks
        // ====================================
        int edgeIDSU = Math.abs(edgeID); // topology formulas usually refer
                                         // to the unsigned ID

        if (!isWindowLoaded && !isWholeTopologyLoaded) {
            throw new InvalidTopoOperationException(
                        "Attempted move edge operation when there is no data loaded");
        }
        if (!isEditable) {
            throw new InvalidTopoOperationException(
                        "Attempted move edge operation on read-only data");
        }

        Edge edgeU;
        Node origNode, destNode;

        try {
            edgeU = getEdge(edgeIDSU);
        } catch (TopoEntityNotFoundException eU) {
            throw new InvalidTopoOperationException("moveEdge called with an edge ID "+
                "that does not exist in cache");
        }

        try {
            destNode = getNode(destNodeID);
            origNode = getNode(movingNodeID);
        } catch (TopoEntityNotFoundException eD) {
            throw new InvalidTopoOperationException("moveEdge called with a node ID "+
                "that does not exist");
        }

        // With the same face on both sides, there is no face pair for isolated entities to move
        // between.
        if (edgeU.boundedFaceL == edgeU.boundedFaceR) {
            throw new InvalidTopoOperationException("Attempted move edge with same face"+
                " on both sides");
        }

        // With only a window loaded, both the old and the new coordinates must lie inside
        // editWindow.
        if (!isWholeTopologyLoaded) { // no check if using whole topo
            for (int i=0; i<edgeU.coords.length; i++) {
                if (edgeU.coords[i].x < editWindow[0].x ||
                    edgeU.coords[i].x > editWindow[1].x ||
                    edgeU.coords[i].y < editWindow[0].y ||
                    edgeU.coords[i].y > editWindow[1].y) {

                    throw new InvalidTopoOperationException("Attempted move edge operation "+
                       "with some of old edge outside the update window");

                }

            }

            for (int i=0; i<coords.length; i++) {
                if (coords[i].x < editWindow[0].x ||
                    coords[i].x > editWindow[1].x ||
                    coords[i].y < editWindow[0].y ||
                    coords[i].y > editWindow[1].y) {

                    throw new InvalidTopoOperationException("Attempted move edge operation "+
                       "with new edge outside the update window");

                }

            }
        }

        if (edgeU.originNode == edgeU.endNode) {
          throw new InvalidTopoOperationException("Cannot move loop edge");
        }

        // Moving edge cannot end up at the other side
        if (edgeU.originNode == destNodeID || edgeU.endNode == destNodeID) {
          throw new InvalidTopoOperationException("Move edge cannot create loop edge");
        }
        int fixedNodeID;
        Node fixedNode;
        if (edgeU.originNode == movingNodeID) {
          fixedNodeID = edgeU.endNode;
        } else {
          fixedNodeID = edgeU.originNode;
        }
        fixedNode = getNode(fixedNodeID);

        // check end coord of edge matches the fixed node location
        if (!fixedNode.coord.equals(edgeU.originNode == movingNodeID ?
                                    coords[coords.length-1]: coords[0] )) {
          throw new InvalidTopoOperationException("Move edge coordinates do not match " +
                    "node coordinate at unmoved end");

        }
        // check the other end of the edge
        if (!destNode.coord.equals(edgeU.originNode == movingNodeID ?
                                     coords[0] : coords[coords.length-1] )) {

          throw new InvalidTopoOperationException("Move edge coordinates do not match " +
                    "destination node coordinate at moved end");

        }

        // coordinate next to the moved end
        Point2DD adjCoord = (edgeU.originNode == movingNodeID ?
                                     coords[1] : coords[coords.length-2]);

        // check that the coordinate vector does not self-intersect
        if (CompGeom.lineStringSelfIntersects(coords, false)) {
            throw new InvalidTopoOperationException
  ("Coordinate string for moved edge self-intersects");
        }

        Point2DD[] mbri1 = new Point2DD[2];
        mbri1[0] = new Point2DD();
        mbri1[1] = new Point2DD();
        double[][] searchRect = new double[2][2];

        // check that moved edge does not intersect any other edges
        ArrayList candEdgeList = new ArrayList(6);

        // The edge-crossing test runs only when the edge R-tree is built.
        if (areEdgesIndexed) {

            CompGeom.computeMBR(coords, mbri1);
            searchRect[0][0] = mbri1[0].x;
            searchRect[0][1] = mbri1[1].x;
            searchRect[1][0] = mbri1[0].y;
            searchRect[1][1] = mbri1[1].y;
            edgeRTree.search(searchRect, candEdgeList); // search the RTree for filter results,
                                                        // then refine using the exact geometry
                                                        // of the candidate edges


            int edgeIdx = candEdgeList.indexOf(edgeU); // need to remove input edge
            if (edgeIdx >= 0)            // because its coords are not moved in the cache yet
              candEdgeList.remove(edgeIdx);

            for (int i=0; i<candEdgeList.size(); i++) {
                Edge cE=(Edge)candEdgeList.get(i);

                // we use edge.intersects(Point2D[], coalesceOK=true)
                // to test for shared endpoints.
                // If any non-endpoint intersections (such as coincident overlap or
                // edge crossing) exist, this is an error

                if (cE.intersects(coords, true)) {
                    throw new InvalidTopoOperationException (
                      "Moved edge coordinate string has an intersection with another edge");
                }

            }
        }


        boolean added = false;
        boolean subtracted = false;

        // check that destination node is in boundary component of right or left face
        int nid = edgeU.nextEdgeL;
        // Walks the current left ring. A positive ID means the edge is traversed along its left
        // side, so it arrives at its endNode and continues with nextEdgeL; a negative ID arrives
        // at originNode and continues with nextEdgeR. The loop only ends if the ring closes back
        // at +edgeIDSU.
        int realCount = 1;      // unfortunate variable name, it is the LEFT edge count
        do {
          Edge nE = getLoadEdge(nid);

          if (nid > 0) {
            if (nE.endNode == destNodeID)
              added = true;
            nid = nE.nextEdgeL;
          } else {
            if (nE.originNode == destNodeID)
              added = true;
            nid = nE.nextEdgeR;
          }
          realCount++;
        } while (nid != edgeIDSU);

        // The right ring starts and closes at -edgeIDSU. subtracted records that destNode lies on
        // it.
        int traceCount = 1; // this is the RIGHT edge count
        nid = edgeU.nextEdgeR;
        do {
          Edge nE = getLoadEdge(nid);

          if (nid > 0) {
            if (nE.endNode == destNodeID)
              subtracted = true;
            nid = nE.nextEdgeL;
          } else {
            if (nE.originNode == destNodeID)
              subtracted = true;
            nid = nE.nextEdgeR;
          }
          traceCount++;

        } while (nid != -edgeIDSU);

        // destNode must already lie on the left or right ring. Otherwise the edge would jump to
        // another boundary component.
        if (!subtracted && !added) {
          throw new InvalidTopoOperationException (
"Destination node for move edge cannot be found in adjoining boundary components");
        }


        // check that the new coordinates keep the clockwise order at the unmoved end

        if (getNodeStar(fixedNodeID).length > 2) {
          Point2DD[] sectorCoords = new Point2DD[3];
          sectorCoords[1] = fixedNode.coord;

          int adjEdgeID = (fixedNodeID == edgeU.originNode) ? edgeU.prevEdgeL : edgeU.prevEdgeR;

          Edge adjEdge = getEdge(adjEdgeID);
          // A positive ID ends at the node, so its second-to-last coordinate is adjacent; a
          // negative ID starts there, so coords[1] is.
          if (adjEdgeID > 0)
            sectorCoords[0] = adjEdge.coords[adjEdge.coords.length - 2];
          else
            sectorCoords[0] = adjEdge.coords[1];
          adjEdgeID = (fixedNodeID == edgeU.originNode) ? edgeU.nextEdgeR : edgeU.nextEdgeL;
          adjEdge = getEdge(adjEdgeID);
          if (adjEdgeID > 0)
            sectorCoords[2] = adjEdge.coords[1];
          else
            sectorCoords[2] = adjEdge.coords[adjEdge.coords.length - 2];

          if (!CompGeom.inSector( (fixedNodeID == edgeU.originNode) ? coords[1] :
               coords[coords.length-2], sectorCoords)) {
            throw new InvalidTopoOperationException (
              "Move edge attempts to reorder node star at unmoved end");
          }
        }


        // ***********************
        // check for isolated nodes
        // ***********************

        // build a map containing an updated edge descriptor for EdgeU and every
        // edge on the node stars changed by the move.  This is used to
        // traverse the hypothetical left and right side boundaries

        TreeMap<Integer, Edge> hypoMap = new TreeMap<>();

        Edge editEdgeU = new Edge (edgeU);
        hypoMap.put(Math.abs(editEdgeU.id), editEdgeU);

        if (editEdgeU.originNode == movingNodeID)
          editEdgeU.originNode = destNodeID;
        else
          editEdgeU.endNode = destNodeID;


        editEdgeU.fillCoords(coords);

        for (Edge changedCWEdge : getModEdges(getLoadNode(destNodeID),adjCoord,editEdgeU)) {
          hypoMap.put(Math.abs(changedCWEdge.id), changedCWEdge);
        }

        // get the two edges next to edgeU at the moving end, these may be
        // preceded by hypothetical edges

        int sideEdgeID = (movingNodeID == edgeU.originNode ? edgeU.nextEdgeR : edgeU.nextEdgeL);

        Edge middleEdgeL = new Edge(getLoadEdge(sideEdgeID, hypoMap));
        hypoMap.put(middleEdgeL.id, middleEdgeL);

        int leftEdgeID = (movingNodeID == edgeU.originNode ? edgeU.prevEdgeL : edgeU.prevEdgeR);

        Edge leftEdgeL = new Edge(getLoadEdge(leftEdgeID, hypoMap));
        hypoMap.put(leftEdgeL.id, leftEdgeL);

        // The sign edgeU has at the moving end: positive when that end is its origin.
        int edgeIDSigned = (edgeU.originNode == movingNodeID ? edgeIDSU : -edgeIDSU);

        // update left side topology
          // Note: the abbreviated variable names mL (middle left) and lL (left left)
          //       do not refer to the left face but to the edges on the LEFT HALF of
          //       the moving edge star

        if (sideEdgeID > 0) {
          // Before relinking, each neighbour must point back to edgeU with that sign. This is
          // checked only when assertions are enabled.
          assert middleEdgeL.prevEdgeL == -edgeIDSigned : "ORA-600 eCW.prevEdgeL " + middleEdgeL.prevEdgeL +
                     " == -edgeIDSU " + edgeIDSigned;
          middleEdgeL.prevEdgeL = leftEdgeID;
        } else {
          assert middleEdgeL.prevEdgeR == -edgeIDSigned : "ORA-600 eCW.prevEdgeL " + middleEdgeL.prevEdgeL +
                     " == -edgeIDU " + edgeIDSigned;
          middleEdgeL.prevEdgeR = leftEdgeID;
        }


        if (leftEdgeID > 0) {
          assert leftEdgeL.nextEdgeL == edgeIDSigned : "ORA-600 eCCW.nextEdgeL " + leftEdgeL.nextEdgeL +
                     " == edgeIDSU " + edgeIDSigned;
          leftEdgeL.nextEdgeL = sideEdgeID;
        } else {
          assert leftEdgeL.nextEdgeR == edgeIDSigned : "ORA-600 eCCW.nextEdgeR " + leftEdgeL.nextEdgeR +
                   " == edgeIDSU " + edgeIDSigned;
          leftEdgeL.nextEdgeR = sideEdgeID;

        }


        // now traverse the hypothetical edge left and right sides

        int mLID = editEdgeU.nextEdgeL;
        int countL = 1;

        // Counts the hypothetical left ring. Like the walks above, it relies on the ring closing
        // back at edgeU.
        while (mLID != edgeIDSU) {
          mLID = nextEdgeHypo(mLID, hypoMap);
          countL++;
        }

        int mRID = editEdgeU.nextEdgeR;
        int countR = 1;
        while (mRID != -edgeIDSU) {
          mRID = nextEdgeHypo(mRID, hypoMap);
          countR++;
        }

    // now check for the validity of the move:
    // the boundary lengths must change consistently on both sides

      if ((countL - realCount != traceCount - countR)
          || (countL == realCount))
      {

         throw new InvalidTopoOperationException
         ("ORA-13122 TopoMap.moveEdge: Moving edge would result in invalid topology ");

      }

    // now figure out what nodes the moving edge will pass between

    ArrayList<Edge> hypoFace = new ArrayList<>(Math.abs(countL - realCount + 2));

    hypoFace.add(edgeU);

    // collect hypothetical edges
    // direction of traversal depends on difference
    // in the lengths of left and right side edges

    int sideNextEdge;

    // Which neighbour starts the sweep depends on whether the left ring shrinks and on edgeU's
    // sign at the moving end.
    if (countL < realCount) {
      if (edgeIDSigned > 0)
        sideNextEdge = leftEdgeID;
      else
        sideNextEdge = sideEdgeID;
    } else {
      if (edgeIDSigned > 0)
        sideNextEdge = sideEdgeID;
      else
        sideNextEdge = leftEdgeID;
    }

    if (sideNextEdge == leftEdgeID) {
      do {
        hypoFace.add(getLoadEdge(sideNextEdge));
        sideNextEdge = prevEdgeHypo(sideNextEdge, hypoMap);
      } while (Math.abs(sideNextEdge) != edgeIDSU);

    } else {
      do {
        hypoFace.add(getLoadEdge(sideNextEdge));
        sideNextEdge = nextEdgeHypo(sideNextEdge, hypoMap);
      } while (Math.abs(sideNextEdge) != edgeIDSU);

    }

    hypoFace.add(editEdgeU);

    // determine which isolated nodes and edges change face

    boolean resLock = false;
    boolean bailOut = false; // set when isolated entities would change face
    int bItr = 0; // which face we are checking
    int faceID = edgeU.boundedFaceL;
    int otherFaceID = edgeU.boundedFaceR;

    while (bItr < 2) {
        Face faceD = getFace(faceID);

            for (int i=0; i<faceD.islandNodes.length; i++) {
                Node nD = getLoadNode(faceD.islandNodes[i]);

                // check whether the node is on a vertex or on one of the
                // coordinate segments
                boolean onEdge = false;
                // The segment loop only visits segment starts. The last coordinate is tested
                // separately below.
                for (int lI=0; lI<coords.length-1; lI++) {
                  if (nD.coord.equals(coords[lI]) ||
                      CompGeom.onLine(nD.coord, coords[lI], coords[lI+1])) {
                    onEdge = true;
                    break;
                  }
                }

                // also check the last coordinate
                if (onEdge || nD.coord.equals(coords[coords.length-1])) {
                  throw new InvalidTopoOperationException("Moved edge would pass through isolated node ID "
                          + nD.id);
                }

                boolean inF = false;
                for (int hi=0; hi< hypoFace.size(); hi++) {
                  Edge hEdge = (Edge) hypoFace.get(hi);

                  // The flag is threaded through every edge, so the result reflects the whole
                  // closed hypoFace ring.
                  inF = CompGeom.incPointInPolygon(nD.coord, hEdge.coords, inF);
                }

                if (inF) {
                  bailOut = true;
                  try {
                    // Moving anything out of or into the universe face (-1) requires the universe
                    // lock before any change.
                    if (faceID == -1 || otherFaceID == -1) {
                      resLock = true;
                    }
                    // A null list is accepted as long as no isolated node actually changes face.
                    // Results are appended, not cleared.
                    movedIsoNodes.add(Integer.valueOf(nD.id));
                  } catch (NullPointerException nuE) {
                    throw new InvalidTopoOperationException("An iso node will move "+
                         "and movedIsoNodes passed null");
                  }

                }

            }

        // now check for edges as well
        for (int i=0; i<faceD.islandEdges.length; i++) {
          boolean incl = false;


          Edge ieD = null;
          try {
            ieD = getEdge(faceD.islandEdges[i]);
          } catch (TopoEntityNotFoundException teE) {
            // Island edges that are not in the cache are skipped.
            continue;
          }

          for (int ei=0; ei< hypoFace.size(); ei++) { // we're doing a one point test
                                                      // (first point only)
                                                      // because the hypothetical edge
                                     // and the island edges should not intersect in
                                     // any other way


            Edge hEdge = (Edge) hypoFace.get(ei);

            // One point is enough because island edges cannot cross the moved edge; the
            // edge-intersection test above rejects that when edges are indexed.
            incl = CompGeom.incPointInPolygon(ieD.coords[0], hEdge.coords, incl);
          }

          if (incl) {
            try {
              bailOut = true;
              if (faceID == -1 || otherFaceID == -1) {
                resLock = true;
              }
              movedIsoEdges.add(Integer.valueOf(faceD.islandEdges[i]));

            } catch (NullPointerException nuE) {
              throw new InvalidTopoOperationException("An iso edge will move and "+
                  "movedIsoEdges passed null");
            }
          }
        }

        // repeat for the right face

        bItr++;
        faceID = edgeU.boundedFaceR;
        otherFaceID = edgeU.boundedFaceL;

    }// bItr < 2

    // Returns after movedIsoNodes and movedIsoEdges have been filled but before any change or
    // lock, so the caller learns which isolated entities would move.
    if (!isoFlag && bailOut) return;

    // acquire the universe lock in this case.
    if (resLock) {
       lockUniverse();
    }


    // ====================================
    // Body of procedure: modify edge and topology records
    // ====================================

    if (areEdgesIndexed) {
        edgeU.computeMBR(mbri1);
        searchRect[0][0] = mbri1[0].x;
        searchRect[0][1] = mbri1[1].x;
        searchRect[1][0] = mbri1[0].y;
        searchRect[1][1] = mbri1[1].y;
        // The entry is removed using the MBR of the old coordinates, so this must happen before
        // fillCoords. The entry is re-added with the new MBR afterwards.
        edgeRTree.removeEntry(searchRect, edgeU);
    }

    // modify the coordinate vector
    edgeU.fillCoords(coords);

    if (areEdgesIndexed) {
        edgeU.computeMBR(mbri1);
        searchRect[0][0] = mbri1[0].x;
        searchRect[0][1] = mbri1[1].x;
        searchRect[1][0] = mbri1[0].y;
        searchRect[1][1] = mbri1[1].y;

        edgeRTree.addEntry(searchRect, edgeU);

    }

    // Edges created in this session stay only in edgeAddedList.
    if (!edgeAddedList.contains(edgeU))
      listAdd(edgeChangedList, edgeU);


    // modify the faces
    // use the nextEdge pointers to navigate around both faces and replace occurrences

    boolean faceLChanged = false, faceRChanged = false;

    // iterate over both faces

    int fIt = 0;
    faceID = edgeU.boundedFaceL;
    while (fIt < 2) {

        Face face = getFace(faceID);
        if(!faceAddedList.contains(face))
            listAdd(faceChangedList, face);

        boundLoop:
        for (int isIdx = -1; isIdx < face.islandEdges.length; isIdx++) { // -1 stands for the outer boundary

            // isIdx -1 is the outer boundary, which the universe face does not have.
            if (isIdx >= 0 || faceID != -1 ) { // the universe face has no outer boundary


                int FBEDGEID = (isIdx < 0 ? face.boundaryEdge : face.islandEdges[isIdx]);
                int eF = FBEDGEID;

                // A ring is walked only if its starting edge is cached. Other edges on the way are
                // loaded on demand.
                if (edgeHashMap.containsKey(Math.abs(eF))) {

                    do {         // navigate around each edge...
                      Edge eCW;
                      try {
                        eCW = getEdge(eF);
                      } catch (TopoEntityNotFoundException eNF) {
                        eCW = loadEdge(eF);
                      }

                      if (Math.abs(eF) == edgeIDSU) { // then we've found it
                        if (isIdx < 0) {
                          // edgeU keeps its left and right faces, so pointing the boundary at it
                          // stays valid even if the previous start edge is swept away. This also
                          // flags the face MBR for recomputation.
                          face.boundaryEdge = eF;
                          if (!faceAddedList.contains(face))
                              listAdd(faceChangedList, face);
                          if (fIt == 0)
                            faceLChanged = true;
                          else
                            faceRChanged = true;
                        } else {
                          face.islandEdges[isIdx] = eF;
                          if (!faceAddedList.contains(face))
                              listAdd(faceChangedList, face);
                        }
                        break boundLoop; // there can only be
                                         // one occurrence of an edge
                      }

                      eF = (eF > 0 ? eCW.nextEdgeL : eCW.nextEdgeR);

                    } while (eF != FBEDGEID);     // break at the end of the circuit of edges

                }
          }

        } // loop thru boundary and islands of face

        fIt++;
        faceID = edgeU.boundedFaceR;

    } // two face loop



    // update the topology on the two edges adjacent to the moving end

    int LNTemp;

    // Unlinks edgeU from the ring at the moving end: the edge before it now points to the edge
    // after it, and the other way round.
    LNTemp = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);

    Edge eLN = getEdge(LNTemp);
    if (LNTemp > 0)
       eLN.nextEdgeL = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    else
       eLN.nextEdgeR = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    if(!edgeAddedList.contains(eLN))
        listAdd(edgeChangedList,eLN);

    // LNTemp keeps this second value on purpose: it is reused below as the moving node's new
    // startEdge.
    LNTemp = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    Edge eLNOld = getEdge(LNTemp);
    if (LNTemp > 0)
       eLNOld.prevEdgeL = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);
    else
       eLNOld.prevEdgeR = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);
    if(!edgeAddedList.contains(eLNOld))
        listAdd(edgeChangedList,eLNOld);

    // now update startEdge, the topology pointer to the node, if necessary

    if (Math.abs(origNode.startEdge) == edgeIDSU) {
        origNode.startEdge = LNTemp;
        if (!nodeAddedList.contains(origNode))
            listAdd(nodeChangedList, origNode);
    }



    // now put in the new edge pointers at the destination node

    int[] newFacePrevID = new int[2];
    // edgeU.coords are already the new ones, so this is the coordinate next to destNode. faceInto
    // returns the two edges at destNode between which edgeU is inserted.
    faceInto(destNode, (edgeU.endNode == movingNodeID ? edgeU.coords[edgeU.coords.length - 2] :
                            edgeU.coords[1]), newFacePrevID);

    Edge newFacePrev = getEdge(newFacePrevID[0]);
    Edge newFacePrevNext = getEdge(newFacePrevID[1]);

      // dependent on whether we are at edge end or origin...

      if (edgeU.endNode == movingNodeID) {
        edgeU.prevEdgeR = -newFacePrevID[0];
        edgeU.nextEdgeL = newFacePrevID[1];
        if (newFacePrevID[0] > 0) {
            newFacePrev.nextEdgeR = -edgeIDSU;
        } else {
          newFacePrev.nextEdgeL = -edgeIDSU;

        }
        if (newFacePrevID[1] > 0) {
            newFacePrevNext.prevEdgeL = edgeIDSU;
        } else {
          newFacePrevNext.prevEdgeR = edgeIDSU;
        }
      } else {
        edgeU.prevEdgeL = -newFacePrevID[0];
        edgeU.nextEdgeR = newFacePrevID[1];
        if (newFacePrevID[0] > 0)
          newFacePrev.nextEdgeR = edgeIDSU;
        else
          newFacePrev.nextEdgeL = edgeIDSU;
        if (newFacePrevID[1] > 0) {
          newFacePrevNext.prevEdgeL = -edgeIDSU;
        } else {
          newFacePrevNext.prevEdgeR = -edgeIDSU;
        }
      }



      if (!edgeAddedList.contains(newFacePrev))
        listAdd(edgeChangedList, newFacePrev);

      if (!edgeAddedList.contains(newFacePrevNext))
        listAdd(edgeChangedList, newFacePrevNext);


      // now replace its origin/end node

      if (edgeU.endNode == movingNodeID) {
        edgeU.endNode = destNodeID;
      }
      else
        edgeU.originNode = destNodeID;



    // now repeat the same node/face swap for every changed node
    Face faceL = getFace(edgeU.boundedFaceL);
    Face faceR = getFace(edgeU.boundedFaceR);

    // A null list means no isolated node moves.
    for (int i=0; movedIsoNodes != null && i<movedIsoNodes.size(); i++) {
        int isoNodeID = movedIsoNodes.get(i).intValue();

        Node nodeD = getNode(isoNodeID);

        // we know which face the node used to be on
        Face fromFace, toFace;
        if (nodeD.containFace == edgeU.boundedFaceL) {
          fromFace = faceL;
          toFace = faceR;
          nodeD.containFace = edgeU.boundedFaceR;
        } else {
          fromFace = faceR;
          toFace = faceL;
          nodeD.containFace = edgeU.boundedFaceL;
        }

        fromFace.trimIslandNodes(isoNodeID);
        toFace.extendIslandNodes(isoNodeID);

        if (!nodeAddedList.contains(nodeD))
          listAdd(nodeChangedList, nodeD);

    }

    // and repeat for every changed edge...
    for (int i=0; movedIsoEdges != null && i<movedIsoEdges.size(); i++) {
        int eid = movedIsoEdges.get(i).intValue();

        Edge edgeD = getEdge(eid);

        // we know which face the edge used to be on
        Face fromFace, toFace;

        // The edge's face on its traversed side decides which face it leaves.
        if ((eid > 0 && edgeD.boundedFaceL == edgeU.boundedFaceL) ||
            (eid < 0 && edgeD.boundedFaceR == edgeU.boundedFaceL)) {
            toFace = faceR;
            fromFace = faceL;
        } else {
            fromFace = faceR;
            toFace = faceL;
        }

        fromFace.trimIslandEdges(eid);
        toFace.extendIslandEdges(eid);

        // Every edge of the island ring takes the new face, not just the listed one.
        int cycEd = eid;
        do {
             Edge ceD = getEdge(cycEd);

              if (cycEd > 0)
                  ceD.boundedFaceL = toFace.id;
              else
                  ceD.boundedFaceR = toFace.id;
              if (!edgeAddedList.contains(ceD)) {
                  listAdd(edgeChangedList, ceD);
              }
              cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

        } while (cycEd != eid);

    }


    Point2DD[] roughEdgeMBR = {new Point2DD(), new Point2DD()};

    // now check the edges on the face boundaries and repair
    // if necessary, recomputing the face MBR where the boundary changed

    mbri1 = new Point2DD[2];
    // Re-stamps the left face on every edge of edgeU's new left ring. When the outer boundary
    // moved, the face MBR is also rebuilt from those edges.
    int cycEd = edgeIDSU;
    do {
      Edge ceD = getEdge(cycEd);

      if (cycEd > 0) {
        if (ceD.boundedFaceL != edgeU.boundedFaceL) {
          ceD.boundedFaceL = edgeU.boundedFaceL;
          if (!edgeAddedList.contains(ceD)) {
              listAdd(edgeChangedList, ceD);
          }
        }
      } else {
        if (ceD.boundedFaceR != edgeU.boundedFaceL) {
          ceD.boundedFaceR = edgeU.boundedFaceL;
          if (!edgeAddedList.contains(ceD)) {
            listAdd(edgeChangedList, ceD);
          }
        }
      }
      if (faceLChanged) {
        ceD.computeMBR(roughEdgeMBR);
        CompGeom.augmentMBR(roughEdgeMBR, mbri1);
      }

      cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

    } while (cycEd != edgeIDSU);
    // The face R-tree entry is removed with the old MBR before it is replaced, then re-added with
    // the new one.
    if (faceLChanged) {
            if (areFacesIndexed) {
              searchRect[0][0] = faceL.mbr[0].x;
              searchRect[0][1] = faceL.mbr[1].x;
              searchRect[1][0] = faceL.mbr[0].y;
              searchRect[1][1] = faceL.mbr[1].y;
              faceRTree.removeEntry(searchRect, faceL);
            }
            faceL.mbr = mbri1;
            if (areFacesIndexed) {
              searchRect[0][0] = faceL.mbr[0].x;
              searchRect[0][1] = faceL.mbr[1].x;
              searchRect[1][0] = faceL.mbr[0].y;
              searchRect[1][1] = faceL.mbr[1].y;
              faceRTree.addEntry(searchRect, faceL);
            }
    }


    // and for right face:

    mbri1 = new Point2DD[2];
    // The same walk is done for the right ring, which starts and closes at -edgeIDSU.
    cycEd = -edgeIDSU;
    do {
        Edge ceD = getEdge(cycEd);
        if (cycEd > 0) {
            if (ceD.boundedFaceL != edgeU.boundedFaceR) {
                ceD.boundedFaceL = edgeU.boundedFaceR;
                if(!edgeAddedList.contains(ceD))
                    listAdd(edgeChangedList, ceD);
            }
        } else {
            if (ceD.boundedFaceR != edgeU.boundedFaceR) {
              ceD.boundedFaceR = edgeU.boundedFaceR;
              if (!edgeAddedList.contains(ceD)) {
                listAdd(edgeChangedList, ceD);
              }
            }
        }
        if (faceRChanged) {
                ceD.computeMBR(roughEdgeMBR);
                CompGeom.augmentMBR(roughEdgeMBR, mbri1);
        }

        cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

    } while (cycEd != -edgeIDSU);
    if (faceRChanged) {
            if (areFacesIndexed) {
              searchRect[0][0] = faceR.mbr[0].x;
              searchRect[0][1] = faceR.mbr[1].x;
              searchRect[1][0] = faceR.mbr[0].y;
              searchRect[1][1] = faceR.mbr[1].y;
              faceRTree.removeEntry(searchRect, faceR);
            }
            faceR.mbr = mbri1;
            if (areFacesIndexed) {
              searchRect[0][0] = faceR.mbr[0].x;
              searchRect[0][1] = faceR.mbr[1].x;
              searchRect[1][0] = faceR.mbr[0].y;
              searchRect[1][1] = faceR.mbr[1].y;

              faceRTree.addEntry(searchRect, faceR);
            }
    }

    }
    catch(Exception e){

	    // Only the validation phase throws InvalidTopoOperationException, so those failures are
	    // rethrown without rollbackDB; any other exception, including one raised after the cache
	    // has been modified, rolls back first.
	    if(!(e instanceof  InvalidTopoOperationException))
	       rollbackDB();
	    throw e;

	}

  }

}
