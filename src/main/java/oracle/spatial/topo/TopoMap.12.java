package oracle.spatial.topo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Java biased representation of a topology in a relational DBMS.
 */
public class TopoMap
{
  // Edges that have been added to this map.
  private HashSet<Edge>              edgeAddedList;

  // Edges that have been changed in this map.
  private HashSet<Edge>              edgeChangedList;
  private HashSet<Node>              nodeAddedList;

  // Nodes that have been changed in this map.
  private HashSet<Node>              nodeChangedList;
  private HashSet<Face>              faceAddedList;

  // Faces that have been changed in this map.
  private HashSet<Face>              faceChangedList;
  private boolean                    isEditable             = false;

  private RTree                      edgeRTree;
  private RTree                      faceRTree;
  /**
   * Edit window as a min corner followed by a max corner, used to bound edits when only a window
   * is loaded.
   */
  Point2DD[]                         editWindow;
  private boolean                    isWholeTopologyLoaded  = false;
  private boolean                    isWindowLoaded         = false;
  private boolean                    areEdgesIndexed        = false;
  private boolean                    areFacesIndexed        = false;

  /*
   * ---------------------------------------------------------------------- *
   * changeEdgeCoords
   * @param edgeId the edge ID
   * @param coords array of new coordinates
   * @param movedIsoNodes(output) list of iso nodes that will move
   * @param movedIsoEdges(output) list of iso edges that will move
   * @param returnEarly if false, return without changing the edge when
   *                    iso nodes or edges would move
   * @throws InvalidTopoOperationException
   * @throws TopoEntityNotFoundException
   * @throws SQLException
   * Change the coordinate string of single edge. The IDs of iso nodes
   * and edges that move to the other side of the edge as a result of the
   * change are appended to movedIsoNodes and movedIsoEdges. This allows
   * interested callers to quickly generate warning messages, as they
   * will already have to iterate across these lists.
   * ---------------------------------------------------------------------- *
   */
  public void changeEdgeCoords( int edgeId, Point2DD[] coords, 
                                ArrayList<Integer> movedIsoNodes, 
                                ArrayList<Integer> movedIsoEdges, 
                                boolean returnEarly )
    throws InvalidTopoOperationException, TopoEntityNotFoundException, 
           SQLException
  {
    Edge     edge;
    Node     node;
    Face     faceL, faceR;
    Face     adjFace;
    Edge     adjEdge;
    int      i, j;

    int      nextEdge, prevEdge;

    try {
      if ( !isWindowLoaded && !isWholeTopologyLoaded )
        throw new InvalidTopoOperationException( "Attempted change edge " +
                                                 "operation when there is " +
                                                 "no data loaded" );

      if ( !isEditable )
        throw new InvalidTopoOperationException( "Attempted change edge " +
                                                 "operation on read-only " +
                                                 "data" );

      try {
        // A missing edge is reported as an invalid operation, so it bypasses the rollback below.
        edge = getEdge( edgeId );
      } catch ( TopoEntityNotFoundException tenfEx ) {
        throw new InvalidTopoOperationException( "changeEdgeCoords called " +
                                                 "with an edge ID that does " +
                                                 "not exist in cache" );
      }
      // Endpoints are compared exactly as doubles; any difference at all counts as moving them.
      if ( coords[ 0 ].x != edge.coords[ 0 ].x ||
           coords[0].y != edge.coords[0].y ||
           coords[coords.length-1].x != 
                                      edge.coords[edge.coords.length-1].x ||
           coords[coords.length-1].y != 
                                      edge.coords[edge.coords.length-1].y )
        throw new InvalidTopoOperationException( "Changed-edge coordinates " +
                                                 "cannot move endpoints" );

      if ( !isWholeTopologyLoaded ) {
        for ( i = 0; i < coords.length; i++ ) {
          // Coordinates are only bounded by the window when part of the topology is loaded.
          // editWindow[0] is the min corner and editWindow[1] the max; points on the border are
          // allowed.
          if ( coords[ i ].x < editWindow[ 0 ].x || 
               coords[ i ].x > editWindow[ 1 ].x ||
               coords[i].y < editWindow[0].y || 
               coords[i].y > editWindow[1].y )
            throw new InvalidTopoOperationException( "Attempted change edge" +
                                                     " operation outside " +
                                                     "the update window" );
        }
      }

      // The flag tells the test the edge is a closed loop, whose first and last points coincide.
      if ( CompGeom.lineStringSelfIntersects( coords, 
                                              ( edge.originNode == 
                                                edge.endNode ) ) )
        throw new InvalidTopoOperationException( "changed edge coordinate " +
                                                 "string self-intersects" );

      // Create the MBR of the new coordinates and, if the edges are
      // indexed, find the edges whose MBRs overlap it. Make sure that the
      // new coords of this edge don't intersect any of those edges.
      Point2DD[] mbr = new Point2DD[ 2 ];
      mbr[ 0 ] = new Point2DD();
      mbr[ 1 ] = new Point2DD();
      CompGeom.computeMBR( coords, mbr );

      ArrayList edges = new ArrayList( 6 );
      // rtBox layout is [axis][min,max]: row 0 holds the x range and row 1 the y range.
      double[][] rtBox = new double[2][2];
      if ( areEdgesIndexed ) {
        rtBox[0][0] = mbr[0].x;
        rtBox[0][1] = mbr[1].x;
        rtBox[1][0] = mbr[0].y;
        rtBox[1][1] = mbr[1].y;
        // The edge's own old box is still in the tree, so it can come back from the search; it is
        // excluded below.
        if ( edgeRTree.search( rtBox, edges ) ) {
          for ( i = 0; i < edges.size(); i++ ) {
            adjEdge = ( Edge )edges.get( i );
            if ( adjEdge != edge && adjEdge.intersects( coords, true ) )
              throw new InvalidTopoOperationException( "changed edge " +
                                                       "coordinate string " +
                                                       "has an intersection " +
                                                       "with another edge " +
                                                       adjEdge.getId() );
          }
        }
      }

      // Use the edge connections to the preceding and succeeding edges at
      // both endpoints to make sure there are no windings about the nodes,
      // which would constitute a reordering of the edge ends in the node
      // lists.
      Point2DD[] sector = { new Point2DD(), new Point2DD(), new Point2DD() };
      for ( i = 0; i < 2; i++ ) {
        node = getNode( (i == 0) ? edge.originNode : edge.endNode );
        // When the edges before and after this end of the edge are the same edge, there is no
        // sector to stay inside, so the winding check is skipped.
        if ( ( i == 0 && edge.nextEdgeR == -edge.prevEdgeL ) ||
             ( i != 0 && edge.nextEdgeL == -edge.prevEdgeR ) )
          continue;

        sector[ 1 ].x = node.coord.x;
        sector[ 1 ].y = node.coord.y;
        // Signed edge IDs are used here. A positive edge starts at the node, so coords[1] is the
        // vertex next to the node. A negative edge ends there, so length-2 is used.
        prevEdge = ( i != 0 ) ? -edge.prevEdgeR : -edge.prevEdgeL;
        nextEdge = ( i != 0 ) ?  edge.nextEdgeL :  edge.nextEdgeR;

        Edge prev = getEdge( prevEdge );
        Edge next = getEdge( nextEdge );
        if ( prevEdge > 0 ) {
          sector[ 0 ].x = prev.coords[ 1 ].x;
          sector[ 0 ].y = prev.coords[ 1 ].y;
        } else {
          sector[ 0 ].x = prev.coords[ prev.coords.length - 2 ].x;
          sector[ 0 ].y = prev.coords[ prev.coords.length - 2 ].y;
        }
        if ( nextEdge > 0 ) {
          sector[ 2 ].x = next.coords[ 1 ].x;
          sector[ 2 ].y = next.coords[ 1 ].y;
        } else {
          sector[ 2 ].x = next.coords[ next.coords.length - 2 ].x;
          sector[ 2 ].y = next.coords[ next.coords.length - 2 ].y;
        }

        // The new first (or last) segment must stay between the neighbouring edges. Otherwise the
        // edge's place in the node's edge order would change.
        if ( !CompGeom.inSector( (i == 0) ? coords[1] :
                                            coords[coords.length-2], sector ) )
          throw new InvalidTopoOperationException( "Changing edge " +
                                                   "coordinates attempts " +
                                                   "to reorder node star " +
                                                   "at node " + node.id );
      }

      // Make sure that the rotational sense of any loop formed does not
      // change.
      if ( ( edge.originNode == edge.endNode ) &&
           ( edge.subtendedArea()*CompGeom.subtendedArea( coords ) < 0. ) )
        throw new InvalidTopoOperationException( "Changing a loop's " +
                                                 "coordinates reverses the " +
                                                 "sense of the loop" );

      // If the edge separates two faces and both of its end nodes have a
      // star count of 2, make sure that the area subtended by the ring does
      // not change sign, which would be a mirror image.
      if ( ( edge.boundedFaceL != edge.boundedFaceR ) &&
           ( getNodeStarCount( edge.originNode ) == 2 ) &&
           ( getNodeStarCount( edge.endNode ) == 2 ) ) {
        // Old and new ring areas are summed around the same face ring, so they differ only in this
        // edge's term. For example, old 10 and new -3 give a negative product, meaning the ring
        // has flipped into its mirror image. A zero area on either side passes the test.
        double area = edge.subtendedArea();
        double newArea = CompGeom.subtendedArea( coords );
        // When the left face is the universe (-1), the walk follows the right-hand ring instead,
        // entering it through -nextEdgeR. The walk stops only on reaching edgeId again.
        nextEdge = ( edge.boundedFaceL == -1 ) ?
                                -edge.nextEdgeR : edge.nextEdgeL;

        do {
          adjEdge = getEdge( nextEdge );
          double subtended = adjEdge.subtendedArea();
          if ( nextEdge < 0 ) {
            area    -= subtended;
            newArea -= subtended;
          } else {
            area    += subtended;
            newArea += subtended;
          }
          // A positive ID means the ring uses the edge in its own direction, so its left successor
          // is followed; a negative ID uses the right successor.
          nextEdge = ( nextEdge > 0 ) ? adjEdge.nextEdgeL : adjEdge.nextEdgeR;
        } while ( nextEdge != edgeId );

        if ( area * newArea < 0. )
          throw new InvalidTopoOperationException( "Change edge coordinates " +
                                                   "produces a disallowed " +
                                                   "mirror image" );
      }

      // check for iso nodes that are enclosed by the new edge that are not enclosed
      // by the old edge, and edges that are enclosed by the change edge which were not
      // enclosed by the original edge

      ArrayList isoNodesL = new ArrayList();
      ArrayList isoEdgesL = new ArrayList();
      ArrayList isoNodesR = new ArrayList();
      ArrayList isoEdgesR = new ArrayList();

      faceL = getFace( edge.boundedFaceL );
      faceR = getFace( edge.boundedFaceR );

      // if the new shape overlaps or touches any island nodes of the left bounded
      // face, this is an error

      for ( i = 0; i < faceL.islandNodes.length; i++ ) {
        try {
          node = getNode( faceL.islandNodes[ i ] );
        } catch ( TopoEntityNotFoundException e ) {
          continue;
        }
        for ( j = 0; j < coords.length - 1; j++ ) {
          if ( node.coord.equals( coords[ j ] ) || 
               CompGeom.onLine( node.coord, coords[ j ], coords[ j + 1 ] ) )
            throw new InvalidTopoOperationException( "Changed edge " +
                                                     "coordinates would " +
                                                     "pass through isolated " +
                                                     "node ID " + node.id );
        }
      }

      // find which island nodes and edges change faces before they are
      // reassigned

      if ( edge.boundedFaceL != edge.boundedFaceR ) {
        // find island nodes that have moved from L to R
        boolean lastIn = false;
        for ( i = 0; i < faceL.islandNodes.length; i++ ) {
          try {
            node = getNode( faceL.islandNodes[ i ] );
          } catch ( TopoEntityNotFoundException e ) {
            continue;
          }

          // The result for the new coordinates is fed into the test against the old coordinates. A
          // node is listed as moving only when that second call returns true.
          lastIn = CompGeom.incPointInPolygon( node.coord, coords, lastIn );
          if ( CompGeom.incPointInPolygon( node.coord, edge.coords, lastIn ) )
            isoNodesL.add( faceL.islandNodes[ i ] );
          // Reset so one node's result never carries into the next.
          lastIn = false;
        }

        // find island edges that have moved from L to R
        lastIn = false;
        for ( i = 0; i < faceL.islandEdges.length; i++ ) {
          // The edge being changed is skipped. Island edge IDs are signed, so absolute values are
          // compared.
          if ( Math.abs( edgeId ) == Math.abs( faceL.islandEdges[ i ] ) )
            continue;
          try {
            Point2DD iso =
                      getEdge( faceL.islandEdges[i] ).coords[0];
            // An island edge sharing an endpoint with this edge has its test point on the ring
            // itself, so it cannot be classified and is skipped.
            if ( iso.equals( coords[ 0 ] ) || iso.equals( coords[ coords.length - 1 ] ) )
              continue;
            lastIn = CompGeom.incPointInPolygon( iso, coords, lastIn );
            if ( CompGeom.incPointInPolygon( iso, edge.coords, lastIn ) )
              isoEdgesL.add( faceL.islandEdges[ i ] );
          } catch ( TopoEntityNotFoundException e ) {
            continue;
          }
          lastIn = false;
        }

        // find island nodes that have moved from R to L
        lastIn = false;
        for ( i = 0; i < faceR.islandNodes.length; i++ ) {
          try {
            node = getNode( faceR.islandNodes[ i ] );
          } catch ( TopoEntityNotFoundException e ) {
            continue;
          }

          for ( j = 0; j < coords.length - 1; j++ ) {
            if ( node.coord.equals( coords[ j ] ) || CompGeom.onLine( node.coord, coords[ j ], coords[ j + 1 ] ) )
              throw new InvalidTopoOperationException( "Changed edge " +
                                                       "coordinates would " +
                                                       "pass through " +
                                                       "isolated node ID " +
                                                       node.id );
          }

          lastIn = CompGeom.incPointInPolygon( node.coord, coords, lastIn );
          if ( CompGeom.incPointInPolygon( node.coord, edge.coords, lastIn ) )
            isoNodesR.add( faceR.islandNodes[ i ] );
          lastIn = false;
        }

        // find island edges that have moved from R to L
        lastIn = false;
        for ( i = 0; i < faceR.islandEdges.length; i++ ) {
          if ( Math.abs( edgeId ) == Math.abs( faceR.islandEdges[ i ] ) )
            continue;
          try {
            Point2DD iso = getEdge( faceR.islandEdges[ i ] ).coords[ 0 ];
            if ( iso.equals( coords[ 0 ] ) || iso.equals( coords[ coords.length - 1 ] ) )
              continue;
            lastIn = CompGeom.incPointInPolygon( iso, coords, lastIn );
            if ( CompGeom.incPointInPolygon( iso, edge.coords, lastIn ) )
              isoEdgesR.add( faceR.islandEdges[ i ] );
          } catch ( TopoEntityNotFoundException e ) {
            continue;
          }
          lastIn = false;
        }

        try {
          if ( !isoNodesL.isEmpty() || !isoNodesR.isEmpty() ) {
            movedIsoNodes.addAll( isoNodesL );
            movedIsoNodes.addAll( isoNodesR );
          }
        } catch ( NullPointerException npe ) {
          throw new InvalidTopoOperationException( "iso node will move and " +
                                                   "movedIsoNodes passed " +
                                                   "null" );
        }

        try {
          if ( !isoEdgesL.isEmpty() || !isoEdgesR.isEmpty() ) {
            movedIsoEdges.addAll( isoEdgesL );
            movedIsoEdges.addAll( isoEdgesR );
          }
        } catch ( NullPointerException e ) {
          throw new InvalidTopoOperationException( "iso edge will move and " +
                                                   "movedIsoEdges passed " +
                                                   "null" );
        }

        // the caller may not want to allow iso nodes to cross over edges
        if ( !returnEarly && ( !movedIsoNodes.isEmpty() || !movedIsoEdges.isEmpty() ) )
          return;

        // If the changed edge bounds the universe face, lock the whole
        // universe when iso entities will be impacted by the change.
        if ( ( ( faceL.id == -1 ) || ( faceR.id == -1 ) ) &&
             ( !isoNodesL.isEmpty() || !isoNodesR.isEmpty() ||
               !isoEdgesL.isEmpty() || !isoEdgesR.isEmpty() ) ) {
          // Moving island entities into or out of the universe face requires the universe lock.
          // The universe face is recorded as changed at most once.
          lockUniverse();
          if ( !faceChangedList.contains( getFace( -1 ) ) )
            listAdd( faceChangedList, getFace( -1 ) );
        }
      }

      // erase from the index the edge MBR
      if ( areEdgesIndexed ) {
        // The old box must be removed before fillCoords. removeEntry locates the entry by the box
        // it was stored under.
        edge.computeMBR( mbr );
        rtBox[ 0 ][ 0 ] = mbr[ 0 ].x;
        rtBox[ 0 ][ 1 ] = mbr[ 1 ].x;
        rtBox[ 1 ][ 0 ] = mbr[ 0 ].y;
        rtBox[ 1 ][ 1 ] = mbr[ 1 ].y;
        edgeRTree.removeEntry( rtBox, edge );
      }

      // store the new edge coordinates
      edge.fillCoords( coords );

      // recompute the edge MBR -- it may have shrunk
      if ( areEdgesIndexed ) {
        edge.computeMBR( mbr );
        rtBox[ 0 ][ 0 ] = mbr[ 0 ].x;
        rtBox[ 0 ][ 1 ] = mbr[ 1 ].x;
        rtBox[ 1 ][ 0 ] = mbr[ 0 ].y;
        rtBox[ 1 ][ 1 ] = mbr[ 1 ].y;
        edgeRTree.addEntry( rtBox, edge );
      }

      // add to changed edge list unless the edge is newly added
      if ( !edgeAddedList.contains( edge ) )
        listAdd( edgeChangedList, edge );

      if ( edge.boundedFaceL != edge.boundedFaceR ) {
        // The universe face is left out here; it is only recorded through the lock block above.
        if ( !faceAddedList.contains( faceL ) && edge.boundedFaceL != -1 )
          listAdd( faceChangedList, faceL );
        if ( !faceAddedList.contains( faceR ) && edge.boundedFaceR != -1 )
          listAdd( faceChangedList, faceR );
      }

      if ( edge.boundedFaceL != edge.boundedFaceR ) {
        faceL.adjustIslandNodes( isoNodesL, isoNodesR );
        faceL.adjustIslandEdges( isoEdgesL, isoEdgesR );
        faceR.adjustIslandNodes( isoNodesR, isoNodesL );
        faceR.adjustIslandEdges( isoEdgesR, isoEdgesL );
  
        // Island nodes that left faceL now lie in faceR, and those listed from faceR now lie in
        // faceL.
        for ( i = 0; i < isoNodesL.size(); i++ ) {
          node = getNode( ( Integer )isoNodesL.get( i ) );
          node.containFace = faceR.id;
          if ( !nodeAddedList.contains( node ) )
            listAdd( nodeChangedList, node );
        }
        for ( i = 0; i < isoNodesR.size(); i++ ) {
          node = getNode( ( Integer )isoNodesR.get( i ) );
          node.containFace = faceL.id;
          if ( !nodeAddedList.contains( node ) )
            listAdd( nodeChangedList, node );
        }
  
        // Each moved island edge is followed around its whole ring so that every edge on it is
        // relabelled. The sign of the ID picks which side's face is set. The walk ends when it
        // reaches the starting signed ID again.
        for ( i = 0; i < isoEdgesL.size(); i++ ) {
          nextEdge = ( Integer )isoEdgesL.get( i );
          do {
            adjEdge = getEdge( nextEdge );
            if ( nextEdge > 0 )
              adjEdge.boundedFaceL = faceR.id;
            else
              adjEdge.boundedFaceR = faceR.id;
  
            if ( !edgeAddedList.contains( adjEdge ) )
              listAdd( edgeChangedList, adjEdge );
            nextEdge = ( nextEdge > 0 )  ?
                              adjEdge.nextEdgeL : adjEdge.nextEdgeR;
          } while ( nextEdge != ( Integer )isoEdgesL.get( i ) );
        }
        for ( i = 0; i < isoEdgesR.size(); i++ ) {
          nextEdge = ( Integer )isoEdgesR.get( i );
          do {
            adjEdge = getEdge( nextEdge );
            if ( nextEdge > 0 )
              adjEdge.boundedFaceL = faceL.id;
            else
              adjEdge.boundedFaceR = faceL.id;
  
            if ( !edgeAddedList.contains( adjEdge ) )
              listAdd( edgeChangedList, adjEdge );
            nextEdge = ( nextEdge > 0 )  ?
                              adjEdge.nextEdgeL : adjEdge.nextEdgeR;
          } while ( nextEdge != ( Integer )isoEdgesR.get( i ) );
        }
  
        // Walk the boundary of the adjacent faces, looking for their new
        // MBR. If they've changed, adjust accordingly. A boundary that
        // reaches an island edge of the face is left as it is.
        mbr = new Point2DD[ 2 ];
        mbr[ 0 ] = new Point2DD();
        mbr[ 1 ] = new Point2DD();
        Point2DD[] faceMBR;
  
        // i = -1 walks the right face starting from -|edgeId|, and i = 1 walks the left face
        // starting from +|edgeId|. The universe face has no box and is skipped.
        for ( i = -1; i < 2; i += 2 ) {
          // A fresh array is built for each face because it is assigned directly to adjFace.mbr
          // below.
          faceMBR = new Point2DD[ 2 ];
          faceMBR[ 0 ] = new Point2DD();
          faceMBR[ 1 ] = new Point2DD();
    
          nextEdge = i * Math.abs( edgeId );
          int faceId = ( i > 0 ) ? edge.boundedFaceL : edge.boundedFaceR;
          if ( faceId != -1 ) {
            adjFace = getFace( faceId );
            boolean onIsland = false;
            do {
              adjEdge = getEdge( nextEdge );
              // If the ring contains an island edge of the face, it is an inner ring rather than
              // the outer boundary. The face box is then left unchanged.
              for ( j = 0; j < adjFace.islandEdges.length; j++ ) {
                if ( adjEdge.id == Math.abs( adjFace.islandEdges[ j ] ) )
                  break;
              }
              if ( j != adjFace.islandEdges.length ) {
                onIsland = true;
                break;
              }
      
              // The changed edge is visited first, so its box seeds faceMBR; every later edge only
              // enlarges it.
              if ( Math.abs( nextEdge ) == Math.abs( edgeId ) )
                adjEdge.computeMBR( faceMBR );
              else {
                adjEdge.computeMBR( mbr );
                CompGeom.augmentMBR( mbr, faceMBR );
              }
      
              nextEdge = ( nextEdge > 0 ) ? adjEdge.nextEdgeL : adjEdge.nextEdgeR;
            } while ( nextEdge != i * Math.abs( edgeId ) );
            if ( !onIsland &&
                 ( adjFace.mbr[ 0 ].x != faceMBR[ 0 ].x ||
                   adjFace.mbr[ 0 ].y != faceMBR[ 0 ].y ||
                   adjFace.mbr[ 1 ].x != faceMBR[ 1 ].x ||
                   adjFace.mbr[1].y != faceMBR[1].y ) ) {
  
              // The old box is removed from the face index before mbr is replaced, since removal
              // is keyed on the stored box.
              if ( areFacesIndexed ) {
                rtBox[ 0 ][ 0 ] = adjFace.mbr[ 0 ].x;
                rtBox[ 0 ][ 1 ] = adjFace.mbr[ 1 ].x;
                rtBox[ 1 ][ 0 ] = adjFace.mbr[ 0 ].y;
                rtBox[ 1 ][ 1 ] = adjFace.mbr[ 1 ].y;
                faceRTree.removeEntry( rtBox, adjFace );
              }
              adjFace.mbr = faceMBR;
              if ( areFacesIndexed ) {
                rtBox[ 0 ][ 0 ] = adjFace.mbr[ 0 ].x;
                rtBox[ 0 ][ 1 ] = adjFace.mbr[ 1 ].x;
                rtBox[ 1 ][ 0 ] = adjFace.mbr[ 0 ].y;
                rtBox[ 1 ][ 1 ] = adjFace.mbr[ 1 ].y;
                faceRTree.addEntry( rtBox, adjFace );
              }
            }
          }
        }
  
      }
    } catch ( SQLException e ) {
      // Only SQL and not-found failures call rollbackDB. InvalidTopoOperationException propagates
      // without a rollback.
      rollbackDB();
      throw e;
    } catch ( TopoEntityNotFoundException e ) {
      rollbackDB();
      throw e;
    }
  }

  public int addNode( int edge1Id, Point2DD pt, int edge2Id, boolean snap )
    throws TopoEntityNotFoundException, InvalidTopoOperationException, 
    SQLException {
    // Delegates with the final flag set to true.
    return addNode( edge1Id, pt, edge2Id, snap, true );
  }
}
