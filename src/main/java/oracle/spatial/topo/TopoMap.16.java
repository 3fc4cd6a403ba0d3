package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import oracle.spatial.util.RTree;

public class TopoMap {

	// Editing window
	Point2DD[]				editWindow;

	private RTree			edgeRTree;
	private RTree			faceRTree;

	// Is entire topology in cache
	private boolean			isWholeTopologyLoaded = false;

	// Is a nontrivial editing window defined?
	private boolean			isWindowLoaded = false;

	// Validation flags
	private boolean			isValid0 = false, isValid1 = false;

	// Cache load validation flags
	private boolean			areEdgesIndexed = false;
	private boolean			areFacesIndexed = false;

	private HashMap<Integer, Edge>		edgeHashMap;

	private HashMap<Integer, Face>		faceHashMap;


	// See if the cache edges are valid (for level 0 or 1),
	// raise exception if there is a problem.
	public boolean validateCache() throws TopoValidationException, TopoEntityNotFoundException, SQLException, Exception {
		// Without an argument, the full check is run, level 0 followed by level 1.
		return validateCache(1);
	}
	public boolean validateCache(int level) throws TopoValidationException, TopoEntityNotFoundException, SQLException, Exception {
		if (level < 0 || level > 1) {
			throw new TopoValidationException("Validation called with unsupported level param");
		}

		// Scratch variable
		double[][]	mbr = new double[2][2];
		Point2DD	pt = new Point2DD();
		// Threshold for detecting infinite loop circling boundary
		int	circleCount, maxCircleCount = 2 * getCacheEdgeCount();

        //
        // LEVEL 0 VALIDATION
        //
		isValid0 = false;

		//
		// Universe face should be in the cache if the whole topology is,
		// and must have island edges if there are any edges.
		try {
			if (isWholeTopologyLoaded) {
				Face univFace = getFace(-1);
				if (!edgeHashMap.values().isEmpty()) {
					// Edge cache is nonzero
					if (univFace.islandEdges.length == 0) {
						throw new TopoValidationException(" Topology contains edges and external face island edge list is empty");
					}
				}
			}
		} catch (TopoEntityNotFoundException tgee) {
			throw new TopoValidationException("Whole topology in cache contains no universe face");
		}

        // Trace the outer boundary and the island boundaries of every face.
        // The outer boundary is checked for its sense (by area) and its MBR,
        // the traced edges are checked against the edge RTree.
        Iterator it = getEdgeIterator();
		// Trace counts are reset first, because the per-edge checks after the face loop rely only
		// on the counts from this run.
		while (it.hasNext()) {
			Edge edg = (Edge) it.next();
			edg.traceCount = 0;
		}
		it = getFaceIterator();
		ArrayList				candidateList = new ArrayList(20);
		ArrayList<Edge>		boundaryList = new ArrayList<Edge>(20);
		ArrayList<Edge>		doubleBoundaryEdges = new ArrayList<Edge>(10);
		double area = 0, pArea = 0;
		int edgeID, startEdgeID, nextEdgeID;
		Point2DD origin = new Point2DD();
		Point2DD[] facembr = new Point2DD[2], lederrbr = new Point2DD[2];
		// Init scratch MBRs
		for (int mbrx = 0; mbrx < 2; mbrx++) {
			lederrbr[mbrx] = new Point2DD();
			facembr[mbrx] = new Point2DD();
		}
		while (it.hasNext()) {
			Face face = (Face) it.next();
			int faceID = face.id;
			boundaryList.clear();
			doubleBoundaryEdges.clear();
			area = 0;
			// In a window, the universe face's island edges are not all cached, so it is not
			// traced. The per-edge checks below allow for this by expecting one trace, not two, on
			// edges that bound the universe.
			if (faceID == -1 && !isWholeTopologyLoaded) {
				// Cannot perform traversal on universe face, its island edges not in cache
				continue;
			}

			// lop == -1 is the outer boundary, others are island boundaries.
			for (int lop = -1; lop < face.islandEdges.length; lop++) {
				// Check that island edges are unique
				if (lop >= 0) {
					for (int jlop = lop + 1; jlop < face.islandEdges.length; jlop++) {
						if (face.islandEdges[lop] == face.islandEdges[jlop]) {
							throw new TopoValidationException("There are duplicate Edge IDs in the island Edge list of face " +
									face.id);
						}
					}
				}
				// An ID of 0 here means the loop has no edge and is skipped after the island
				// check.
				startEdgeID = (lop < 0) ? face.boundaryEdge : face.islandEdges[lop];
				edgeID = startEdgeID;
				Edge edge = getEdge(edgeID);
				if (level != 0) {
					if (lop >= 0) {
						// Check that the island is inside the face
						// by testing the origin node of its edge.
						if (edge == null) {
							throw new TopoValidationException("Invalid Island Edges in Face " + faceID);
						}
						if (!pointInFace(getNode(edge.originNode).coord, face, true)) {
							throw new TopoValidationException("Island edge " + edgeID +
									" of face " + faceID + " is not inside face outer polygon");
						}
					}
				}
				// Bounding edge not present, trivial loop
				if (edgeID == 0) {
					continue;
				}
				// A face boundary can pass each edge at most once per side, so a trace of more
				// than twice the cached edge count must be circling.
				circleCount = 0;
				do {
					// An island edge of a non-universe face may not be the outer boundary edge
					if (!(faceID == -1 || lop < 0 || Math.abs(edgeID) != Math.abs(face.boundaryEdge))) {
						throw new TopoValidationException("An island of face " + faceID + " has an edge coincident with outer boundary");
					}
					edge.traceCount++;
					boundaryList.add(edge);
					// An edge with the same face on both sides must be passed twice within that
					// face's traces. Toggling leaves it in the list only after an odd number of
					// passes, which the check after the loops rejects.
					if (edge.boundedFaceL == edge.boundedFaceR) {
						// For double traced boundary edge, add it to list
						// if not present, remove it when present (a kind of XOR)
						if (doubleBoundaryEdges.contains(edge)) {
							doubleBoundaryEdges.remove(edge);
						} else {
							doubleBoundaryEdges.add(edge);
						}
					}
					// A closed edge starts and ends on the same vertex, so it needs at least 4
					// coordinates, for example A,B,C,A. An open edge needs 2.
					if (edge.coords.length < (edge.originNode == edge.endNode ? 4 : 2) ) {
						throw new TopoValidationException("Edge " + edgeID +
								" has less than the required number of coordinates");
					}
					// A positive ID walks the edge forward, with the traced face on its left. A
					// negative ID walks it backward, with the face on its right.
					if (faceID != (edgeID > 0 ? edge.boundedFaceL : edge.boundedFaceR)) {
						throw new TopoValidationException("Boundary edge " + edgeID + " of face " + faceID +
								" does not point to face");
					}

					// The sign of the next ID tells which side of that edge continues the trace.
					// It also tells which of its nodes comes first.
					nextEdgeID = (edgeID > 0 ? edge.nextEdgeL : edge.nextEdgeR);
					Edge nextEdge = getEdge(nextEdgeID);
					if ((edgeID > 0 ? edge.endNode : edge.originNode) !=
						(nextEdgeID > 0 ? nextEdge.originNode : nextEdge.endNode)) {
						throw new TopoValidationException("Consecutive boundary edges " + edgeID + " and " + nextEdgeID +
							" of face " + faceID + " don't meet at common node");
					}
					// Next and previous pointers must agree, or traces from different start edges
					// could diverge.
					if (edgeID != (nextEdgeID > 0 ? nextEdge.prevEdgeL : nextEdge.prevEdgeR)) {
						throw new TopoValidationException("Boundary edge " + nextEdgeID + " of face " + faceID +
								" doesn't point back to predecessor");
					}

					// Gather area and MBR of the outer boundary
					if (lop < 0) {
						// All partial areas are taken about the first vertex of the start edge. A
						// backward pass contributes the negated area, so a counterclockwise ring
						// sums to a positive value.
						if (edgeID == startEdgeID) {
							origin.x = edge.coords[0].x;
							origin.y = edge.coords[0].y;
						}	
						pArea = edge.subtendedArea(origin);
						area += ((edgeID > 0) ? pArea : -pArea); 
						if (edgeID == startEdgeID) {
							// The face MBR is reset by the first edge of the outer ring and grown
							// by every later one, so island rings never enlarge it.
							edge.computeMBR(facembr);
						} else {
							edge.computeMBR(lederrbr);
							CompGeom.augmentMBR(lederrbr, facembr);
						}
					}
					// Advance
					edgeID = nextEdgeID;
					edge = nextEdge;
					// This counter is reset for each ring, so the limit applies to one ring at a
					// time.
					if (++circleCount > maxCircleCount) {
						throw new TopoValidationException("The boundary trace of face " +
							faceID + " is in an endless loop");
					}
				} while (edgeID != startEdgeID);
				// Outer boundary must be traced counterclockwise
				if (lop < 0 && area < 0) {
					throw new TopoValidationException("External boundary of face " +
							faceID + " is traced in wrong sense");
				}
			}
			if (!doubleBoundaryEdges.isEmpty()) {
				// An edge with the face on both sides was traced only once
				throw new TopoValidationException("An edge on the non-doubly traced outer/inner boundary" +
						" of face " + face.id + " points to the face on both sides");
			}
			for (int islx = 0; islx < face.islandNodes.length; islx++) {
				// Test isolated node for uniqueness, also for geometry if level 1 is desired
				for (int jislx = islx + 1; jislx < face.islandNodes.length; jislx++) {
					if (face.islandNodes[islx] == face.islandNodes[jislx]) {
						throw new TopoValidationException("There are duplicate node IDs in the island node list of face " + 
								face.id);
					}
				}
				Node isoNode = getNode(face.islandNodes[islx]);
				if (isoNode.containFace != faceID) {
					throw new TopoValidationException("Island node " + face.islandNodes[islx] +
							" does not point to face " + faceID + " that supposedly contains it");
				}
				if (level == 0) {
					continue;
				}
				if (face.id != -1 && !pointInFace(isoNode.coord, face, false)) {
					throw new TopoValidationException("Island node " + face.islandNodes[islx] +
							" is not inside face " + faceID + " that supposedly contains it");
				}
			}
			// The universe face has no MBR to compare
			if (face.id != -1) {
				// The comparison is exact, so a stored MBR must equal the computed one coordinate
				// for coordinate.
				if (!(facembr[0].equals(face.mbr[0]) && facembr[1].equals(face.mbr[1]))) {
					throw new TopoValidationException("The MBR of face " + face.id + " does not match that computed from its boundary");
				}
				// Every edge in the face MBR that points to the face
				// must have been reached by the boundary traces.
				mbr[0][0] = face.mbr[0].x;
				mbr[0][1] = face.mbr[1].x;
				mbr[1][0] = face.mbr[0].y;
				mbr[1][1] = face.mbr[1].y;
				candidateList.clear();
				// Any edge in the face MBR that names this face but was not traced lies on a ring
				// that none of the face's boundary or island edges reaches.
				edgeRTree.search(mbr, candidateList);
				for (Edge cEdge : (ArrayList<Edge>) candidateList) {
					if (cEdge.boundedFaceL == faceID || cEdge.boundedFaceR == faceID) {
						if (!boundaryList.contains(cEdge)) {
							throw new TopoValidationException("A portion of the boundary of face ID " + faceID +
									" is unreachable from the face boundary edge or island list");
						}
					}
				}
			}
		} // Traverse face
		// Check that every edge was traced as often as the faces it links require.
		it = getEdgeIterator();
		// Init scratch MBR
		Point2DD[] edgembr = new Point2DD[2];
		edgembr[0] = new Point2DD();
		edgembr[1] = new Point2DD();
		while (it.hasNext()) {
			Edge edge = (Edge) it.next();
			if (isWholeTopologyLoaded) {
				// cache is not in a window: so all edges must be on the boundary of face(s) they link.
				if (!(edge.traceCount >= 2)) {
					throw new TopoValidationException("Edge " + edge.id + " is not on the boundary of one or two of the faces it links");
				}
				continue;
			}
			// Editing window->if the edge MBR does not interact with the edit MBR,
			// don't check it any further
			CompGeom.computeMBR(edge.coords, edgembr);
			// Edges outside the window may link faces whose traces were incomplete, so their
			// counts are not checked.
			if (!CompGeom.overlapMBR(editWindow, edgembr)) {
				continue;
			}
			if (edge.boundedFaceL == -1 && edge.boundedFaceR == -1) {
				// Island edge of the universe: its first segment midpoint must not be in any face
				candidateList.clear();
				// The midpoint of the first segment is used because an endpoint is a node that may
				// be shared with edges of other faces. An edge always has at least two coordinates
				// here.
				pt.x = (edge.coords[0].x + edge.coords[1].x) / 2;
				pt.y = (edge.coords[0].y + edge.coords[1].y) / 2;
				mbr[0][0] = pt.x;
				mbr[0][1] = pt.x;
				mbr[1][0] = pt.y;
				mbr[1][1] = pt.y;
				faceRTree.search(mbr, candidateList);
				boolean notInAnyFace = true;
				for (Face face : (ArrayList<Face>) candidateList) {
					if (pointInFace(pt, face, true)) {
						notInAnyFace = false;
						break;
					}
				}
				if (!notInAnyFace) {
					throw new TopoValidationException("Island edge " + edge.id + " links the universe but is not in the universe");
				}
			} else if (edge.boundedFaceL == -1 || edge.boundedFaceR == -1) {
				// Edge bounds the universe on one side
				if (edge.traceCount != 1) {
					throw new TopoValidationException("Edge " + edge.id + " links a face but is not on its boundary");
				}
			} else {
				// Edge bounds two faces
				if (!(edge.traceCount >= 2)) {
					throw new TopoValidationException("Edge " + edge.id + " is not on the boundary of one or two of the faces it links");
				}
			}
		}
		// Set only after every level 0 check passes. Any exception leaves both flags false.
		isValid0 = true;

		if (level == 0) {
			return true;
		}


        // LEVEL 1 VALIDATION

		isValid1 = false;
		// Edge, edge, node intersections..
        Iterator e1it = getEdgeIterator();
    	Point2DD[] emr = new Point2DD[2];
    	emr[0] = new Point2DD();
    	emr[1] = new Point2DD();
    	boolean useLineSelfIntersector = false;
    	RTree edgeTree = null;
		while (e1it.hasNext()) {
			Edge edgel = (Edge) e1it.next();
            edgeID = edgel.id;
        	// End coordinates must match the node coordinates (checked inside the editing window only)
        	if (isWholeTopologyLoaded || (CompGeom.pointInMBR(edgel.coords[0], editWindow))) {
        		Node node1 = getNode(edgel.originNode);
        		if (!(node1.coord.x == edgel.coords[0].x
        				&& node1.coord.y == edgel.coords[0].y)) {
        			throw new TopoValidationException("Edge " + edgeID +
        							" first coordinate does not match coord. of origin node");
                }
        	}
        	if (isWholeTopologyLoaded || (CompGeom.pointInMBR(edgel.coords[edgel.coords.length - 1], editWindow))) {
        		Node node2 = getNode(edgel.endNode);
        		if (!(node2.coord.x == edgel.coords[edgel.coords.length - 1].x
        				&& node2.coord.y == edgel.coords[edgel.coords.length - 1].y)) {
        			throw new TopoValidationException("Edge " + edgeID +
        							" last coordinate does not match coord. of end node");
        		}
        	}
        	
        	// Start doing more expensive processing (i.e. pairwise edge search)
        	useLineSelfIntersector = false;
        	// Edges with more than two vertices get an RTree of their segment MBRs. Each entry is
        	// stored as {{minx,maxx},{miny,maxy}}, with the segment index as data.
        	if (edgel.coords.length > 2) {
        		useLineSelfIntersector = true;
        		// RTree of the edge's segment MBRs
        		edgeTree = new RTree(2, 4, 1);
        		double[][][] segmentList = new double[edgel.coords.length - 1][2][2];
        		Object[] dataList = new Object[edgel.coords.length - 1];
        		for (int inedx = 0; inedx < edgel.coords.length - 1; inedx++) {
        			segmentList[inedx][0][0] = Math.min(edgel.coords[inedx].x, edgel.coords[inedx + 1].x);
        			segmentList[inedx][0][1] = Math.max(edgel.coords[inedx].x, edgel.coords[inedx + 1].x);
        			segmentList[inedx][1][0] = Math.min(edgel.coords[inedx].y, edgel.coords[inedx + 1].y);
        			segmentList[inedx][1][1] = Math.max(edgel.coords[inedx].y, edgel.coords[inedx + 1].y);
        			dataList[inedx] = inedx;
        		}
        		edgeTree.packTree(segmentList, dataList);
        	}
			// Check whether edge self-intersects, using the segment RTree
			// when the edge has more than two vertices.
        	if (useLineSelfIntersector) {
        		if (CompGeom.lineStringSelfIntersects(edgel.coords, (edgel.originNode == edgel.endNode),
        				edgeTree)) {
        			throw new TopoValidationException("Edge " + edgeID + " self-intersects");
        		}
        	} else {
        		// Two-vertex line
        		if (CompGeom.lineStringSelfIntersects(edgel.coords, (edgel.originNode == edgel.endNode))) {
        			throw new TopoValidationException("Edge " + edgeID + " self-intersects");
        		}
        	}

        	// Now check the edge against the other edges found in the edge RTree.
        	edgel.computeMBR(emr);
        	mbr[0][0] = emr[0].x;
        	mbr[0][1] = emr[1].x;
        	mbr[1][0] = emr[0].y;
        	mbr[1][1] = emr[1].y;
        	// This check comes after the self-intersection test, so the first edge is still tested
        	// for self-intersection before the missing RTree is reported.
        	if (!areEdgesIndexed) {
        		throw new TopoValidationException("Level 1 validation cannot be performed without edge RTree");
        	}
        	candidateList.clear();
        	if (edgeRTree.search(mbr, candidateList)) {
        		for (int inedx = 0; inedx < candidateList.size(); inedx++) {
        			Edge edgel2 = (Edge) candidateList.get(inedx);
        			// Only check against edges with no more vertices,
        			// and for equal vertex counts only once per pair.
        			if (edgel2 != edgel && edgel2.coords.length <= edgel.coords.length) {
        				// compare edge Nodes
        				String nodeErr = edgel.checkNodes(edgel2);
        				if (nodeErr != null) {
        					throw new TopoValidationException("Edge " + edgeID + " Nodes conflict with another Node " + nodeErr);
        				}
        				if (edgel2.coords.length == edgel.coords.length && edgel2.id > edgel.id) {
        					// do nothing
        				} else {
        					if (useLineSelfIntersector) {
        						if (edgel.intersects(edgel2, true, edgeTree)) {
        							throw new TopoValidationException("Edge " + edgeID + " coordinate string has an intersection with another edge");
        						}
        					} else {
        						if (edgel.intersects(edgel2, true)) {
        							throw new TopoValidationException("Edge " + edgeID + " coordinate string has an intersection with another edge");
        						}
        					}
        				}
        			}
        		}

        	}
        }

    	// Now iterate through nodes:
    	//   isolated nodes must not lie on any edge, must be unique
    	//   and must be on the island node list of their face;
    	//   other nodes must have a start edge of the right sense
    	//   and a node star whose logical order matches the geometry.
    	Iterator nit = getNodeIterator();
    	// Scratch points for checking order of the node star around a node.
    	Point2DD[] sectorPoints = new Point2DD[3];
        boolean onSegment = false;
    	for (int sx = 0; sx < 3; sx++) {
    		sectorPoints[sx] = new Point2DD();
    	}
    	while (nit.hasNext()) {
    		Node node = (Node) nit.next();
    		// A nonzero containing face marks an isolated node. Nodes on edges carry 0.
    		if (node.containFace != 0) {
    			// Isolated node must not be on any line in the cache
    			mbr[0][0] = node.coord.x;
    			mbr[0][1] = node.coord.x;
    			mbr[1][0] = node.coord.y;
    			mbr[1][1] = node.coord.y;
    			candidateList.clear();
    			if (edgeRTree.search(mbr, candidateList)) {
    				// Throw if some line segment contains the isolated node.
    				for (int inedx = 0; inedx < candidateList.size(); inedx++) {
    					Edge edge = (Edge) candidateList.get(inedx);
    					for (int x = 0; x < edge.coords.length - 1; x++) {
    						if (node.coord.equals(edge.coords[x]) ||
    							CompGeom.onLine(node.coord, edge.coords[x], edge.coords[x + 1])) {
                                onSegment = true;
                                break;
    						}
                        }
    					// The segment loop compares only the first vertex of each segment, so the
    					// final vertex is compared here.
    					if (onSegment ||
    						node.coord.equals(edge.coords[edge.coords.length - 1])) {
                            throw new TopoValidationException("Isolated node ID " + node.id +
                            		" lies on edge ID " + edge.id);
                        }
                    }
    			}
                Face face = getFace(node.containFace);
                boolean containedInIsoNodes = false;
                // The scan stops at the node's own entry, so its coordinates are compared only
                // with the isolated nodes listed before it.
                for (int inedx = 0; inedx < face.islandNodes.length; inedx++) {
                    if (node.id != face.islandNodes[inedx]) {
                        Node oldNode = getNode(face.islandNodes[inedx]);
                        if (node.getCoord().equals(oldNode.getCoord()))
                            throw new TopoValidationException("Duplicate Isolated nodes " + node.id + " and  " +
                                    oldNode.id);
                    }

                    // If node ID is in face list, certify it
                    if (node.id == face.islandNodes[inedx]) {
                        containedInIsoNodes = true;
                        break;
                    }
                }
                if (!containedInIsoNodes) {
                    throw new TopoValidationException("Isolated node ID " + node.id +
                            " is not on iso node list of face " + face.id);
                }
            } else {
                // Not isolated node. Check it only inside the editing window
                if (isWholeTopologyLoaded || CompGeom.pointInMBR(node.coord, editWindow)) {
                    // no containing face, and startEdge zero -> error
                    if (node.startEdge == 0) {
                        throw new TopoValidationException("Node ID " + node.id +
                                " does not point to a containing face or an edge");
                    }
                    Edge edge = getEdge(node.startEdge);
                    // A positive start edge must leave the node, and a negative one must arrive at
                    // it.
                    if ((node.startEdge > 0 && (!(edge.originNode == node.id))) ||
                            (node.startEdge < 0 && (!(edge.endNode == node.id)))) {
                        throw new TopoValidationException("Start edge ID " + node.startEdge +
                                " of node ID " + node.id + " has wrong sense");
                    }
                    
                    // A null node star means the next edge pointers loop endlessly
                    int[] edgeList = getNodeStar(node.id);
                    if (edgeList == null) {
                        throw new TopoValidationException("There is corruption of next edge L/R pointers at node " + node.id);
                    }

                    // With two or fewer edges, any cyclic order fits the geometry, so a sector
                    // test needs at least three.
                    if (edgeList.length > 2) {
                        int prevedgex, nextedgex;
                        sectorPoints[1].x = node.coord.x;
                        sectorPoints[1].y = node.coord.y;
                        for (int inedx = 0; inedx < edgeList.length; inedx++) {
                            // Both neighbours wrap around, so the first and last edges of the star
                            // are also compared. For example, with 4 edges, index 0 uses 3 and 1.
                            prevedgex = inedx - 1;
                            if (prevedgex < 0) prevedgex = edgeList.length - 1;
                            Edge prevEdge = getEdge(edgeList[prevedgex]);
                            nextedgex = (inedx + 1) % edgeList.length;
                            Edge nextEdge = getEdge(edgeList[nextedgex]);
                            Edge curr = getEdge(edgeList[inedx]);
                            // The sector is bounded by the vertices adjacent to the node
                            // on the previous and the next edge of the node star.
                            if (edgeList[prevedgex] > 0) {
                                sectorPoints[0].x = prevEdge.coords[1].x;
                                sectorPoints[0].y = prevEdge.coords[1].y;
                            } else {
                                sectorPoints[0].x = prevEdge.coords[prevEdge.coords.length - 2].x;
                                sectorPoints[0].y = prevEdge.coords[prevEdge.coords.length - 2].y;
                            }
                            if (edgeList[nextedgex] > 0) {
                                sectorPoints[2].x = nextEdge.coords[1].x;
                                sectorPoints[2].y = nextEdge.coords[1].y;
                            } else {
                                sectorPoints[2].x = nextEdge.coords[nextEdge.coords.length - 2].x;
                                sectorPoints[2].y = nextEdge.coords[nextEdge.coords.length - 2].y;
                            }

                            // The current edge's vertex adjacent to the node must lie in the sector
                            if ( ! CompGeom.inSector(edgeList[inedx] > 0 ? curr.coords[1] : curr.coords[curr.coords.length - 2],
                                    sectorPoints) ) {
                                throw new TopoValidationException("Logical ordering of node star at node " + node.id + " does not match geometric ordering");
                            }

                        }		// Check all topologically adjacent edges to node
                    }			// Star loop count > 2
                }

            }					// Not isolated node

    	}
        isValid1 = true;
        return true;
	}


