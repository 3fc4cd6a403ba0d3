package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Holds a cached part of a topology: edges and faces by id, sets of added, changed and deleted
 * entities, and optional R-tree indexes. An entity in an added set is never also put into the
 * matching changed set.
 */
public class TopoMap {
    protected Connection conn;
    private PreparedStatement[] pstmt = new PreparedStatement[38];
    private final String sqlGetEdgeRelationPrepString;
    private final String sqlGetFaceRelationPrepString;
    private final String sqlTransactPrepString;

    private HashMap<Integer, Edge> edgeHashMap;
    private HashMap<Integer, Face> faceHashMap;

    private HashSet<Edge> edgeChangedList;
    private HashSet<Edge> edgeAddedList;
    private HashSet<Edge> edgeDeletedList;
    private HashSet<Node> nodeChangedList;
    private HashSet<Node> nodeAddedList;
    private HashSet<Face> faceChangedList;
    private HashSet<Face> faceAddedList;
    private HashSet<Face> faceDeletedList;

    private boolean haveRelationTable = false;
    private boolean isEditable = false;
    /**
     * [0] is the min corner and [1] the max corner, as removeEdge reads them.
     */
    Point2DD[] editWindow;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean isUniverseLocked = false;

    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;

    private RTree edgeRTree;
    private RTree faceRTree;

