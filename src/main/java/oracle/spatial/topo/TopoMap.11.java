package oracle.spatial.topo;

import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

public class TopoMap
{
    private int srid;
    private HashMap<Integer, Node> nodeHashMap;
    private HashMap<Integer, Face> faceHashMap;
    private HashSet<Face> faceChangedList,    /* list of faces changed in transaction         */
                          faceAddedList;      /* list of faces added in transaction           */

    private boolean isEditable = false;

    Point2DD[] editWindow;
    private boolean isWholeTopologyLoaded = false,
                    isWindowLoaded = false,
                    areEdgesIndexed = false,
                    areFacesIndexed = false;

    private RTree edgeRTree, faceRTree;


    boolean snapGrid = false;


    public int[] addPolygonGeometry  (JGeometry geom) throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception
    {
        Point2DD[] dds;
        int i,j,k, info[];
        double ords[];
        int[] pIds;
        ArrayList<Integer> addedFaces;
        ArrayList<Integer> ringFaces;

        if (geom.getType() != JGeometry.GTYPE_POLYGON &&
                geom.getType() != JGeometry.GTYPE_MULTIPOLYGON)
            throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is not a polygon or multi-polygon");

        if (geom.getSRID() != srid)
            throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry whose SRID does not match the topology");

        info = geom.getElemInfo();
        ords = geom.getOrdinatesArray();
        // Each ring takes three element info entries, so the ring count is a third of the array
        // length.
        int totalRings = info.length/3;

        /* Element types 5, 1005 and 2005 contain circular arcs */
        for (i=0; i<totalRings; i++)
        {
            if (info[3*i+1] == 5 ||
                    info[3*i+1] == 1005 ||
                    info[3*i+1] == 2005)
                throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that contains circular arcs");
        }


        /* All input data has been verified, now start the operation */
        try {
            int ringStart, ringEnd;

            /*
             * Rings are added in reversed order. Interior rings (element type 2003)
             * are added reversed, and the faces they produce are removed from the result.
             */
            addedFaces = new ArrayList<Integer>(40);
            ringFaces = new ArrayList<Integer>(20);

            for (i=totalRings-1; i>=0; i--)
            {
                ringStart = info[3*i]-1;
                // ringStart and ringEnd are 0-based indexes of the first and last x ordinate of
                // the ring. The element info offsets are 1-based, so the next ring's offset minus
                // 3 gives the previous ring's last x. For example, a 5-vertex ring at offset 1
                // followed by one at offset 11 gives ringStart 0, ringEnd 8 and 5 points.
                ringEnd = (i==totalRings-1) ? ords.length-2 : info[3*(i+1)]-3;
                dds = new Point2DD[(ringEnd-ringStart)/2+1];

                if (info[3*i+1] == 2003)
                {
                    // Interior rings are read backwards so the vertex order is flipped. The
                    // Point2DD overload rejects clockwise input.
                    for (j=ringEnd, k=0; j>=ringStart; j-=2, k++)
                        dds[k] = new Point2DD(ords[j], ords[j+1]);

                    pIds = addPolygonGeometry(dds);
                    for (j=0; j<pIds.length; j++)
                        ringFaces.add(pIds[j]);
                }
                else
                {
                    for (j=ringStart, k=0; j<=ringEnd; j+=2, k++)
                        dds[k] = new Point2DD(ords[j], ords[j+1]);

                    pIds = addPolygonGeometry(dds);
                    for (j=0; j<pIds.length; j++)
                        addedFaces.add(pIds[j]);
                }
            }  /* end for: ith ring */


            // Each face produced by an interior ring is removed from the result one occurrence at
            // a time. A face reported by both an outer and an inner ring therefore drops out once.
            for (i=0; i<ringFaces.size(); i++)
            {
                j = addedFaces.indexOf(ringFaces.get(i));
                addedFaces.remove(j);
            }

            pIds = new int[addedFaces.size()];
            for (i=0; i<pIds.length; i++)
                pIds[i] = addedFaces.get(i);

            return pIds;

        } catch (Exception exitException)
        {
            /* Abort operation */
            rollbackDB();
            // Any failure rolls back the database before the original exception is rethrown to the
            // caller.
            throw exitException;
        }
    }  /* end addPolygonGeometry */