	// Return the face containing point pt.
	// Return 0 if face ID could not be found (pt not local to editing window)
	// Return -1 (universe) if no face contains pt.
    public int getContainingFace(Point2DD pt)
      throws TopoEntityNotFoundException, SQLException, Exception {
            return getContainingFace(pt, false);
    }
	public int getContainingFace(Point2DD pt, boolean returnAdjacentFace) throws TopoEntityNotFoundException, SQLException, Exception {
		// 0 means unknown. It is returned at once when neither the whole topology nor a window is
		// loaded.
		int faceid = 0;
		if (!isWholeTopologyLoaded && !isWindowLoaded) {
			return faceid;
		}

		Node node;
		Face face;
		Edge edge;
		int k;

        Object inner1 = null, inner2 = null;
		Object inner3 = null, inner4 = null;
		double[][] mbr = null;
		ArrayList<Object> edgeList = null;
		if (areEdgesIndexed || areFacesIndexed) {
			// This is a degenerate point box, in the same {{x,x},{y,y}} layout as the RTree
			// entries.
			mbr = new double[][] { {pt.x, pt.x}, {pt.y, pt.y} };
			edgeList = new ArrayList<Object>(8);
		}
		Iterator it = null;
		if (areEdgesIndexed) {
			edgeRTree.search(mbr, edgeList);
			it = edgeList.iterator();
		} else {
			it = getEdgeIterator();
		}

		while (it.hasNext()) {
			edge = (Edge) it.next();
			// If on the line, quick escape
			for (k = 0; k < edge.coords.length - 1; k++) {
				if (pt.equals(edge.coords[k]) || CompGeom.onLine(pt, edge.coords[k], edge.coords[k + 1])) {
                    break;
                }
			}
			// The loop ended early, so the point is on a vertex or segment. A point on an edge
			// lies in no face unless both sides name the same face and the caller asked for it.
			if (k < edge.coords.length - 1) {
				if (returnAdjacentFace && (edge.boundedFaceL == edge.boundedFaceR)) {
					faceid = edge.boundedFaceL;
				} else {
					faceid = 0;
                }
				return faceid;
			} else if (pt.equals(edge.coords[edge.coords.length - 1])) {
				if (returnAdjacentFace && (edge.boundedFaceL == edge.boundedFaceR)) {
                    faceid = edge.boundedFaceL;
                } else {
                    faceid = 0;
                }
				return faceid;
			}
		}

        Iterator it2 = null;
        if (areFacesIndexed) {
            edgeList.clear();
            faceRTree.search(mbr, edgeList);
            // The universe face is appended so that its isolated nodes are also tested against the
            // point.
            if (faceHashMap.containsKey(-1)) {
                edgeList.add(getFace(-1));
            }
			it2 = edgeList.iterator();
		} else {
			it2 = getFaceIterator();
		}
		while (it2.hasNext()) {
			face = (Face) it2.next();
			// A point on an isolated node of the face is on no face
			for (int inedx = 0; inedx < face.islandNodes.length; inedx++) {
				try {
                    node = getNode(face.islandNodes[inedx]);
                } catch (TopoEntityNotFoundException tgee) {
                    // Missing node: skip it.
                    continue;
                }
				if (pt.equals(node.coord)) {
					if (returnAdjacentFace) {
                        faceid = node.containFace;
                    } else {
                        faceid = 0;
                    }
					return faceid;
				}
			}
			// dont need to do containment for the universe
			if (face.id != -1 && pointInFace(pt, face, false)) {
				faceid = face.id;
				return faceid;
			}
		}

		// If no face contains the point, it is in the universe only when the whole topology is
		// cached or the point is inside the window, bounds included. Otherwise 0 is returned.
		if (isWholeTopologyLoaded) {
			faceid = -1;
		} else {
			// point is inside the editing window but not in any of the faces in the area
			if (isWindowLoaded && !(pt.x < editWindow[0].x
					|| pt.y < editWindow[0].y
					|| pt.x > editWindow[1].x
					|| pt.y > editWindow[1].y)) {
                faceid = -1;
            }
		}
		return faceid;
	}
	// Get number of objects in edge star. 
	// Slow linear query, should not be used in tight loops.
	public int getNodeStarCount(int nodeID) throws TopoEntityNotFoundException {
		int count = 0;
		Node node = getNode(nodeID);
		int edgeID = node.startEdge;
		// Isolated node
		if (edgeID == 0) {
			return 0;
		}
		do {
			count++;
			Edge edge = getEdge(edgeID);
			// For an edge leaving the node, its right next pointer gives the following edge around
			// the node. For an arriving edge, its left one does.
			edgeID = (edgeID > 0) ? edge.nextEdgeR : edge.nextEdgeL;
		} while (edgeID != node.startEdge);
		return count;
	}

