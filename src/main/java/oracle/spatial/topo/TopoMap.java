package oracle.spatial.topo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.util.RTree;
import oracle.spatial.util.Util;

/**
 * Caches the edges, nodes and faces of one database topology keyed by id. It tracks added, changed
 * and deleted entities in separate sets and can index cached edges and faces in R-trees. It runs
 * on a connection with autocommit disabled.
 */
public class TopoMap
{
  public static final int NOID = 0;              // invalid ID number
  public static final int UNIVERSE_FACE = -1;    // face ID for the universe

  /**
   * With NOWAIT, a locking query fails at once with an error if another session holds any of the
   * selected rows, instead of blocking.
   */
  private static final String NOWAIT = " NOWAIT";
    
  private static final String insertString = "I";
  private static final String deleteString = "D";
  
  public static final int BATCH_SIZE = 30;
    
  // maximum number of edges allowed to be attached to a single node
  private static final int MAX_EDGES_AT_NODE = 20000;

  Point2DD reusePoint = new Point2DD();

  final String topologyNameUnquoted;
  final String topologyName;
  final String topologyName_edge$;
  final String topologyName_edge_SIDX$;
  final String topologyName_node$;
  final String topologyName_node_SIDX$;
  final String topologyName_face$;
  final String topologyName_face_SIDX$;
  final String topologyName_edge_s_nextval;
  final String topologyName_node_s_nextval;
  final String topologyName_face_s_nextval;
  final String topologyName_RelationL;
  
  String userName;

  double pGrid;     // parameter of grid precision
  double sGrid;     // scale of grid
  boolean snapGrid = false;
  
  private int topologyID;

  // transaction ID for this instance
  private int topoTxID = 0;
  
  protected Connection conn;
  private Statement stmt = null;
  /**
   * Slots 36 and 37 hold the metadata queries used by the constructor, one per schema form.
   */
  private PreparedStatement pstmt[] = new PreparedStatement[38];

  private PreparedStatement pstmt_newEdgeID = null;
  private PreparedStatement pstmt_newNodeID = null;
  private PreparedStatement pstmt_newFaceID = null;
  
  private int srid; // from metadata

  private final String sqlGetEdgeSeqString;
  private final String sqlGetNodeSeqString;
  private final String sqlGetFaceSeqString;

  private final String sqlLoadEdgePrepString;
  private final String sqlLoadEdgeLockString;
  private final String sqlLoadNodePrepString;
  private final String sqlLoadNodeLockString;
  private final String sqlLoadFacePartString;
  private final String sqlLoadFacePrepString;

  private final String sqlLoadAllEdgesString;
  private final String sqlLoadAllEdgesLockString;
  private final String sqlLoadAllNodesString;
  private final String sqlLoadAllNodesLockString;
  private final String sqlLoadAllFacesString;
  private final String sqlLoadAllFacesLockString;

  private final String sqlLoadWindowEdgesPrepString;
  private final String sqlLoadWindowNodesPrepString;
  private final String sqlLoadWindowFacesPrepString;

  private final String sqlGetNodeRelationPrepString;
  private final String sqlGetEdgeRelationPrepString;
  private final String sqlGetFaceRelationPrepString;

  private final String sqlLoadWindowEdgesLockString;
  private final String sqlLoadWindowNodesLockString;
  private final String sqlLoadWindowFacesLockString;

  private final String sqlInsertEdgePrepString;
  private final String sqlInsertNodePrepString;
  private final String sqlInsertFacePrepString;

  private final String sqlUpdateEdgePrepString;
  private final String sqlUpdateNodePrepString;
  private final String sqlUpdateFacePrepString;
  private final String sqlUpdateUniversePrepString;

  private final String sqlDeleteEdgePartString;
  private final String sqlDeleteNodePartString;
  private final String sqlDeleteFacePartString;
    
  private final String sqlGetNearestEdgePrepString;
  private final String sqlGetNearestNodePrepString;
  private final String sqlTransactPrepString;

  private HashMap<Integer, Edge> edgeHashMap;
  private HashMap<Integer, Node> nodeHashMap;
  private HashMap<Integer, Face> faceHashMap;
    
