package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import oracle.spatial.util.RTree;

public class TopoMap 
{
    boolean snapGrid = false;
    double pGrid;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;    
    Point2DD[] editWindow;

    private boolean isEditable = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;  
    private RTree edgeRTree;
    private RTree faceRTree;
    
    private HashMap<Integer, Edge> edgeHashMap;
    private HashMap<Integer, Face> faceHashMap;
    
    /**
     * Orders split points by squared distance from the start of the segment they split. Squaring
     * keeps the order without a square root. The start point is copied.
     */
    static class AlongSegmentComparator implements Comparator<SmartPoint>
    {
        Point2DD p;
        AlongSegmentComparator(Point2DD p) {this.p = new Point2DD(p);}
 
        public int compare(SmartPoint p1, SmartPoint p2)
        {
           double dist1 = (p1.coord.x - p.x)*(p1.coord.x - p.x) +
                          (p1.coord.y - p.y)*(p1.coord.y - p.y);
           double dist2 = (p2.coord.x - p.x)*(p2.coord.x - p.x) +
                          (p2.coord.y - p.y)*(p2.coord.y - p.y);
           if (dist1 > dist2) return 1;
           else if (dist1 == dist2) return 0;
           else return -1;            
        }
    }
    /**
     * A pending split of an existing edge. coord is where the node goes, sp the line point that
     * will carry its id, and vertex the edge vertex or segment number. openSet is true when the
     * point lies inside that segment rather than on the vertex.
     */
    static class EdgeSplit
    {
        Point2DD coord = new Point2DD();
        SmartPoint sp;
        int vertex;
        boolean openSet;
        EdgeSplit() {}
        EdgeSplit(Point2DD c, SmartPoint sp, int vertex, boolean openSet)
        {
            this.coord.x = c.x;
            this.coord.y = c.y;
            this.sp = sp;
            this.vertex = vertex;
            this.openSet = openSet;
        }
    }
    /**
     * One point of the new line in a doubly linked list. aL collects split points to insert after
     * it, nodeList the node ids already matched against it, and nodeID stays 0 until a node is
     * assigned. Points created for splits keep index 0.
     */
    static class SmartPoint
    {
        int index;
        Point2DD coord = new Point2DD();
        SmartPoint next = null;
        SmartPoint prev = null;
        ArrayList<SmartPoint> aL = null;
        ArrayList<Integer> nodeList = null;
        int nodeID;
        SmartPoint() {};
        SmartPoint(Point2DD p)
        {
            this.coord.x = p.x;
            this.coord.y = p.y;
        }
        SmartPoint(int index, Point2DD p)
        {
            this.index = index;
            this.coord.x = p.x;
            this.coord.y = p.y;
        }
        public String toString() {return "SmartPoint(" + coord.x + ", " + coord.y + ")";}       
    }

