package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class contains a first class Topology cache, and methods to query or alter the
 * cached or stored Topology.
 */
public class TopoMap {
    
    private HashSet<Node> nodeChangedList;
    private HashSet<Node> nodeAddedList;
    private HashSet<Face> faceChangedList;
    private HashSet<Face> faceAddedList;
   
    private boolean isEditable = false;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
  
    
    /**
     * Convenience move call for when no islands need to be re-located; passes in empty
     * array lists
     * @throws java.lang.Exception
     */
    public void moveNode(int nodeID, Point2DD[][] faceGeoms) throws InvalidTopoOperationException, TopoEntityNotFoundException, java.lang.Exception, SQLException {
        
        // Uses empty island lists and passes true as the last argument of the full overload.
        moveNode(nodeID, faceGeoms, new ArrayList<Integer>(), new ArrayList<Integer>(),true);
    }
    
    /**
     * Moves an isolated node within its current containing face
     * @param nodeID the node id
     * @param newLocation the new location point
     * @throws java.sql.SQLException
     * @throws TopoEntityNotFoundException
     * @throws java.lang.Exception
     */
    public void moveIsolatedNode(int nodeID, Point2DD newLocation) throws InvalidTopoOperationException, TopoEntityNotFoundException, java.sql.SQLException, java.lang.Exception {
        
      // ensure the window or topology is loaded, and in editable mode
      try{
        // Either a loaded window or the whole loaded topology is enough for editing.
        if (!( isWindowLoaded || isWholeTopologyLoaded )) {
          throw new InvalidTopoOperationException("Attempted move Iso node operation when there is no data loaded");
        }
        if (!isEditable) {
          throw new InvalidTopoOperationException("Attempted move Iso node operation on read-only data");
        }
        
        // select the node from the cache
        Node foundNode = null;
        try {
          foundNode = getNode(nodeID);
        } catch (TopoEntityNotFoundException ex) {
          // Rethrowing as InvalidTopoOperationException keeps a missing node on the no-rollback
          // path.
          throw new InvalidTopoOperationException("Node ID passed to moveIsolatedNode does not exist in cache");
        }

        // reject if the node never moved, or is not an iso node (no contain face)
        if (foundNode.coord.equals(newLocation)) {
          throw new InvalidTopoOperationException("Moved Iso Node without a coordinate move");
        }
        // A containFace of 0 means the node is not isolated.
        if (foundNode.containFace == 0) {
          throw new InvalidTopoOperationException("Attempt to move an isolated node which is not isolated");
        }
        
        // test current contain face to ensure the point is inside and not on the boundary, or on another node
        Face containFace = getFace(foundNode.containFace);
        if (!pointInFace(newLocation, getFace(foundNode.containFace),false)) {
          throw new InvalidTopoOperationException("Attempt to move iso node outside its face or onto an existing node or edge");
        }
        
        // test for coincident iso nodes
        for (int i=0; i < containFace.islandNodes.length; i++) {
          Node islandNode = null;
          try {
            islandNode = getNode(containFace.islandNodes[i]);
          } catch (TopoEntityNotFoundException ex) {
            // Island node ids that are not in the cache are skipped, so the coincidence check
            // covers only cached nodes.
            continue;
          }
          // The moving node is excluded, since it may still be listed among the face's island
          // nodes.
          if (islandNode.id!= nodeID && newLocation.equals(islandNode.coord)) {
            throw new InvalidTopoOperationException("Attempt to move an isolated node on top of another isolated node");
          }
        }
        
        // assign the new coordinates
        foundNode.coord.x = newLocation.x;
        foundNode.coord.y = newLocation.y;
        // A node created in this session stays only in nodeAddedList, so it is never tracked as
        // both added and changed.
        if (!nodeAddedList.contains(foundNode)){
            listAdd(nodeChangedList, foundNode);
        }
      } catch (InvalidTopoOperationException ex) {
        // Validation failures are rethrown as they are, with no database rollback; only other
        // exceptions reach rollbackDB().
        throw ex;
      } catch (java.lang.Exception ex) {
          // roll back the database before rethrowing
          rollbackDB();
          throw ex;
      }
    }
    
