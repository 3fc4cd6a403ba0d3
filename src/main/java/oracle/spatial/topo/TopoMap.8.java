package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;
import oracle.spatial.util.RTree;

public class TopoMap {

    protected Connection conn;
    /**
     * Statements are prepared on first use and kept by slot index.
     */
    private PreparedStatement pstmt[] = new PreparedStatement[38];
    private final String sqlTransactPrepString;
    /**
     * Each entity touched by an edit goes into either its added set or its changed set, not both.
     */
    private HashSet<Edge> edgeChangedList;
    private HashSet<Edge> edgeAddedList;
    private HashSet<Node> nodeChangedList;
    private HashSet<Node> nodeAddedList;
    private HashSet<Face> faceChangedList;
    private HashSet<Face> faceAddedList;
    private boolean haveRelationTable = false;
    private boolean isEditable = false;
    //Lower left is [0], upper right is [1].
    Point2DD editWindow[];
    private boolean isWholeTopologyLoaded = false;
    //Is there data loaded into the topomap that are intended to be
    //edited.
    private boolean isWindowLoaded = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;
    private TopoPreprocess tp = null;


    /**
     * The lookup uses the absolute id, so 7 and -7 find the same edge. On a miss it falls back to
     * getLoadEdge(fid).
     */
    private Edge getLoadEdge(int fid, TreeMap<Integer, Edge> map) throws TopoEntityNotFoundException, SQLException {
        Edge edge = 
        map.get(Integer.valueOf(Math.abs(fid)));

        if (edge!=null) {
            return edge;
        }
        else {
            return this.getLoadEdge(fid);
        }
    }

    /**
     * Edge ids are signed. A positive id walks the edge from origin to end along its left side,
     * and a negative id walks it backwards along its right side. For -7 the result is edge 7's
     * nextEdgeR.
     */
    private int nextEdgeHypo(int fid, TreeMap<Integer, Edge> map) throws
        TopoEntityNotFoundException,
        InvalidTopoOperationException, SQLException {
        Edge e = this.getLoadEdge(fid, map);
        if (fid > 0)
            return e.nextEdgeL;
        else
            return e.nextEdgeR;
    }

    private int prevEdgeHypo(int fid, TreeMap<Integer, Edge> map) throws TopoEntityNotFoundException,
                                                       InvalidTopoOperationException,
                                                       SQLException {
        Edge e = this.getLoadEdge(fid, map);
        if (fid > 0)
            return e.prevEdgeL;
        else
            return e.prevEdgeR;
    }

    /**
     * Returns copies of at most two neighbouring edges. e itself is updated in place with its
     * links at n.
     */
    private ArrayList<Edge> getModEdges(Node n, Point2DD c, Edge e) throws
        TopoEntityNotFoundException, SQLException,
        InvalidTopoOperationException {
        int curEdge;
        ArrayList<Edge> modEdges = new ArrayList<Edge> (4);
        Edge someEdge;

        /*
        Return any edges that *must* be modified as a result of adding an edge.
        Also modify the data in edge e that is associated with the face
        relationships.
        */


        if (e.originNode == n.id) {
            // curEdge is positive when e leaves n and negative when it arrives at n.
            curEdge = Math.abs(e.id);
        }
        else {
            curEdge = -Math.abs(e.id);
        }

        int faceList[] = new int[2];
        this.faceInto(n, c, faceList);
        if (faceList[0]!=0) {
            /*
            Work on a copy of the neighbouring edge and
            set its nextEdge to the new edge.
            */
            someEdge = new Edge(getLoadEdge(faceList[0]));
            modEdges.add(someEdge);

            if (faceList[0]>0) {
                someEdge.nextEdgeR = curEdge;
            }
            else {
                someEdge.nextEdgeL = curEdge;
            }

            if (curEdge > 0) {
                e.prevEdgeL = -faceList[0];
            }
            else {
                e.prevEdgeR = -faceList[0];
            }
        }

        if (faceList[1] != 0) {
            if (faceList[0] == faceList[1]) {
                // When both neighbours are the same edge, both updates go to one copy so neither
                // is lost.
                someEdge = modEdges.get(0);
            }
            else {
                someEdge = new Edge(getLoadEdge(faceList[1]));
                modEdges.add(someEdge);
            }
            if (faceList[1]>0) {
                someEdge.prevEdgeL = -curEdge;
            }
            else {
                someEdge.prevEdgeR = -curEdge;
            }
            if (curEdge>0) {
                e.nextEdgeR = faceList[1];
            }
            else {
                e.nextEdgeL = faceList[1];
            }
        }
        return modEdges;
    }


