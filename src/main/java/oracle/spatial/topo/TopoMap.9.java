package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * Holds the nodes, edges and faces of a topology and provides operations to edit them.
 */
public class TopoMap {

    protected Connection conn;
    private PreparedStatement[] pstmt = new PreparedStatement[38];
    private int srid;

    private final String sqlTransactPrepString;

    private HashSet<Edge> edgeChangedList;  // Edges changed in memory
    private HashSet<Edge> edgeAddedList;    // Edges added in memory
    private HashSet<Node> nodeChangedList;  // Nodes changed in memory
    private HashSet<Node> nodeAddedList;    // Nodes added in memory
    private HashSet<Face> faceChangedList;  // Faces changed in memory
    private HashSet<Face> faceAddedList;    // Faces added in memory
    private boolean haveRelationTable = false;

    private boolean isEditable = false;   // Flag to indicate that editing operations are allowed
    Point2DD[] editWindow;    // Lower-left and upper-right corners of the update window
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree   edgeRTree;
    private RTree   faceRTree;
    private TopoPreprocess  tp = null;


    /**
     * Add a closed edge (loop) that starts and ends at the given node, creating a new face.
     *
     * @param originNode the ID of the node at both ends of the loop.
     * @param coords coordinate list for the entire loop.
     * @param checkIntersections indicates whether to check the coords for self-intersections and intersections with other Edge objects.
     * @exception TopoEntityNotFoundException caused by calling {@link #getEdge(int)} in downstream calls.
     * @exception SQLException if a database operation fails
     * @exception InvalidTopoOperationException if the loop is invalid or has an intersection with another edge.
     * @return the ID of new Edge.
     */
    private int addLoop(int originNode, Point2DD[] coords, boolean checkIntersections)
        throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {

        try {

            if (!isWindowLoaded && !isWholeTopologyLoaded)
                throw new InvalidTopoOperationException("Attempted add loop operation when there is no data loaded");
            if (!isEditable)
                throw new InvalidTopoOperationException("Attempted add loop operation on read-only data");

            if (!isWholeTopologyLoaded) {
                for (int coordNum = 0; coordNum < coords.length; coordNum++) {
                    // Points exactly on the window edges are accepted; editWindow[0] is the
                    // lower-left and editWindow[1] the upper-right corner.
                    if( coords[coordNum].x < editWindow[0].x || coords[coordNum].x > editWindow[1].x ||
                            coords[coordNum].y < editWindow[0].y || coords[coordNum].y > editWindow[1].y)
                    throw new InvalidTopoOperationException("Attempted add loop operation outside the update window");
                }
            }

            // The first and last coordinates both equal the node, so four is the smallest closed
            // ring, e.g. a triangle A,B,C,A.
            if (coords.length < 4)
                throw new InvalidTopoOperationException("Added loop must have at least 4 coordinates");
            
            Node originNodeObj;
            try {
                originNodeObj = getNode(originNode);
            } catch (TopoEntityNotFoundException enf) {
                throw new InvalidTopoOperationException("addLoop called with a node ID that does not exist");
            }
            if (!originNodeObj.coord.equals(coords[0]) || !originNodeObj.coord.equals(coords[coords.length-1])) {
                throw new InvalidTopoOperationException("Coordinates passed to addLoop do not match node "+originNode+" at endpoints");
            }
            
            Point2DD[] mbrCoords = new Point2DD[2];
            mbrCoords[0] = new Point2DD();
            mbrCoords[1] = new Point2DD();
            CompGeom.computeMBR(coords, mbrCoords);

            // R-tree box layout is x range in row 0 and y range in row 1, e.g. MBR (1,2)-(5,7)
            // gives {{1,5},{2,7}}.
            double[][] bbox = new double[2][2];
            bbox[0][0] = mbrCoords[0].x;
            bbox[0][1] = mbrCoords[1].x;
            bbox[1][0] = mbrCoords[0].y;
            bbox[1][1] = mbrCoords[1].y;

            if (checkIntersections) {
                if (CompGeom.lineStringSelfIntersects(coords, true))
                    throw new InvalidTopoOperationException(" Added loop has a self-intersection");

                // Index search to find Edges whose mbr intersects the mbr of the loop
                ArrayList foundEngs = new ArrayList<>(6);
                // Only edges found in the edge R-tree are tested for intersection with the loop.
                if (this.areEdgesIndexed && edgeRTree.search(bbox, foundEngs)) {
                    for (int j = 0; j < foundEngs.size(); j++) {
                        Edge engPrior = (Edge) foundEngs.get(j);
                        if (engPrior.intersects(coords, true))
                            throw new InvalidTopoOperationException("add loop coordinate string has an intersection with another edge");
                    }
                }
            }

            // New Face for the area enclosed by the loop.
            int newFaceNum = newFaceID();
            Face p = getFace(newFaceNum);
            p.mbr = mbrCoords;

            // Find the face entered at each end of the loop, and the edges around the node on either side.
            int[] faceSearchSrtE, faceSearchLstE;
            faceSearchSrtE = new int[2];
            faceSearchLstE = new int[2];
            // coords[1] and coords[length-2] are the first vertices away from the node at each
            // end. Both must lead into the same face, or the loop would cross an existing edge at
            // the node.
            int containingFaceID = faceInto(originNodeObj, coords[1], faceSearchSrtE);

            int containingFace = faceInto(originNodeObj, coords[coords.length-2], faceSearchLstE);
            if (containingFaceID != containingFace)
                throw new InvalidTopoOperationException("addLoop terminates in different faces");

            // Check isolated nodes to see that none ride the new loop
            Face fcontain = getFace(containingFaceID);
            for (int iso = 0; iso < fcontain.islandNodes.length; iso++) {
                // The origin node lies on the loop by definition, so it is not tested.
                if (fcontain.islandNodes[iso] != originNode) {
                    Node nIso;
                    try {
                        nIso = getNode(fcontain.islandNodes[iso]);
                    } catch (TopoEntityNotFoundException enf) {
                        // Island nodes that cannot be found are skipped
                        continue;
                    }
                    // Each step tests one vertex and the segment to the next, so the last vertex,
                    // equal to the first, needs no pass of its own.
                    for (int coordPosn=0; coordPosn < coords.length-1; coordPosn++) {
                        if (nIso.coord.equals(coords[coordPosn]) || CompGeom.onLine(nIso.coord, coords[coordPosn], coords[coordPosn+1])) {
                            // Isolated node equivalent to or interior to point in loop
                            throw new InvalidTopoOperationException("Add loop coordinates would overlap isolated node ID "+nIso.id);
                        }
                    }
                }
            }


            if (containingFaceID == -1)
                lockUniverse();   // Loop lies in the universe face

            // The preprocessing hook can veto the operation before the R-trees and edge links are
            // modified.
            if (tp != null) {
                if (!tp.addLoopPre(originNode, coords, this)) {
                    throw new InvalidTopoOperationException("Add loop operation failed preprocessing");
                }
            }
            
            boolean isClockwise = CompGeom.isClockwise(coords);
            
            if(this.areFacesIndexed){
                faceRTree.addEntry(bbox, p);
            }

            int newEdgeNum = newEdgeID();
            Edge newEng = getEdge(newEdgeNum);
            if (this.areEdgesIndexed) {
                edgeRTree.addEntry(bbox, newEng);
            }

            // containFace 0 means the node already has edges. A non-zero value means it is
            // isolated and records the face it lies in.
            if (originNodeObj.containFace == 0){
                // Replace the reference to the boundary or island loop that passes through the origin node.
                // The universe face has no boundary edge.
                loop:
                for (int faceBound = -1; faceBound < fcontain.islandEdges.length; faceBound++) {
                    if (containingFaceID != -1 || faceBound != -1) {
                        // faceBound -1 stands for the face's outer boundary and 0 upward for its
                        // island rings. The universe face (-1) has no boundary, so that pass is
                        // skipped there. Only the first ring found through the origin node is
                        // replaced.
                        int currEdge = faceBound<0? fcontain.boundaryEdge : fcontain.islandEdges[faceBound];
                        int origEdge = currEdge;
                        do {
                            Edge e;
                            try {
                                e = getEdge(currEdge);
                            } catch (TopoEntityNotFoundException ex) {
                                // Ring edges not yet in memory are loaded so the walk can
                                // continue.
                                e = loadEdge(currEdge); // Load into TopoMap.edgeMap
                            }
                            // A positive ID walks the edge from origin to end and follows
                            // nextEdgeL; a negative ID walks it backwards and follows nextEdgeR.
                            int eFromNode = currEdge>0? e.endNode : e.originNode;
                            if (eFromNode == originNode) {
                                if (faceBound<0) {  // Re-set boundary
                                    fcontain.boundaryEdge = isClockwise? newEdgeNum : -newEdgeNum;
                                } else fcontain.islandEdges[faceBound] = isClockwise? newEdgeNum : -newEdgeNum;
                                break loop;
                            }
                            currEdge = currEdge>0? e.nextEdgeL : e.nextEdgeR;
                        } while (currEdge != origEdge);
                    }
                }

                int[] allOrigEdges = getNodeStar(originNode);

                // Find whether the node has edges outside (hasL) and inside (hasR) the loop
                boolean hasL=false, hasR = false;
                for (int ii=0; ii<allOrigEdges.length; ii++) {
                    Edge thisEdge = getEdge(allOrigEdges[ii]);
                    // Each star edge is classified by its first vertex away from the node:
                    // coords[1] for an outgoing (positive) edge, the second-to-last coordinate for
                    // an incoming one.
                    Point2DD paintTarget = allOrigEdges[ii]>0? thisEdge.coords[1] : thisEdge.coords[thisEdge.coords.length-2];

                    boolean isInside = CompGeom.incPointInPolygon(paintTarget, coords, false);
                    if (!hasL && !isInside) {
                        hasL = true;
                        if (hasR) break;
                    }
                    if (!hasR && isInside) {
                        hasR = true;
                        if (hasL) break;
                    }
                }

                Edge oldPredL = getEdge(faceSearchSrtE[0]);
                Edge oldAdjL = getEdge(faceSearchLstE[1]);
                Edge oldPredR2 = getEdge(faceSearchSrtE[1]);
                Edge oldAdjR = getEdge(faceSearchLstE[0]);

                // Positive IDs refer to an edge's left side and negative IDs to its right side. A
                // side with no existing edges at the node links the new edge to itself, closing
                // that ring.
                if (isClockwise) {
                    if (!hasL) {
                        newEng.nextEdgeL = newEdgeNum;
                        newEng.prevEdgeL = newEdgeNum;
                    }
                    else {
                        newEng.nextEdgeL = faceSearchLstE[1];
                        newEng.prevEdgeL = -faceSearchSrtE[0];

                        if (faceSearchSrtE[0] > 0) oldPredL.nextEdgeR = newEdgeNum;
                        else oldPredL.nextEdgeL = newEdgeNum;
                        if (faceSearchLstE[1] > 0) oldAdjL.prevEdgeL = newEdgeNum;
                        else oldAdjL.prevEdgeR = newEdgeNum;
                    }
                    if (!hasR) {
                        newEng.nextEdgeR = -newEdgeNum;
                        newEng.prevEdgeR = -newEdgeNum;
                    }
                    else {
                        newEng.nextEdgeR = faceSearchSrtE[1];
                        newEng.prevEdgeR = -faceSearchLstE[0];

                        if (faceSearchSrtE[1] > 0) oldPredR2.prevEdgeL = -newEdgeNum;
                        else oldPredR2.prevEdgeR = -newEdgeNum;
                        if (faceSearchLstE[0] > 0) oldAdjR.nextEdgeR = -newEdgeNum;
                        else oldAdjR.nextEdgeL = -newEdgeNum;
                    }
                }
                else { // anticlockwise
                    if (!hasL) {
                        newEng.nextEdgeR = -newEdgeNum;
                        newEng.prevEdgeR = -newEdgeNum;
                    }
                    else {
                        newEng.nextEdgeR = faceSearchSrtE[1];
                        newEng.prevEdgeR = -faceSearchLstE[0];

                        if (faceSearchLstE[0] > 0) oldAdjR.nextEdgeR = -newEdgeNum;
                        else oldAdjR.nextEdgeL = -newEdgeNum;
                        if (faceSearchSrtE[1] > 0) oldPredR2.prevEdgeL = -newEdgeNum;
                        else oldPredR2.prevEdgeR = -newEdgeNum;
                    }
                    if (!hasR) {
                        newEng.nextEdgeL = newEdgeNum;
                        newEng.prevEdgeL = newEdgeNum;
                    }
                    else {
                        newEng.nextEdgeL = faceSearchLstE[1];
                        newEng.prevEdgeL = -faceSearchSrtE[0];

                        if (faceSearchSrtE[0] > 0) oldPredL.nextEdgeR = newEdgeNum;
                        else oldPredL.nextEdgeL = newEdgeNum;
                        if (faceSearchLstE[1] > 0) oldAdjL.prevEdgeL = newEdgeNum;
                        else oldAdjL.prevEdgeR = newEdgeNum;
                    }
                }

                if (hasL) {
                    Edge predEdge = isClockwise? oldPredL : oldPredR2;
                    Edge adjEdge = isClockwise? oldAdjL : oldAdjR;
                    // An edge created in this session stays only in edgeAddedList and is never
                    // also marked changed.
                    if (!edgeAddedList.contains(adjEdge))
                        listAdd(edgeChangedList, adjEdge);
                    if (!edgeAddedList.contains(predEdge))
                        listAdd(edgeChangedList, predEdge);
                }
            }
            else {  // Originating node formerly an isolated node
                // The isolated node becomes the loop's only endpoint. It leaves its face's island
                // nodes, and the loop becomes an island ring of that face, linked to itself on
                // both sides.
                containingFaceID = originNodeObj.containFace;
                if (!nodeAddedList.contains(originNodeObj))
                    listAdd(nodeChangedList,originNodeObj); // Old node no longer has containing face
                fcontain = getFace(containingFaceID);
                originNodeObj.containFace = 0;
                originNodeObj.startEdge = newEdgeNum;
                fcontain.trimIslandNodes(originNode);
                fcontain.extendIslandEdges(isClockwise? newEdgeNum : -newEdgeNum);

                newEng.nextEdgeL = newEdgeNum;
                newEng.prevEdgeL = newEdgeNum;
                newEng.nextEdgeR = -newEdgeNum;
                newEng.prevEdgeR = -newEdgeNum;
            }

            newEng.originNode = originNode;
            newEng.endNode = originNode;
            // A clockwise loop encloses the new face on its right side, so the face boundary is
            // the negative ID and the containing face goes on the left. An anticlockwise loop
            // encloses it on its left, so the sides swap.
            if(isClockwise) {
                newEng.boundedFaceL = containingFaceID;
                p.boundaryEdge = -newEdgeNum;
            }
            else {
                newEng.boundedFaceR = containingFaceID;
                p.boundaryEdge = newEdgeNum;
            }

            newEng.fillCoords(coords);

            // Now check any isolated nodes and island edges to see if they fall within the new polygon
            ArrayList<Integer> nodeListOld = new ArrayList<Integer>(fcontain.islandNodes.length);
            ArrayList<Integer> edgeListOld = new ArrayList<Integer>(fcontain.islandEdges.length);
            ArrayList<Integer> emptyList = new ArrayList<Integer>(0);
            boolean arenested = false;
            // Isolated nodes strictly inside the loop move to the new face; unknown IDs are
            // skipped.
            for (int iso = 0; iso < fcontain.islandNodes.length; iso++) {
                int nNum = 0;
                Node nIso = null;
                try {
                    nNum = fcontain.islandNodes[iso];
                    nIso = getNode(nNum);
                }
                catch (TopoEntityNotFoundException enf) {
                    // Island nodes that cannot be found are skipped
                    continue;
                }
                if (CompGeom.incPointInPolygon(nIso.coord, coords, false)) {
                    arenested = true;
                    nodeListOld.add(nNum);
                    nIso.containFace = newFaceNum;
                    if (!nodeAddedList.contains(nIso))
                        listAdd(nodeChangedList,nIso); // Node now lies in the new face
                }
            }

            for (int iso = 0; iso < fcontain.islandEdges.length; iso++) {
                int eNum = fcontain.islandEdges[iso];
                Edge eIso;
                try {
                    eIso = getEdge(eNum);
                }
                catch (TopoEntityNotFoundException enf) {
                    eIso = loadEdge(eNum); // Load into TopoMap.edgeMap
                }
                // Island loops whose end lies inside the new loop move to the new face
                if (eIso.endNode != originNode && CompGeom.incPointInPolygon(eIso.coords[eIso.coords.length-1], coords, false)) {
                    arenested = true;

                    edgeListOld.add(eNum);
                    int currEdge = eNum;
                    // Walks the whole island ring so every edge on the face side of the ring now
                    // names the new face.
                    do {
                        if (currEdge > 0) eIso.boundedFaceL = newFaceNum;
                        else eIso.boundedFaceR = newFaceNum;
                        if (!edgeAddedList.contains(eIso))
                            listAdd(edgeChangedList, eIso);   // Only needs add once

                        currEdge = currEdge>0? eIso.nextEdgeL : eIso.nextEdgeR;
                        eIso = getEdge(currEdge);
                    } while (currEdge != eNum);
                }
            }

            // Adjust lists of island nodes and edges if necessary.
            if (arenested) {
                fcontain.adjustIslandNodes(nodeListOld, emptyList);
                fcontain.adjustIslandEdges(edgeListOld, emptyList);
                p.adjustIslandNodes(emptyList, nodeListOld);
                p.adjustIslandEdges(emptyList, edgeListOld);
            }

            this.listAdd(edgeAddedList, newEng);
            this.listAdd(faceAddedList, p);
            if (!faceAddedList.contains(fcontain))
                listAdd(faceChangedList, fcontain);

            // Set the new face on every edge that bounds it
            int currEdge = isClockwise? -newEdgeNum : newEdgeNum;
            int firstEdge = currEdge;
            do {
                Edge e = getEdge(currEdge);
                if (currEdge > 0) e.boundedFaceL = newFaceNum;
                else e.boundedFaceR = newFaceNum;
                if (!edgeAddedList.contains(e))
                    listAdd(edgeChangedList, e);   // Only needs add once

                currEdge = currEdge>0? e.nextEdgeL : e.nextEdgeR;
            } while (currEdge != firstEdge);

            if (this.haveRelationTable) {
                // Prepared lazily on first use and then reused for later calls.
                if (pstmt[24] == null) {
                    pstmt[24] = conn.prepareStatement(sqlTransactPrepString);
                }

                pstmt[24].setInt(1, newFaceNum);
                pstmt[24].setInt(2, 3);
                pstmt[24].setString(3, "I");
                // Receives -1 when the loop lies in the universe face.
                pstmt[24].setInt(4, containingFaceID);

                pstmt[24].executeUpdate();
            }

            return newEdgeNum;
        }
        catch(SQLException ex) {
            // Only database and lookup failures roll back; InvalidTopoOperationException leaves
            // this method without a rollback.
            rollbackDB();
            throw ex;
        }
        catch(TopoEntityNotFoundException ex) {
            rollbackDB();
            throw ex;
        }
    }
    