  private HashSet<Edge> edgeChangedList;
  private HashSet<Edge> edgeAddedList;
  private HashSet<Edge> edgeDeletedList;
  private HashSet<Node> nodeChangedList;
  private HashSet<Node> nodeAddedList;
  private HashSet<Node> nodeDeletedList;
  private HashSet<Face> faceChangedList;
  private HashSet<Face> faceAddedList;
  private HashSet<Face> faceDeletedList;
  private boolean haveRelationTable    = false;

  private boolean isEditable = false;
  Point2DD[] editWindow;

    // variable to check if the whole topology has been loaded
  private boolean isWholeTopologyLoaded = false;
  
    // variable to check if a window has been loaded
  private boolean isWindowLoaded = false;
  
  private boolean isUniverseLocked = false;

    // variable to check if the geometry topology is valid
  private boolean isValid0 = false;
    // variable to check if the semantic topology is valid
  private boolean isValid1 = false;

    // variable to check if the STR tree index has been created
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
    
  private boolean isUpdated = false;

  private RTree edgeRTree;//  RTree for edges
  private RTree faceRTree;//  RTree for faces
    
    // the connection's autocommit setting before this instance disabled it
  private final boolean oldAutoCommit;

  private TopoPreprocess tp = null;

  private static final boolean DEBUG = false;

  /**
   * Loads the Oracle JDBC driver by name, so ClassNotFoundException is thrown when it is not on
   * the classpath.
   */
  public static Connection getConnection(String url, String username, String passwd) 
      throws SQLException, ClassNotFoundException 
  {
    Class.forName ("oracle.jdbc.OracleDriver");
    Connection tmp = 
          (Connection)DriverManager.getConnection(url, username, passwd);
    return tmp;
  }

  /**
   * Same as the five-argument constructor, then attaches the given preprocessor.
   */
  public TopoMap(Connection c, String tp, 
          int nEdges, int nNodes, int nFaces, TopoPreprocess preprocess)
    throws SQLException, TopoEntityNotFoundException
  {
    this(c, tp, nEdges, nNodes, nFaces);
    this.tp = preprocess;
  }
  