	// Return null in case of edge corruption (node star infinite loop)
	public int[] getNodeStar(int nodeID) throws TopoEntityNotFoundException {
		// The star is walked twice, once to count and once to fill the array. After the first
		// pass, edgeID equals the start edge again, so the second pass covers the same cycle.
		// Going past maxcount is taken to mean the pointers never return to the start.
		int count = 0, maxcount = 20000;
		Node node = getNode(nodeID);
		int edgeID = node.startEdge;
		// Isolated node
		if (edgeID == 0) {
			return new int[0];
		}
		do {
			if (++count > maxcount) {
				return null;
			}
			Edge edge = getEdge(edgeID);
			edgeID = (edgeID > 0) ? edge.nextEdgeR : edge.nextEdgeL;
		} while (edgeID != node.startEdge);
		int[] edgeStar = new int[count];
		int index = 0;
		do {
			Edge edge = getEdge(edgeID);
			edgeStar[index++] = edgeID;
			edgeID = (edgeID > 0) ? edge.nextEdgeR : edge.nextEdgeL;
		} while (edgeID != node.startEdge);
		return edgeStar;
	}
	// Return null in case of edge corruption (node star infinite loop)
	public int[] getNodeFaceStar(int nodeID) throws TopoEntityNotFoundException, SQLException {
		int count = 0, maxcount = 20000;
		Node node = getNode(nodeID);
		int edgeID = node.startEdge;
		// Isolated node
		if (edgeID == 0) {
			// An isolated node touches only the face that contains it.
			return new int[] {node.containFace};
		}
		do {
			if (++count > maxcount) {
				return null;
			}
			Edge edge = getEdge(edgeID);
			edgeID = (edgeID > 0) ? edge.nextEdgeR : edge.nextEdgeL;
		} while (edgeID != node.startEdge);
		int[] faceStar = new int[count];
		int index = 0;
		do {
			Edge edge = getEdge(edgeID);
			// The face recorded for each star edge is the one on the side that the node walk
			// follows, right for edges leaving the node and left for edges arriving.
			faceStar[index++] = (edgeID > 0) ? edge.boundedFaceR : edge.boundedFaceL;
			edgeID = (edgeID > 0) ? edge.nextEdgeR : edge.nextEdgeL;
		} while (edgeID != node.startEdge);
		return faceStar;
	}
}