    /**
     * Moves an isolated node into a new containing face, and edits the node's faceid attribute
     * @param nodeID the node id
     * @param newLocation the new location point
     * @param newContainFace the id of the new containing face
     * @throws java.sql.SQLException
     * @throws TopoEntityNotFoundException
     * @throws java.lang.Exception
     */
    public void moveIsolatedNode(int nodeID, Point2DD newLocation, int newContainFace) throws InvalidTopoOperationException, TopoEntityNotFoundException, java.sql.SQLException, java.lang.Exception {
        
      // ensure the window or topology is loaded, and in editable mode
      try{
        if (!( isWindowLoaded || isWholeTopologyLoaded )) {
          throw new InvalidTopoOperationException("Attempted move Iso node operation when there is no data loaded");
        }
        if (!isEditable) {
          throw new InvalidTopoOperationException("Attempted move Iso node operation on read-only data");
        }
        
        // select the node from the cache
        Node foundNode = null;
        try {
          foundNode = getNode(nodeID);
        } catch (TopoEntityNotFoundException ex) {
          throw new InvalidTopoOperationException("Node ID passed to moveIsolatedNode does not exist in cache");
        }

        // reject if the node never moved, or is not an iso node (no contain face)
        if (foundNode.coord.equals(newLocation)) {
          throw new InvalidTopoOperationException("Moved Iso Node without a coordinate move");
        }
        if (foundNode.containFace == 0) {
          throw new InvalidTopoOperationException("Attempt to move an isolated node which is not isolated");
        }
        
        //the new contain face is the same as the old contain face
        //we do not support changing the contain face to the old face
        if (foundNode.containFace == newContainFace) {
          // The same target face is rejected; the two-argument overload handles moves that stay
          // within the current face.
          throw new InvalidTopoOperationException("Attempt to move an isolated node with the same target face is not isolated");
        }
        
        Face newContainFaceObj= null;
        try{
            newContainFaceObj= getFace(newContainFace);
        
            // test new contain face to verify the new location is contained by the new face
            if (!pointInFace(newLocation, newContainFaceObj,false)) {
              throw new InvalidTopoOperationException("Attempt to move iso node outside its target face or onto an existing node or edge");
            }
            
            // test for coincident iso nodes
            for (int i=0; i < newContainFaceObj.islandNodes.length; i++) {
              Node islandNode = null;
              try {
                islandNode = getNode(newContainFaceObj.islandNodes[i]);
              } catch (TopoEntityNotFoundException ex) {
                continue;
              }
              if (islandNode.id!= nodeID && newLocation.equals(islandNode.coord)) {
                throw new InvalidTopoOperationException("Attempt to move an isolated node on top of another isolated node");
              }
            }
        }
        catch(TopoEntityNotFoundException ex) {
            // A missing target face is also turned into InvalidTopoOperationException, so it does
            // not trigger a rollback.
            throw new InvalidTopoOperationException("The target face does not exist");
        }
        
        // Edits start only after all checks have passed; the node is removed from its old face
        // before being added to the new one.
        Face oldContainFaceObj= getFace(foundNode.containFace);
        oldContainFaceObj.trimIslandNodes(nodeID);
        // As with nodes, a face created in this session is not also recorded as changed.
        if (!faceAddedList.contains(oldContainFaceObj)){
            listAdd(faceChangedList, oldContainFaceObj);
        }
          
        // assign the new coordinates and containing face
        foundNode.coord.x = newLocation.x;
        foundNode.coord.y = newLocation.y;
        foundNode.containFace= newContainFace;
        if (!nodeAddedList.contains(foundNode)){
            listAdd(nodeChangedList, foundNode);
        }
        
        // The new face is fetched again by id before extendIslandNodes adds this node to it.
        newContainFaceObj= getFace(newContainFace);
        newContainFaceObj.extendIslandNodes(nodeID);
        if (!faceAddedList.contains(newContainFaceObj)){
            listAdd(faceChangedList, newContainFaceObj);
        }
      } catch (InvalidTopoOperationException ex) {
        throw ex;
      } catch (java.lang.Exception ex) {
          // roll back the database before rethrowing
          rollbackDB();
          throw ex;
      }
    }
    
}