    /**
     Constructor for TopoMap
     @param c connection to the database
     @param tp name of the topology
     @param nEdges expected number of edges, used to size the edge cache
     @param nNodes expected number of nodes, used to size the node cache
     @param nFaces expected number of faces, used to size the face cache
     @throws SQLException if a database access fails
     @throws TopoEntityNotFoundException 
     if there is no metadata entry for the topology
     */
  public TopoMap(Connection c, String tp, 
          int nEdges, int nNodes, int nFaces)
    throws SQLException, TopoEntityNotFoundException
  {
    this.conn = c;
    ResultSet rs = null;
    // The name is upper-cased once here. Every metadata and dictionary lookup below compares
    // against this upper-case form.
    topologyNameUnquoted = tp.toUpperCase();
    topologyName = Util.enquoteTableName(c, topologyNameUnquoted);
    topologyName_edge$ = Util.enquoteTableName(c, topologyNameUnquoted + "_edge$");
    topologyName_edge_SIDX$ = Util.enquoteTableName(c, topologyNameUnquoted + "_ed_sidx$");
    topologyName_node$ = Util.enquoteTableName(c, topologyNameUnquoted + "_node$");
    topologyName_node_SIDX$ = Util.enquoteTableName(c, topologyNameUnquoted + "_nd_sidx$");
    topologyName_face$ = Util.enquoteTableName(c, topologyNameUnquoted + "_face$");
    topologyName_face_SIDX$ = Util.enquoteTableName(c, topologyNameUnquoted + "_fc_sidx$");
    topologyName_edge_s_nextval = Util.enquoteTableName(c, topologyNameUnquoted + "_edge_s.nextval");
    topologyName_node_s_nextval = Util.enquoteTableName(c, topologyNameUnquoted + "_node_s.nextval");
    topologyName_face_s_nextval = Util.enquoteTableName(c, topologyNameUnquoted + "_face_s.nextval");
    topologyName_RelationL = Util.enquoteTableName(c, topologyNameUnquoted + "_relationL");
    
    // build the statement strings
    sqlLoadAllEdgesString =
            "select /*+ index(" + topologyName_edge$
            + " " + topologyName_edge_SIDX$ + ") */ * from " + topologyName_edge$;
    sqlLoadAllNodesString =
            "select /*+ index(" + topologyName_node$
            + " " + topologyName_node_SIDX$ + ") */ * from " + topologyName_node$;
    sqlLoadAllFacesString =
            "select /*+ index(" + topologyName_face$
            + " " + topologyName_face_SIDX$ + ") */ * from " + topologyName_face$;
    sqlLoadAllEdgesLockString = sqlLoadAllEdgesString + " FOR UPDATE" + NOWAIT;
    sqlLoadAllNodesLockString = sqlLoadAllNodesString + " FOR UPDATE" + NOWAIT;
    sqlLoadAllFacesLockString = sqlLoadAllFacesString + " FOR UPDATE" + NOWAIT;

    sqlLoadEdgePrepString = sqlLoadAllEdgesString + " where edge_id=?";
    sqlLoadEdgeLockString = sqlLoadEdgePrepString + " FOR UPDATE" + NOWAIT;
    sqlLoadNodePrepString = sqlLoadAllNodesString + " where node_id=?";
    sqlLoadNodeLockString = sqlLoadNodePrepString + " FOR UPDATE" + NOWAIT;
    // The "Part" strings end in "face_id=" (or "edge_id=" / "node_id="), and callers append the id
    // as literal text. The "Prep" form binds it through '?'.
    sqlLoadFacePartString = sqlLoadAllFacesString + " where face_id=";
    sqlLoadFacePrepString = sqlLoadFacePartString + '?';

    sqlGetEdgeSeqString = "select " + topologyName_edge_s_nextval + " from dual";
    sqlGetNodeSeqString = "select " + topologyName_node_s_nextval + " from dual";
    sqlGetFaceSeqString = "select " + topologyName_face_s_nextval + " from dual";

    sqlInsertEdgePrepString =
            "insert into "
            + topologyName_edge$
            + "(edge_id,start_node_id,end_node_id,next_left_edge_id,prev_left_edge_id,next_right_edge_id,prev_right_edge_id,left_face_id,right_face_id,geometry)"
            + " values(?,?,?,?,?,?,?,?,?,?)";
    sqlUpdateEdgePrepString =
            "update "
            + topologyName_edge$
            + " set start_node_id=?,end_node_id=?,next_left_edge_id=?,"
            + "prev_left_edge_id=?,next_right_edge_id=?,"
            + "prev_right_edge_id=?,left_face_id=?,right_face_id=?,geometry=?"
            + " where edge_id=?";
    sqlInsertNodePrepString =
            "insert into "
            + topologyName_node$
            + "(node_id,edge_id,face_id,geometry)"
            + " values(?,?,?,?)";
    sqlUpdateNodePrepString =
            "update " + topologyName_node$
            + " set edge_id=?,face_id=?,geometry=?"
            + " where node_id=?";
    sqlInsertFacePrepString =
            "insert into "
            + topologyName_face$
            + "(face_id,boundary_edge_id,island_edge_id_list,island_node_id_list,mbr_geometry)"
            + " values(?,?,?,?,?)";
    sqlUpdateFacePrepString =
            "update "
            + topologyName_face$
            + " set boundary_edge_id=?,island_edge_id_list=?,island_node_id_list=?,mbr_geometry=?"
            + " where face_id=?";
    // Only the island lists of the universe face are updated. Its boundary edge and MBR columns
    // are left unchanged.
    sqlUpdateUniversePrepString =
            "update "
            + topologyName_face$
            + " set island_edge_id_list=?,island_node_id_list=?"
            + " where face_id=" + UNIVERSE_FACE;

    sqlDeleteEdgePartString = "delete from " + topologyName_edge$ + " where edge_id=";
    sqlDeleteNodePartString = "delete from " + topologyName_node$ + " where node_id=";
    sqlDeleteFacePartString = "delete from " + topologyName_face$ + " where face_id=";

    sqlGetNodeRelationPrepString =
            "select * from "
            + topologyName_RelationL
            + " where topo_type=1"
            + " and topo_id=?";
    // This query takes two topo_id binds, and a match on either one returns the row.
    sqlGetEdgeRelationPrepString =
            "select * from "
            + topologyName_RelationL
            + " where topo_type=2"
            + " and (topo_id=? or topo_id=?) order by tg_layer_id, tg_id";
    sqlGetFaceRelationPrepString =
            "select * from "
            + topologyName_RelationL
            + " where topo_type=3"
            + " and topo_id=? order by tg_layer_id, tg_id";

    // A capacity of 4/3 of the expected count lets that many entries fit under HashMap's default
    // 0.75 load factor without rehashing. For example, nEdges = 3000 asks for 4000 slots. A
    // negative count, or one large enough that 4 * n overflows int, gives a negative capacity and
    // an IllegalArgumentException.
    edgeHashMap = new HashMap<Integer, Edge>(4 * nEdges / 3);
    nodeHashMap = new HashMap<Integer, Node>(4 * nNodes / 3);
    faceHashMap = new HashMap<Integer, Face>(4 * nFaces / 3);
    
    edgeChangedList = new HashSet<Edge>(50000);
    edgeAddedList = new HashSet<Edge>(50000);
    edgeDeletedList = new HashSet<Edge>(100);
    nodeChangedList = new HashSet<Node>(100);
    nodeAddedList = new HashSet<Node>(25000);
    nodeDeletedList = new HashSet<Node>(100);
    faceChangedList = new HashSet<Face>(100);
    faceAddedList = new HashSet<Face>(25000);
    faceDeletedList = new HashSet<Face>(100);

    // hold the original autocommit setting here
    oldAutoCommit = this.conn.getAutoCommit();
    this.conn.setAutoCommit(false);

    ResultSet rsgr = null;
    PreparedStatement pstmt0 = null;
    try{

      // zero out the holder for old prepared statements
      for (int ii = 0; ii < pstmt.length; ii ++)
        pstmt[ ii ] = null;

      stmt = this.conn.createStatement();

        // get metadata information
      if ( topologyNameUnquoted.lastIndexOf( "." ) > 0 )
      {
        // schema was specified; take schema from topologyNameUnquoted
        if ( pstmt[36] == null )
          pstmt[36] = this.conn.prepareStatement(
                  "select topology_id, srid, "
                  + " digits_right_of_decimal from all_sdo_topo_metadata where "
                  + "   owner = ? " 
                  + " and topology= ?");

        pstmt[ 36 ].setString( 1, topologyNameUnquoted.substring(0, topologyNameUnquoted.lastIndexOf( "." ) ) );
        pstmt[ 36 ].setString( 2, topologyNameUnquoted.substring(
                                    topologyNameUnquoted.lastIndexOf( "." )+1,
                                    topologyNameUnquoted.length() ) );
        rs = pstmt[ 36 ].executeQuery();
      }
      else
      {
        // schema not specified; assume current user owns the topology
        if ( pstmt[ 37 ] == null )
          pstmt[ 37 ] = this.conn.prepareStatement("select topology_id,srid,"
                  + "digits_right_of_decimal "
                  + "from user_sdo_topo_metadata "
                  + "where topology=?");
        pstmt[ 37 ].setString( 1, topologyNameUnquoted );
        rs = pstmt[ 37 ].executeQuery();
      }

      // Only the first metadata row is read. No row means the topology is unknown.
      if (rs.next())
      {
        topologyID = rs.getInt("topology_id");
        srid = rs.getInt("srid");
        int decimal = rs.getInt("digits_right_of_decimal");
        // Snapping is enabled only for fewer than 12 decimal digits. Otherwise snapGrid stays
        // false and pGrid and sGrid keep their default value 0, so the snapToGrid methods should
        // only be used when snapGrid is true.
        if (decimal < 12)
        {
          snapGrid = true;
          pGrid    = 1.0;
          sGrid    = 1.0;
          // For example, decimal = 3 gives pGrid = 1000 and sGrid = 0.001 (sGrid is reached by
          // repeated division, so it may differ slightly in its last bits). A value of 0 or less
          // leaves both at 1.0.
          for (int j = 0; j < decimal; j ++)
          {
            pGrid = pGrid * 10;
            sGrid = sGrid / 10;
          }
        }
      }
      else
      {
        // didn't return any rows - this means the topology doesn't exist.
        throw new TopoEntityNotFoundException("Metadata entry for topology missing; check the topology name");
      }

      if (pstmt[ 36 ] != null)
        pstmt[ 36 ].close();

      if (pstmt[ 37 ] != null)
        pstmt[ 37 ].close();

      // rs is set to null after closing so the finally block does not close it a second time.
      if (rs != null) {
        rs.close();
        rs = null;
      }

      if ( topologyNameUnquoted.lastIndexOf( "." ) > 0 )
      {
        // schema specified
        pstmt0 = this.conn.prepareStatement(
                "select count(*) from all_tables where   owner = ?" 
                + " and table_name in (?, ?) ");
        pstmt0.setString(1, topologyNameUnquoted.substring(0, topologyNameUnquoted.lastIndexOf( "." )));
        pstmt0.setString(2, topologyNameUnquoted.substring(topologyNameUnquoted.lastIndexOf( "." )+1, topologyNameUnquoted.length())+"_RELATION$");
        pstmt0.setString(3, topologyNameUnquoted.substring(topologyNameUnquoted.lastIndexOf( "." )+1, topologyNameUnquoted.length())+"_RELATION$_LT");
      }
      else
      {
        // schema not specified
        pstmt0 = this.conn.prepareStatement(
                "select count(*) from " 
                + "user_tables where table_name in (?, ?)");
        pstmt0.setString(1, topologyNameUnquoted+"_RELATION$");
        pstmt0.setString(2, topologyNameUnquoted+"_RELATION$_LT");
      }
      // count(*) always returns exactly one row, so next() is not checked.
      rsgr = pstmt0.executeQuery(); rsgr.next();
      // The relation table counts as present if either the _RELATION$ or the _RELATION$_LT table
      // exists.
      if (rsgr.getInt(1) > 0)
        haveRelationTable = true;

      if (rsgr != null) {
        rsgr.close();
        rsgr = null;
      }
      pstmt0.close();

      // An SRID of 0 is written as a null SRID in every geometry constructor built below.
      String sridText = srid == 0 ? "null" : srid + "";
      // The query window is an optimized rectangle (element info 1,1003,3). Its four binds are the
      // lower-left x,y followed by the upper-right x,y.
      String windowGeomText =
              "mdsys.sdo_geometry(2003," + sridText
              + ",null,mdsys.sdo_elem_info_array(1,1003,3),mdsys.sdo_ordinate_array(?,?,?,?))";
      String fltr = windowGeomText + ",'querytype=window')='TRUE'";
      sqlLoadWindowEdgesPrepString =
              sqlLoadAllEdgesString
              + " where sdo_filter(geometry," + fltr;
      sqlLoadWindowNodesPrepString =
              sqlLoadAllNodesString
              + " where sdo_filter(geometry," + fltr;
      sqlLoadWindowFacesPrepString =
              sqlLoadAllFacesString
              + " where sdo_filter(mbr_geometry," + fltr;
      sqlLoadWindowEdgesLockString =
              sqlLoadWindowEdgesPrepString
              + " FOR UPDATE" + NOWAIT;
      sqlLoadWindowNodesLockString =
              sqlLoadWindowNodesPrepString
              + " FOR UPDATE" + NOWAIT;
      sqlLoadWindowFacesLockString =
              sqlLoadWindowFacesPrepString
              + " FOR UPDATE" + NOWAIT;
      // sdo_nn together with rownum < 2 returns at most the single nearest edge to the bound x,y
      // point. The nearest-node query below works the same way.
      sqlGetNearestEdgePrepString =
              "select edge_id from " + topologyName_edge$ + " t where " +
              "sdo_nn(t.geometry,mdsys.sdo_geometry(2001," +
              (srid == 0 ? "null" : srid + "") +
              ",mdsys.sdo_point_type(?,?,null),null,null),'" +
              "SDO_BATCH_SIZE=5')='TRUE' and rownum<2";
      sqlGetNearestNodePrepString =
              "select node_id from " + topologyName_node$ + " t where " +
              "sdo_nn(t.geometry,mdsys.sdo_geometry(2001," +
              (srid == 0 ? "null" : srid + "") +
              ",mdsys.sdo_point_type(?,?,null),null,null),'" +
              "SDO_BATCH_SIZE=5')='TRUE' and rownum<2";
      // The topology ID is embedded as a quoted literal, so only the four remaining values are
      // bound.
      sqlTransactPrepString = "insert into mdsys.sdo_topo_transact_data$ " +
              "values('" + topologyID + "',?,?,?,?)";
   }
   finally
   { 
     if (rs != null)
       rs.close();
     if (rsgr != null)
       rsgr.close();
     if (pstmt0 != null)
       pstmt0.close();
   }
  }