    public int[] addPolygonGeometry  (Point2DD[] dds) throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception
    {
        // The ring must be closed, with the first and last point equal.
        if (!dds[0].equals(dds[dds.length-1]))
            throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");
        if (CompGeom.isClockwise(dds))
            throw new InvalidTopoOperationException("Input polygon is clockwise");


        try {
            int i, j, newEdges[], containingFaces[];
            ArrayList<Integer> faceIds, containedFaceIds;
            newEdges = addLinearGeometry(dds, JGeometry.GTYPE_POLYGON);

            Edge aEdge;
            faceIds = new ArrayList<Integer>(20);
            containedFaceIds = new ArrayList<Integer>(20);

            /* For each new edge, include its Face Ids (if any), avoiding repetitions */
            for (i=0; i<newEdges.length; i++)
            {
                aEdge = getEdge(newEdges[i]);
                /*
                 * For an edge in the forward direction the left face is taken as result
                 * and the right face as contained; for a reversed edge it is the other way round.
                 */
                j = (newEdges[i]>0) ? aEdge.boundedFaceL : aEdge.boundedFaceR;
                // List membership keeps each face id once in the result.
                if (!faceIds.contains(j))
                    faceIds.add(j);

                j = (newEdges[i]>0) ? aEdge.boundedFaceR : aEdge.boundedFaceL;
                if (!containedFaceIds.contains(j))
                    containedFaceIds.add(j);
            }  /* end each new edge */


            /* Search faces whose MBR intersects the MBR of the added polygon */
            double[][] mbr = new double[2][2];
            // polygonBBox[0] and [1] supply the low and high corner. mbr is laid out as
            // [axis][low, high], with row 0 for x and row 1 for y, as the R-tree search expects.
            Point2DD[] polygonBBox = new Point2DD[] {new Point2DD(), new Point2DD()};
            Point2DD midEdgePoint = new Point2DD();
            Face aFace;
            ArrayList<Face> unindexedFaces = new ArrayList<Face>(40);
            Edge startEdge;

            CompGeom.computeMBR(dds, polygonBBox);
            mbr[0][0] = polygonBBox[0].x;
            mbr[0][1] = polygonBBox[1].x;
            mbr[1][0] = polygonBBox[0].y;
            mbr[1][1] = polygonBBox[1].y;


            // The R-tree gives candidates by MBR only. Each is confirmed below with a
            // point-in-polygon test.
            faceRTree.search(mbr, unindexedFaces);

            for (i=0; i<unindexedFaces.size(); i++)
            {
                aFace = unindexedFaces.get(i);
                // Faces already found as left or right faces of the new edges are not tested
                // again.
                if (faceIds.contains(aFace.id))
                    continue;
                if (containedFaceIds.contains(aFace.id))
                    continue;

                /* Check if the middle of the first segment of the face's boundary edge lies inside the added polygon */
                startEdge = getEdge(aFace.boundaryEdge);
                // The midpoint of the first segment of the face's boundary edge stands in for the
                // whole face when testing containment.
                midEdgePoint.x = (startEdge.coords[0].x + startEdge.coords[1].x)/2;
                midEdgePoint.y = (startEdge.coords[0].y + startEdge.coords[1].y)/2;

                if (!CompGeom.incPointInPolygon(midEdgePoint, dds, false))
                    continue;

                faceIds.add(aFace.id);
            }  /* end for each unindexed face */

            containingFaces = new int[faceIds.size()];

            for (i=0; i<faceIds.size(); i++)
                containingFaces[i] = faceIds.get(i);

            return containingFaces;

        } catch (Exception exitException)
        {
            /* Abort operation */
            rollbackDB();
            throw exitException;
        }

    }  /* end addPolygonGeometry */