    public int addEdge(int sourceNode, int targetNode, Point2DD c[]) throws
        InvalidTopoOperationException, TopoEntityNotFoundException,
        SQLException {
        // The public form always runs the geometric validity checks.
        return this.addEdge(sourceNode, targetNode, c, true);
    }

    /**
     * Adds an edge between two nodes. When the new edge closes a ring,
     * the face it is added into is split and a new face is created.
     * checkValid enables the geometric validity checks.
     */
    private int addEdge(int sourceNode, int targetNode,
                        Point2DD c[], boolean checkValid) throws
        InvalidTopoOperationException, TopoEntityNotFoundException,
        SQLException {
        
        Node n1, n2;
        Face f;
        Edge e;
        int i;
        try {
             /* Loop condition */
            if (sourceNode == targetNode) {
                return this.addLoop(sourceNode, c, checkValid);
            }

            // A loop is handed to addLoop before these checks, so the checks here apply only to
            // edges between two distinct nodes.
            if (!isWindowLoaded && !isWholeTopologyLoaded) {
                throw new InvalidTopoOperationException(
                              "Attempted add edge operation when there " +
                              "is no data loaded");
            }
            if (!isEditable) {
                throw new InvalidTopoOperationException(
                             "Attempted add edge operation on read-only data");
            }
            if (!isWholeTopologyLoaded) {
                //Check that the proposed edge is within the edit window.
                for (i = 0; i < c.length; i++) {
                    // The bounds are inclusive, so a point on the window's border is accepted.
                    if (c[i].x<editWindow[0].x || c[i].x>editWindow[1].x ||
                        c[i].y<editWindow[0].y || c[i].y>editWindow[1].y) {
                        throw new InvalidTopoOperationException(
                            "Attempted add edge operation outside the " +
                            "update window");
                    }
                }
            }

            try {
                n1 = getNode(sourceNode);
                n2 = getNode(targetNode);
            }
            catch (TopoEntityNotFoundException ex) {
                throw new InvalidTopoOperationException(
                              "addEdge called with a node ID that does not "
                              + "exist");
            }

            // c needs at least two points, since c[1] and c[c.length - 2] are read below. Its end
            // points must equal the node coordinates exactly.
            if (!n1.coord.equals(c[0]) || !n2.coord.equals(c[c.length - 1])) {
                throw new InvalidTopoOperationException(
                              "Coordinates passed to addEdge do not match "
                              + "node coordinates at endpoints");
            }

            /*
            Find the face the edge leaves each end node into.
            Both ends must lie in the same face.
            */
            int faceList[] = new int[2];
            int dir1 = this.faceInto(n1, c[1], faceList);
            int fid1 = faceList[0], fid2 = faceList[1];

            // faceList is overwritten here with the target node's neighbours, which is why the
            // source node's pair was copied into fid1 and fid2 first. fid3 and fid4 below read
            // this second result.
            if (this.faceInto(n2, c[c.length - 2], faceList) != dir1) {
                throw new InvalidTopoOperationException(
                              "Attempt to add an edge that ends in different"
                              + " faces");
            }
            f = this.getFace(dir1);

            Point2DD mbrEdge[] = new Point2DD[2];
            mbrEdge[0] = new Point2DD();
            mbrEdge[1] = new Point2DD();
            double rangec[][] = new double[2][2];
            CompGeom.computeMBR(c, mbrEdge);
            // rangec holds {{xmin, xmax}, {ymin, ymax}}. For the points (0,0), (4,2), (1,5) it is
            // {{0,4},{0,5}}.
            rangec[0][0] = mbrEdge[0].x;
            rangec[0][1] = mbrEdge[1].x;
            rangec[1][0] = mbrEdge[0].y;
            rangec[1][1] = mbrEdge[1].y;
            /*
            Check the coordinates against themselves, the indexed edges
            and the isolated nodes of the face.
            */
            if (checkValid) {
                if (CompGeom.lineStringSelfIntersects(c, false)) {
                    throw new InvalidTopoOperationException(
                                  "add edge coordinate string self-intersects");
                }
                ArrayList al = new ArrayList(6);
                // Without an edge index, no test against other edges is made.
                if (areEdgesIndexed) {
                    if (edgeRTree.search(rangec, al)) {
                        for (i = 0; i < al.size(); i++) {
                            if (((Edge)al.get(i)).intersects(c, true)) {
                                throw new
                                    InvalidTopoOperationException(
                                                  "add edge coordinate string has an " +
                                                  "intersection with another edge");
                            }
                        }
                    }
                }
                /*
                Check isolated nodes in the face.  There will be a problem
                if the add edge operation duplicates coordinates in an isolated
                node or runs over one.
                */
                Node n;
                for (i = 0; i < f.islandNodes.length; i++) {
                    //Make sure we're not checking node n1 and n2.
                    if (f.islandNodes[i] == sourceNode ||
                        f.islandNodes[i] == targetNode) {
                        continue;
                    }
                    try {
                        n = this.getNode(f.islandNodes[i]);
                    }
                    catch (TopoEntityNotFoundException ex) {
                        // An island node that getNode cannot return is skipped, not checked.
                        continue;
                    }
                    for (int j = 0; j < c.length - 1; j++) {
                        if (n.coord.equals(c[j]) ||
                            CompGeom.onLine(n.coord, c[j], c[j + 1])) {
                            throw new InvalidTopoOperationException(
                                "Add edge coordinates would overlap isolated node ID "
                                + n.id);
                        }
                    }
                }
            }
            // The hook runs after all checks and before lockUniverse, so on a veto nothing in this
            // method has been changed yet.
            if (tp != null) {
                /*
                 * This method, if overridden, determines whether or not the
                 * add edge operation continues.
                 */
                if (!tp.addEdgePre(sourceNode, targetNode, c, this)) {
                    throw new InvalidTopoOperationException(
                                  "Add edge operation failed preprocessing");
                }
            }

            // Face -1 is locked before any edge around it is read or changed.
            if (dir1 == -1) {
                lockUniverse();
            }

            int fid3, fid4;

            //Neighbouring edges at the target node.
            fid3 = faceList[0];
            fid4 = faceList[1];

            Edge e1, e2, e3, e4, e5;
            e1 = getEdge(fid1);
            e2 = getEdge(fid2);
            e3 = getEdge(fid3);
            e4 = getEdge(fid4);

            /*
             * Set to true below if the target node lies on the ring leaving
             * the source node, so the new edge closes a ring and splits
             * the face.
             */
            boolean partOfExisting = false;
            int fid5;
            if (fid1 != 0 && fid3 != 0) {
                //Only possible when neither node is a dangle.
                fid5 = fid2;
                do {
                    try {
                        e5 = getEdge(fid5);
                    }
                    catch (TopoEntityNotFoundException ex) {
                        // Ring edges not yet held in memory are read with loadEdge.
                        e5 = loadEdge(fid5);
                    }
                    // A directed edge ends at endNode when positive and at originNode when
                    // negative. The walk follows the ring from fid2 until it meets the target node
                    // or comes back to fid2.
                    if ( (fid5 > 0 ? e5.endNode : e5.originNode) == targetNode) {
                        partOfExisting = true;
                        break;
                    }
                    fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                }
                while (fid5 != fid2);
            }
            /*
             * Set to true if the ring leaving the target node is the
             * boundary of the face.
             */
            boolean onBoundary = false;
            if (partOfExisting) {
                // For face -1 no boundary walk is made, so a closed ring there is always handled
                // as an island ring.
                if (dir1 != -1) {
                    fid5 = fid4;
                    do {
                        if (fid5 == f.boundaryEdge) {
                            onBoundary = true;
                            break;
                        }
                        e5 = getEdge(fid5);
                        fid5 = fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR;
                    }
                    while (fid5 != fid4);
                }
                // If no island edge of f lies on the ring, the walk ends after one full turn
                // without trimming anything.
                if (!onBoundary) {
                    //The ring is an island ring; drop its island edge.
                    fid5 = fid4;
                    findIsland:
                    do {
                        for (i = 0; i < f.islandEdges.length; i++) {
                            if (fid5 == f.islandEdges[i]) {
                                f.trimIslandEdges(fid5);
                                break findIsland;
                            }
                        }
                        try {
                            e5 = getEdge(fid5);
                        }
                        catch (TopoEntityNotFoundException ex) {
                            e5 = loadEdge(fid5);
                        }
                        fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                    }
                    while (fid5 != fid4);

                }
            }

            int eid = newEdgeID();
            e = this.getEdge(eid);
            listAdd(edgeAddedList, e);

            // Both sides start in the face the edge was added into. The split branch below
            // reassigns the side that ends up in the new face.
            e.boundedFaceR = dir1;
            e.boundedFaceL = e.boundedFaceR;

            //If source node is a dangle.
            if (fid1 == 0) {
                //The edge enters(exits) the same face on both sides.
                e.prevEdgeL = -eid;
                e.nextEdgeR = eid;
                if (!faceAddedList.contains(f)) {
                    listAdd(faceChangedList, f);
                }
                // startEdge is +eid because the edge leaves this node. The node now has an edge,
                // so containFace is cleared to 0 and the node is dropped from f's island nodes.
                n1.startEdge = eid;
                n1.containFace = 0;
                f.trimIslandNodes(sourceNode);
                if (!nodeAddedList.contains(n1)) {
                    listAdd(nodeChangedList, n1);
                }
            }
            else {
                // Splices e between fid1 and fid2 around the source node, with the same sign rules
                // as getModEdges.
                e.prevEdgeL = -fid1;
                e.nextEdgeR = fid2;

                //Directly set the next and prev edges.
                if (fid1 > 0) {
                    e1.nextEdgeR = eid;
                }
                else {
                    e1.nextEdgeL = eid;
                }
                // An entity already in an added set is never also put in the matching changed set.
                if (!edgeAddedList.contains(e1)) {
                    listAdd(edgeChangedList, e1);
                }

                if (fid2 > 0) {
                    e2.prevEdgeL = -eid;
                }
                else {
                    e2.prevEdgeR = -eid;
                }
                if (!edgeAddedList.contains(e2)) {
                    listAdd(edgeChangedList, e2);
                }
            }
            //If target node is a dangle.
            if (fid3 == 0) {
                e.nextEdgeL = -eid;
                e.prevEdgeR = eid;
                if (!faceAddedList.contains(f)) {
                    listAdd(faceChangedList, f);
                }
                // The edge arrives at the target node, so the node's start edge is -eid.
                n2.startEdge = -eid;
                n2.containFace = 0;
                f.trimIslandNodes(targetNode);
                if (!nodeAddedList.contains(n2)) {
                    listAdd(nodeChangedList, n2);
                }
            }
            else {
                e.prevEdgeR = -fid3;
                e.nextEdgeL = fid4;
                if (fid3 > 0) {
                    e3.nextEdgeR = -eid;
                }
                else {
                    e3.nextEdgeL = -eid;
                }
                if (!edgeAddedList.contains(e3)) {
                    listAdd(edgeChangedList, e3);
                }

                if (fid4 > 0) {
                    e4.prevEdgeL = eid;
                }
                else {
                    e4.prevEdgeR = eid;
                }
                if (!edgeAddedList.contains(e4)) {
                    listAdd(edgeChangedList, e4);
                }
            }
            e.originNode = sourceNode;
            e.endNode = targetNode;
            //Do all after setting faces and nodes into new edges.
            e.fillCoords(c);
            if (areEdgesIndexed) {
                //Add the new added edge.
                edgeRTree.addEntry(rangec, e);
            }
            // No ring is closed, so no face is created. Two isolated ends give a new island
            // component, and a single isolated end needs no island list change.
            if (!partOfExisting) {
                //Don't create a new face.
                if (fid1 == 0 && fid3 == 0) {
                    f.extendIslandEdges(eid);
                }
                else if (fid1 != 0 && fid3 != 0) {
                    /*
                     * The new edge joins two rings; drop the island edge
                     * of the first island ring that touches either node.
                     */
                    int ind = 0;
                    // Each island ring is walked once from its island edge. ind stops at the first
                    // ring that reaches either node.
                    skipall:
                    for (; ind < f.islandEdges.length; ind++) {
                        fid5 = f.islandEdges[ind];
                        for (;;) {
                            try {
                                e5 = getEdge(fid5);
                            }
                            catch (TopoEntityNotFoundException ex) {
                                e5 = loadEdge(fid5);
                            }
                            if ( (fid5 > 0 ? e5.endNode : e5.originNode) ==
                                sourceNode ||
                                (fid5 > 0 ? e5.endNode : e5.originNode) ==
                                targetNode) {
                                break skipall;
                            }
                            fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                            if (fid5 == f.islandEdges[ind]) {
                                break;
                            }
                        }
                    }

                    if (!faceAddedList.contains(f)) {
                        listAdd(faceChangedList, f);
                    }

                    // Joining two rings needs no face index or relation table update, so the
                    // method returns here.
                    f.trimIslandEdges(f.islandEdges[ind]);
                    return eid;
                }
            }
            else {
                /*
                 * This face is splitting, update it.
                 */
                if (areFacesIndexed) {
                    // The face is removed under its old MBR before that MBR is rebuilt, and is
                    // added again with the new one below. Removing it later would use the wrong
                    // rectangle.
                    if (f.id != -1) {
                        rangec[0][0] = f.mbr[0].x;
                        rangec[0][1] = f.mbr[1].x;
                        rangec[1][0] = f.mbr[0].y;
                        rangec[1][1] = f.mbr[1].y;
                        faceRTree.removeEntry(rangec, f);
                    }
                }
                double area = 0;

                //Create a new face.
                int fid6 = newFaceID();
                Face f2 = getFace(fid6);
                listAdd(faceAddedList, f2);
                if (!faceAddedList.contains(f)) {
                    listAdd(faceChangedList, f);
                }
                // On the boundary ring the new edge's left side goes to f2 and its right side
                // stays with f.
                if (onBoundary) {
                    f2.boundaryEdge = eid;
                    f.boundaryEdge = -eid;
                }
                else {
                    /*
                     * We know if this is a counter-clockwise face by computing
                     * the sum of the triangles formed by all the node pairs
                     * and the starting point.  If this area is positive,
                     * the face is counterclockwise, and negative if not.
                     */
                    fid5 = fid4;
                    double dist1;
                    //The first point of the ring.
                    Point2DD lastCoord2 = new Point2DD();
                    do {
                        try {
                            e5 = getEdge(fid5);
                        }
                        catch (TopoEntityNotFoundException ex) {
                            e5 = loadEdge(fid5);
                        }

                        if (fid5 == fid4) {
                            lastCoord2.x = e5.coords[0].x;
                            lastCoord2.y = e5.coords[0].y;
                        }

                        dist1 = e5.subtendedArea(lastCoord2);

                        // Walking an edge backwards flips the sign of its area term.
                        area += (fid5 > 0) ? dist1 : -dist1;
                        fid5 = fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR;
                    }
                    while (fid5 != fid4);
                    // The sign of area picks which direction of the new edge starts f2's boundary.
                    // f gets the opposite direction as an island edge below.
                    if (area > 0) {
                        f2.boundaryEdge = eid;
                    }
                    else {
                        f2.boundaryEdge = -eid;
                    }
                }
                Point2DD mbrEdge2[] = new Point2DD[2];
                for (i = 0; i < 2; i++) {
                    // New points are made here because this array becomes f2.mbr below.
                    mbrEdge[i] = new Point2DD();
                    mbrEdge2[i] = new Point2DD();
                }

                Node n;
                Edge e6;
                // nodeInF1 and edgeInF1 end up true for entries inside f2's ring. The WasAdded
                // flags start true and turn false only for entities read by loadNode or loadEdge
                // here. Only those are locked below, and only if they move.
                boolean nodeInF1[] = new boolean[f.islandNodes.length];
                boolean edgeInF1[] = new boolean[f.islandEdges.length];
                boolean nodeWasAdded[] = new boolean[f.islandNodes.length];
                boolean edgeWasAdded[] = new boolean[f.islandEdges.length];
                for (i = 0; i < f.islandNodes.length; i++) {
                    nodeInF1[i] = false;
                    nodeWasAdded[i] = true;
                }
                for (i = 0; i < f.islandEdges.length; i++) {
                    edgeInF1[i] = false;
                    edgeWasAdded[i] = true;
                }

                /*
                 * Walk the boundary of f2: assign it to f2, build its MBR
                 * and run the incremental point in polygon tests for the
                 * island nodes and island edges of f.
                 */
                fid5 = f2.boundaryEdge;
                do {
                    try {

                        e5 = getEdge(fid5);
                    }
                    catch (TopoEntityNotFoundException ex) {
                        // Boundary edges of f2 are changed below, so a missing one is read with
                        // loadEdgeLocked rather than loadEdge.
                        e5 = loadEdgeLocked(fid5);
                    }

                    if (fid5 > 0) {
                        e5.boundedFaceL = fid6;
                    }
                    else {
                        e5.boundedFaceR = fid6;
                    }
                    if (!edgeAddedList.contains(e5)) {
                        listAdd(edgeChangedList, e5);
                    }

                    if (fid5 == f2.boundaryEdge) {
                        e5.computeMBR(mbrEdge);
                    }
                    else {
                        e5.computeMBR(mbrEdge2);
                        CompGeom.augmentMBR(mbrEdge2, mbrEdge);
                    }

                    for (int k = 0; k < f.islandNodes.length; k++) {
                        try {
                            n = getNode(f.islandNodes[k]);
                        }
                        catch (TopoEntityNotFoundException ex) {
                            //Has not been locked.
                            n = loadNode(f.islandNodes[k]);
                            // This node was not held before this test. It is locked below only if
                            // it moves into f2.
                            nodeWasAdded[k] = false;
                        }
                        // Each boundary edge updates the running inside or outside state, so the
                        // result is final only after the whole ring has been walked.
                        nodeInF1[k] = CompGeom.incPointInPolygon(n.coord,
                            e5.coords,
                            nodeInF1[
                            k]);
                    }
                    for (int k = 0; k < f.islandEdges.length; k++) {
                        try {
                            e6 = getEdge(f.islandEdges[k]);
                        }
                        catch (TopoEntityNotFoundException ex) {
                            e6 = loadEdge(f.islandEdges[k]);
                            edgeWasAdded[k] = false;
                        }
                        // An island ring is placed by its first coordinate alone. This holds only
                        // when the ring lies wholly on one side of f2's boundary.
                        edgeInF1[k] = CompGeom.incPointInPolygon(e6.coords[0],
                            e5.coords,
                            edgeInF1[
                            k]);
                    }

                    fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                }
                while (fid5 != f2.boundaryEdge);

                //We have the new MBR.
                f2.mbr = mbrEdge;
                ArrayList<Integer> nodesToF1 = new ArrayList<Integer> (f.islandNodes.length),
                    edgesToF1 = new ArrayList<Integer> (f.islandEdges.length),
                    emptyList = new ArrayList<Integer> (0);

                /*
                 * Lock the nodes and edges moving to f2 that
                 * haven't been locked yet.
                 */
                for (i = 0; i < f.islandNodes.length; i++) {
                    if (nodeInF1[i]) {
                        if (!nodeWasAdded[i]) {
                            lockNode(f.islandNodes[i]);
                        }
                        nodesToF1.add(Integer.valueOf(f.islandNodes[i]));
                        n = getNode(f.islandNodes[i]);
                        n.containFace = fid6;
                        if (!nodeAddedList.contains(n)) {
                            listAdd(nodeChangedList, n);
                        }
                    }
                }
                for (i = 0; i < f.islandEdges.length; i++) {
                    if (edgeInF1[i]) {
                        if (!edgeWasAdded[i]) {
                            lockEdge(f.islandEdges[i]);
                        }
                        fid5 = f.islandEdges[i];
                        edgesToF1.add(Integer.valueOf(fid5));
                        do {
                            try {
                                e5 = getEdge(fid5);
                            }
                            catch (TopoEntityNotFoundException ex) {
                                e5 = loadEdgeLocked(fid5);
                            }
                            // Every edge of a moving island ring takes the new face on the side
                            // this walk follows.
                            if (fid5 > 0) {
                                e5.boundedFaceL = fid6;
                            }
                            else {
                                e5.boundedFaceR = fid6;
                            }
                            if (!edgeAddedList.contains(e5)) {
                                listAdd(edgeChangedList, e5);
                            }
                            fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                        }
                        while (fid5 != f.islandEdges[i]);
                    }
                }

                // The same lists go to f and f2 in swapped positions, which moves the ids from f
                // to f2.
                f.adjustIslandNodes(nodesToF1, emptyList);
                f.adjustIslandEdges(edgesToF1, emptyList);
                f2.adjustIslandNodes(emptyList, nodesToF1);
                f2.adjustIslandEdges(emptyList, edgesToF1);

                // The island edge added to f has the opposite sign to f2.boundaryEdge, so f sees
                // the new ring from its other side.
                if (!onBoundary) {
                    //The new ring is an island of the old face.
                    f.extendIslandEdges(area > 0 ? -eid : eid);
                }
                // The old face has shrunk, so its MBR is rebuilt from its own boundary ring. Face
                // -1 is skipped.
                if (dir1 != -1) {
                    Point2DD mbrEdge1[] = new Point2DD[2];
                    Point2DD mbrEdge3[] = new Point2DD[2];
                    for (i = 0; i < 2; i++) {
                        mbrEdge1[i] = new Point2DD();
                        mbrEdge3[i] = new Point2DD();
                    }
                    fid5 = f.boundaryEdge;
                    do {
                        e5 = getEdge(fid5);
                        if (fid5 == f.boundaryEdge) {
                            e5.computeMBR(mbrEdge1);
                        }
                        else {
                            e5.computeMBR(mbrEdge3);
                            CompGeom.augmentMBR(mbrEdge3, mbrEdge1);
                        }
                        fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                    }
                    while (fid5 != f.boundaryEdge);
                    f.mbr = mbrEdge1;
                }
                if (areFacesIndexed) {
                    // Face -1 is not added back to the face index here.
                    if (f.id != -1) {
                        rangec[0][0] = f.mbr[0].x;
                        rangec[0][1] = f.mbr[1].x;
                        rangec[1][0] = f.mbr[0].y;
                        rangec[1][1] = f.mbr[1].y;
                        faceRTree.addEntry(rangec, f);
                    }
                    // Always add the new face.
                    rangec[0][0] = f2.mbr[0].x;
                    rangec[0][1] = f2.mbr[1].x;
                    rangec[1][0] = f2.mbr[0].y;
                    rangec[1][1] = f2.mbr[1].y;
                    faceRTree.addEntry(rangec, f2);
                }
                if (haveRelationTable) {
                    /*
                     * Record the new face and the face it was split from.
                     */
                    if (pstmt[24] == null) {
                        // The statement is prepared on first use and kept in pstmt[24] for later
                        // calls. Parameter 1 is the new face and parameter 4 the face it was split
                        // from.
                        pstmt[24] =
                            conn.prepareStatement(sqlTransactPrepString);
                    }
                    pstmt[24].setInt(1, f2.id);
                    pstmt[24].setInt(2, 3);
                    pstmt[24].setString(3, "I");
                    pstmt[24].setInt(4, f.id);
                    pstmt[24].executeUpdate();
                }
            }
            return eid;

        }
        catch (TopoEntityNotFoundException ex) {
            // Only these two exceptions lead to rollbackDB. An InvalidTopoOperationException,
            // including every validation failure above, propagates without it.
            this.rollbackDB();
            throw ex;
        }
        catch (SQLException ex) {
            this.rollbackDB();
            throw ex;
        }
    }

    /**
     * See comments for addEdge.
     */
    public int addLoop(int nodeID, Point2DD c[]) throws
        TopoEntityNotFoundException, SQLException,
        InvalidTopoOperationException {
        return this.addLoop(nodeID, c, true);
    }


}