  // Snap to grid  
  public void snapToGrid(Point2DD point)
  {
    // Scales to whole grid units, adds 0.5, truncates to long and scales back. With pGrid = 1000
    // and x = 1.23456: 1234.56 + 0.5 = 1235.06, which truncates to 1235 and gives 1.235.
    point.x = (long) (point.x * pGrid + 0.5) * sGrid;
    point.y = (long) (point.y * pGrid + 0.5) * sGrid;
  }

  public double snapToGrid(double d)
  {
    return (long) (d * pGrid + 0.5) * sGrid;
  }

  /**
   * Snaps every point in place. Each point is compared with the previous point, which has already
   * been snapped, so two consecutive inputs that fall into the same grid cell count as one
   * duplicate.
   */
  public void snapToGrid(Point2DD[] pts)
  {
    int remove = 0;
    for (int i = 0; i < pts.length; i++)
    {
      long x1 = (long) (pts[i].x * pGrid + 0.5);
      pts[i].x = x1 * sGrid;
      x1 = (long) (pts[i].y * pGrid + 0.5);
      pts[i].y = x1 * sGrid;
      if (i > 0 && pts[i].equals(pts[i - 1]))
      {
        remove ++;
      }
    }
    if (remove > 0)
    {
      Point2DD[] ret = new Point2DD[pts.length - remove];
      
      int id =0;
      for (int i = 0; i < pts.length; i++)
      {
        if (i > 0 && pts[i].equals(pts[i - 1]))
          continue;
        ret[id ++] = new Point2DD(pts[i]);
      }
      ret = ret;
    }
  }