    /**
     * Add the Edges defined by a linestring or multilinestring geometry.
     *
     * <P>Each linestring of the geometry is added with {@link #addLinearGeometry(Point2DD[])}.
     * Closed linestrings with fewer than 4 coordinates are skipped.</P>
     * 
     * @param geom JGeometry containing one or more linestrings.
     * @exception InvalidTopoOperationException if the geometry is not a linestring or multilinestring,
     * its SRID does not match the topology, or it contains circular arcs.
     * @exception TopoEntityNotFoundException passed up from subroutines.
     * @exception SQLException passed up from subroutines.
     * @exception Exception passed up from subroutines.
     * @return IDs of the new Edge objects.
     */
    public int[] addLinearGeometry (JGeometry geom)
    throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception{

        int geomType = geom.getType();
        // Only linestring and multi-linestring geometries are accepted.
        if(geomType != JGeometry.GTYPE_CURVE && geomType != JGeometry.GTYPE_MULTICURVE)
            throw new InvalidTopoOperationException("addLinearGeometry called with a geometry that is not a line string or multi-linestring");
        
        if(geom.getSRID() != this.srid)
            throw new InvalidTopoOperationException("addLinearGeometry called with a geometry whose SRID does not match the topology");
        
        // Only two ordinates per point are read, so each coordinate is an (x, y) pair.
        int strideLen = 2;
        int[] infoInts = geom.getElemInfo();
        // Element info holds one triple per linestring, and the first entry of each triple is that
        // linestring's starting ordinate offset.
        int numGeoms = infoInts.length / 3;
        
        if(geom.hasCircularArcs())
            throw new InvalidTopoOperationException("addLinearGeometry called with a line string(s) that contains circular arcs");
    
    
        int firstPtOrdinate, lastOrdinate;
        
        double[] ordsArray = geom.getOrdinatesArray();
        int[][] newEdge = new int[numGeoms][];
        int totalnewEdge = 0;
        
       
        Object obj = null;
    
        for(int i=0; i<numGeoms; i++) {
    
            // Ordinate range of this linestring
            firstPtOrdinate = infoInts[i*3] - 1;
            if(i == (numGeoms - 1)) {
                // The last linestring runs to the end of the ordinate array, whose final point
                // starts two ordinates before its end.
                lastOrdinate = ordsArray.length - strideLen;
            }
            else {
                // The next linestring's 1-based offset, minus 1 for the index and minus the
                // stride, gives this linestring's last x ordinate. For offsets 1 and 7 that is
                // index 4, so the points start at 0, 2 and 4.
                lastOrdinate = infoInts[(i+1)*3] - (strideLen + 1);
            }
    
            // The point count is the ordinate span divided by the stride plus one, e.g. (4 - 0) /
            // 2 + 1 = 3.
            Point2DD[] linestring = new Point2DD[(lastOrdinate - firstPtOrdinate) / strideLen + 1];
        
            int coordPos = 0;
            for(int j=firstPtOrdinate; j<=lastOrdinate; j+=strideLen) {
                
                linestring[coordPos++] = new Point2DD(ordsArray[j], ordsArray[j+1]);
            }
            
            // A closed linestring needs at least four points, so shorter rings get an empty ID
            // array instead of an exception.
            if (linestring[0].equals(linestring[linestring.length-1]) && linestring.length < 4) {
                newEdge[i] = new int[0];  // Loops too small are simply ignored and no IDs returned
                continue;
            }
            
            newEdge[i] = addLinearGeometry(linestring);
            totalnewEdge += newEdge[i].length;
        }
        
        int[] allEdges = new int[totalnewEdge];
        
        int edgeOff = 0;
        // IDs are concatenated in the order of the linestrings in the geometry.
        for(int i=0; i<numGeoms; i++) {
            
            for (int j=0; j < newEdge[i].length; j++) {
                allEdges[edgeOff++] = newEdge[i][j];
            }
        }
        
        return allEdges;
    }
    
    
    /**
     * Add the Edges defined by a single linestring.
     * 
     * @param linestring An array of coordinates to use as an individual linestring. 
     * @return All sub-edges comprising a single passed geometry.
     * @exception InvalidTopoOperationException passed up from subroutines.
     * @exception TopoEntityNotFoundException passed up from subroutines.
     * @exception SQLException passed up from subroutines.
     * @throws Exception passed up from subroutines.
     */
    public int[] addLinearGeometry(Point2DD[] linestring)
    throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception {
        
        return addLinearGeometry(linestring, 2);
    }
    
    
}
