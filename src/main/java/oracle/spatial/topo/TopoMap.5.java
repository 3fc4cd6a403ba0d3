package oracle.spatial.topo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/** A TopoMap is the in-memory management class for a topology. */

public class TopoMap
{
  // changed and added entities
  private HashSet<Edge> edgeChangedList;
  private HashSet<Edge> edgeAddedList;
  private HashSet<Node> nodeChangedList;
  private HashSet<Node> nodeAddedList;
  private HashSet<Face> faceChangedList;
  private HashSet<Face> faceAddedList;

  private boolean isEditable=false;

  // bounds of the window that may be edited
  Point2DD[] editWindow;
  private boolean isWholeTopologyLoaded = false, isWindowLoaded = false;
  private boolean areEdgesIndexed = false, areFacesIndexed = false;

  private RTree edgeRTree, faceRTree;

  /** Move a node from its current position to a new position, replacing
      the geometry of the edges in its node star.  Neither the node nor
      any of these edges may be moved onto an iso node of an adjoining
      face or across another edge.
      If the move takes iso nodes or iso edges into another face, their
      ids are added to movedIsoNodes and movedIsoEdges, which must then
      be non-null, and the move is only carried out if forceUpdate is true.
      @param i the id of the node to be moved.
      @param newCoords the new coordinates of the edges in the node star
        of node i, in node star order; the moved end of each of them is
        the new position of the node.
      @throws InvalidTopoOperationException if the new geometry is not
        valid for the topology, e.g. if it overlaps an existing edge or
        iso node, self-intersects or intersects another of newCoords. */
  public void moveNode(int i, final Point2DD[][] newCoords,
                       ArrayList<Integer> movedIsoNodes,
                       ArrayList<Integer> movedIsoEdges,
                       boolean forceUpdate)
    throws InvalidTopoOperationException,
           TopoEntityNotFoundException, Exception, SQLException
  {
    try
    {
    if (!isWindowLoaded && !isWholeTopologyLoaded)
      throw new InvalidTopoOperationException(
         "Attempted move node operation when there is no data loaded");
    if (!isEditable)
      throw new InvalidTopoOperationException(
         "Attempted move node operation on read-only data");

    int[] nodeStar = getNodeStar(i);
    if (nodeStar.length == 0)
      throw new InvalidTopoOperationException(
         "Cannot move an isolated node with this method; use moveIsolatedNode()");
    if (newCoords.length != nodeStar.length)
      throw new InvalidTopoOperationException(
        "Coordinate array and node star have a different length");
    Edge e;  Face f=null;  Node n, n_other;
    Point2DD mbr[];
    double all21[][];
    ////////////////////////////////////////////////////////////////////////
    // First, check everything that can be checked before the topology
    // is changed.

    try { n=getNode(i); } catch(TopoEntityNotFoundException ex)
    { throw new InvalidTopoOperationException(
        "moveNode called with a node ID that does not exist"); }

    // The node's position is taken from the first edge of the star: a positive id means the node
    // is that edge's origin (first point), a negative id means it is the end node (last point).
    Point2DD newPos = new Point2DD(nodeStar[0] > 0 ?
                                   newCoords[0][0]:
                                   newCoords[0][newCoords[0].length-1]);
    if (newPos.equals(n.coord))
      throw new InvalidTopoOperationException("Moved node has not moved");
    // ef can list the same face more than once, so each loop over it skips repeats by comparing
    // with the earlier entries.
    int[] ef = getNodeFaceStar(i);
    boolean newPosIsOk = false, overlap=false;
    for (int i1=0; i1 < ef.length; i1++)
    {
      boolean already=false;
      for (int i0=0; i0 < i1; i0++)
        if (ef[i0] == ef[i1]) { already = true;  break; }
      if (!already)
      {
        f = getFace(ef[i1]);
        // The new position must lie in at least one face that already touches the node; one hit is
        // enough.
        if (!newPosIsOk && pointInFace(newPos, f, false))
          newPosIsOk = true;
        // find out whether any of the edges passes through an iso NODE
        // on the adjoining Face f
        for (int i2=0; i2 < f.islandNodes.length; i2++)
        {
          try { n_other = getNode(f.islandNodes[i2]); }
          catch(TopoEntityNotFoundException ex) { continue; }
          // n_other is now isolated on f
          for (int i3=0; i3 < newCoords.length; i3++)
          {
            for (int i4=0; i4 < newCoords[i3].length -1; i4++)
            {
              if (n_other.coord.equals(newCoords[i3][i4]) ||
                  CompGeom.onLine(n_other.coord, newCoords[i3][i4],
                                  newCoords[i3][i4+1]))
              {
                overlap = true;
                break;
              }
            } // comparing n_other to successive geometry points
            if (overlap) break;
            // The inner loop stops one short of the end, so the last point of each string is
            // checked here on its own.
            if (n_other.coord.equals(
                   newCoords[i3][newCoords[i3].length-1]))
            {
              overlap = true;
              break;
            }
          } // for i3
          if (overlap)
            throw new InvalidTopoOperationException(
              "Moved node or adjoining edges would overlap iso node ID "+
              n_other.id);
        } // for i2
      } // not already
    }
    if (!newPosIsOk)
      throw new InvalidTopoOperationException(
        "Node is not moved to a position inside one of the"+
        " original adjoining faces");


    for (int i0=0; i0 < nodeStar.length; i0++)
    {
      e = getEdge(nodeStar[i0]);
      // A loop edge starts and ends at this node, so it needs at least 4 points to form a closed
      // ring; any other edge needs 2.
      if (newCoords[i0].length < (e.originNode == e.endNode?4:2))
        throw new InvalidTopoOperationException(
           "At least one of the changed edges"
           + " in the argument array has insufficient coordinates");

      // is this moved end at the same point that the edge ends are pinned to?
      if (! (nodeStar[i0] > 0 ?
                newCoords[i0][0] :
                   newCoords[i0][newCoords[i0].length-1]).equals(newPos))
        throw new InvalidTopoOperationException(
           "Coordinate mismatch at moved end of edges");
      if (e.originNode != e.endNode)
      {
        // Only the moved end may change; the end at the other node must keep its exact old
        // coordinate.
        if ( (nodeStar[i0] > 0 &&
              !e.coords[e.coords.length-1].equals(
                 newCoords[i0][newCoords[i0].length-1])) ||
            ( nodeStar[i0] < 0 &&
              !e.coords[0].equals(newCoords[i0][0])))
         throw new InvalidTopoOperationException(
            "An edge does not maintain the position of the opposite end node");
      }
      else if (!newCoords[i0][newCoords[i0].length-1].equals(
             newCoords[i0][0]))
        throw new InvalidTopoOperationException(
          "Attempted move node with attached loop while opening loop");

      // With only a window loaded, every old and new point must lie inside editWindow, bounds
      // included; editWindow[0] is the low corner and editWindow[1] the high corner.
      if (!isWholeTopologyLoaded)
      {
        for (int i1=0; i1 < e.coords.length; i1++)
          if (e.coords[i1].x < editWindow[0].x || e.coords[i1].x >
              editWindow[1].x || e.coords[i1].y < editWindow[0].y ||
               e.coords[i1].y > editWindow[1].y)
            throw new InvalidTopoOperationException(
              "Attempted move node operation with old edges"+
              " outside the update window");
        for (int i1=0; i1 < newCoords[i0].length; i1++)
          if (newCoords[i0][i1].x < editWindow[0].x || newCoords[i0][i1].x >
              editWindow[1].x || newCoords[i0][i1].y < editWindow[0].y ||
               newCoords[i0][i1].y > editWindow[1].y)
             throw new InvalidTopoOperationException(
               "Attempted move node operation with new edges"+
               " outside the update window");
      } // Test the edges
    }

    mbr = new Point2DD[] { new Point2DD(), new Point2DD() };
    all21 = new double[2][2];
    ArrayList possibles = new ArrayList(6); // candidate edges from the R-tree

    // Test the input points

    for (int i0=0; i0 < nodeStar.length; i0++)
    {
      e = getEdge(nodeStar[i0]);
      if (CompGeom.lineStringSelfIntersects(newCoords[i0],
                                            e.originNode == e.endNode))
        throw new InvalidTopoOperationException("Coordinate string"
                                                + " self-intersects");

      for (int i1=i0+1; i1 < nodeStar.length; i1++)
      {
        // A loop edge appears twice in the star as +id and -id; its two entries are the same
        // string, so that pair is not tested.
        if (nodeStar[i0] == -nodeStar[i1]) continue;
        if (CompGeom.lineStringsIntersect(newCoords[i0], newCoords[i1], true))
          throw new InvalidTopoOperationException(
                    "Coordinate strings intersect each other");
      }

      if (areEdgesIndexed)
      {
        // Now see if the edge i0 coordinate string can intersect any
        // remaining edges in the topology.
        CompGeom.computeMBR(newCoords[i0], mbr);
        // all21 holds the box as row 0 = x min/max and row 1 = y min/max, the layout passed to the
        // R-tree.
        all21[0][0] = mbr[0].x;
        all21[0][1] = mbr[1].x;
        all21[1][0] = mbr[0].y;
        all21[1][1] = mbr[1].y;
        edgeRTree.search(all21, possibles);
        // don't test any edges in this starburst
        for (int i1=0; i1 < nodeStar.length; i1++)
        {
          // Edges of the star are being replaced, so their old geometry must not count as a
          // collision with their new geometry.
          int ix =
          possibles.indexOf(getEdge(nodeStar[i1]));
          if (ix >= 0) possibles.remove(ix);
        }
        for (int im=0; im < possibles.size(); im++)
        {
          if (((Edge)possibles.get(im)).intersects(newCoords[i0], true))
          {
            throw new InvalidTopoOperationException
                      ("An edge coordinate string has an intersection"
                           + " with another edge");
          }
        } // for matches
      } // found edge mbrs
    } // for all edges in star


    // Check that the clockwise ordering of the node star given by the
    // input geometry matches the ordering of the topology.
    Point2DD[] sector = new Point2DD[3];
    for (int i0=0; i0 < 3; i0++) sector[i0] = new Point2DD();
    // With one or two edges every cyclic order is the same, so there is nothing to check.
    if (nodeStar.length > 2) // otherwise not needed
    {
      sector[1].x = newPos.x; sector[1].y = newPos.y;
      for (int i1=0; i1 < nodeStar.length; i1++)
      {
        // i3 and i5 are the cyclic neighbours of i1; e.g. with 3 edges and i1 = 0, i3 = 2 and i5 =
        // 1.
        int i3 = i1 -1 < 0 ? nodeStar.length -1 :
                  i1-1;
        int i5 = (i1+1)%nodeStar.length;
        if (nodeStar[i3] > 0)
        {
          // The vertex next to the node is the second point when the node is the origin, and the
          // second-to-last when it is the end.
          sector[0].x = newCoords[i3][1].x;
          sector[0].y = newCoords[i3][1].y;
        }
        else
        {
          sector[0].x = newCoords[i3][newCoords[i3].length-2].x;
          sector[0].y = newCoords[i3][newCoords[i3].length-2].y;
        }
        if (nodeStar[i5] > 0)
        {
          sector[2].x = newCoords[i5][1].x;
          sector[2].y = newCoords[i5][1].y;
        }
        else
        {
          sector[2].x = newCoords[i5][newCoords[i5].length-2].x;
          sector[2].y = newCoords[i5][newCoords[i5].length-2].y;
        }

        if (!CompGeom.inSector(nodeStar[i1] > 0 ?
                                    newCoords[i1][1]:
                                    newCoords[i1][newCoords[i1].length-2],
                              sector))
          throw new InvalidTopoOperationException(
                    "Logical ordering of node star at moved node "+i+
                    " does not match input geometric ordering");
      }
    } // check input geom order.

    // Check that the new edges do not reorder the node stars at their
    // opposite end nodes.
    for (int i0=0; i0 < nodeStar.length; i0++)
    {
      e = getEdge(nodeStar[i0]);
      n_other = getNode(nodeStar[i0] > 0 ? e.endNode : e.originNode);

      // If the edges before and after this one at the opposite node are the same edge, there is no
      // order there to break, so the test is skipped.
      if ((nodeStar[i0] > 0 && e.nextEdgeL != -e.prevEdgeR) ||
          (nodeStar[i0] < 0 && e.nextEdgeR != -e.prevEdgeL))
      {
        sector[1].x = n_other.coord.x;
        sector[1].y = n_other.coord.y;
        int prev = nodeStar[i0] > 0 ? -e.prevEdgeR : -e.prevEdgeL;
        int next = nodeStar[i0] > 0 ? e.nextEdgeL  : e.nextEdgeR;
        Edge e_prev = getEdge(prev);
        Edge e_next = getEdge(next);
        if (prev > 0)
        {
          sector[0].x = e_prev.coords[1].x;
          sector[0].y = e_prev.coords[1].y;
        }
        else
        {
          sector[0].x = e_prev.coords[e_prev.coords.length-2].x;
          sector[0].y = e_prev.coords[e_prev.coords.length-2].y;
        }

        if (next > 0)
        {
          sector[2].x = e_next.coords[1].x;
          sector[2].y = e_next.coords[1].y;
        }
        else
        {
          sector[2].x = e_next.coords[e_next.coords.length-2].x;
          sector[2].y = e_next.coords[e_next.coords.length-2].y;
        }

        // Here the sign is reversed: a negative id means the opposite node is the origin, so the
        // vertex beside it is the second point.
        if (!CompGeom.inSector(nodeStar[i0] < 0 ?
                                  newCoords[i0][1] :
                                  newCoords[i0][newCoords[i0].length-2],
                              sector))
          throw new InvalidTopoOperationException(
                    "Move node attempts to reorder node star at node "+
                    n_other.id);
      }
    } // tests for preserving parity of node star switches

    // Test for disallowed mirror images in the face-face map
    // of a two-edge node star.
    if (nodeStar.length == 2 && ef[0] !=
        ef[1])
    {
      // Walk the face ring that starts at nodeStar[0], summing signed subtended areas twice: p1
      // with the old geometry and p2 with the two star edges replaced by newCoords.
      double p1=0.0, p2=0.0, subEdgeArea, mirrorArea;
      int ptr=nodeStar[0];
      try{
      do
      {
        e = getEdge(ptr);
        subEdgeArea = e.subtendedArea();
        if (Math.abs(ptr) == Math.abs(nodeStar[0]))
        {
          // nodeStar[0], etc. correspond to newCoords[0], etc.
          mirrorArea = CompGeom.subtendedArea(newCoords[0]);
        }
        else if (Math.abs(ptr) == Math.abs(nodeStar[1]))
        {
          mirrorArea = CompGeom.subtendedArea(newCoords[1]);
        }
        else mirrorArea = subEdgeArea;
        // A negative id means the edge is traversed backwards, so its area contribution changes
        // sign.
        if (ptr < 0)
        {
           subEdgeArea  = -subEdgeArea;
           mirrorArea   = -mirrorArea;
        }
        p1 += subEdgeArea;
        p2 += mirrorArea;
        ptr = ptr > 0 ? e.nextEdgeL : e.nextEdgeR;
      } while(ptr != nodeStar[0]);
      // Opposite signs mean the ring's orientation flips; a zero total is not rejected. A missing
      // entity along the ring skips this test.
      if (p1*p2 < 0)
        throw new InvalidTopoOperationException(
                  "Move node produces a disallowed mirror image");
      }
      catch(TopoEntityNotFoundException ex) { }
    }

    ////////////////////////////////////////////////////////////////////////
    // If there is more than one distinct face around the node, find the
    // iso nodes and iso edges whose parity with respect to the edges of
    // the node star changes, i.e. which end up in another face.
    ////////////////////////////////////////////////////////////////////////
    boolean needUniverse=false, switched=false;
    int distinctFaces=0;
    for (int i0=0; i0 < ef.length; i0++)
    {
      // Face -1 is the universe; moving iso entities into or out of it requires locking it below.
      if (ef[i0] == -1)
        needUniverse = true;
      boolean already=false;
      for (int i1=0; i1 < i0; i1++)
        if (ef[i1] == ef[i0]) { already = true;  break; }
      if (!already)
        distinctFaces++;
    }
    if (distinctFaces > 1)
    {
      for (int i0=0; i0 < ef.length; i0++)
      {
        boolean already=false;
        for (int i1=0; i1 < i0; i1++)
          if (ef[i1] == ef[i0]) { already = true;  break; }
        if (already) continue;

        f = getFace(ef[i0]);
        // iso nodes of this face
        for (int i1=0; i1 < f.islandNodes.length; i1++)
        {
          try { n_other = getNode(f.islandNodes[i1]); }
          catch(TopoEntityNotFoundException ex) { continue; }
          int oldCount=0, newCount=0;
          for (int i2=0; i2 < nodeStar.length; i2++)
          {
            boolean dup=false;
            for (int i3=0; i3 < i2; i3++)
              if (Math.abs(nodeStar[i3]) == Math.abs(nodeStar[i2]))
              { dup = true;  break; }
            if (dup) continue;
            e = getEdge(nodeStar[i2]);
            // Only edges with different faces on each side, one of them being this face, are
            // counted; an odd change in how many rings contain the point, e.g. 1 before and 0
            // after, means it changed face.
            if (e.boundedFaceL != e.boundedFaceR &&
                (e.boundedFaceL == ef[i0] || e.boundedFaceR == ef[i0]))
            {
              if (CompGeom.incPointInPolygon(n_other.coord, e.coords, false))
                oldCount++;
              if (CompGeom.incPointInPolygon(n_other.coord, newCoords[i2],
                                             false))
                newCount++;
            }
          }
          // an odd change in the count means the iso node changes face
          if (Math.abs(oldCount - newCount) % 2 != 0)
          {
            try
            {
              // switched is set first so that a null list turns into an
              // InvalidTopoOperationException instead of a NullPointerException.
              switched = true;
              movedIsoNodes.add(f.islandNodes[i1]);
            }
            catch(NullPointerException ex)
            {
              throw new InvalidTopoOperationException(
                    "iso node will move and movedIsoNodes passed null");
            }
          }
        } // iso nodes

        // iso edges of this face
        for (int i1=0; i1 < f.islandEdges.length; i1++)
        {
          Edge isoEdge;
          try { isoEdge = getEdge(f.islandEdges[i1]); }
          catch(TopoEntityNotFoundException ex) { continue; }

          // skip iso edges whose boundary shares an edge with the node star
          boolean inStar=false;
          // Follow the iso edge's ring via nextEdgeL/nextEdgeR until it returns to the starting
          // id.
          int rover=f.islandEdges[i1];
          do
          {
            Edge e1 = getEdge(rover);
            for (int i2=0; i2 < nodeStar.length; i2++)
              if (Math.abs(rover) == Math.abs(nodeStar[i2]))
              { inStar = true;  break; }
            if (inStar) break;
            rover = rover > 0 ? e1.nextEdgeL : e1.nextEdgeR;
          } while (rover != f.islandEdges[i1]);
          if (inStar) continue;

          int oldCount=0, newCount=0;
          for (int i2=0; i2 < nodeStar.length; i2++)
          {
            boolean dup=false;
            for (int i3=0; i3 < i2; i3++)
              if (Math.abs(nodeStar[i3]) == Math.abs(nodeStar[i2]))
              { dup = true;  break; }
            if (dup) continue;
            e = getEdge(nodeStar[i2]);
            if (e.boundedFaceL != e.boundedFaceR &&
                (e.boundedFaceL == ef[i0] || e.boundedFaceR == ef[i0]))
            {
              // An iso edge is located by its first coordinate.
              if (CompGeom.incPointInPolygon(isoEdge.coords[0], e.coords,
                                             false))
                oldCount++;
              if (CompGeom.incPointInPolygon(isoEdge.coords[0],
                                             newCoords[i2], false))
                newCount++;
            }
          }
          // an odd change in the count means the iso edge changes face
          if (Math.abs(oldCount - newCount) % 2 != 0)
          {
            try
            {
              switched = true;
              movedIsoEdges.add(f.islandEdges[i1]);
            }
            catch(NullPointerException ex)
            {
              throw new InvalidTopoOperationException(
                    "iso edge will move and movedIsoEdges passed null");
            }
          }
        } // iso edges
      }
    }
    //////////////////////////////////////////////////////////////////////
    // Everything is prepared.  Update in-memory image of topology
    //////////////////////////////////////////////////////////////////////

    if (switched && !forceUpdate) return;
    if (switched && needUniverse)
    {
      lockUniverse();
      listAdd(faceChangedList,getFace(-1));
    }

    n.coord = newPos;
    // Entities already in an added list are not also recorded as changed.
    if (!nodeAddedList.contains(n))
      listAdd(nodeChangedList, n);

    // Replace the coordinates of the edges in the node star
    for (int i0=0; i0 < nodeStar.length; i0++)
    {
      // did this edge already appear?
      boolean already=false;
      for (int i1=0; i1 < i0; i1++)
      {
        if (Math.abs(nodeStar[i0]) == Math.abs(nodeStar[i1]))
        {
          already = true;
          break;
        }
      }
      if (already) continue;
      e = getEdge(nodeStar[i0]);

      // The R-tree entry is removed under the old box, so this must happen before e.coords is
      // replaced.
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        all21[0][0] = mbr[0].x;
        all21[0][1] = mbr[1].x;
        all21[1][0] = mbr[0].y;
        all21[1][1] = mbr[1].y;
        edgeRTree.removeEntry(all21, e);
      }
      // Each point is copied into a new Point2DD rather than sharing the caller's array.
      e.coords = new Point2DD[newCoords[i0].length];
      for (int i1=0; i1 < newCoords[i0].length; i1++)
        e.coords[i1] = new Point2DD(newCoords[i0][i1]);
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        all21[0][0] = mbr[0].x;
        all21[0][1] = mbr[1].x;
        all21[1][0] = mbr[0].y;
        all21[1][1] = mbr[1].y;
        edgeRTree.addEntry(all21, e);
      }

      if (!edgeAddedList.contains(e))
        listAdd(edgeChangedList, e);
    } // for edge
    for (int i0=0; i0 < ef.length; i0++)
    {
      // did this face already appear?
      boolean already=false;
      for (int i1=0; i1 < i0; i1++)
      {
        if (ef[i0] == ef[i1])
        {
          already = true;
          break;
        }
      }
      if (!already)
      {
        // The universe has no boundary or MBR to rebuild.
        if (ef[i0] == -1) continue;

        f = getFace(ef[i0]);
        // have to change the MBR's
        if (areFacesIndexed)
        {
          // The old face box is removed before it is recomputed below.
          all21[0][0] = f.mbr[0].x;
          all21[0][1] = f.mbr[1].x;
          all21[1][0] = f.mbr[0].y;
          all21[1][1] = f.mbr[1].y;
          faceRTree.removeEntry(all21, f);
        }
        // The face MBR is rebuilt from scratch: seeded with the first point of the boundary edge,
        // then grown by each edge around the boundary ring.
        int rover = f.boundaryEdge;
        Edge e1 = getEdge(rover);
        f.mbr = new Point2DD[]
                     { new Point2DD(e1.coords[0]),
                       new Point2DD(e1.coords[0]) };
        do
        {
          e1 = getEdge(rover);
          e1.computeMBR(mbr);
          CompGeom.augmentMBR(mbr, f.mbr);
          rover = rover > 0 ? e1.nextEdgeL : e1.nextEdgeR;
        } while (rover != f.boundaryEdge);
        if (areFacesIndexed)
        {
          all21[0][0] = f.mbr[0].x;
          all21[0][1] = f.mbr[1].x;
          all21[1][0] = f.mbr[0].y;
          all21[1][1] = f.mbr[1].y;
          faceRTree.addEntry(all21, f);
        }
      }

      if (!faceAddedList.contains(f))
        listAdd(faceChangedList, f);
    } // for ef
    if (!switched) return;