  public void setPreprocess(TopoPreprocess tp)
  {
    this.tp = tp;
  }

  public void clearPreprocess()
  {
    tp = null;
  }

  public int getTopologyEdgeCount() throws SQLException
  {
    ResultSet rs = null;
    try{
      rs = stmt.executeQuery("select count(*) from "
            + topologyName_edge$ );
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  public int getCacheEdgeCount()
  {
    return edgeHashMap.size();
  }

  public int getCacheNodeCount()
  {
    return nodeHashMap.size();
  }

  public int getCacheFaceCount()
  {
    return faceHashMap.size();
  }

  public int getTopologyNodeCount() throws SQLException
  {
    ResultSet rs = null;
    try{
      rs = stmt.executeQuery("select count(*) from "
              + topologyName_node$ );
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Because of rownum < 3, the result is capped at 2, so it only reports 0, 1 or "2 or more" faces
   * without counting the whole table.
   */
  private int getTopologyFaceCountMoreThan2() throws SQLException
  {
    ResultSet rs = null;
    try{
      rs = stmt.executeQuery("select count(*) from "
              + topologyName_face$ + " where rownum < 3");
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  public int getTopologyFaceCount() throws SQLException
  {
    ResultSet rs = null;
    try{
      rs = stmt.executeQuery("select count(*) from "
              + topologyName_face$ );
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  public void createEdgeIndex() throws Exception
  {
    edgeRTree = new RTree(2,8,1);
    int nEdges = edgeHashMap.size();
    // An empty cache still ends up marked as indexed, with an empty tree.
    if (nEdges == 0)
    {
      areEdgesIndexed = true;
      return;
    }
    Point2DD[] ddmbr = new Point2DD[2];
    ddmbr[0] = new Point2DD ();
    ddmbr[1] = new Point2DD ();
    double [][][] mbr = new double[nEdges][2][2];
    Object [] edges = new Object[nEdges];
    Edge e;
    int n = 0;
    for (Iterator it = getEdgeIterator(); it.hasNext();)
    {
      e = (Edge) it.next();
      e.computeMBR(ddmbr);
      // Each MBR entry is stored per dimension: mbr[n][0] holds the two x values and mbr[n][1]
      // holds the two y values.
      mbr[n][0][0] = ddmbr[0].x;
      mbr[n][0][1] = ddmbr[1].x;
      mbr[n][1][0] = ddmbr[0].y;
      mbr[n][1][1] = ddmbr[1].y;
      edges[n] = e;
      n ++;
    }

    edgeRTree.packTree(mbr, edges);
    areEdgesIndexed = true;
  }

  public void createFaceIndex() throws Exception
  {
    faceRTree = new RTree(2,8,1);
    int nFaces = faceHashMap.size();
    // the universe face is not indexed
    if (faceHashMap.containsKey(-1))
        nFaces --;
    if (nFaces == 0)
    {
      areFacesIndexed = true;
      return;
    }
      
    double [][][] mbr = new double[nFaces][2][2];
    Object [] faces = new Object[nFaces];
    Face face;
    int n = 0;
    for (Iterator it = getFaceIterator(); it.hasNext();)
    {
      face = (Face) it.next();
      if (face.id == -1)
        continue;
      mbr[n][0][0] = face.mbr[0].x;
      mbr[n][0][1] = face.mbr[1].x;
      mbr[n][1][0] = face.mbr[0].y;
      mbr[n][1][1] = face.mbr[1].y;
      faces[n] = face;
      n ++;
    }
      
    faceRTree.packTree(mbr, faces);
    areFacesIndexed = true;
  }

  public void clearCache() throws SQLException, InvalidTopoOperationException
  {
    if (isUpdated)
        throw new InvalidTopoOperationException("Cache cannot be cleared until a pending update is commited or rolled back");
      
      // clean all lists and flags
    CallableStatement stmt = null;
	// Clearing starts only when no update is pending. The local maps, change sets, flags and
	// R-trees are all reset before the database call, so if that call throws, the Java-side cache
	// is already empty while topoTxID keeps its old value.
	edgeHashMap.clear( );
    nodeHashMap.clear( );
    faceHashMap.clear( );

    edgeChangedList.clear( );
    edgeAddedList.clear( );
    edgeDeletedList.clear( );
    nodeChangedList.clear( );
    nodeAddedList.clear( );
    nodeDeletedList.clear( );
    faceChangedList.clear( );
    faceAddedList.clear( );
    faceDeletedList.clear( );

    isWholeTopologyLoaded = false;
    isWindowLoaded = false;
    isEditable = false;
    isUniverseLocked = false;
    
    edgeRTree = null;
    faceRTree = null;
    areEdgesIndexed = false;
    areFacesIndexed = false;
    
    try{
        // clear the database-side cache for this topology and transaction
        stmt = conn.prepareCall( "{call mdsys.sdo_topo_metadata.clearCache(?,?)}" );
        stmt.setString(1, topologyNameUnquoted);
        stmt.setInt( 2, topoTxID );
        stmt.execute();              
        // topoTxID goes back to 0 only after the server-side clearCache call succeeds.
        topoTxID = 0;
    }
    finally
    {
        if (stmt != null)
        {
            stmt.close();
            stmt = null;
        }
    }
  }

}