    /**
     * Adds a line (type 2) or polygon ring (type 3) to the loaded, editable and indexed topology.
     * Nodes are made wherever it meets existing nodes, edges or itself. Returns signed ids of the
     * edges covering it in order; a negative id is an existing edge used in reverse.
     */
    private int[] addLinearGeometry(Point2DD[] coords, int type) throws InvalidTopoOperationException,
                                                                            SQLException,
                                                                            TopoEntityNotFoundException,
                                                                            Exception
    {
        if (!isWindowLoaded && !isWholeTopologyLoaded)
            throw new InvalidTopoOperationException("Attempted to invoke add linear geometry with no data loaded");
        if (!isEditable) 
            throw new InvalidTopoOperationException("Attempted to invoke add linear geometry on read-only data");        
        // Snapping runs before the window test, so the snapped coordinates are the ones checked.
        if (snapGrid) snapToGrid(coords);
        // editWindow[0] is the low corner and editWindow[1] the high one; points on the border
        // pass.
        if (!isWholeTopologyLoaded)
            for (int i=0; i < coords.length; i++)
                if (coords[i].x < editWindow[0].x ||
                    coords[i].x > editWindow[1].x ||
                    coords[i].y < editWindow[0].y ||
                    coords[i].y > editWindow[1].y)
                    throw new InvalidTopoOperationException("Attempted to add linear geometry outside the update window");
        if (type == 2 && coords.length < 2)
            throw new InvalidTopoOperationException("Line geometry passed to addLinearGeometry must have at least 2 vertices");
        if (type == 3 && coords.length < 4)
            throw new InvalidTopoOperationException("Polygon geometry passed to addLinearGeometry must have at least 4 vertices");

        if (!areEdgesIndexed || !areFacesIndexed)
            throw new InvalidTopoOperationException("addLinearGeometry cannot be processed without both edge and face indexes");

        int[] results = null;
        Node n, n2;
        Edge e, e2;
        Point2DD pt = new Point2DD();
        Point2DD[] coords2;
        Face f2;

        int i, j, nNodes = 0, containingFace;
        boolean rollbackNeeded = true, hasAlongSplit = false;
        double[][] mbr = new double[2][2];
        ArrayList searchResults = new ArrayList();
        double tolerance;
        // With snapping the tolerance is one grid step: pGrid 1000 gives 0.001.
        if(snapGrid) tolerance = 1.0/pGrid;
        else tolerance = 1.0e-9;       
        // Moves each input vertex onto the first existing edge vertex found within tolerance, so
        // shared vertices compare exactly equal later. The caller's array is changed in place.
        for (i=0; i < coords.length; i++)
        {
            searchResults.clear();
            mbr[0][0] = coords[i].x - tolerance;
            mbr[0][1] = coords[i].x + tolerance;
            mbr[1][0] = coords[i].y - tolerance;
            mbr[1][1] = coords[i].y + tolerance;
            // Snap the vertex onto the first matching vertex of a nearby edge
            if (edgeRTree.search(mbr, searchResults))
                loop0:
                for (j=0; j < searchResults.size(); j++)
                {
                    e2 = (Edge) searchResults.get(j);
                    for (int k=0; k < e2.coords.length; k++)
                        if (coords[i].equalsWithinBasin(e2.coords[k], tolerance))
                        {
                            coords[i].x = e2.coords[k].x;
                            coords[i].y = e2.coords[k].y;
                            break loop0;
                        }
                }
        }
        
        SmartPoint current = null, first = null, last = null;
        SmartPoint nextSegment, link, splitPoint;
        RTree segmentTree = new RTree(2, 5, 1);
        double[][][] smbrs = new double[coords.length][2][2];
        Object[] sterms = new Object[coords.length];
        for (i=0; i < coords.length; i++)
        {
            current = new SmartPoint(i, coords[i]);
            if (i == 0) first = current;
            else
            {
                current.prev = last;
                last.next = current;
            }
            // Each point is indexed by the box of the segment it starts. The last point has no
            // segment of its own and gets the box of the segment before it, so searches can return
            // lastPoint, and later code checks for it before reading next.
            smbrs[i][0][0] = i == coords.length - 1 ? Math.min(coords[i].x, coords[i-1].x) :
                                                      Math.min(coords[i].x, coords[i+1].x);
            smbrs[i][0][1] = i == coords.length - 1 ? Math.max(coords[i].x, coords[i-1].x) :
                                                      Math.max(coords[i].x, coords[i+1].x);
            smbrs[i][1][0] = i == coords.length - 1 ? Math.min(coords[i].y, coords[i-1].y) :
                                                      Math.min(coords[i].y, coords[i+1].y);
            smbrs[i][1][1] = i == coords.length - 1 ? Math.max(coords[i].y, coords[i-1].y) :
                                                      Math.max(coords[i].y, coords[i+1].y);
            sterms[i] = current;
            last = current;
        }
        current.next = null;
        SmartPoint lastPoint = current;
            
        segmentTree.packTree(smbrs, sterms);         
        
        SmartPoint start = first, s2, s3;
            
        ArrayList faces = new ArrayList(6);
        ArrayList edgesHit = new ArrayList(6);
        ArrayList coordsHit = new ArrayList(6);
        ArrayList segments = new ArrayList(10);

        try
        {
            s2 = first;
            // Stops one segment short of the end. The last segment is still met as s3, since each
            // pair is taken from its lower index. A two-point line skips the loop.
            while (s2.next.next != null)
            {
                // Check for shared node or edge crossing
                mbr[0][0] = Math.min(s2.coord.x, s2.next.coord.x);
                mbr[0][1] = Math.max(s2.coord.x, s2.next.coord.x);
                mbr[1][0] = Math.min(s2.coord.y, s2.next.coord.y);
                mbr[1][1] = Math.max(s2.coord.y, s2.next.coord.y);
                segments.clear();
                segmentTree.search(mbr, segments);
                for (i=0; i < segments.size(); i++)
                {
                    s3 = (SmartPoint) segments.get(i);
                    boolean splitFound = false;
                    // The two neighbouring segments always share an endpoint with s2, so they are
                    // skipped. Comparing indexes tests each pair once.
                    if (s3 != s2.next && s3 != s2.prev && s2.index < s3.index)
                    {
                        if (s2.coord.equals(s3.coord))
                        {
                            splitFound = true;
                            pt.x = s2.coord.x;
                            pt.y = s2.coord.y;
                        }
                        else if (CompGeom.onLine(s3.coord, s2.coord, s2.next.coord))
                        {
                            splitFound = true;
                            pt.x = s3.coord.x;
                            pt.y = s3.coord.y;
                            // pt is reused by every test, so each split point takes its own copy
                            // through the constructor.
                            nextSegment = new SmartPoint(pt);
                            if (s2.aL == null) s2.aL = new ArrayList(3);
                            s2.aL.add(nextSegment);
                            hasAlongSplit = true;                           
                        }
                        else if (s3.next != null)
                        {
                            if (CompGeom.onLine(s2.coord, s3.coord, s3.next.coord))
                            {
                                splitFound = true;
                                pt.x = s2.coord.x;
                                pt.y = s2.coord.y;
                                nextSegment = new SmartPoint(pt);
                                if (s3.aL == null) s3.aL = new ArrayList(3);
                                s3.aL.add(nextSegment);
                                hasAlongSplit = true;                               
                            }
                            else if (CompGeom.lineLineIntersect(s2.coord, s2.next.coord,
                                                                s3.coord, s3.next.coord,
                                                                pt))
                            {
                                splitFound = true;
                                nextSegment = new SmartPoint(pt);
                                if (s2.aL == null) s2.aL = new ArrayList(3);
                                s2.aL.add(nextSegment);
                                nextSegment = new SmartPoint(pt);
                                if (s3.aL == null) s3.aL = new ArrayList(3);
                                s3.aL.add(nextSegment);
                                hasAlongSplit = true;
                            }
                        }
                        if (splitFound)
                        {
                            // For a ring, the only allowed self-touch is the first vertex meeting
                            // the closing vertex; any other split is a self-intersection.
                            // rollbackNeeded is cleared so the catch rethrows without rolling
                            // back.
                            if (type == 3 && (s2 != first || s3 != lastPoint))
                            {
                                rollbackNeeded = false;
                                throw new InvalidTopoOperationException("Polygon geometry self-intersects");
                            }
                            containingFace = getContainingFace(pt);
                            // A containing face of 0 is handled as pt lying on existing topology.
                            // It must match an island node, an end node of an edge, or a vertex or
                            // segment of an edge, where a node is added. Otherwise the call fails
                            // and is rolled back.
                            if (containingFace == 0)
                            {
                                boolean foundIsolatedNode = false;
                                faces.clear();
                                mbr[0][0] = pt.x;
                                mbr[0][1] = pt.x;
                                mbr[1][0] = pt.y;
                                mbr[1][1] = pt.y;
                                faceRTree.search(mbr, faces);
                                // Island nodes of face -1 are checked as well as those of the
                                // faces whose boxes hold pt.
                                faces.add(getFace(-1));
                                for (int k=0; k < faces.size(); k++)
                                {
                                    f2 = (Face) faces.get(k);
                                    for (int l=0; l < f2.islandNodes.length; l++)
                                    {
                                        try {n2 = getNode(f2.islandNodes[l]);}
                                        catch (TopoEntityNotFoundException ex) {continue;}
                                        if (pt.equals(n2.coord))
                                        {
                                            foundIsolatedNode = true;
                                            break;
                                        }   
                                    }
                                    if (foundIsolatedNode) break;
                                }

                                if (!foundIsolatedNode)
                                {
                                    edgesHit.clear();
                                    if (edgeRTree.search(mbr, edgesHit))
                                    {
                                        loop1:
                                        for (int k=0; k < edgesHit.size(); k++)
                                        {
                                            e2 = (Edge) edgesHit.get(k);
                                            if (pt.equals(getNode(e2.originNode).coord) ||
                                                pt.equals(getNode(e2.endNode).coord))
                                            {
                                                foundIsolatedNode = true;
                                                break;
                                            }
                                            for (int l=0; l < e2.coords.length - 1; l++)
                                            {
                                                if (pt.equals(e2.coords[l]))
                                                {
                                                    foundIsolatedNode = true;
                                                    addNode(e2.id, pt, l, false, false);
                                                    break loop1;
                                                }
                                                else if (CompGeom.onLine(pt, e2.coords[l], e2.coords[l+1]))
                                                {
                                                    foundIsolatedNode = true;
                                                    addNode(e2.id, pt, l, true, false);
                                                    break loop1;                                            
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!foundIsolatedNode)
                                    throw new Exception("Cannot locate a point in the topology context");                                
                            }
                            else
                            {
                                // Face -1 is locked before an isolated node is added to it.
                                if (containingFace == -1)  {lockUniverse();}
                                addIsolatedNode(containingFace, pt);
                            }
                        }                    
                    }
                }
                s2 = s2.next;
            }

            if (hasAlongSplit)
                for (s2 = first; s2 != lastPoint; s2 = s2.next)
                    if (s2.aL != null)
                    {
                        // Re-insert moved segments
                        if (s2.coord.x < s2.next.coord.x) {mbr[0][0] = s2.coord.x; mbr[0][1] = s2.next.coord.x;}
                        else {mbr[0][1] = s2.coord.x; mbr[0][0] = s2.next.coord.x;}
                        if (s2.coord.y < s2.next.coord.y) {mbr[1][0] = s2.coord.y; mbr[1][1] = s2.next.coord.y;}
                        else {mbr[1][1] = s2.coord.y; mbr[1][0] = s2.next.coord.y;}
                        // Removal must use the same box the entry was added with, so the box is
                        // computed from s2 and its old next before relinking.
                        segmentTree.removeEntry(mbr, s2);
                        SmartPoint[] nPoints2 = (SmartPoint[]) s2.aL.toArray(new SmartPoint[0]);   
                        Arrays.sort(nPoints2, 0, nPoints2.length, new AlongSegmentComparator(s2.coord));
                        nextSegment = s2.next;
                        link = s2;
                        for (i=0; i < nPoints2.length; i++)
                        {
                            link.next = nPoints2[i];
                            mbr[0][0] = link.coord.x < link.next.coord.x ? link.coord.x : link.next.coord.x;
                            mbr[0][1] = link.coord.x > link.next.coord.x ? link.coord.x : link.next.coord.x;
                            mbr[1][0] = link.coord.y < link.next.coord.y ? link.coord.y : link.next.coord.y;
                            mbr[1][1] = link.coord.y > link.next.coord.y ? link.coord.y : link.next.coord.y;
                            segmentTree.addEntry(mbr, link);
                            link.next.prev = link;
                            link = link.next;
                        }
                        link.next = nextSegment;
                        mbr[0][0] = link.coord.x < link.next.coord.x ? link.coord.x : link.next.coord.x;
                        mbr[0][1] = link.coord.x > link.next.coord.x ? link.coord.x : link.next.coord.x;
                        mbr[1][0] = link.coord.y < link.next.coord.y ? link.coord.y : link.next.coord.y;
                        mbr[1][1] = link.coord.y > link.next.coord.y ? link.coord.y : link.next.coord.y;
                        segmentTree.addEntry(mbr, link);
                        nextSegment.prev = link;
                        s2.aL = null;
                        // Jumping to the last inserted point makes the loop step land on the old
                        // next, so inserted points are not revisited.
                        s2 = link;
                    }

            // scan for edge or face boundary intersection
            edgesHit.clear();
            double[][] mbh = segmentTree.getMBH();
            edgeRTree.search(mbh, edgesHit);
            for (i=0; i < edgesHit.size(); i++)
            {
                e2 = (Edge) edgesHit.get(i);
                for (j=0; j < 2; j++)
                {
                    int nd = j == 0 ? e2.originNode : e2.endNode;
                    n2 = getNode(nd);
                    mbr[0][0] = n2.coord.x;
                    mbr[0][1] = n2.coord.x;
                    mbr[1][0] = n2.coord.y;
                    mbr[1][1] = n2.coord.y;
                    segments.clear();            
                    segmentTree.search(mbr, segments);
                    for (int k=0; k < segments.size(); k++)
                    {
                        nextSegment = (SmartPoint) segments.get(k);
                        if (nextSegment.nodeList == null)
                            nextSegment.nodeList = new ArrayList(3);
                        // nodeList keeps a node that ends several hit edges from being counted
                        // more than once for the same line point.
                        if (!nextSegment.nodeList.contains(nd))
                        {
                            nextSegment.nodeList.add(nd);
                            if (nextSegment.coord.equals(n2.coord))
                            {
                                nNodes++;
                                nextSegment.nodeID = n2.id;                                
                            }
                            else if (nextSegment != lastPoint &&
                                     CompGeom.onLine(n2.coord, nextSegment.coord, nextSegment.next.coord))
                            {
                                hasAlongSplit = true;
                                splitPoint = new SmartPoint(n2.coord);
                                nNodes++;
                                splitPoint.nodeID = n2.id; 
                                if (nextSegment.aL == null) nextSegment.aL = new ArrayList(3);
                                nextSegment.aL.add(splitPoint);
                            }
                        }
                    }
                }

                ArrayList alist = new ArrayList(10);
                for (j=0; j < e2.coords.length - 1; j++)
                {
                    // Find where the new line meets this edge segment
                    if (e2.coords[j].x < e2.coords[j+1].x)
                    {
                        mbr[0][0] = e2.coords[j].x;
                        mbr[0][1] = e2.coords[j+1].x;
                    }
                    else
                    {
                        mbr[0][1] = e2.coords[j].x;
                        mbr[0][0] = e2.coords[j+1].x;
                    }
                    if (e2.coords[j].y < e2.coords[j+1].y)
                    {
                        mbr[1][0] = e2.coords[j].y;
                        mbr[1][1] = e2.coords[j+1].y;
                    }
                    else
                    {
                        mbr[1][1] = e2.coords[j].y;
                        mbr[1][0] = e2.coords[j+1].y;
                    }   
                    mbr[0][0] -= tolerance;
                    mbr[0][1] += tolerance;
                    mbr[1][0] -= tolerance;
                    mbr[1][1] += tolerance;
                    segments.clear();
                    segmentTree.search(mbr, segments);
                    for (int k=0; k < segments.size(); k++)
                    {
                        nextSegment = (SmartPoint) segments.get(k);
                        // Interior edge vertices only; end nodes were handled in the node pass
                        // above. Both branches continue, so the on-segment test below is skipped
                        // for them.
                        if (j > 0)
                        {    
                            if (e2.coords[j].equals(nextSegment.coord))
                            {
                                // Where the line runs along the edge through this shared vertex,
                                // in either direction, no node is made, since line and edge
                                // coincide on both sides.
                                if (nextSegment != first && nextSegment != lastPoint &&
                                    ((CompGeom.areSegmentsParallel(nextSegment.coord, nextSegment.next.coord,
                                                                   e2.coords[j], e2.coords[j+1], true) &&
                                      CompGeom.areSegmentsParallel(nextSegment.coord, nextSegment.prev.coord,
                                                                   e2.coords[j], e2.coords[j-1], true)) ||
                                     (CompGeom.areSegmentsParallel(nextSegment.coord, nextSegment.next.coord, 
                                                                   e2.coords[j], e2.coords[j-1], true) &&
                                      CompGeom.areSegmentsParallel(nextSegment.coord, nextSegment.prev.coord,
                                                                   e2.coords[j], e2.coords[j+1], true))))
                                    continue;
                                nNodes++;
                                alist.add(new EdgeSplit(nextSegment.coord, nextSegment, j, false));
                                continue;
                            }
                            else if (nextSegment != lastPoint &&
                                     CompGeom.onLine(e2.coords[j], nextSegment.coord, nextSegment.next.coord))
                            {
                                splitPoint = new SmartPoint(e2.coords[j]);                            
                                hasAlongSplit = true;    
                                if (nextSegment.aL == null) nextSegment.aL = new ArrayList(3);
                                nextSegment.aL.add(splitPoint);
                                // Likewise no node when the line segment runs along the edge and
                                // the edge is straight at vertex j. The split point is kept so the
                                // line still gets a vertex there.
                                if (CompGeom.areSegmentsParallel(nextSegment.coord, nextSegment.next.coord,
                                                            e2.coords[j-1], e2.coords[j+1], false) &&
                                    CompGeom.areSegmentsParallel(e2.coords[j], e2.coords[j-1],
                                                            e2.coords[j], e2.coords[j+1], false))
                                    continue;
                                nNodes++;
                                alist.add(new EdgeSplit(e2.coords[j], splitPoint, j, false));
                                continue;
                            }
                        }
                        if (CompGeom.onLine(nextSegment.coord, e2.coords[j], e2.coords[j+1]))
                        {
                            // A line vertex lying on edge segment j becomes a node unless the line
                            // passes straight through along the edge. The line's own ends always
                            // do.
                            if (nextSegment == first || nextSegment == lastPoint ||
                                (!CompGeom.areSegmentsParallel(nextSegment.prev.coord, nextSegment.next.coord,
                                                         e2.coords[j], e2.coords[j+1], false) ||
                                 !CompGeom.areSegmentsParallel(nextSegment.prev.coord, nextSegment.coord,
                                                         nextSegment.next.coord, nextSegment.coord, false)))
                            {
                                nNodes++;
                                alist.add(new EdgeSplit(nextSegment.coord, nextSegment, j, true));
                            }
                        }
                       
                        else if (nextSegment != lastPoint &&
                                 CompGeom.lineLineIntersect(nextSegment.coord, nextSegment.next.coord,
                                                         e2.coords[j], e2.coords[j+1], pt))
                        {
                            splitPoint = new SmartPoint(pt);
                            nNodes++;
                            if (nextSegment.aL == null) nextSegment.aL = new ArrayList(3);
                            nextSegment.aL.add(splitPoint);
                            hasAlongSplit = true;
                            // EdgeSplit and SmartPoint both copy pt, which the next intersection
                            // test overwrites.
                            alist.add(new EdgeSplit(pt, splitPoint, j, true));
                        }
                    }

                }
                if (alist.size() > 0)
                {
                    EdgeSplit[] nPoints2b = (EdgeSplit[]) alist.toArray(new EdgeSplit[0]);
                    Arrays.sort(nPoints2b, 0, nPoints2b.length, new AlongEdgeComparator(e2));
                    EdgeSplit es;
                    int shift = 0;
                    for (int l = 0; l < nPoints2b.length; l++)
                    {
                        es = nPoints2b[l];
                        // The new node's id goes on the line point, so the edge-building walk ends
                        // a run there.
                        es.sp.nodeID = addNode(e2.id, es.coord, es.vertex-shift, es.openSet, false);
                        e2 = getEdge(e2.nextEdgeL);
                        // Vertex numbers are rebased because each addNode goes on to the piece
                        // reached through nextEdgeL. Splits at segments 3 and 7 of the original
                        // edge become vertex 3 on e2, then 7 - 3 = 4 on the next piece. This holds
                        // only if the sort above orders the splits from the start of the edge.
                        shift = es.vertex;
                    }
                }
            }

            // Pick up isolated nodes of nearby faces that lie on the new line
            faces.clear();
            faceRTree.search(mbh, faces);
            // Face -1 is added only when it is in faceHashMap.
            if (faceHashMap.containsKey(-1)) faces.add(getFace(-1));
            for (int l=0; l < faces.size(); l++)
            {
                Face fc = (Face) faces.get(l);
                for (i=0; i < fc.islandNodes.length; i++)
                {
                    try {n = getNode(fc.islandNodes[i]);}
                    catch (TopoEntityNotFoundException ex) {continue;}

                        mbr[0][0] = n.coord.x;
                        mbr[0][1] = n.coord.x;
                        mbr[1][0] = n.coord.y;
                        mbr[1][1] = n.coord.y;
                        segments.clear();            
                        segmentTree.search(mbr, segments);
                        for (int k=0; k < segments.size(); k++)
                        {
                            nextSegment = (SmartPoint) segments.get(k);
                            if (n.coord.equals(nextSegment.coord))
                            {
                                nNodes++;
                                nextSegment.nodeID = n.id;
                            }
                            else if (nextSegment != lastPoint &&
                                     CompGeom.onLine(n.coord, nextSegment.coord, nextSegment.next.coord))
                            {
                                hasAlongSplit = true;
                                splitPoint = new SmartPoint(n.coord);
                                nNodes++;
                                splitPoint.nodeID = n.id; 
                                if (nextSegment.aL == null) nextSegment.aL = new ArrayList(3);
                                nextSegment.aL.add(splitPoint);
                            }
                        }                    
                }
            }
            // Same relinking as above but without tree updates; the segment tree is not searched
            // after this point.
            if (hasAlongSplit)
                for (s2 = first; s2 != lastPoint; s2 = s2.next)
                    if (s2.aL != null)
                    {
                        SmartPoint[] nPoints2 = (SmartPoint[]) s2.aL.toArray(new SmartPoint[0]);   
                        Arrays.sort(nPoints2, 0, nPoints2.length, new AlongSegmentComparator(s2.coord));
                        nextSegment = s2.next;
                        link = s2;
                        for (i=0; i < nPoints2.length; i++)
                        {
                            link.next = nPoints2[i];
                            link.next.prev = link;  
                            link = link.next;
                        }
                        link.next = nextSegment;
                        nextSegment.prev = link;
                        s2 = link;
                        s2.aL = null;
                    }

            // Both ends of the line must be nodes so every run below starts and ends at one;
            // nodeID 0 means no node yet.
            if (first.nodeID == 0)
            {
                first.nodeID = addIsolatedNode(first.coord);
                nNodes++;

            }
            if (lastPoint.nodeID == 0)
            {
                lastPoint.nodeID = addIsolatedNode(lastPoint.coord);
                nNodes++;
            }
            
            // Build one edge per run between nodes, reusing an existing edge that starts the same way
            results = new int[nNodes - 1];
            s2 = start = first;
            int nodeId, nodeId2 = first.nodeID;
            for (int l=0; start.next != null; l++)
            {
                coordsHit.clear();
                nodeId = nodeId2;
                s2 = start;
                do
                {
                    coordsHit.add(s2.coord);
                    s2 = s2.next;
                }
                while (s2.nodeID == 0);
                coordsHit.add(s2.coord);
                start = s2;
                nodeId2 = s2.nodeID;
                int[] na = getNodeStar(nodeId);
                int[] nb = getNodeStar(nodeId2);
                boolean edgesAreAdjacent = false;
                coords2 = (Point2DD[]) coordsHit.toArray(new Point2DD[0]);
                loop3:
                for (i=0; i < na.length; i++)
                    for (j=0; j < nb.length; j++)
                        if (nb[j] == -(na[i]))
                        {
                            e2 = getEdge(na[i]);
                            // && binds tighter than ||, so each sign is paired with the end of the
                            // edge that touches nodeId.
                            if (na[i] > 0 && CompGeom.areSegmentsParallel(e2.coords[0], e2.coords[1],
                                                                          coords2[0], coords2[1], true) ||
                                na[i] < 0 && CompGeom.areSegmentsParallel(e2.coords[e2.coords.length - 1], e2.coords[e2.coords.length - 2],
                                                                          coords2[0], coords2[1], true))
                            {
                                edgesAreAdjacent = true;
                                break loop3;
                            }
                        }
                if (!edgesAreAdjacent)
                {
                    int newEdgeID = addEdge(nodeId, nodeId2, coords2, false);
                    results[l] = newEdgeID;
                }
                else
                    results[l] = na[i];
            }
            // A ring starts and ends at the same node, so that node is removed. Whichever of the
            // first or last edge id is then missing from edgeHashMap is dropped; only the last id
            // is checked. If removal throws, the node and all ids are kept.
            if (type == 3)
            {
                try
                {
                    e = getEdge(results[0]);
                    removeNode(results[0] > 0 ? e.originNode : e.endNode);
                    int[] results2 = new int[results.length-1];
                    if (!edgeHashMap.containsKey(Math.abs(results[results.length - 1])))
                    {
                        for (i=0; i < results.length - 1; i++)
                            results2[i] = results[i];
                    }
                    else
                    {
                        for (i=1; i < results.length; i++)
                            results2[i-1] = results[i];
                    }
                    results = results2;
                } 
                catch (InvalidTopoOperationException ex) {}
            }
            return results;
        }
        catch (Exception ex)
        {
            // Any failure after editing has started undoes the database changes before the
            // exception goes on to the caller.
            if (rollbackNeeded) rollbackDB();
            throw ex;
        }
    }

}