    // Move the switched iso nodes to their new containing face
    // (possibly the universe)
    for (int i0=0; i0 < movedIsoNodes.size(); i0++)
    {
      // Despite its name, leftFace holds the iso node id here.
      Integer il = (Integer)movedIsoNodes.get(i0);
      int leftFace;
      n = getNode(leftFace=il.intValue());
      f = getFace(n.containFace);
      // The node is removed from its old face before being added to the new one.
      f.trimIslandNodes(leftFace);
      // moves either to universe (-1) or some entry in ef[]
      boolean moved=false;
      for (int i1=0; i1 < ef.length; i1++)
      {
        boolean already=false;
        for (int i2=0; i2 < i1; i2++)
          if (ef[i2] == ef[i1]) { already = true;  break; }
        if (already) continue;
        if (ef[i1] == -1) continue;

        f = getFace(ef[i1]);
        if (pointInFace(n.coord, f,true))
        {
          moved=true;
          break;
        }
      }
      // A node found in no bounded face of ef goes to the universe, -1.
      if (moved) // thought to be inside nodeFaceStar
      {
        n.containFace = f.id;
        f.extendIslandNodes(leftFace); // batched
      }
      else
      {
        n.containFace = -1;
        f=getFace(-1);
        f.extendIslandNodes(leftFace); // batched
      }
      if (!nodeAddedList.contains(n))
        listAdd(nodeChangedList, n);
    }