    /**
     * Removes an edge from the topology: checks the edit state, updates the
     * faces, nodes and neighbouring edges that refer to it, and keeps the
     * spatial indexes in step.
     */
    public void removeEdge(int edgeId) throws SQLException,
            TopoEntityNotFoundException, InvalidTopoOperationException {
        // Edge ids carry direction in their sign. The cache key is positive, so either sign is
        // accepted.
        edgeId = Math.abs(edgeId);

        if (!isWindowLoaded && !isWholeTopologyLoaded) { // window or entire
            throw new InvalidTopoOperationException(
                    "Attempted remove edge operation when there is no data loaded");
        }

        if (!isEditable) {
            throw new InvalidTopoOperationException(
                    "Attempted remove edge operation on read-only data");
        }

        Edge edge;
        try {
            edge = getEdge(edgeId);
        } catch (TopoEntityNotFoundException tenfe) {
            throw new InvalidTopoOperationException(
                    "removeEdge called with an edge ID that does not exist in cache");
        }

        // With only a window loaded, every vertex must lie within editWindow[0] as the min corner
        // and editWindow[1] as the max corner. Points on the border pass.
        if (!isWholeTopologyLoaded) {
            for (int i = 0; i < edge.coords.length; i++) {
                if (edge.coords[i].x < editWindow[0].x ||
                        edge.coords[i].x > editWindow[1].x ||
                        edge.coords[i].y < editWindow[0].y ||
                        edge.coords[i].y > editWindow[1].y
                        ) {
                    throw new InvalidTopoOperationException(
                            "Attempted remove edge operation outside the update window");
                }
            }
        }

        ResultSet rs = null;
        ResultSet rs2 = null;

        try {

            // Any feature row naming the edge in either direction blocks the removal.
            if (haveRelationTable) {
                // Each statement is prepared on first use and kept in its slot.
                if (pstmt[25] == null)  {
                  pstmt[25] = conn.prepareStatement(sqlGetEdgeRelationPrepString);
                }
                try {
                    pstmt[25].setInt(1, edgeId);
                    pstmt[25].setInt(2, -edgeId);
                    rs = pstmt[25].executeQuery();
                    if (rs.next()) {
                        throw new InvalidTopoOperationException("Edge ID " + edgeId +
                                " has assigned feature(s) and cannot be removed");
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            }

            Face leftFace = getFace(edge.boundedFaceL);
            boolean isLoop = (edge.originNode == edge.endNode);
            boolean isCW = false;
            boolean beginDangle = false;
            boolean endDangle = false;
            // A loop starts and ends at the same node. A side whose next pointer returns to the
            // edge itself means no other edge meets the node on that side. Which side counts as
            // begin or end depends on the winding.
            if (isLoop) {
                isCW = CompGeom.isClockwise(edge.coords);
                if (isCW) {
                    endDangle = (edge.nextEdgeL == edgeId);
                    beginDangle = (edge.nextEdgeR == -edgeId);
                } else {
                    endDangle = (edge.nextEdgeR == -edgeId);
                    beginDangle = (edge.nextEdgeL == edgeId);
                }
            }

            boolean edgeOnLeftInternal = false;
            boolean edgeOnRightInternal = false;

            // check if edge belongs to left internal ring
            if (isLoop && isCW) {
                // A clockwise loop is counted as on the left face's outer ring without walking it.
                edgeOnLeftInternal = true;
            } else {
                // The walk follows nextEdgeL for positive ids and nextEdgeR for negative ones, and
                // stops on returning to the start id. A boundaryEdge of 0 means the face has no
                // outer ring, so nothing is walked.
                int currId = leftFace.boundaryEdge;
                if (currId != 0) {
                    do {
                        if (Math.abs(currId) == edgeId) {
                            edgeOnLeftInternal = true;
                            break;
                        } else {
                            Edge currEdge = getEdge(currId);
                            currId = (currId > 0 ? currEdge.nextEdgeL : currEdge.nextEdgeR);
                        }
                    } while (currId != leftFace.boundaryEdge); // do
                }
            }

            // Different faces on the two sides means removal merges them. The same face on both
            // sides means only that face's rings change.
            boolean isBounding = (edge.boundedFaceL != edge.boundedFaceR);

            // The universe face -1 is locked in three cases: the edge has it on both sides, the
            // edge is listed among its island edges, or the face on the other side holds island
            // edges or nodes.
            if (!isUniverseLocked) {
                if (edge.boundedFaceL == -1 && edge.boundedFaceR == -1) {
                    lockUniverse(); // this could be slow
                } else {
                    if (edge.boundedFaceL == -1 || edge.boundedFaceR == -1) {
                        Face universeFace = getFace(-1);
                        for (int i = 0; i < universeFace.islandEdges.length; i++) {
                            if (Math.abs(universeFace.islandEdges[i]) == edgeId) {
                                lockUniverse(); // this could be slow
                                break;
                            }
                        }
                        Face unboundedFace = getFace(edge.boundedFaceL == -1 ? edge.boundedFaceR :
                                edge.boundedFaceL);
                        if (unboundedFace.islandEdges.length != 0 || unboundedFace.islandNodes.length != 0) {
                            lockUniverse();
                        }
                    }
                }
            }

            // These are scratch boxes for the R-trees. tmpmbr is laid out as [axis][min, max], so
            // a box from (1,2) to (5,7) becomes {{1,5},{2,7}}.
            double tmpmbr[][] = new double[2][2];
            Point2DD[] tmpnewmbr = new Point2DD[2];
            tmpnewmbr[0] = new Point2DD();
            tmpnewmbr[1] = new Point2DD();

            if (isBounding) {
                Face rightFace = getFace(edge.boundedFaceR);
                if (haveRelationTable) {
                    if (pstmt[28] == null)  {
                      pstmt[28] = conn.prepareStatement(sqlGetFaceRelationPrepString);
                    }
                    pstmt[28].setInt(1,edge.boundedFaceL);
                    rs = pstmt[28].executeQuery();
                    // A second slot with the same SQL is needed because both result sets are read
                    // side by side, and executing one statement again would close its open result
                    // set.
                    if (pstmt[33] == null)  {
                      pstmt[33] = conn.prepareStatement(sqlGetFaceRelationPrepString);
                    }
                    pstmt[33].setInt(1,edge.boundedFaceR);
                    rs2 = pstmt[33].executeQuery();
                    boolean mismatch = false;
                    // Features on both sides are compared row by row, in the order the queries
                    // return them. A different row count, or any row differing in column 1 or 2,
                    // blocks the removal.
                    while (rs.next()) {
                        if (!rs2.next()) {
                            mismatch = true;
                            break;
                        } else {
                            if (rs.getLong(1) != rs2.getLong(1)
                                    || rs.getLong(2) != rs2.getLong(2)) {
                                mismatch = true;
                                break;
                            }
                        }
                    }
                    if (mismatch || rs2.next()) {
                        throw new InvalidTopoOperationException("Edge ID " + edgeId +
                                " has mismatched areal features on each side and can't be removed");
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (rs2 != null) {
                        rs2.close();
                    }
                }

                // find left and right faces
                Face leftFace2;
                Face rightFace2;
                // The right side of a clockwise ring is its inside. So the face outside the loop
                // is kept as leftFace2, and the face inside is merged into it and deleted.
                if (isLoop) {
                    leftFace2 = (isCW ? leftFace : rightFace);
                    rightFace2 = (isCW ? rightFace : leftFace);
                } else {
                    int currId = rightFace.boundaryEdge;
                    if (currId != 0) {
                        do {
                            if (Math.abs(currId) == edgeId) {
                                edgeOnRightInternal = true;
                                break;
                            } else {
                                Edge currEdge = getEdge(currId);
                                currId = (currId > 0 ? currEdge.nextEdgeL : currEdge.nextEdgeR);
                            }
                        } while (currId != rightFace.boundaryEdge); // do
                    }
                    // The edge is on both faces' outer rings, so leftFace survives. Its
                    // boundaryEdge is moved to nextEdgeL, since the old value may name the removed
                    // edge.
                    if (edgeOnLeftInternal && edgeOnRightInternal) {
                        leftFace2 = leftFace;
                        rightFace2 = rightFace;
                        leftFace2.boundaryEdge = edge.nextEdgeL;
                        if (!faceAddedList.contains(leftFace2)) {
                            listAdd(faceChangedList, leftFace2);
                        }
                    } else {
                        // Otherwise the face whose outer ring holds the edge is absorbed. The
                        // survivor lists the edge as an island ring entry, either edgeId or
                        // -edgeId, and that entry is replaced by the next edge on the survivor's
                        // side.
                        leftFace2 = (edgeOnLeftInternal ? rightFace : leftFace);
                        rightFace2 = (edgeOnLeftInternal ? leftFace : rightFace);
                        if (leftFace2.trimIslandEdges(edgeId) ||
                                leftFace2.trimIslandEdges(-edgeId)) {
                            leftFace2.extendIslandEdges((edge.boundedFaceL == leftFace2.id ?
                                    edge.nextEdgeL : edge.nextEdgeR));
                            if (!faceAddedList.contains(leftFace2)) {
                                listAdd(faceChangedList, leftFace2);
                            }
                        }
                    }
                }

                // Step1: Change faceId to leftFace2 for all edges around rightFace2
                int currId = rightFace2.boundaryEdge;
                // This walk follows the old next pointers, so it must run before the cross
                // references below are rewired. The removed edge is still on this ring and gets
                // relabelled too, before it is dropped.
                do {
                    Edge currEdge = getEdge(currId);
                    if (currId > 0) {
                        currEdge.boundedFaceL = leftFace2.id;
                    } else {
                        currEdge.boundedFaceR = leftFace2.id;
                    }
                    if (!edgeAddedList.contains(currEdge)) {
                        listAdd(edgeChangedList, currEdge);
                    }
                    currId = (currId > 0 ? currEdge.nextEdgeL : currEdge.nextEdgeR);
                } while (currId != rightFace2.boundaryEdge); // do

                for (int i = 0; i < rightFace2.islandEdges.length; i++) {
                    int firstEdgeId = rightFace2.islandEdges[i];
                    currId = firstEdgeId;
                    do {
                        Edge currEdge = getEdge(currId);
                        if (currId > 0) {
                            currEdge.boundedFaceL = leftFace2.id;
                        } else {
                            currEdge.boundedFaceR = leftFace2.id;
                        }
                        if (!edgeAddedList.contains(currEdge)) {
                            listAdd(edgeChangedList, currEdge);
                        }
                        currId = (currId > 0 ? currEdge.nextEdgeL : currEdge.nextEdgeR);
                    } while (currId != rightFace2.islandEdges[i]);
                } // for

                // Step2: Change faceId to leftFace2 for all nodes in rightFace2.islandNodes
                for (int i = 0; i < rightFace2.islandNodes.length; i++) {
                    Node currNode = getNode(rightFace2.islandNodes[i]);
                    currNode.containFace = leftFace2.id;
                    if (!nodeAddedList.contains(currNode)) {
                        listAdd(nodeChangedList, currNode);
                    }
                }

                // Step3: Append rightFace2's island rings
                if (rightFace2.islandEdges.length != 0) {
                    leftFace2.adjustIslandEdges(new int[0], rightFace2.islandEdges);
                    if (!faceAddedList.contains(leftFace2)) {
                        listAdd(faceChangedList, leftFace2);
                    }
                }

                // Step4: Append rightFace2's island nodes
                if (rightFace2.islandNodes.length != 0) {
                    leftFace2.adjustIslandNodes(new int[0], rightFace2.islandNodes);
                    if (!faceAddedList.contains(leftFace2)) {
                        listAdd(faceChangedList, leftFace2);
                    }
                }

                if (isLoop) {
                    int priorOuterEdge = 0;
                    int postOuterEdge = 0;
                    int priorInnerEdge = 0;
                    int postInnerEdge = 0;
                    Edge priorOuterEdgeSaveCopy = null;
                    Edge postInnerEdgeSaveCopy = null;
                    Edge priorInnerEdgeSaveCopy = null;
                    Edge postOuterEdgeSaveCopy = null;

                    // Prior and post, outer and inner, are the loop's neighbours at the shared
                    // node. They are fetched only for a side that does not dangle; on a dangling
                    // side they stay 0 and null. Each pair is then linked to skip the loop. When
                    // one side dangles, the other side's edges are linked to each other.
                    if (!beginDangle) {
                        priorOuterEdge = (isCW ? edge.nextEdgeR : edge.nextEdgeL);
                        priorOuterEdgeSaveCopy = getEdge(priorOuterEdge);
                        priorInnerEdge = (isCW ? -edge.prevEdgeR : -edge.prevEdgeL);
                        priorInnerEdgeSaveCopy = getEdge(priorInnerEdge);
                    }
                    if (!endDangle) {
                        postOuterEdge = (isCW ? edge.nextEdgeL : edge.nextEdgeR);
                        postOuterEdgeSaveCopy = getEdge(postOuterEdge);
                        postInnerEdge = (isCW ? -edge.prevEdgeL : -edge.prevEdgeR);
                        postInnerEdgeSaveCopy = getEdge(postInnerEdge);

                        // change prior and post pairing
                        if (postInnerEdge > 0) {
                            postInnerEdgeSaveCopy.nextEdgeR = beginDangle ?
                                    postOuterEdge : priorOuterEdge;
                        } else {
                            postInnerEdgeSaveCopy.nextEdgeL = beginDangle ?
                                    postOuterEdge : priorOuterEdge;
                        }
                        if (postOuterEdge > 0) {
                            postOuterEdgeSaveCopy.prevEdgeL = beginDangle ?
                                    -postInnerEdge : -priorInnerEdge;
                        } else {
                            postOuterEdgeSaveCopy.prevEdgeR = beginDangle ?
                                    -postInnerEdge : -priorInnerEdge;
                        }

                        if (!edgeAddedList.contains(postOuterEdgeSaveCopy)) {
                            listAdd(edgeChangedList, postOuterEdgeSaveCopy);
                        }
                        if (!edgeAddedList.contains(postInnerEdgeSaveCopy)) {
                            listAdd(edgeChangedList, postInnerEdgeSaveCopy);
                        }
                    }
                    if (!beginDangle) {
                        // change prior and post pairings
                        if (priorOuterEdge > 0) {
                            priorOuterEdgeSaveCopy.prevEdgeL = endDangle ?
                                    -priorInnerEdge : -postInnerEdge;
                        } else {
                            priorOuterEdgeSaveCopy.prevEdgeR = endDangle ?
                                    -priorInnerEdge : -postInnerEdge;
                        }
                        if (priorInnerEdge > 0) {
                            priorInnerEdgeSaveCopy.nextEdgeR = endDangle ?
                                priorOuterEdge : postOuterEdge;
                        } else {
                            priorInnerEdgeSaveCopy.nextEdgeL = endDangle ?
                                priorOuterEdge : postOuterEdge;
                        }
                    }

                    // modify the start node of the feature
                    Node startNode = getNode(edge.originNode);
                    // No edge is left at the node, so it becomes an isolated node inside leftFace2
                    // with startEdge 0.
                    if (beginDangle && endDangle) {
                        startNode.containFace = leftFace2.id;
                        startNode.startEdge = 0;
                        leftFace2.extendIslandNodes(startNode.id);
                        if (!faceAddedList.contains(leftFace2)) {
                            listAdd(faceChangedList, leftFace2);
                        }
                    } else {
                        if (!beginDangle) {
                            startNode.startEdge = priorOuterEdge;
                        } else {
                            startNode.startEdge = postOuterEdge;
                        }
                    }
                    if (!nodeAddedList.contains(startNode)) {
                        listAdd(nodeChangedList, startNode);
                    }

                    // remove loop edge from external and internal ring list of left face
                    for (int i = -1; i < leftFace2.islandEdges.length; i++) {
                        int tmpid = (i < 0 ?
                                leftFace2.boundaryEdge :
                                leftFace2.islandEdges[i]);
                        if (Math.abs(tmpid) == edge.id) {
                            if (i < 0) {
                                leftFace2.boundaryEdge = postOuterEdge;
                            } else {
                                leftFace2.trimIslandEdges(leftFace2.islandEdges[i]);
                                if (!beginDangle) {
                                    leftFace2.extendIslandEdges(priorOuterEdge);
                                } else if (!endDangle) {
                                    leftFace2.extendIslandEdges(postOuterEdge);
                                }
                            }
                            if (!faceAddedList.contains(leftFace2)) {
                                listAdd(faceChangedList, leftFace2);
                            }
                        }
                    }
                } else {
                    Node originNode = getNode(edge.originNode);
                    // Step5(a): Modify the startEdge of feature's originNode
                    if (originNode.startEdge == edgeId) {
                        originNode.startEdge = edge.nextEdgeR;
                        if (!nodeAddedList.contains(originNode)) {
                            listAdd(nodeChangedList, originNode);
                        }
                    }
                    // Step5(b): Modify the startEdge of feature's endNode
                    Node endNode = getNode(edge.endNode);
                    if (endNode.startEdge == -edgeId) {
                        endNode.startEdge = edge.nextEdgeL;
                        if (!nodeAddedList.contains(endNode)) {
                            listAdd(nodeChangedList, endNode);
                        }
                    }
                    // Step6: Change cross references
                    Edge nextLEdge = getEdge(edge.nextEdgeL);
                    Edge nextREdge = getEdge(edge.nextEdgeR);
                    Edge prevLEdge = getEdge(edge.prevEdgeL);
                    Edge prevREdge = getEdge(edge.prevEdgeR);

                    if (edge.nextEdgeL > 0) {
                        nextLEdge.prevEdgeL = edge.prevEdgeR;
                    } else {
                        nextLEdge.prevEdgeR = edge.prevEdgeR;
                    }

                    if (!edgeAddedList.contains(nextLEdge)) {
                        listAdd(edgeChangedList, nextLEdge);
                    }

                    if (edge.nextEdgeR > 0) {
                        nextREdge.prevEdgeL = edge.prevEdgeL;
                    } else {
                        nextREdge.prevEdgeR = edge.prevEdgeL;
                    }

                    if (!edgeAddedList.contains(nextREdge)) {
                        listAdd(edgeChangedList, nextREdge);
                    }

                    if (edge.prevEdgeL > 0) {
                        prevLEdge.nextEdgeL = edge.nextEdgeR;
                    } else {
                        prevLEdge.nextEdgeR = edge.nextEdgeR;
                    }

                    if (!edgeAddedList.contains(prevLEdge)) {
                        listAdd(edgeChangedList, prevLEdge);
                    }
                    if (edge.prevEdgeR > 0) {
                        prevREdge.nextEdgeL = edge.nextEdgeL;
                    } else {
                        prevREdge.nextEdgeR = edge.nextEdgeL;
                    }
                    if (!edgeAddedList.contains(prevREdge)) {
                        listAdd(edgeChangedList, prevREdge);
                    }
                }

                // rightFace2 is removed from the index under its unchanged box, before it leaves
                // the cache.
                if (areFacesIndexed) {
                    tmpmbr[0][0] = rightFace2.mbr[0].x;
                    tmpmbr[0][1] = rightFace2.mbr[1].x;
                    tmpmbr[1][0] = rightFace2.mbr[0].y;
                    tmpmbr[1][1] = rightFace2.mbr[1].y;
                    faceRTree.removeEntry(tmpmbr, rightFace2);
                }

                // leftFace2 is removed from the index under its old box before augmentMBR grows it
                // to cover rightFace2, then added again under the new box. This keeps the entry
                // matching the box it was stored under.
                if (edgeOnLeftInternal && edgeOnRightInternal && !isLoop) {
                    if (areFacesIndexed) {
                        tmpmbr[0][0] = leftFace2.mbr[0].x;
                        tmpmbr[0][1] = leftFace2.mbr[1].x;
                        tmpmbr[1][0] = leftFace2.mbr[0].y;
                        tmpmbr[1][1] = leftFace2.mbr[1].y;
                        faceRTree.removeEntry(tmpmbr, leftFace2);
                    }

                    CompGeom.augmentMBR(rightFace2.mbr, leftFace2.mbr);
                    if (!faceAddedList.contains(leftFace2)) {
                        listAdd(faceChangedList, leftFace2);
                    }

                    if (areFacesIndexed) {
                        tmpmbr[0][0] = leftFace2.mbr[0].x;
                        tmpmbr[0][1] = leftFace2.mbr[1].x;
                        tmpmbr[1][0] = leftFace2.mbr[0].y;
                        tmpmbr[1][1] = leftFace2.mbr[1].y;
                        faceRTree.addEntry(tmpmbr, leftFace2);
                    }
                }

                // A face created in this session is just dropped from the added set. One that
                // existed before moves from the changed set to the deleted set.
                if (!faceAddedList.remove(rightFace2)) {
                    faceChangedList.remove(rightFace2);
                    listAdd(faceDeletedList, rightFace2);
                }

                faceHashMap.remove(Integer.valueOf(rightFace2.id));

                // This logs the face deletion, with the surviving face id as the fourth parameter.
                if (haveRelationTable) {
                    if (pstmt[24] == null)  {
                      pstmt[24] = conn.prepareStatement(sqlTransactPrepString);
                    }
                    pstmt[24].setInt(1, rightFace2.id);
                    pstmt[24].setInt(2, 3);
                    pstmt[24].setString(3, "D");
                    pstmt[24].setInt(4, leftFace2.id);
                    pstmt[24].executeUpdate();
                }
            } else {
                leftFace = getFace(edge.boundedFaceL);
                int index = 0;

                // This finds which island ring holds the edge; index stays 0 if none does. Edges
                // missing from the cache are loaded so the walk can go on.
                if (!edgeOnLeftInternal) {
                    l1:
                    for (int i = 0; i < leftFace.islandEdges.length; i++) {
                        int currId = leftFace.islandEdges[i];
                        do {
                            Edge currEdge;
                            try {
                                currEdge = getEdge(currId);
                            } catch (TopoEntityNotFoundException tenfe) {
                                currEdge = loadEdge(currId);
                            }
                            if (Math.abs(currId) == edgeId) {
                                index = i;
                                break l1;
                            } else {
                                currId = (currId > 0) ? currEdge.nextEdgeL : currEdge.nextEdgeR;
                            }
                        } while (currId != leftFace.islandEdges[i]);
                    }
                }
                beginDangle = false;
                endDangle = false;
                Node firstPoint = getNode(edge.originNode);
                Node endPoint = getNode(edge.endNode);
                // nextEdgeL == -edgeId means turning at the end node leads straight back onto this
                // edge, so no other edge meets that node and it is left isolated in the face.
                if (edge.nextEdgeL == -edgeId) { // beginDangle
                    beginDangle = true;
                    leftFace.extendIslandNodes(edge.endNode);
                    endPoint.startEdge = 0;
                    endPoint.containFace = edge.boundedFaceL;
                    if (!nodeAddedList.contains(endPoint)) {
                        listAdd(nodeChangedList, endPoint);
                    }
                }

                // Likewise, prevEdgeL == -edgeId means no other edge meets the origin node.
                if (edge.prevEdgeL == -edgeId) { // endDangle
                    endDangle = true;
                    leftFace.extendIslandNodes(edge.originNode);
                    firstPoint.startEdge = 0;
                    firstPoint.containFace = edge.boundedFaceL;
                    if (!nodeAddedList.contains(firstPoint)) {
                        listAdd(nodeChangedList, firstPoint);
                    }
                }
                // Both ends are free, so the edge formed an island ring by itself. Its entry is
                // trimmed in whichever sign it was listed.
                if (beginDangle && endDangle) {
                    leftFace.trimIslandEdges(edgeId);
                    leftFace.trimIslandEdges(-edgeId);
                } else {
                    // Step5: Change cross references
                    if (!beginDangle) {
                        Edge nextLEdge = getEdge(edge.nextEdgeL);
                        Edge prevREdge = getEdge(edge.prevEdgeR);

                        if (edge.nextEdgeL > 0) {
                            nextLEdge.prevEdgeL = edge.prevEdgeR;
                        } else {
                            nextLEdge.prevEdgeR = edge.prevEdgeR;
                        }
                        if (edge.prevEdgeR > 0) {
                            prevREdge.nextEdgeL = edge.nextEdgeL;
                        } else {
                            prevREdge.nextEdgeR = edge.nextEdgeL;
                        }

                        if (!edgeAddedList.contains(nextLEdge)) {
                            listAdd(edgeChangedList, nextLEdge);
                        }
                        if (!edgeAddedList.contains(prevREdge)) {
                            listAdd(edgeChangedList, prevREdge);
                        }

                        // Step4(a): Modify the startEdge of feature's endNode
                        if (endPoint.startEdge == -edgeId) {
                            endPoint.startEdge = edge.nextEdgeL;
                            if (!nodeAddedList.contains(endPoint)) {
                                listAdd(nodeChangedList, endPoint);
                            }
                        }
                    }
                    if (!endDangle) {
                        Edge nextREdge = getEdge(edge.nextEdgeR);
                        Edge prevLEdge = getEdge(edge.prevEdgeL);

                        if (edge.nextEdgeR > 0) {
                            nextREdge.prevEdgeL = edge.prevEdgeL;
                        } else {
                            nextREdge.prevEdgeR = edge.prevEdgeL;
                        }
                        if (edge.prevEdgeL > 0) {
                            prevLEdge.nextEdgeL = edge.nextEdgeR;
                        } else {
                            prevLEdge.nextEdgeR = edge.nextEdgeR;
                        }

                        if (!edgeAddedList.contains(nextREdge)) {
                            listAdd(edgeChangedList, nextREdge);
                        }
                        if (!edgeAddedList.contains(prevLEdge)) {
                            listAdd(edgeChangedList, prevLEdge);
                        }

                        // Step4(b): Modify the startEdge of feature's originNode
                        if (firstPoint.startEdge == edgeId) {
                            firstPoint.startEdge = -edge.prevEdgeL;
                            if (!nodeAddedList.contains(firstPoint)) {
                                listAdd(nodeChangedList, firstPoint);
                            }
                        }
                    }

                    if (edgeOnLeftInternal) {
                        if (beginDangle && !endDangle) {
                            leftFace.boundaryEdge = edge.prevEdgeL;
                        } else if (!beginDangle && endDangle) {
                            leftFace.boundaryEdge = edge.nextEdgeL;
                        } else {
                            // Here the edge is on the outer ring and other edges meet it at both
                            // ends, so removing it splits the ring in two. If the origin node lies
                            // inside the ring reached from nextEdgeL, that ring encloses the other
                            // and stays the boundary, and the ring from prevEdgeL becomes an
                            // island. Otherwise the roles swap.
                            int currId = edge.nextEdgeL;
                            boolean inPolygon = false;
                            // This walk runs after the rewiring above, so it follows the new ring
                            // that skips the removed edge. incPointInPolygon takes one ring edge
                            // at a time and carries the running result in inPolygon.
                            do {
                                Edge currEdge = getEdge(currId);
                                inPolygon = CompGeom.incPointInPolygon(
                                        firstPoint.coord,
                                        currEdge.coords,
                                        inPolygon);
                                currId = ((currId > 0) ? currEdge.nextEdgeL : currEdge.nextEdgeR);
                            } while (currId != edge.nextEdgeL);
                            if (inPolygon) { // first node is inside polygon
                                leftFace.boundaryEdge = edge.nextEdgeL;
                                leftFace.extendIslandEdges(edge.prevEdgeL);
                            } else { // first node is outside polygon
                                leftFace.boundaryEdge = edge.prevEdgeL;
                                leftFace.extendIslandEdges(edge.nextEdgeL);
                            }
                        }
                    } else {
                        // For an island ring, the entry at index is replaced by an edge still on
                        // the ring. With neither end dangling the ring splits, and the second part
                        // is appended as a new island ring.
                        if (beginDangle && !endDangle) { // change original start edge to the
                            // other start edge
                            leftFace.islandEdges[index] = edge.prevEdgeL;
                        } else if (!beginDangle && endDangle) { // change original end edge
                            // to the other end edge
                            leftFace.islandEdges[index] = edge.nextEdgeL;
                        } else { // change original start edge to the other start edge
                            leftFace.islandEdges[index] = edge.prevEdgeL;
                            leftFace.extendIslandEdges(edge.nextEdgeL);
                        }
                    }
                }
                if (!faceAddedList.contains(getFace(edge.boundedFaceL))) {
                    listAdd(faceChangedList, getFace(edge.boundedFaceL));
                }
            }

            //Step7: Remove the edge from buffer
            if (!edgeAddedList.remove(edge)) {
                edgeChangedList.remove(edge);
                listAdd(edgeDeletedList, edge);
            }

            // The edge's box is recomputed from its coordinates to find its index entry.
            if (areEdgesIndexed) {
                edge.computeMBR(tmpnewmbr);
                tmpmbr[0][0] = tmpnewmbr[0].x;
                tmpmbr[0][1] = tmpnewmbr[1].x;
                tmpmbr[1][0] = tmpnewmbr[0].y;
                tmpmbr[1][1] = tmpnewmbr[1].y;
                edgeRTree.removeEntry(tmpmbr, edge);
            }

            edgeHashMap.remove(Integer.valueOf(edgeId));

        } catch (SQLException sqle) {
            rollbackDB();
            throw sqle;
        } catch (TopoEntityNotFoundException tenfe) {
            rollbackDB();
            throw tenfe;
        } finally {
            if (rs != null) {
               rs.close();
            }
            if (rs2 != null) {
               rs2.close();
            }
        }
    }
}