    public boolean fixFaceMBRs() throws TopoEntityNotFoundException, InvalidTopoOperationException
    {
        Iterator<Face> faceIterator;
        boolean update = false;
        Point2DD mbrOne[], mbrTwo[];
        mbrOne = new Point2DD[2];
        mbrTwo = new Point2DD[2];
        Face aFace;
        Edge aEdge;
        int j;

        for (int i=0; i<2; i++)
        {
            mbrOne[i] = new Point2DD();
            mbrTwo[i] = new Point2DD();
        }

        faceIterator = getFaceIterator();

        while (faceIterator.hasNext())
        {
            aFace = faceIterator.next();
            /* Skip the universal face */
            if (aFace.id == -1)
                continue;

            j = aFace.boundaryEdge;
            do
            {
                aEdge = getEdge(j);
                // The first edge seeds the box and every later edge enlarges it.
                if (j == aFace.boundaryEdge)
                    aEdge.computeMBR(mbrTwo);
                else
                {
                    aEdge.computeMBR(mbrOne);
                    CompGeom.augmentMBR(mbrOne, mbrTwo);
                }
                // A positive id means the edge is walked forward and its left links are followed.
                // A negative id follows the right links. The walk ends on returning to the face's
                // boundary edge.
                j = (j>0) ? aEdge.nextEdgeL : aEdge.nextEdgeR;
            } while (j != aFace.boundaryEdge);

            if (!mbrTwo[0].equals(aFace.mbr[0]) || !mbrTwo[1].equals(aFace.mbr[1]))
            {
                // Faces corrected before this throw keep their new MBR.
                if (!isEditable)
                    throw new InvalidTopoOperationException("Attempted to correct a face MBR when data is loaded read-only");

                update = true;
                aFace.mbr[0].x = mbrTwo[0].x;
                aFace.mbr[0].y = mbrTwo[0].y;
                aFace.mbr[1].x = mbrTwo[1].x;
                aFace.mbr[1].y = mbrTwo[1].y;

                // Faces added in this transaction are left out of the change list, so they are not
                // recorded twice.
                if (!faceAddedList.contains(aFace))
                    listAdd (faceChangedList, aFace);
            }
        }  /* end for each loaded face */

        return update;
    }








    public boolean removeObsoleteNodes() throws TopoEntityNotFoundException, SQLException
    {
        Iterator<Node> nodeIterator;
        boolean update = false;
        int j;

        nodeIterator = getNodeIterator();
        // The nodes are copied out before any removal, so removeNode can change nodeHashMap
        // without disturbing the walk. getNodeIterator must yield at least nodeHashMap.size()
        // nodes.
        Node nodeArray[] = new Node[nodeHashMap.size()];
        for (j=0; j<nodeArray.length; j++)
            nodeArray[j] = nodeIterator.next();

        for (j=0; j<nodeArray.length; j++)
            if (nodeArray[j].containFace == 0)
            {
                try {
                    // If a node refuses removal it is skipped. Any other exception ends the loop,
                    // and nodes removed before it stay removed.
                    removeNode(nodeArray[j].id);
                    update = true;
                } catch (InvalidTopoOperationException notification)
                {
                    /* Node cannot be removed, skip it */
                    continue;
                }
            }

        return update;
    }


    /**
     * This is a wrapping function for addPointGeometry
     * @param g a JGeometry point
     * @return id of the added or existing node at the point, or zero if no node was found or added
     * @throws InvalidTopoOperationException wrong parameters (not a point, no topology loaded, read-only data, point outside update window, no indexes)
     * @throws SQLException DB access problems when using diskOperation
     * @throws TopoEntityNotFoundException any problem regarding access to topology entities in memory
     * @throws Exception
     */
    public int addPointGeometry (JGeometry g) throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception
    {
        Point2D aPoint;

        if (g.getType() != JGeometry.GTYPE_POINT)
            throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");

        aPoint = g.getJavaPoint();

        return addPointGeometry (new Point2DD(aPoint.getX(), aPoint.getY()));
    }  /* end addPointGeometry */