    // Change left/right faces of the switched iso edges
    for (int i0=0; i0 < movedIsoEdges.size(); i0++)
    {
      // leftFace holds the signed iso edge id here.
      Integer il = (Integer)movedIsoEdges.get(i0);
      int leftFace = il.intValue();
      e = getEdge(leftFace);
      f = getFace(leftFace > 0 ? e.boundedFaceL :
                                 e.boundedFaceR);
      f.trimIslandEdges(leftFace);
      // find its new possession
      // moves either to universe (-1) or some entry in ef[]
      boolean moved=false;
      for (int i1=0; i1 < ef.length; i1++)
      {
        // has this element appeared before?
        boolean already=false;
        for (int i2=0; i2 < i1; i2++)
          if (ef[i2] == ef[i1]) { already = true;  break; }
        if (already) continue;
        if (ef[i1] == -1) continue;
        f = getFace(ef[i1]);
        if (pointInFace(e.coords[0], f, true))
        {
          moved = true;
          break;
        }
      }
      if (moved) // thought to be inside nodeFaceStar
      {
        f.extendIslandEdges(leftFace); // batched
      }
      else
      {
        f=getFace(-1);
        f.extendIslandEdges(leftFace);
      }

      // now mark all leftface/rightface in e's BE
      // as the one just found, and enter in changelist
      int rover0=leftFace;
      // Every directed edge in the iso edge's ring gets the new face on the side given by its
      // sign.
      do
      {
        e = getEdge(rover0);
        if (rover0 > 0)
          e.boundedFaceL = f.id;
        else e.boundedFaceR = f.id;
        if (!edgeAddedList.contains(e))
          listAdd(edgeChangedList, e);
        rover0 = rover0 > 0 ? e.nextEdgeL : e.nextEdgeR;
      } while (rover0 != leftFace);
    }

    }//try block
    catch(InvalidTopoOperationException ex)
    {
       // All explicit validation failures are thrown before the in-memory image changes, so they
       // propagate without rollbackDB.
       throw ex;
    }
    catch(Exception ex)
    {
        // Any other failure, including one during the update phase, calls rollbackDB before
        // rethrowing.
        rollbackDB();
        throw ex;
    }
  }//moveNode
}