    /**
     * If the added point falls within a topology face, an isolated node is added.
     * Otherwise, if the point coincides with an existing node that node's id is returned,
     * and if it falls on an edge a node is added onto that edge.
     * @param point (x,y) location of the added point
     * @return  id of the added isolated node, or the id of an existing or added node if the point
     *          fell on an existing node or edge, or zero if no such node was found
     * @throws InvalidTopoOperationException wrong parameters (no topology loaded, read-only data, point outside update window, no indexes)
     * @throws SQLException  DB access problems when using diskOperation
     * @throws TopoEntityNotFoundException any problem regarding access to topology entities in memory
     * @throws Exception
     */
    public int addPointGeometry (Point2DD point) throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception
    {

        int i,j, faceContainingPoint;
        ArrayList<Edge> edges;      /* edges counted on last query to Edge RTree */
        ArrayList<Face> faces;

        if (!isWindowLoaded && !isWholeTopologyLoaded)
            throw new InvalidTopoOperationException("Attempted to invoke add point geometry with no data loaded");
        if (!isEditable)
            throw new InvalidTopoOperationException("Attempted to invoke add point geometry on read-only data");
        // The window check only applies to a partial load, and its bounds are inclusive.
        if (!isWholeTopologyLoaded)
            if (point.x<editWindow[0].x || point.x>editWindow[1].x || point.y<editWindow[0].y || point.y>editWindow[1].y)
                throw new InvalidTopoOperationException("Attempted to add point geometry outside the update window");


        try {
            /* 1) Check if one of the loaded faces contains the point */
            faceContainingPoint = getContainingFace (point);

            // Snapping is only applied when the raw point fell inside a face. The containing face
            // is then looked up again, because the snapped point may land on a node or edge.
            // snapToGrid changes the caller's point object.
            if (faceContainingPoint != 0)
            {
                /* Snap point to grid */
                if (snapGrid)
                    snapToGrid (point);

                faceContainingPoint = getContainingFace (point);
                if (faceContainingPoint != 0)
                {
                    /* point falls inside face that does not touch it */
                    faceContainingPoint = addIsolatedNode (faceContainingPoint, point);
                    return faceContainingPoint;
                }
            }


            /* 2) Search node or edge that touches the point */
            boolean faceIndexAvailable = areEdgesIndexed && areFacesIndexed;

            // The indexes are only required past the isolated-node path, so that path works
            // without them.
            if (!faceIndexAvailable)
                throw new InvalidTopoOperationException("Attempted to add a point geometry without edge and face indexes");

            Edge aEdge;
            Face aFace;
            double[][] bbox = new double[2][2];


            // The search box has zero size, so only edges and faces whose MBR covers the point are
            // returned.
            bbox[0][0] = point.x;
            bbox[0][1] = point.x;
            bbox[1][0] = point.y;
            bbox[1][1] = point.y;

            edges = new ArrayList<Edge>(5);
            faces = new ArrayList<Face>(5);


            edgeRTree.search(bbox, edges);
            // Node matches take priority over vertex and segment matches, and the first matching
            // edge wins.
            for (i=0; i<edges.size(); i++)
            {
                aEdge = edges.get(i);
                /* Check if point coincides with a node  */
                if (point.equals(getNode(aEdge.originNode).coord))
                    return aEdge.originNode;
                if (point.equals(getNode(aEdge.endNode).coord))
                    return aEdge.endNode;

                /* Check if point coincides with a vertex or touches a segment of the edge */
                for (j=0; j<aEdge.coords.length-1; j++)
                {
                    // The fourth argument is false when the point hits an existing vertex j and
                    // true when it lies inside segment j.
                    if (point.equals(aEdge.coords[j]))
                        return addNode (aEdge.id, point, j, false, false);
                    if (CompGeom.onLine(point, aEdge.coords[j], aEdge.coords[j+1]))
                        return addNode (aEdge.id, point, j, true, false);
                }
            }


            /* 3) Search faces around the point, including the universal face (if loaded) */
            faces.clear();
            faceRTree.search(bbox, faces);

            // The universal face is added by hand when it is loaded, so its island nodes are also
            // compared.
            if (faceHashMap.containsKey(-1))
                faces.add(getFace(-1));

            /* Check if point coincides with island nodes */
            Node aNode;
            boolean nodeInWindow;
            for (i=0; i<faces.size(); i++)
            {
                aFace = faces.get(i);
                for (j=0; j<aFace.islandNodes.length; j++)
                {
                    aNode = null;
                    nodeInWindow = true;
                    try {
                        aNode = getNode(aFace.islandNodes[j]);
                    } catch (TopoEntityNotFoundException notFound)
                    {
                        // Island nodes that are not loaded (for example outside the window) are
                        // skipped rather than failing the call.
                        nodeInWindow = false;
                    }

                    if (!nodeInWindow)
                        continue;

                    if (point.equals(aNode.coord))
                        return aNode.id;
                }
            }

            // Zero means the point was in no face and matched no node or edge.
            return 0;

        } catch (Exception exitException)
        {
            /* Abort operation */
            rollbackDB();
            throw exitException;
        }
    }  /* end addPointGeometry */








    public void changeEdgeCoords(int edgeId, Point2DD[] newCoordinates) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
    {
        // Empty lists are passed for the two id list arguments.
        changeEdgeCoords(edgeId, newCoordinates, new ArrayList<Integer>(), new ArrayList<Integer>(), true);
    }

}
