package oracle.spatial.topo;
import java.awt.geom.Point2D;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;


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
    return DriverManager.getConnection(url, username, passwd);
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
   catch (Exception e)
   {
     // A constructor that fails leaves no TopoMap to close the statement later.
     if (stmt != null)
       stmt.close();
     throw e;
   }
   finally
   { 
      if (pstmt[ 36 ] != null)
        pstmt[ 36 ].close();

      if (pstmt[ 37 ] != null)
        pstmt[ 37 ].close();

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
    // Scales to whole grid units, adds 0.5, rounds down to long and scales back. With pGrid = 1000
    // and x = 1.23456: 1234.56 + 0.5 = 1235.06, which rounds down to 1235 and gives 1.235.
    point.x = (long) Math.floor(point.x * pGrid + 0.5) * sGrid;
    point.y = (long) Math.floor(point.y * pGrid + 0.5) * sGrid;
  }

  public double snapToGrid(double d)
  {
    return (long) Math.floor(d * pGrid + 0.5) * sGrid;
  }

  /**
   * Snaps every point in place. Each point is compared with the previous point, which has already
   * been snapped, so two consecutive inputs that fall into the same grid cell count as one
   * duplicate. Returns the points without those duplicates: pts itself when there are none,
   * else a new array.
   */
  public Point2DD[] snapToGrid(Point2DD[] pts)
  {
    int remove = 0;
    for (int i = 0; i < pts.length; i++)
    {
      long x1 = (long) Math.floor(pts[i].x * pGrid + 0.5);
      pts[i].x = x1 * sGrid;
      x1 = (long) Math.floor(pts[i].y * pGrid + 0.5);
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
      return ret;
    }
    return pts;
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
    if (faceHashMap.containsKey(UNIVERSE_FACE))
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
      if (face.id == UNIVERSE_FACE)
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




  
  /**
   * Empties every map and change set and drops both indexes, but leaves the load flags,
   * editability, the transaction id and the prepared statements untouched, so a new window can be
   * loaded into the same session.
   */
  public void clearCacheForNLW() throws SQLException, InvalidTopoOperationException {
  	this.edgeHashMap.clear();
  	this.nodeHashMap.clear();
  	this.faceHashMap.clear();
  	this.edgeChangedList.clear();
  	this.edgeAddedList.clear();
  	this.edgeDeletedList.clear();
  	this.nodeChangedList.clear();
  	this.nodeAddedList.clear();
  	this.nodeDeletedList.clear();
  	this.faceChangedList.clear();
  	this.faceAddedList.clear();
  	this.faceDeletedList.clear();
  	this.edgeRTree = null;
  	this.faceRTree = null;
  	this.areEdgesIndexed = false;
  	this.areFacesIndexed = false;
  }


  
  /**
   * Needs the edge RTree, so it fails after a load that skipped index building or after the cache
   * was cleared.
   */
  public Point2DD[] getCacheBounds() throws InvalidTopoOperationException {
    if (areEdgesIndexed == false)
      throw new InvalidTopoOperationException("Cannot determine cache "
        + "bounds without an edge RTree index");
    // The extent is indexed [axis][0 = min, 1 = max], so the first point is the lower-left corner
    // and the second the upper-right.
    double[][] mbh = edgeRTree.getMBH();
    return new Point2DD[] 
    {new Point2DD(mbh[0][0], mbh[1][0]), new Point2DD(mbh[0][1], mbh[1][1])};
  }


  
  public Point2DD[] getTopologyBounds() throws SQLException,
      InvalidTopoOperationException {
    Point2DD[] mbrEdge = new Point2DD[2];
    Point2DD[] mbrNode = new Point2DD[2];
    java.sql.PreparedStatement statement = null;
    ResultSet rset = null;
    try {
      statement = conn.prepareStatement
        ("select sdo_tune.extent_of(?, 'GEOMETRY') from dual");
      statement.setString(1, topologyNameUnquoted + "_edge$");
      rset = statement.executeQuery();
      if (rset.next()) {
        STRUCT s = (STRUCT)rset.getObject(1);
        if (s != null) {
          JGeometry g = JGeometry.load(s);
          double[] mbr = g.getOrdinatesArray();
          mbrEdge[0] = new Point2DD(mbr[0], mbr[1]); // [<x,y>, <x,y>]
          mbrEdge[1] = new Point2DD(mbr[2], mbr[3]);
        }
      }
      // The result set is closed before the variable is reused for the node query, which the
      // finally block then closes.
      if (rset != null) {rset.close(); rset = null;}
      statement.close();
      
      statement = conn.prepareStatement
        ("select sdo_tune.extent_of(?, 'GEOMETRY') from dual");
      statement.setString(1, topologyNameUnquoted + "_node$");
      rset = statement.executeQuery();
      if (rset.next()) {
        STRUCT s = (STRUCT)rset.getObject(1);
        if (s != null) {
          JGeometry g = JGeometry.load(s);
          double[] mbr = g.getOrdinatesArray();
          mbrNode[0] = new Point2DD(mbr[0], mbr[1]); // [<x,y>, <x,y>]
          mbrNode[1] = new Point2DD(mbr[2], mbr[3]);
          CompGeom.augmentMBR(mbrNode, mbrEdge);
        }
      }
      
      // Only the edge extent is tested here.
      if (mbrEdge[0] == null) // Topology has no data
        throw new InvalidTopoOperationException("Node and edge tables contain"
            + " no data to determine bounds");
      return mbrEdge;
    } finally {
      if (rset != null)
        rset.close();
      if (statement != null)
        statement.close();
    }
  }


  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock) throws SQLException,
      TopoEntityNotFoundException, InvalidTopoOperationException, Exception {
    return loadWindow(minX, minY, maxX, maxY, lock, true, false);
  }


  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock, boolean nonNested)
    throws SQLException, TopoEntityNotFoundException,
      InvalidTopoOperationException, Exception {
  	
  	return loadWindow(minX, minY, maxX, maxY, lock, true, nonNested);
  }


  
  public boolean loadWindow(double minX, double minY, double maxX,
      double maxY, boolean lock, boolean buildIndex, boolean NLW)
    throws SQLException, TopoEntityNotFoundException,
      InvalidTopoOperationException, Exception {
    // A non-NLW load requires an empty session; an NLW load replaces whatever window is cached.
    if (!NLW && (isWindowLoaded || isWholeTopologyLoaded))
      throw new InvalidTopoOperationException("A window cannot be loaded"
          + " while there is data already loaded");
    // Pending edits must be committed or rolled back before switching to a read-only load.
    if (lock == false && isEditable)
      throw new InvalidTopoOperationException("A window cannot be loaded"
          + " read-only until the current transaction is commited"
          + " or rolled back"); 
    if (NLW) {
    	clearCacheForNLW();
    } else {
    	clearCache();
    }

    int edgesFound=0, nodesFound=0, facesFound=0, edgeIndex=0, faceIndex=2, stmtNum=2;
    ResultSet rset = null;
    
    // Widen the window outward to the snap grid
    if (snapGrid) {
      // Taking min and max means the window can only grow, never shrink, when snapped.
      minX = Math.min(minX, snapToGrid(minX));
      minY = Math.min(minY, snapToGrid(minY));
      maxX = Math.max(maxX, snapToGrid(maxX));
      maxY = Math.max(maxY, snapToGrid(maxY));
    }

    try {
      edgeIndex = lock ? 0 : 1;
      if (pstmt[edgeIndex] == null)
        pstmt[edgeIndex] = conn.prepareStatement(lock ? 
            sqlLoadWindowEdgesLockString : sqlLoadWindowEdgesPrepString);
      pstmt[edgeIndex].setDouble(1, minX);
      pstmt[edgeIndex].setDouble(2, minY);
      pstmt[edgeIndex].setDouble(3, maxX);
      pstmt[edgeIndex].setDouble(4, maxY);
      rset = pstmt[edgeIndex].executeQuery();
      while (rset.next()) {
        // Each flag becomes 1 on the first row of its primary query; rows loaded later through
        // neighbours or faces do not count toward the return value.
        if (edgesFound == 0)
          edgesFound = 1;
        loadEdgeFromRS(rset, rset.getInt("edge_id"));
      }
      if (rset != null) {rset.close(); rset = null;}

      if (lock) {
        // Lock the neighbouring edges missing from the cache, and the
        // universe face if any loaded edge borders it
        boolean hasUnbounded = false;
        Iterator eIter = getEdgeIterator();
        // Ids stay signed as stored on the edge, and only the lookup uses the absolute value; the
        // same neighbour can be queued more than once.
        ArrayList<Integer> edgLst = new ArrayList(100);
        while (eIter.hasNext()) {
          Edge e = (Edge)eIter.next();
          // A face id of -1 marks the universe face.
          if (hasUnbounded == false &&
              (e.boundedFaceL == UNIVERSE_FACE || e.boundedFaceR == UNIVERSE_FACE))
            hasUnbounded = true;
          if (!this.edgeHashMap.containsKey(Math.abs(e.nextEdgeL)))
            edgLst.add(e.nextEdgeL);
          if (!this.edgeHashMap.containsKey(Math.abs(e.nextEdgeR)))
            edgLst.add(e.nextEdgeR);
          if (!this.edgeHashMap.containsKey(Math.abs(e.prevEdgeL)))
            edgLst.add(e.prevEdgeL);
          if (!this.edgeHashMap.containsKey(Math.abs(e.prevEdgeR)))
            edgLst.add(e.prevEdgeR);
        }
        for (int i=0; i<edgLst.size(); i++)
          loadEdgeLocked(edgLst.get(i));
        if (hasUnbounded)
          this.loadUniverse(false);
      }
      
      stmtNum = lock ? 2 : 3;
      if (pstmt[stmtNum] == null)
        pstmt[stmtNum] = conn.prepareStatement(lock ? 
            sqlLoadWindowNodesLockString : sqlLoadWindowNodesPrepString);
      pstmt[stmtNum].setDouble(1, minX);
      pstmt[stmtNum].setDouble(2, minY);
      pstmt[stmtNum].setDouble(3, maxX);
      pstmt[stmtNum].setDouble(4, maxY);
      rset = pstmt[stmtNum].executeQuery();
      while (rset.next()) {
        if (nodesFound == 0)
          nodesFound = 1;
        loadNodeFromRS(rset, rset.getInt("node_id"));
      }
      if (rset != null) {rset.close(); rset = null;}

      // Load either all faces or only those in the window
      if (getTopologyFaceCountMoreThan2() == 1) {
        if (lock) {
          if (pstmt[4] == null)
            pstmt[4] = conn.prepareStatement("select * from "
              + this.topologyName_face$ + " for update" + NOWAIT);
          rset = pstmt[4].executeQuery();
          isUniverseLocked = true;
        } else {
          if (pstmt[5] == null)
            pstmt[5] = conn.prepareStatement("select * from "
              + this.topologyName_face$);
          rset = pstmt[5].executeQuery();
        }
      } else {
        faceIndex = lock ? 6 : 7;
        if (pstmt[faceIndex] == null)
          pstmt[faceIndex] = conn.prepareStatement(lock ?
              sqlLoadWindowFacesLockString : sqlLoadWindowFacesPrepString);
        pstmt[faceIndex].setDouble(1, minX);
        // Only the y bounds are widened, by 0.002 on each side; a window from y=10 to y=20 queries
        // faces from 9.998 to 20.002, while x stays as given.
        pstmt[faceIndex].setDouble(2, minY - 0.002);
        pstmt[faceIndex].setDouble(3, maxX);
        pstmt[faceIndex].setDouble(4, maxY + 0.002);
        rset = pstmt[faceIndex].executeQuery();
      }
      // The result set comes from whichever branch ran above.
      while (rset.next()) {
        if (facesFound == 0)
          facesFound = 1;
        loadFaceFromRS(rset, rset.getInt("face_id"));
      }
      if (rset != null)
        rset.close();

      // Load the edges and nodes of faces reaching outside the window
      Iterator iterFace = getFaceIterator();
      String sqlEdgeByFace = "select * from " + topologyName_edge$ + 
        " where left_face_id=?" + "or right_face_id=?";
      String sqlNodeByFace = "select * from " + topologyName_node$ + 
        " where face_id=?";
      edgeIndex = lock ? 8 : 9; // For the Edge Statements
      if (pstmt[edgeIndex] == null)
        pstmt[edgeIndex] = conn.prepareStatement(lock ? 
            sqlEdgeByFace + " for update " + NOWAIT :
            sqlEdgeByFace);

      stmtNum = lock ? 10 : 11; // For the node Statements
      if (pstmt[stmtNum] == null)
        pstmt[stmtNum] = conn.prepareStatement(lock ?
          sqlNodeByFace + " for update " + NOWAIT : 
          sqlNodeByFace);

      // A face that reaches outside the window needs all its edges and nodes cached, even those
      // outside the window; the universe is skipped since that would pull in the whole topology.
      while (iterFace.hasNext()) {
        Face thisFace = (Face)iterFace.next();
        if (thisFace.id == UNIVERSE_FACE) continue; // skip the universe face
        if (thisFace.mbr[0].x >= minX && thisFace.mbr[0].y >= minY &&
            thisFace.mbr[1].x <= maxX && thisFace.mbr[1].y <= maxY)
          continue; // face lies wholly inside the window
        // Edges by face
        pstmt[edgeIndex].setInt(1, thisFace.id);
        pstmt[edgeIndex].setInt(2, thisFace.id);
        rset = pstmt[edgeIndex].executeQuery();
        while (rset.next()) {
          int id=rset.getInt("edge_id");
          if (!this.edgeHashMap.containsKey(id))
            loadEdgeFromRS(rset, rset.getInt("edge_id"));
        }
        if (rset != null)
          rset.close();
        
        // Nodes by face
        pstmt[stmtNum].setInt(1, thisFace.id);
        rset = pstmt[stmtNum].executeQuery();
        while (rset.next()) {
          int id=rset.getInt("node_id");
          if (!this.nodeHashMap.containsKey(id))
            loadNodeFromRS(rset, rset.getInt("node_id"));
        }
        if (rset != null)
          rset.close();
      }
      // Make sure the end nodes of every loaded edge are cached
      Iterator iter0 = getEdgeIterator();
      
      // Edges pulled in by neighbour or face lookups may end at nodes outside the window, so those
      // nodes are fetched one at a time.
      while (iter0.hasNext()) {
      	Edge e = (Edge)iter0.next();
        if (!this.nodeHashMap.containsKey(e.originNode))
          loadNode(e.originNode);
        if (!this.nodeHashMap.containsKey(e.endNode))
          loadNode(e.endNode);
      }
      // Records the window after snap widening, not the caller's original bounds.
      editWindow = new Point2DD[2];
      editWindow[0] = new Point2DD(minX, minY);
      editWindow[1] = new Point2DD(maxX, maxY);
      // Invalidate indexes and create new ones
      this.areEdgesIndexed = this.areFacesIndexed = false;
      this.edgeRTree = this.faceRTree = null;
      // Without an index, getCacheBounds throws until indexes are built.
      if (buildIndex) {
        this.createEdgeIndex();
        this.createFaceIndex();
      }
      
      this.isEditable = lock;
    	// The transaction id is fetched once and then kept for later locked loads; a zero result
    	// is treated as failure.
    	if (isEditable && topoTxID == 0) {
        java.sql.PreparedStatement stmtTxID = null;
        CallableStatement cs = conn.prepareCall
          ("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
        stmtTxID = cs;
        try {
        cs.setString(1, topologyNameUnquoted);
        cs.registerOutParameter(2, java.sql.Types.NUMERIC);
        cs.execute();
        topoTxID = cs.getInt(2);
        } finally {
    		if (stmtTxID != null) {
    			try {
    				stmtTxID.close();
    				stmtTxID = null;
    			} catch (SQLException sq) {
    				throw sq;
    			}
    		}
        }
    		if (topoTxID == 0)
    			throw new TopoEntityNotFoundException("Error in calling mdsys.sdo_topo_metadata.loadWindow");
    	}
      isWindowLoaded=true;
      isValid0 = false;
      isValid1 = false;
      // True when at least one of the edge, node or face window queries returned a row.
      return ((edgesFound | nodesFound | facesFound) != 0);
    } finally {
      if (rset != null) rset.close();
    }
  }


  
  public boolean loadTopology(boolean lock)  throws SQLException,
  InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    return loadTopology(lock, true);
  }



  /**
   * The edgeSearch flag only controls whether the RTree indexes are built.
   */
  public boolean loadTopology(boolean lock, boolean edgeSearch) throws SQLException,
      InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
    if (isWindowLoaded || isWholeTopologyLoaded)
      throw new InvalidTopoOperationException("The topology cannot be loaded"
          + " while there is data already loaded");
    if (!lock && isEditable)
      throw new InvalidTopoOperationException("The topology cannot be loaded"
          + " read-only until the current transaction is commited"
          + " or rolled back");
    clearCache();

    boolean edgesFound=false, nodesFound=false, facesFound=false;
    ResultSet rset = null;
    
    try {
      edgesFound = this.loadAllEdges(lock);
      nodesFound = this.loadAllNodes(lock);
    
      facesFound = this.loadAllFaces(lock);
        
      // Invalidate indexes and create new ones
      this.areEdgesIndexed = this.areFacesIndexed = false;
      this.edgeRTree = this.faceRTree = null;
      if (edgeSearch) {
        this.createEdgeIndex();
        this.createFaceIndex();
      }
      
      isWholeTopologyLoaded=true;
      // Unlike a window load, a locked full load always counts the universe as locked.
      isUniverseLocked = lock;
      this.isEditable = lock;
    	if (isEditable && topoTxID == 0) {
        java.sql.PreparedStatement stmtTxID = null;
        CallableStatement cs = conn.prepareCall
          ("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
        stmtTxID = cs;
        try {
        cs.setString(1, topologyNameUnquoted);
        cs.registerOutParameter(2, java.sql.Types.NUMERIC);
        cs.execute();
        topoTxID = cs.getInt(2);
        } finally {
    		if (stmtTxID != null) {
    			try {
    				stmtTxID.close();
    				stmtTxID = null;
    			} catch (SQLException sq) {
    				throw sq;
    			}
    		}
        }
    		if (topoTxID == 0)
    			throw new TopoEntityNotFoundException("Error in calling mdsys.sdo_topo_metadata.loadWindow");
    	}
      isValid0 = false;
      isValid1 = false;
      return (edgesFound|nodesFound|facesFound);
    } finally {
      if (rset != null) rset.close();
    }
  }



  public void updateTopology() throws SQLException, TopoEntityNotFoundException, TopoValidationException, Exception
  {

    if (!isValid0)
      validateCache(0);

    CallableStatement cstmt = null;

    try
    {

      // Deletions are flushed first, then additions, then changes, with each statement's batch
      // sent before the next statement type runs.
      if (pstmt[12] == null)
      {
        // The id is appended as the only bind variable after the delete prefix.
        pstmt[12] = conn.prepareStatement(sqlDeleteEdgePartString + " ?");
        ((OraclePreparedStatement) pstmt[12]).setExecuteBatch(BATCH_SIZE);
      }
      for (Edge edge : edgeDeletedList)
      {
        pstmt[12].setInt(1, edge.id);
        pstmt[12].executeUpdate();
      }
      if (pstmt[12] != null)
        ((OraclePreparedStatement) pstmt[12]).sendBatch();

      if (pstmt[13] == null)
      {
        pstmt[13] = conn.prepareStatement(sqlDeleteNodePartString + " ?");
        ((OraclePreparedStatement) pstmt[13]).setExecuteBatch(BATCH_SIZE);
      }
      for (Node node : nodeDeletedList)
      {
        pstmt[13].setInt(1, node.id);
        pstmt[13].executeUpdate();
      }
      if (pstmt[13] != null)
        ((OraclePreparedStatement) pstmt[13]).sendBatch();

      if (pstmt[14] == null)
      {
        pstmt[14] = conn.prepareStatement(sqlDeleteFacePartString + " ?");
        ((OraclePreparedStatement) pstmt[14]).setExecuteBatch(BATCH_SIZE);
      }
      for (Face face : faceDeletedList)
      {
        pstmt[14].setInt(1, face.id);
        pstmt[14].executeUpdate();
      }
      if (pstmt[14] != null)
        ((OraclePreparedStatement) pstmt[14]).sendBatch();

      if (pstmt[15] == null)
      {
        pstmt[15] = conn.prepareStatement(sqlInsertEdgePrepString);
        ((OraclePreparedStatement) pstmt[15]).setExecuteBatch(BATCH_SIZE);
      }
      for (Edge edge : edgeAddedList)
      {

        // The points are flattened as x,y pairs; for example, three points give
        // [x0,y0,x1,y1,x2,y2], six doubles.
        double[] coords2 = new double[2 * edge.coords.length];
        for (int n = 0; n < edge.coords.length; n++)
        {
          coords2[2 * n] = edge.coords[n].x;
          coords2[2 * n + 1] = edge.coords[n].y;
        }

        // 2002 is a two-dimensional line string and {1,2,1} is one element of straight segments
        // starting at ordinate 1.
        STRUCT struct = JGeometry.store(new JGeometry(2002, srid, new int[]{1, 2, 1}, coords2), conn, true);

        // The parameter order must match the columns in sqlInsertEdgePrepString.
        pstmt[15].setInt(1, edge.id);
        pstmt[15].setInt(2, edge.originNode);
        pstmt[15].setInt(3, edge.endNode);
        pstmt[15].setInt(4, edge.nextEdgeL);
        pstmt[15].setInt(5, edge.prevEdgeL);
        pstmt[15].setInt(6, edge.nextEdgeR);
        pstmt[15].setInt(7, edge.prevEdgeR);
        pstmt[15].setInt(8, edge.boundedFaceL);
        pstmt[15].setInt(9, edge.boundedFaceR);
        pstmt[15].setObject(10, struct);

        pstmt[15].executeUpdate();
      }
      if (pstmt[15] != null)
        ((OraclePreparedStatement) pstmt[15]).sendBatch();

      if (pstmt[16] == null)
      {
        pstmt[16] = conn.prepareStatement(sqlInsertNodePrepString);
        ((OraclePreparedStatement) pstmt[16]).setExecuteBatch(BATCH_SIZE);
      }
      for (Node node : nodeAddedList)
      {

        STRUCT struct = JGeometry.store(new JGeometry(node.coord.x, node.coord.y, srid), conn, true);

        pstmt[16].setInt(1, node.id);
        pstmt[16].setInt(2, node.startEdge);
        pstmt[16].setInt(3, node.containFace);
        pstmt[16].setObject(4, struct);

        pstmt[16].executeUpdate();
      }
      if (pstmt[16] != null)
        ((OraclePreparedStatement) pstmt[16]).sendBatch();

      if (pstmt[17] == null)
      {
        pstmt[17] = conn.prepareStatement(sqlInsertFacePrepString);
        ((OraclePreparedStatement) pstmt[17]).setExecuteBatch(BATCH_SIZE);
      }
      // Island edge and node id arrays are bound as MDSYS.SDO_LIST_TYPE collections.
      ArrayDescriptor desc = ArrayDescriptor.createDescriptor("MDSYS.SDO_LIST_TYPE", conn);
      for (Face face : faceAddedList)
      {
        pstmt[17].setInt(1, face.id);
        pstmt[17].setInt(2, face.boundaryEdge);
        ARRAY array = new ARRAY(desc, conn, face.islandEdges);
        pstmt[17].setArray(3, array);
        array = new ARRAY(desc, conn, face.islandNodes);
        pstmt[17].setArray(4, array);
        // The face MBR is stored as a rectangle built from its two corner points.
        STRUCT struct = JGeometry.store(new JGeometry(face.mbr[0].x,
                face.mbr[0].y, face.mbr[1].x, face.mbr[1].y, srid),
                conn, true);
        pstmt[17].setObject(5, struct);
        pstmt[17].executeUpdate();

      }
      if (pstmt[17] != null)
        ((OraclePreparedStatement) pstmt[17]).sendBatch();

      if (pstmt[18] == null)
      {
        pstmt[18] = conn.prepareStatement(sqlUpdateEdgePrepString);
        ((OraclePreparedStatement) pstmt[18]).setExecuteBatch(BATCH_SIZE);
      }
      for (Edge edge : edgeChangedList)
      {

        double[] coords2 = new double[2 * edge.coords.length];
        for (int n = 0; n < edge.coords.length; n++)
        {
          coords2[2 * n] = edge.coords[n].x;
          coords2[2 * n + 1] = edge.coords[n].y;
        }

        STRUCT struct = JGeometry.store(new JGeometry(2002, srid, new int[]{1, 2, 1}, coords2), conn, true);

        // The id is bound last at 10, after the nine new values, so indexes must stay in step with
        // sqlUpdateEdgePrepString.
        pstmt[18].setInt(10, edge.id);
        pstmt[18].setInt(1, edge.originNode);
        pstmt[18].setInt(2, edge.endNode);
        pstmt[18].setInt(3, edge.nextEdgeL);
        pstmt[18].setInt(4, edge.prevEdgeL);
        pstmt[18].setInt(5, edge.nextEdgeR);
        pstmt[18].setInt(6, edge.prevEdgeR);
        pstmt[18].setInt(7, edge.boundedFaceL);
        pstmt[18].setInt(8, edge.boundedFaceR);
        pstmt[18].setObject(9, struct);

        pstmt[18].executeUpdate();
      }
      if (pstmt[18] != null)
        ((OraclePreparedStatement) pstmt[18]).sendBatch();

      if (pstmt[19] == null)
      {
        pstmt[19] = conn.prepareStatement(sqlUpdateNodePrepString);
        ((OraclePreparedStatement) pstmt[19]).setExecuteBatch(BATCH_SIZE);
      }
      for (Node node : nodeChangedList)
      {

        STRUCT struct = JGeometry.store(new JGeometry(node.coord.x, node.coord.y, srid), conn, true);

        // The node id goes at 4, after the three new values.
        pstmt[19].setInt(4, node.id);
        pstmt[19].setInt(1, node.startEdge);
        pstmt[19].setInt(2, node.containFace);
        pstmt[19].setObject(3, struct);

        pstmt[19].executeUpdate();
      }
      if (pstmt[19] != null)
        ((OraclePreparedStatement) pstmt[19]).sendBatch();

      if (pstmt[20] == null)
      {
        pstmt[20] = conn.prepareStatement(sqlUpdateFacePrepString);
        ((OraclePreparedStatement) pstmt[20]).setExecuteBatch(BATCH_SIZE);
      }
      for (Face face : faceChangedList)
      {

        // The universe face is skipped here because it is written only by the universe statement
        // below, which sets just its island lists.
        if (face.id != UNIVERSE_FACE)
        {
          pstmt[20].setInt(5, face.id);
          pstmt[20].setInt(1, face.boundaryEdge);
          ARRAY array = new ARRAY(desc, conn, face.islandEdges);
          pstmt[20].setArray(2, array);
          array = new ARRAY(desc, conn, face.islandNodes);
          pstmt[20].setArray(3, array);
          STRUCT struct = JGeometry.store(new JGeometry(face.mbr[0].x,
                  face.mbr[0].y, face.mbr[1].x, face.mbr[1].y, srid),
                  conn, true);
          pstmt[20].setObject(4, struct);
          pstmt[20].executeUpdate();
        }
      }
      if (pstmt[20] != null)
        ((OraclePreparedStatement) pstmt[20]).sendBatch();

      // carefully update universe face
      boolean isInCache = true;
      // When the universe face is not cached, it is loaded only for this check. If unchanged, it
      // is removed again so the cache is left as it was found.
      Face univ = faceHashMap.get(UNIVERSE_FACE);
      if (univ == null)
      {
        isInCache = false;
        univ = getFace(UNIVERSE_FACE, true);
      }
      if (faceChangedList.contains(univ))
      {
        if (!isInCache)
        {
          faceHashMap.remove(UNIVERSE_FACE);
          // The universe is reloaded without forcing and stays in the cache afterwards.
          univ = getFace(UNIVERSE_FACE, false);
        }
        if (pstmt[21] == null)
        {
          // This statement is not batched, so executeUpdate runs it at once.
          pstmt[21] = conn.prepareStatement(sqlUpdateUniversePrepString);
        }
        ARRAY array = new ARRAY(desc, conn, univ.islandEdges);
        pstmt[21].setArray(1, array);
        array = new ARRAY(desc, conn, univ.islandNodes);
        pstmt[21].setArray(2, array);
        pstmt[21].executeUpdate();
      }
      else if (!isInCache)
      {
        faceHashMap.remove(UNIVERSE_FACE);
      }

      // Runs only after every table write succeeded and passes the current transaction id.
      cstmt = conn.prepareCall("{call mdsys.sdo_topo_metadata.updateTopology(?,?)}");
      cstmt.setString(1, topologyNameUnquoted);
      cstmt.setInt(2, topoTxID);

      cstmt.execute();

      // clear lists of changes
      edgeChangedList.clear();
      edgeDeletedList.clear();
      edgeAddedList.clear();

      nodeChangedList.clear();
      nodeDeletedList.clear();
      nodeAddedList.clear();

      faceChangedList.clear();
      faceDeletedList.clear();
      faceAddedList.clear();

      isUpdated = true;

    }
    catch (Exception e)
    {
      // Rolls back the database and the cache before rethrowing, so a failed update leaves nothing
      // pending.
      rollbackDB();
      throw e;
    }
    finally
    {
      if (cstmt != null)
      {
        cstmt.close();
      }
    }

  }



  public void commitDB() throws SQLException,
          TopoEntityNotFoundException, TopoValidationException, Exception
  {
    // If the update throws, it has already rolled back, and the flags, the transaction id and the
    // commit below are not reached.
    updateTopology();
    isEditable = false;
    isUniverseLocked = false;
    isUpdated = false;
    // A commit ends the edit session, so the transaction id and the lock flags start fresh.
    topoTxID = 0;
    conn.commit();
  }



  public void rollbackDB() throws SQLException
  {
    // If clearCache throws InvalidTopoOperationException, the flag resets and conn.rollback after
    // it are skipped, and the exception is dropped.
    try
    {
      isUpdated = false;
      clearCache();
      isEditable = false;
      isUniverseLocked = false;
      conn.rollback();
    }
    catch (InvalidTopoOperationException e)
    {
      ;   // ignored
    }
  }



  public boolean searchEdgeRTree(double[][] mbr, ArrayList rslt)
  {
    // When the index is not built, rslt is left untouched and false is returned.
    if (areEdgesIndexed)
      return edgeRTree.search(mbr, rslt);
    else
      return false;
  }



  public boolean searchFaceRTree(double[][] mbr, ArrayList rslt)
  {
    if (areFacesIndexed)
      return faceRTree.search(mbr, rslt);
    else
      return false;
  }



  public Edge getEdge(int edgeID) throws TopoEntityNotFoundException
  {
    // A return of null, not an exception, means id 0.
    if (edgeID == NOID)
    {
      return null;    // id 0 means no edge
    }
    // The sign of an edge id gives direction only, so -7 and 7 return the same cached edge.
    edgeID = Math.abs(edgeID);
    Edge edge = edgeHashMap.get(edgeID);
    if (edge == null)
      throw new TopoEntityNotFoundException("Edge ID " + edgeID + " not found in cache");
    return edge;
  }



  /**
   * Unlike edges, node ids are looked up as given, without taking the absolute value.
   */
  public Node getNode(int nodeID) throws TopoEntityNotFoundException
  {
    if (nodeID == NOID)
    {
      return null;
    }
    Node node = nodeHashMap.get(nodeID);
    if (node == null)
      throw new TopoEntityNotFoundException("Node ID " + nodeID + " not found in cache");
    return node;
  }



  /**
   * forceLoad is passed to loadUniverse only when the universe face is missing from the cache; any
   * other missing id throws.
   */
  private Face getFace(int faceID, boolean forceLoad) throws TopoEntityNotFoundException
  {
    if (faceID == NOID)
    {
      return null;    // id 0 means no face
    }
    Face face = faceHashMap.get(faceID);
    if (face == null)
    {
      // the universe face (-1) is loaded on demand
      if (faceID == UNIVERSE_FACE)
      {
        try
        {
          face = loadUniverse(forceLoad);
        }
        catch (Exception e1)
        {
          // The cause of the load failure is not kept.
          throw new TopoEntityNotFoundException("Unable to load universe face");
        }
        faceHashMap.put(faceID, face);
      }
      else
      {
        throw new TopoEntityNotFoundException("Face ID " + faceID + " not found in cache");
      }
    }
    return face;
  }



  public Face getFace(int faceID) throws TopoEntityNotFoundException
  {
    return getFace(faceID, false);
  }



  /**
   * Returns an array of edge ids bounding faceID as specified.
   * @param faceID id of face to return boundary.
   * @param option valid values 0, 1, and 2-
   *  <ul>
   *  <li>0 requests only the external boundary. Not allowed for the universe face.
   *  <li>1 requests both the external boundary and the boundary edges of all islands.
   *  <li>2 is like 1 but also includes edges that have the same face on both sides.
   *  </ul>
   *  For the universe face the whole topology must be loaded.
   * @return boundaries. Each edge occurs only once.
   */
  public int[] getFaceBoundary(int faceID, int option) throws TopoEntityNotFoundException, TopoDataException
  {
    if ((option < 0) || (option > 2))
    {
      throw new TopoDataException("Invalid option " + option + ". Only 0, 1, or 2 allowed");
    }
    if ((faceID == UNIVERSE_FACE) && (option == 0))
      throw new TopoDataException("Universe has no external boundary as requested");

    if ((faceID == UNIVERSE_FACE) && !isWholeTopologyLoaded)
      throw new TopoDataException("Cannot get boundary of universe unless whole topology is loaded");

    Face face = getFace(faceID);
    ArrayList boundaryList = new ArrayList(20);

    // island -1 stands for the external boundary
    for (int island = -1; island < face.islandEdges.length; island++)
    {
      if (!((faceID == UNIVERSE_FACE) && (island == -1)))
      {
        if ((island > -1) && (option == 0))
        {
          break;
        }

        int start = (island == -1) ? face.boundaryEdge : face.islandEdges[island];
        int edgeID = start;
        do
        {
          Edge edge = getEdge(edgeID);
          // Edges with the same face on both sides are kept only for option 2, and duplicates are
          // dropped, so each edge appears once.
          if ((option == 2) || (edge.boundedFaceL != edge.boundedFaceR))
            if (!boundaryList.contains(edge))
            {
              boundaryList.add(edge);
            }
          // A positive id traverses the edge forward and continues with nextEdgeL, a negative one
          // with nextEdgeR. The walk ends on returning to the signed start id.
          edgeID = (edgeID > 0) ? edge.nextEdgeL : edge.nextEdgeR;
        } while (edgeID != start);
      }
    }
    int[] boundary = new int[boundaryList.size()];
    for (int i = 0; i < boundaryList.size(); i++)
    {
      boundary[i] = ((Edge) boundaryList.get(i)).id;
    }
    return boundary;
  }



  public int getNearestEdge(Point2DD point) throws SQLException, TopoEntityNotFoundException
  {
    ResultSet rs = null;
    try
    {
      if (pstmt[22] == null)
      {
        pstmt[22] = conn.prepareStatement(sqlGetNearestEdgePrepString);
      }

      // Only the first row is used, and 0 is returned when the query yields no edge.
      pstmt[22].setDouble(1, point.x);
      pstmt[22].setDouble(2, point.y);
      rs = pstmt[22].executeQuery();
      if (rs.next())
        return rs.getInt(1);
      else
        return NOID;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }



  public int getNearestEdgeInCache(Point2DD point)
  {
    // Returns 0 when nothing is loaded, or when no cached edge has at least two points.
    if ((!isWholeTopologyLoaded) && (!isWindowLoaded))
      return NOID;
    Edge nearestEdge = null;
    double smallestDist = 1e100;
    Iterator it = getEdgeIterator();
    while (it.hasNext())
    {
      Edge edge = (Edge) it.next();
      for (int i = 0; i < edge.coords.length - 1; i++)
      {
        double dist = CompGeom.distToLine(point, edge.coords[i], edge.coords[i + 1]);
        // An exact hit returns at once. Otherwise the strict comparison keeps the first edge found
        // at the smallest distance, in hash map order.
        if (dist == 0)
        {
          return edge.id;
        }
        else if (dist < smallestDist)
        {
          smallestDist = dist;
          nearestEdge = edge;
        }
      }
    }
    if (nearestEdge == null)
    {
      return NOID;
    }
    return nearestEdge.id;
  }



  public int getNearestNode(Point2DD point) throws SQLException, TopoEntityNotFoundException
  {
    ResultSet rs = null;
    try
    {
      if (pstmt[23] == null)
      {
        pstmt[23] = conn.prepareStatement(sqlGetNearestNodePrepString);
      }

      pstmt[23].setDouble(1, point.x);
      pstmt[23].setDouble(2, point.y);
      rs = pstmt[23].executeQuery();
      if (rs.next())
        return rs.getInt(1);
      else
        return NOID;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }



  public int getNearestNodeInCache(Point2DD point)
  {
    if ((!isWholeTopologyLoaded) && (!isWindowLoaded))
      return NOID;
    Node nearestNode = null;
    double smallestDist = 1e100;
    Iterator it = getNodeIterator();
    while (it.hasNext())
    {
      Node node = (Node) it.next();
      // Squared distance is enough for comparison; for example, point (0,0) and node (3,4) give 25
      // instead of 5.
      double dist = (point.x - node.coord.x) * (point.x - node.coord.x) + (point.y - node.coord.y) * (point.y - node.coord.y);
      if (dist == 0)
      {
        return node.id;
      }
      else if (dist < smallestDist)
      {
        smallestDist = dist;
        nearestNode = node;
      }
    }
    if (nearestNode == null)
    {
      return NOID;
    }
    return nearestNode.id;
  }



  /**
   * These iterators are live views of the cache maps, so adding or removing entries while
   * iterating fails with ConcurrentModificationException.
   */
  public Iterator<Edge> getEdgeIterator()
  {
    return edgeHashMap.values().iterator();
  }



  public Iterator<Node> getNodeIterator()
  {
    return nodeHashMap.values().iterator();
  }



  public Iterator<Face> getFaceIterator()
  {
    return faceHashMap.values().iterator();
  }



  // collects the ids of the given edges
  private ArrayList<Integer> getEdgeModList(HashSet<Edge> modSet)
  {
    // The ids come out in hash set order, which is unspecified.
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());

    for (Edge edge : modSet)
    {
      modList.add(edge.id);
    }
    return modList;
  }



  // collects the ids of the given nodes
  private ArrayList<Integer> getNodeModList(HashSet<Node> modSet)
  {
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());

    for (Node node : modSet)
    {
      modList.add(node.id);
    }
    return modList;
  }



  // collects the ids of the given faces
  private ArrayList<Integer> getFaceModList(HashSet<Face> modSet)
  {
    ArrayList<Integer> modList = new ArrayList<Integer>(modSet.size());
    for (Face face : modSet)
    {
      modList.add(face.id);
    }
    return modList;
  }



  public ArrayList<Integer> getEdgeChanges()
  {
    return getEdgeModList(edgeChangedList);
  }



  public ArrayList<Integer> getNodeChanges()
  {
    return getNodeModList(nodeChangedList);
  }



  public ArrayList<Integer> getFaceChanges()
  {
    return getFaceModList(faceChangedList);
  }



  public ArrayList getEdgeAdditions()
  {
    return getEdgeModList(edgeAddedList);
  }



  public ArrayList getNodeAdditions()
  {
    return getNodeModList(nodeAddedList);
  }



  public ArrayList<Integer> getFaceAdditions()
  {
    return getFaceModList(faceAddedList);
  }



  public ArrayList<Integer> getEdgeDeletions()
  {
    return getEdgeModList(edgeDeletedList);
  }



  public ArrayList<Integer> getNodeDeletions()
  {
    return getNodeModList(nodeDeletedList);
  }



  public ArrayList<Integer> getFaceDeletions()
  {
    return getFaceModList(faceDeletedList);
  }



  public void moveIsolatedNode(int nodeID, Point2DD point, boolean followPoint)
          throws InvalidTopoOperationException, TopoEntityNotFoundException,
          SQLException, Exception
  {
    if (!followPoint)
    {
      // Without followPoint the two-argument overload is called with none of the checks below.
      moveIsolatedNode(nodeID, point);
      return;
    }
    if (! (isWindowLoaded || isWholeTopologyLoaded))
    {
      throw new InvalidTopoOperationException(
              "Attempted move Iso node operation when there is no data loaded");
    }
    if (!isEditable)
    {
      throw new InvalidTopoOperationException(
              "Attempted move Iso node operation on read-only data");
    }

    Node node;
    try
    {
      node = getNode(nodeID);
    }
    catch (TopoEntityNotFoundException e)
    {
      throw new InvalidTopoOperationException(
              "Node ID passed to moveIsolatedNode does not exist in cache");
    }

    try
    {
      // If the point is still in the node's face, a plain move is done; otherwise the overload
      // taking the new face is used.
      int faceID = getContainingFace(point);
      if (node.getContainFace() == faceID)
      {
        moveIsolatedNode(nodeID, point);
      }
      else
      {
        moveIsolatedNode(nodeID, point, faceID);
      }
    }
    catch (TopoEntityNotFoundException e)
    {
      throw new InvalidTopoOperationException(
              "point passed to moveIsolatedNode does not fall in a valid face");
    }
  }


  
    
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
        if (foundNode.containFace == NOID) {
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
        if (foundNode.containFace == NOID) {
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
    // Ids already in the lists are the caller's; only those this move adds are acted on.
    int isoNodesBefore = movedIsoNodes == null ? 0 : movedIsoNodes.size();
    int isoEdgesBefore = movedIsoEdges == null ? 0 : movedIsoEdges.size();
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
    double searchRect[][];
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
    searchRect = new double[2][2];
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
        // searchRect holds the box as row 0 = x min/max and row 1 = y min/max, the layout passed to the
        // R-tree.
        searchRect[0][0] = mbr[0].x;
        searchRect[0][1] = mbr[1].x;
        searchRect[1][0] = mbr[0].y;
        searchRect[1][1] = mbr[1].y;
        edgeRTree.search(searchRect, possibles);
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
      if (ef[i0] == UNIVERSE_FACE)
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
      listAdd(faceChangedList,getFace(UNIVERSE_FACE));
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
        searchRect[0][0] = mbr[0].x;
        searchRect[0][1] = mbr[1].x;
        searchRect[1][0] = mbr[0].y;
        searchRect[1][1] = mbr[1].y;
        edgeRTree.removeEntry(searchRect, e);
      }
      // Each point is copied into a new Point2DD rather than sharing the caller's array.
      e.coords = new Point2DD[newCoords[i0].length];
      for (int i1=0; i1 < newCoords[i0].length; i1++)
        e.coords[i1] = new Point2DD(newCoords[i0][i1]);
      if (areEdgesIndexed)
      {
        e.computeMBR(mbr);
        searchRect[0][0] = mbr[0].x;
        searchRect[0][1] = mbr[1].x;
        searchRect[1][0] = mbr[0].y;
        searchRect[1][1] = mbr[1].y;
        edgeRTree.addEntry(searchRect, e);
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
        if (ef[i0] == UNIVERSE_FACE) continue;

        f = getFace(ef[i0]);
        // have to change the MBR's
        if (areFacesIndexed)
        {
          // The old face box is removed before it is recomputed below.
          searchRect[0][0] = f.mbr[0].x;
          searchRect[0][1] = f.mbr[1].x;
          searchRect[1][0] = f.mbr[0].y;
          searchRect[1][1] = f.mbr[1].y;
          faceRTree.removeEntry(searchRect, f);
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
          searchRect[0][0] = f.mbr[0].x;
          searchRect[0][1] = f.mbr[1].x;
          searchRect[1][0] = f.mbr[0].y;
          searchRect[1][1] = f.mbr[1].y;
          faceRTree.addEntry(searchRect, f);
        }
      }

      if (!faceAddedList.contains(f))
        listAdd(faceChangedList, f);
    } // for ef
    if (!switched) return;

    // Move the switched iso nodes to their new containing face
    // (possibly the universe)
    for (int i0=isoNodesBefore; i0 < movedIsoNodes.size(); i0++)
    {
      int isoNodeId = movedIsoNodes.get(i0);
      n = getNode(isoNodeId);
      f = getFace(n.containFace);
      // The node is removed from its old face before being added to the new one.
      f.trimIslandNodes(isoNodeId);
      // moves either to universe (-1) or some entry in ef[]
      boolean moved=false;
      for (int i1=0; i1 < ef.length; i1++)
      {
        boolean already=false;
        for (int i2=0; i2 < i1; i2++)
          if (ef[i2] == ef[i1]) { already = true;  break; }
        if (already) continue;
        if (ef[i1] == UNIVERSE_FACE) continue;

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
        f.extendIslandNodes(isoNodeId); // batched
      }
      else
      {
        n.containFace = UNIVERSE_FACE;
        f=getFace(UNIVERSE_FACE);
        f.extendIslandNodes(isoNodeId); // batched
      }
      if (!nodeAddedList.contains(n))
        listAdd(nodeChangedList, n);
    }

    // Change left/right faces of the switched iso edges
    for (int i0=isoEdgesBefore; i0 < movedIsoEdges.size(); i0++)
    {
      int isoEdgeId = movedIsoEdges.get(i0);
      e = getEdge(isoEdgeId);
      f = getFace(isoEdgeId > 0 ? e.boundedFaceL :
                                 e.boundedFaceR);
      f.trimIslandEdges(isoEdgeId);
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
        if (ef[i1] == UNIVERSE_FACE) continue;
        f = getFace(ef[i1]);
        if (pointInFace(e.coords[0], f, true))
        {
          moved = true;
          break;
        }
      }
      if (moved) // thought to be inside nodeFaceStar
      {
        f.extendIslandEdges(isoEdgeId); // batched
      }
      else
      {
        f=getFace(UNIVERSE_FACE);
        f.extendIslandEdges(isoEdgeId);
      }

      // now mark all leftface/rightface in e's BE
      // as the one just found, and enter in changelist
      int rover0=isoEdgeId;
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
      } while (rover0 != isoEdgeId);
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
  }



  public void moveEdge(int edgeId, int destNode, int originNode, Point2DD[] dds) 
      throws InvalidTopoOperationException, TopoEntityNotFoundException, 
             Exception, SQLException {
    // Each call passes fresh empty lists, so nothing is shared between calls; flag fixed true.
    this.moveEdge(edgeId, originNode, destNode, dds, new ArrayList<Integer>(), new ArrayList<Integer>(), true);
  }



    /**
     * Moves one end of an edge from movingNodeID to destNodeID, using coords as the
     * new coordinate string. Isolated nodes and edges that change face are added to
     * movedIsoNodes and movedIsoEdges. If isoFlag is false and isolated entities
     * would change face, nothing is modified.
     */
    public void moveEdge(int edgeID, int movingNodeID,
                         int destNodeID, Point2DD[] coords, ArrayList<Integer> movedIsoNodes,
                         ArrayList<Integer> movedIsoEdges, boolean isoFlag)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception, SQLException {
      // Ids already in the lists are the caller's; only those this move adds are acted on.
      int isoNodesBefore = movedIsoNodes == null ? 0 : movedIsoNodes.size();
      int isoEdgesBefore = movedIsoEdges == null ? 0 : movedIsoEdges.size();
      try {
        // Error and parameter checks
        // ====================================
        int edgeIDSU = Math.abs(edgeID); // topology formulas usually refer
                                         // to the unsigned ID

        if (!isWindowLoaded && !isWholeTopologyLoaded) {
            throw new InvalidTopoOperationException(
                        "Attempted move edge operation when there is no data loaded");
        }
        if (!isEditable) {
            throw new InvalidTopoOperationException(
                        "Attempted move edge operation on read-only data");
        }

        Edge edgeU;
        Node origNode, destNode;

        try {
            edgeU = getEdge(edgeIDSU);
        } catch (TopoEntityNotFoundException eU) {
            throw new InvalidTopoOperationException("moveEdge called with an edge ID "+
                "that does not exist in cache");
        }

        try {
            destNode = getNode(destNodeID);
            origNode = getNode(movingNodeID);
        } catch (TopoEntityNotFoundException eD) {
            throw new InvalidTopoOperationException("moveEdge called with a node ID "+
                "that does not exist");
        }

        // With the same face on both sides, there is no face pair for isolated entities to move
        // between.
        if (edgeU.boundedFaceL == edgeU.boundedFaceR) {
            throw new InvalidTopoOperationException("Attempted move edge with same face"+
                " on both sides");
        }

        // With only a window loaded, both the old and the new coordinates must lie inside
        // editWindow.
        if (!isWholeTopologyLoaded) { // no check if using whole topo
            for (int i=0; i<edgeU.coords.length; i++) {
                if (edgeU.coords[i].x < editWindow[0].x ||
                    edgeU.coords[i].x > editWindow[1].x ||
                    edgeU.coords[i].y < editWindow[0].y ||
                    edgeU.coords[i].y > editWindow[1].y) {

                    throw new InvalidTopoOperationException("Attempted move edge operation "+
                       "with some of old edge outside the update window");

                }

            }

            for (int i=0; i<coords.length; i++) {
                if (coords[i].x < editWindow[0].x ||
                    coords[i].x > editWindow[1].x ||
                    coords[i].y < editWindow[0].y ||
                    coords[i].y > editWindow[1].y) {

                    throw new InvalidTopoOperationException("Attempted move edge operation "+
                       "with new edge outside the update window");

                }

            }
        }

        if (edgeU.originNode == edgeU.endNode) {
          throw new InvalidTopoOperationException("Cannot move loop edge");
        }

        // Moving edge cannot end up at the other side
        if (edgeU.originNode == destNodeID || edgeU.endNode == destNodeID) {
          throw new InvalidTopoOperationException("Move edge cannot create loop edge");
        }
        int fixedNodeID;
        Node fixedNode;
        if (edgeU.originNode == movingNodeID) {
          fixedNodeID = edgeU.endNode;
        } else {
          fixedNodeID = edgeU.originNode;
        }
        fixedNode = getNode(fixedNodeID);

        // check end coord of edge matches the fixed node location
        if (!fixedNode.coord.equals(edgeU.originNode == movingNodeID ?
                                    coords[coords.length-1]: coords[0] )) {
          throw new InvalidTopoOperationException("Move edge coordinates do not match " +
                    "node coordinate at unmoved end");

        }
        // check the other end of the edge
        if (!destNode.coord.equals(edgeU.originNode == movingNodeID ?
                                     coords[0] : coords[coords.length-1] )) {

          throw new InvalidTopoOperationException("Move edge coordinates do not match " +
                    "destination node coordinate at moved end");

        }

        // coordinate next to the moved end
        Point2DD adjCoord = (edgeU.originNode == movingNodeID ?
                                     coords[1] : coords[coords.length-2]);

        // check that the coordinate vector does not self-intersect
        if (CompGeom.lineStringSelfIntersects(coords, false)) {
            throw new InvalidTopoOperationException
  ("Coordinate string for moved edge self-intersects");
        }

        Point2DD[] mbri1 = new Point2DD[2];
        mbri1[0] = new Point2DD();
        mbri1[1] = new Point2DD();
        double[][] searchRect = new double[2][2];

        // check that moved edge does not intersect any other edges
        ArrayList candEdgeList = new ArrayList(6);

        // The edge-crossing test runs only when the edge R-tree is built.
        if (areEdgesIndexed) {

            CompGeom.computeMBR(coords, mbri1);
            searchRect[0][0] = mbri1[0].x;
            searchRect[0][1] = mbri1[1].x;
            searchRect[1][0] = mbri1[0].y;
            searchRect[1][1] = mbri1[1].y;
            edgeRTree.search(searchRect, candEdgeList); // search the RTree for filter results,
                                                        // then refine using the exact geometry
                                                        // of the candidate edges


            int edgeIdx = candEdgeList.indexOf(edgeU); // need to remove input edge
            if (edgeIdx >= 0)            // because its coords are not moved in the cache yet
              candEdgeList.remove(edgeIdx);

            for (int i=0; i<candEdgeList.size(); i++) {
                Edge cE=(Edge)candEdgeList.get(i);

                // we use edge.intersects(Point2D[], coalesceOK=true)
                // to test for shared endpoints.
                // If any non-endpoint intersections (such as coincident overlap or
                // edge crossing) exist, this is an error

                if (cE.intersects(coords, true)) {
                    throw new InvalidTopoOperationException (
                      "Moved edge coordinate string has an intersection with another edge");
                }

            }
        }


        boolean added = false;
        boolean subtracted = false;

        // check that destination node is in boundary component of right or left face
        int nid = edgeU.nextEdgeL;
        // Walks the current left ring. A positive ID means the edge is traversed along its left
        // side, so it arrives at its endNode and continues with nextEdgeL; a negative ID arrives
        // at originNode and continues with nextEdgeR. The loop only ends if the ring closes back
        // at +edgeIDSU.
        int oldCountL = 1;
        do {
          Edge nE = getLoadEdge(nid);

          if (nid > 0) {
            if (nE.endNode == destNodeID)
              added = true;
            nid = nE.nextEdgeL;
          } else {
            if (nE.originNode == destNodeID)
              added = true;
            nid = nE.nextEdgeR;
          }
          oldCountL++;
        } while (nid != edgeIDSU);

        // The right ring starts and closes at -edgeIDSU. subtracted records that destNode lies on
        // it.
        int oldCountR = 1;
        nid = edgeU.nextEdgeR;
        do {
          Edge nE = getLoadEdge(nid);

          if (nid > 0) {
            if (nE.endNode == destNodeID)
              subtracted = true;
            nid = nE.nextEdgeL;
          } else {
            if (nE.originNode == destNodeID)
              subtracted = true;
            nid = nE.nextEdgeR;
          }
          oldCountR++;

        } while (nid != -edgeIDSU);

        // destNode must already lie on the left or right ring. Otherwise the edge would jump to
        // another boundary component.
        if (!subtracted && !added) {
          throw new InvalidTopoOperationException (
"Destination node for move edge cannot be found in adjoining boundary components");
        }


        // check that the new coordinates keep the clockwise order at the unmoved end

        if (getNodeStar(fixedNodeID).length > 2) {
          Point2DD[] sectorCoords = new Point2DD[3];
          sectorCoords[1] = fixedNode.coord;

          int adjEdgeID = (fixedNodeID == edgeU.originNode) ? edgeU.prevEdgeL : edgeU.prevEdgeR;

          Edge adjEdge = getEdge(adjEdgeID);
          // A positive ID ends at the node, so its second-to-last coordinate is adjacent; a
          // negative ID starts there, so coords[1] is.
          if (adjEdgeID > 0)
            sectorCoords[0] = adjEdge.coords[adjEdge.coords.length - 2];
          else
            sectorCoords[0] = adjEdge.coords[1];
          adjEdgeID = (fixedNodeID == edgeU.originNode) ? edgeU.nextEdgeR : edgeU.nextEdgeL;
          adjEdge = getEdge(adjEdgeID);
          if (adjEdgeID > 0)
            sectorCoords[2] = adjEdge.coords[1];
          else
            sectorCoords[2] = adjEdge.coords[adjEdge.coords.length - 2];

          if (!CompGeom.inSector( (fixedNodeID == edgeU.originNode) ? coords[1] :
               coords[coords.length-2], sectorCoords)) {
            throw new InvalidTopoOperationException (
              "Move edge attempts to reorder node star at unmoved end");
          }
        }


        // ***********************
        // check for isolated nodes
        // ***********************

        // build a map containing an updated edge descriptor for EdgeU and every
        // edge on the node stars changed by the move.  This is used to
        // traverse the hypothetical left and right side boundaries

        TreeMap<Integer, Edge> hypoMap = new TreeMap<>();

        Edge editEdgeU = new Edge (edgeU);
        hypoMap.put(Math.abs(editEdgeU.id), editEdgeU);

        if (editEdgeU.originNode == movingNodeID)
          editEdgeU.originNode = destNodeID;
        else
          editEdgeU.endNode = destNodeID;


        editEdgeU.fillCoords(coords);

        for (Edge changedCWEdge : getModEdges(getLoadNode(destNodeID),adjCoord,editEdgeU)) {
          hypoMap.put(Math.abs(changedCWEdge.id), changedCWEdge);
        }

        // get the two edges next to edgeU at the moving end, these may be
        // preceded by hypothetical edges

        int sideEdgeID = (movingNodeID == edgeU.originNode ? edgeU.nextEdgeR : edgeU.nextEdgeL);

        Edge middleEdgeL = new Edge(getLoadEdge(sideEdgeID, hypoMap));
        hypoMap.put(middleEdgeL.id, middleEdgeL);

        int leftEdgeID = (movingNodeID == edgeU.originNode ? edgeU.prevEdgeL : edgeU.prevEdgeR);

        Edge leftEdgeL = new Edge(getLoadEdge(leftEdgeID, hypoMap));
        hypoMap.put(leftEdgeL.id, leftEdgeL);

        // The sign edgeU has at the moving end: positive when that end is its origin.
        int edgeIDSigned = (edgeU.originNode == movingNodeID ? edgeIDSU : -edgeIDSU);

        // update left side topology
          // Note: the abbreviated variable names mL (middle left) and lL (left left)
          //       do not refer to the left face but to the edges on the LEFT HALF of
          //       the moving edge star

        if (sideEdgeID > 0) {
          // Before relinking, each neighbour must point back to edgeU with that sign. This is
          // checked only when assertions are enabled.
          assert middleEdgeL.prevEdgeL == -edgeIDSigned : "ORA-600 eCW.prevEdgeL " + middleEdgeL.prevEdgeL +
                     " == -edgeIDSU " + edgeIDSigned;
          middleEdgeL.prevEdgeL = leftEdgeID;
        } else {
          assert middleEdgeL.prevEdgeR == -edgeIDSigned : "ORA-600 eCW.prevEdgeL " + middleEdgeL.prevEdgeL +
                     " == -edgeIDU " + edgeIDSigned;
          middleEdgeL.prevEdgeR = leftEdgeID;
        }


        if (leftEdgeID > 0) {
          assert leftEdgeL.nextEdgeL == edgeIDSigned : "ORA-600 eCCW.nextEdgeL " + leftEdgeL.nextEdgeL +
                     " == edgeIDSU " + edgeIDSigned;
          leftEdgeL.nextEdgeL = sideEdgeID;
        } else {
          assert leftEdgeL.nextEdgeR == edgeIDSigned : "ORA-600 eCCW.nextEdgeR " + leftEdgeL.nextEdgeR +
                   " == edgeIDSU " + edgeIDSigned;
          leftEdgeL.nextEdgeR = sideEdgeID;

        }


        // now traverse the hypothetical edge left and right sides

        int mLID = editEdgeU.nextEdgeL;
        int countL = 1;

        // Counts the hypothetical left ring. Like the walks above, it relies on the ring closing
        // back at edgeU.
        while (mLID != edgeIDSU) {
          mLID = nextEdgeHypo(mLID, hypoMap);
          countL++;
        }

        int mRID = editEdgeU.nextEdgeR;
        int countR = 1;
        while (mRID != -edgeIDSU) {
          mRID = nextEdgeHypo(mRID, hypoMap);
          countR++;
        }

    // now check for the validity of the move:
    // the boundary lengths must change consistently on both sides

      if ((countL - oldCountL != oldCountR - countR)
          || (countL == oldCountL))
      {

         throw new InvalidTopoOperationException
         ("ORA-13122 TopoMap.moveEdge: Moving edge would result in invalid topology ");

      }

    // now figure out what nodes the moving edge will pass between

    ArrayList<Edge> hypoFace = new ArrayList<>(Math.abs(countL - oldCountL + 2));

    hypoFace.add(edgeU);

    // collect hypothetical edges
    // direction of traversal depends on difference
    // in the lengths of left and right side edges

    int sideNextEdge;

    // Which neighbour starts the sweep depends on whether the left ring shrinks and on edgeU's
    // sign at the moving end.
    if (countL < oldCountL) {
      if (edgeIDSigned > 0)
        sideNextEdge = leftEdgeID;
      else
        sideNextEdge = sideEdgeID;
    } else {
      if (edgeIDSigned > 0)
        sideNextEdge = sideEdgeID;
      else
        sideNextEdge = leftEdgeID;
    }

    if (sideNextEdge == leftEdgeID) {
      do {
        hypoFace.add(getLoadEdge(sideNextEdge));
        sideNextEdge = prevEdgeHypo(sideNextEdge, hypoMap);
      } while (Math.abs(sideNextEdge) != edgeIDSU);

    } else {
      do {
        hypoFace.add(getLoadEdge(sideNextEdge));
        sideNextEdge = nextEdgeHypo(sideNextEdge, hypoMap);
      } while (Math.abs(sideNextEdge) != edgeIDSU);

    }

    hypoFace.add(editEdgeU);

    // determine which isolated nodes and edges change face

    boolean resLock = false;
    boolean bailOut = false; // set when isolated entities would change face
    int bItr = 0; // which face we are checking
    int faceID = edgeU.boundedFaceL;
    int otherFaceID = edgeU.boundedFaceR;

    while (bItr < 2) {
        Face faceD = getFace(faceID);

            for (int i=0; i<faceD.islandNodes.length; i++) {
                Node nD = getLoadNode(faceD.islandNodes[i]);

                // check whether the node is on a vertex or on one of the
                // coordinate segments
                boolean onEdge = false;
                // The segment loop only visits segment starts. The last coordinate is tested
                // separately below.
                for (int lI=0; lI<coords.length-1; lI++) {
                  if (nD.coord.equals(coords[lI]) ||
                      CompGeom.onLine(nD.coord, coords[lI], coords[lI+1])) {
                    onEdge = true;
                    break;
                  }
                }

                // also check the last coordinate
                if (onEdge || nD.coord.equals(coords[coords.length-1])) {
                  throw new InvalidTopoOperationException("Moved edge would pass through isolated node ID "
                          + nD.id);
                }

                boolean inF = false;
                for (int hi=0; hi< hypoFace.size(); hi++) {
                  Edge hEdge = hypoFace.get(hi);

                  // The flag is threaded through every edge, so the result reflects the whole
                  // closed hypoFace ring.
                  inF = CompGeom.incPointInPolygon(nD.coord, hEdge.coords, inF);
                }

                if (inF) {
                  bailOut = true;
                  try {
                    // Moving anything out of or into the universe face (-1) requires the universe
                    // lock before any change.
                    if (faceID == UNIVERSE_FACE || otherFaceID == UNIVERSE_FACE) {
                      resLock = true;
                    }
                    // A null list is accepted as long as no isolated node actually changes face.
                    // Results are appended, not cleared.
                    movedIsoNodes.add(Integer.valueOf(nD.id));
                  } catch (NullPointerException nuE) {
                    throw new InvalidTopoOperationException("An iso node will move "+
                         "and movedIsoNodes passed null");
                  }

                }

            }

        // now check for edges as well
        for (int i=0; i<faceD.islandEdges.length; i++) {
          boolean incl = false;


          Edge ieD = null;
          try {
            ieD = getEdge(faceD.islandEdges[i]);
          } catch (TopoEntityNotFoundException teE) {
            // Island edges that are not in the cache are skipped.
            continue;
          }

          for (int ei=0; ei< hypoFace.size(); ei++) { // we're doing a one point test
                                                      // (first point only)
                                                      // because the hypothetical edge
                                     // and the island edges should not intersect in
                                     // any other way


            Edge hEdge = hypoFace.get(ei);

            // One point is enough because island edges cannot cross the moved edge; the
            // edge-intersection test above rejects that when edges are indexed.
            incl = CompGeom.incPointInPolygon(ieD.coords[0], hEdge.coords, incl);
          }

          if (incl) {
            try {
              bailOut = true;
              if (faceID == UNIVERSE_FACE || otherFaceID == UNIVERSE_FACE) {
                resLock = true;
              }
              movedIsoEdges.add(Integer.valueOf(faceD.islandEdges[i]));

            } catch (NullPointerException nuE) {
              throw new InvalidTopoOperationException("An iso edge will move and "+
                  "movedIsoEdges passed null");
            }
          }
        }

        // repeat for the right face

        bItr++;
        faceID = edgeU.boundedFaceR;
        otherFaceID = edgeU.boundedFaceL;

    }// bItr < 2

    // Returns after movedIsoNodes and movedIsoEdges have been filled but before any change or
    // lock, so the caller learns which isolated entities would move.
    if (!isoFlag && bailOut) return;

    // acquire the universe lock in this case.
    if (resLock) {
       lockUniverse();
    }


    // ====================================
    // Body of procedure: modify edge and topology records
    // ====================================

    if (areEdgesIndexed) {
        edgeU.computeMBR(mbri1);
        searchRect[0][0] = mbri1[0].x;
        searchRect[0][1] = mbri1[1].x;
        searchRect[1][0] = mbri1[0].y;
        searchRect[1][1] = mbri1[1].y;
        // The entry is removed using the MBR of the old coordinates, so this must happen before
        // fillCoords. The entry is re-added with the new MBR afterwards.
        edgeRTree.removeEntry(searchRect, edgeU);
    }

    // modify the coordinate vector
    edgeU.fillCoords(coords);

    if (areEdgesIndexed) {
        edgeU.computeMBR(mbri1);
        searchRect[0][0] = mbri1[0].x;
        searchRect[0][1] = mbri1[1].x;
        searchRect[1][0] = mbri1[0].y;
        searchRect[1][1] = mbri1[1].y;

        edgeRTree.addEntry(searchRect, edgeU);

    }

    // Edges created in this session stay only in edgeAddedList.
    if (!edgeAddedList.contains(edgeU))
      listAdd(edgeChangedList, edgeU);


    // modify the faces
    // use the nextEdge pointers to navigate around both faces and replace occurrences

    boolean faceLChanged = false, faceRChanged = false;

    // iterate over both faces

    int fIt = 0;
    faceID = edgeU.boundedFaceL;
    while (fIt < 2) {

        Face face = getFace(faceID);
        if(!faceAddedList.contains(face))
            listAdd(faceChangedList, face);

        boundLoop:
        for (int isIdx = -1; isIdx < face.islandEdges.length; isIdx++) { // -1 stands for the outer boundary

            // isIdx -1 is the outer boundary, which the universe face does not have.
            if (isIdx >= 0 || faceID != UNIVERSE_FACE ) { // the universe face has no outer boundary


                int FBEDGEID = (isIdx < 0 ? face.boundaryEdge : face.islandEdges[isIdx]);
                int eF = FBEDGEID;

                // A ring is walked only if its starting edge is cached. Other edges on the way are
                // loaded on demand.
                if (edgeHashMap.containsKey(Math.abs(eF))) {

                    do {         // navigate around each edge...
                      Edge eCW;
                      try {
                        eCW = getEdge(eF);
                      } catch (TopoEntityNotFoundException eNF) {
                        eCW = loadEdge(eF);
                      }

                      if (Math.abs(eF) == edgeIDSU) { // then we've found it
                        if (isIdx < 0) {
                          // edgeU keeps its left and right faces, so pointing the boundary at it
                          // stays valid even if the previous start edge is swept away. This also
                          // flags the face MBR for recomputation.
                          face.boundaryEdge = eF;
                          if (!faceAddedList.contains(face))
                              listAdd(faceChangedList, face);
                          if (fIt == 0)
                            faceLChanged = true;
                          else
                            faceRChanged = true;
                        } else {
                          face.islandEdges[isIdx] = eF;
                          if (!faceAddedList.contains(face))
                              listAdd(faceChangedList, face);
                        }
                        break boundLoop; // there can only be
                                         // one occurrence of an edge
                      }

                      eF = (eF > 0 ? eCW.nextEdgeL : eCW.nextEdgeR);

                    } while (eF != FBEDGEID);     // break at the end of the circuit of edges

                }
          }

        } // loop thru boundary and islands of face

        fIt++;
        faceID = edgeU.boundedFaceR;

    } // two face loop



    // update the topology on the two edges adjacent to the moving end

    int LNTemp;

    // Unlinks edgeU from the ring at the moving end: the edge before it now points to the edge
    // after it, and the other way round.
    LNTemp = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);

    Edge eLN = getEdge(LNTemp);
    if (LNTemp > 0)
       eLN.nextEdgeL = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    else
       eLN.nextEdgeR = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    if(!edgeAddedList.contains(eLN))
        listAdd(edgeChangedList,eLN);

    // LNTemp keeps this second value on purpose: it is reused below as the moving node's new
    // startEdge.
    LNTemp = (edgeU.endNode == movingNodeID ? edgeU.nextEdgeL : edgeU.nextEdgeR);
    Edge eLNOld = getEdge(LNTemp);
    if (LNTemp > 0)
       eLNOld.prevEdgeL = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);
    else
       eLNOld.prevEdgeR = (edgeU.endNode == movingNodeID ? edgeU.prevEdgeR : edgeU.prevEdgeL);
    if(!edgeAddedList.contains(eLNOld))
        listAdd(edgeChangedList,eLNOld);

    // now update startEdge, the topology pointer to the node, if necessary

    if (Math.abs(origNode.startEdge) == edgeIDSU) {
        origNode.startEdge = LNTemp;
        if (!nodeAddedList.contains(origNode))
            listAdd(nodeChangedList, origNode);
    }



    // now put in the new edge pointers at the destination node

    int[] newFacePrevID = new int[2];
    // edgeU.coords are already the new ones, so this is the coordinate next to destNode. faceInto
    // returns the two edges at destNode between which edgeU is inserted.
    faceInto(destNode, (edgeU.endNode == movingNodeID ? edgeU.coords[edgeU.coords.length - 2] :
                            edgeU.coords[1]), newFacePrevID);

    Edge newFacePrev = getEdge(newFacePrevID[0]);
    Edge newFacePrevNext = getEdge(newFacePrevID[1]);

      // dependent on whether we are at edge end or origin...

      if (edgeU.endNode == movingNodeID) {
        edgeU.prevEdgeR = -newFacePrevID[0];
        edgeU.nextEdgeL = newFacePrevID[1];
        if (newFacePrevID[0] > 0) {
            newFacePrev.nextEdgeR = -edgeIDSU;
        } else {
          newFacePrev.nextEdgeL = -edgeIDSU;

        }
        if (newFacePrevID[1] > 0) {
            newFacePrevNext.prevEdgeL = edgeIDSU;
        } else {
          newFacePrevNext.prevEdgeR = edgeIDSU;
        }
      } else {
        edgeU.prevEdgeL = -newFacePrevID[0];
        edgeU.nextEdgeR = newFacePrevID[1];
        if (newFacePrevID[0] > 0)
          newFacePrev.nextEdgeR = edgeIDSU;
        else
          newFacePrev.nextEdgeL = edgeIDSU;
        if (newFacePrevID[1] > 0) {
          newFacePrevNext.prevEdgeL = -edgeIDSU;
        } else {
          newFacePrevNext.prevEdgeR = -edgeIDSU;
        }
      }



      if (!edgeAddedList.contains(newFacePrev))
        listAdd(edgeChangedList, newFacePrev);

      if (!edgeAddedList.contains(newFacePrevNext))
        listAdd(edgeChangedList, newFacePrevNext);


      // now replace its origin/end node

      if (edgeU.endNode == movingNodeID) {
        edgeU.endNode = destNodeID;
      }
      else
        edgeU.originNode = destNodeID;



    // now repeat the same node/face swap for every changed node
    Face faceL = getFace(edgeU.boundedFaceL);
    Face faceR = getFace(edgeU.boundedFaceR);

    // A null list means no isolated node moves.
    for (int i=isoNodesBefore; movedIsoNodes != null && i<movedIsoNodes.size(); i++) {
        int isoNodeID = movedIsoNodes.get(i).intValue();

        Node nodeD = getNode(isoNodeID);

        // we know which face the node used to be on
        Face fromFace, toFace;
        if (nodeD.containFace == edgeU.boundedFaceL) {
          fromFace = faceL;
          toFace = faceR;
          nodeD.containFace = edgeU.boundedFaceR;
        } else {
          fromFace = faceR;
          toFace = faceL;
          nodeD.containFace = edgeU.boundedFaceL;
        }

        fromFace.trimIslandNodes(isoNodeID);
        toFace.extendIslandNodes(isoNodeID);

        if (!nodeAddedList.contains(nodeD))
          listAdd(nodeChangedList, nodeD);

    }

    // and repeat for every changed edge...
    for (int i=isoEdgesBefore; movedIsoEdges != null && i<movedIsoEdges.size(); i++) {
        int eid = movedIsoEdges.get(i).intValue();

        Edge edgeD = getEdge(eid);

        // we know which face the edge used to be on
        Face fromFace, toFace;

        // The edge's face on its traversed side decides which face it leaves.
        if ((eid > 0 && edgeD.boundedFaceL == edgeU.boundedFaceL) ||
            (eid < 0 && edgeD.boundedFaceR == edgeU.boundedFaceL)) {
            toFace = faceR;
            fromFace = faceL;
        } else {
            fromFace = faceR;
            toFace = faceL;
        }

        fromFace.trimIslandEdges(eid);
        toFace.extendIslandEdges(eid);

        // Every edge of the island ring takes the new face, not just the listed one.
        int cycEd = eid;
        do {
             Edge ceD = getEdge(cycEd);

              if (cycEd > 0)
                  ceD.boundedFaceL = toFace.id;
              else
                  ceD.boundedFaceR = toFace.id;
              if (!edgeAddedList.contains(ceD)) {
                  listAdd(edgeChangedList, ceD);
              }
              cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

        } while (cycEd != eid);

    }


    Point2DD[] roughEdgeMBR = {new Point2DD(), new Point2DD()};

    // now check the edges on the face boundaries and repair
    // if necessary, recomputing the face MBR where the boundary changed

    mbri1 = new Point2DD[2];
    // Re-stamps the left face on every edge of edgeU's new left ring. When the outer boundary
    // moved, the face MBR is also rebuilt from those edges.
    int cycEd = edgeIDSU;
    do {
      Edge ceD = getEdge(cycEd);

      if (cycEd > 0) {
        if (ceD.boundedFaceL != edgeU.boundedFaceL) {
          ceD.boundedFaceL = edgeU.boundedFaceL;
          if (!edgeAddedList.contains(ceD)) {
              listAdd(edgeChangedList, ceD);
          }
        }
      } else {
        if (ceD.boundedFaceR != edgeU.boundedFaceL) {
          ceD.boundedFaceR = edgeU.boundedFaceL;
          if (!edgeAddedList.contains(ceD)) {
            listAdd(edgeChangedList, ceD);
          }
        }
      }
      if (faceLChanged) {
        ceD.computeMBR(roughEdgeMBR);
        CompGeom.augmentMBR(roughEdgeMBR, mbri1);
      }

      cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

    } while (cycEd != edgeIDSU);
    // The face R-tree entry is removed with the old MBR before it is replaced, then re-added with
    // the new one.
    if (faceLChanged) {
            if (areFacesIndexed) {
              searchRect[0][0] = faceL.mbr[0].x;
              searchRect[0][1] = faceL.mbr[1].x;
              searchRect[1][0] = faceL.mbr[0].y;
              searchRect[1][1] = faceL.mbr[1].y;
              faceRTree.removeEntry(searchRect, faceL);
            }
            faceL.mbr = mbri1;
            if (areFacesIndexed) {
              searchRect[0][0] = faceL.mbr[0].x;
              searchRect[0][1] = faceL.mbr[1].x;
              searchRect[1][0] = faceL.mbr[0].y;
              searchRect[1][1] = faceL.mbr[1].y;
              faceRTree.addEntry(searchRect, faceL);
            }
    }


    // and for right face:

    mbri1 = new Point2DD[2];
    // The same walk is done for the right ring, which starts and closes at -edgeIDSU.
    cycEd = -edgeIDSU;
    do {
        Edge ceD = getEdge(cycEd);
        if (cycEd > 0) {
            if (ceD.boundedFaceL != edgeU.boundedFaceR) {
                ceD.boundedFaceL = edgeU.boundedFaceR;
                if(!edgeAddedList.contains(ceD))
                    listAdd(edgeChangedList, ceD);
            }
        } else {
            if (ceD.boundedFaceR != edgeU.boundedFaceR) {
              ceD.boundedFaceR = edgeU.boundedFaceR;
              if (!edgeAddedList.contains(ceD)) {
                listAdd(edgeChangedList, ceD);
              }
            }
        }
        if (faceRChanged) {
                ceD.computeMBR(roughEdgeMBR);
                CompGeom.augmentMBR(roughEdgeMBR, mbri1);
        }

        cycEd = (cycEd > 0 ?  ceD.nextEdgeL : ceD.nextEdgeR );

    } while (cycEd != -edgeIDSU);
    if (faceRChanged) {
            if (areFacesIndexed) {
              searchRect[0][0] = faceR.mbr[0].x;
              searchRect[0][1] = faceR.mbr[1].x;
              searchRect[1][0] = faceR.mbr[0].y;
              searchRect[1][1] = faceR.mbr[1].y;
              faceRTree.removeEntry(searchRect, faceR);
            }
            faceR.mbr = mbri1;
            if (areFacesIndexed) {
              searchRect[0][0] = faceR.mbr[0].x;
              searchRect[0][1] = faceR.mbr[1].x;
              searchRect[1][0] = faceR.mbr[0].y;
              searchRect[1][1] = faceR.mbr[1].y;

              faceRTree.addEntry(searchRect, faceR);
            }
    }

    }
    catch(Exception e){

	    // Only the validation phase throws InvalidTopoOperationException, so those failures are
	    // rethrown without rollbackDB; any other exception, including one raised after the cache
	    // has been modified, rolls back first.
	    if(!(e instanceof  InvalidTopoOperationException))
	       rollbackDB();
	    throw e;

	}

  }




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

        int sectorEdges[] = new int[2];
        this.faceInto(n, c, sectorEdges);
        if (sectorEdges[0]!=0) {
            /*
            Work on a copy of the neighbouring edge and
            set its nextEdge to the new edge.
            */
            someEdge = new Edge(getLoadEdge(sectorEdges[0]));
            modEdges.add(someEdge);

            if (sectorEdges[0]>0) {
                someEdge.nextEdgeR = curEdge;
            }
            else {
                someEdge.nextEdgeL = curEdge;
            }

            if (curEdge > 0) {
                e.prevEdgeL = -sectorEdges[0];
            }
            else {
                e.prevEdgeR = -sectorEdges[0];
            }
        }

        if (sectorEdges[1] != 0) {
            if (sectorEdges[0] == sectorEdges[1]) {
                // When both neighbours are the same edge, both updates go to one copy so neither
                // is lost.
                someEdge = modEdges.get(0);
            }
            else {
                someEdge = new Edge(getLoadEdge(sectorEdges[1]));
                modEdges.add(someEdge);
            }
            if (sectorEdges[1]>0) {
                someEdge.prevEdgeL = -curEdge;
            }
            else {
                someEdge.prevEdgeR = -curEdge;
            }
            if (curEdge>0) {
                e.nextEdgeR = sectorEdges[1];
            }
            else {
                e.nextEdgeL = sectorEdges[1];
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
            int sectorEdges[] = new int[2];
            int faceID = this.faceInto(n1, c[1], sectorEdges);
            int fid1 = sectorEdges[0], fid2 = sectorEdges[1];

            // sectorEdges is overwritten here with the target node's neighbours, which is why the
            // source node's pair was copied into fid1 and fid2 first. fid3 and fid4 below read
            // this second result.
            if (this.faceInto(n2, c[c.length - 2], sectorEdges) != faceID) {
                throw new InvalidTopoOperationException(
                              "Attempt to add an edge that ends in different"
                              + " faces");
            }
            f = this.getFace(faceID);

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
            if (faceID == UNIVERSE_FACE) {
                lockUniverse();
            }

            int fid3, fid4;

            //Neighbouring edges at the target node.
            fid3 = sectorEdges[0];
            fid4 = sectorEdges[1];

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
            if (fid1 != NOID && fid3 != NOID) {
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
                if (faceID != UNIVERSE_FACE) {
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
            e.boundedFaceR = faceID;
            e.boundedFaceL = e.boundedFaceR;

            //If source node is a dangle.
            if (fid1 == NOID) {
                //The edge enters(exits) the same face on both sides.
                e.prevEdgeL = -eid;
                e.nextEdgeR = eid;
                if (!faceAddedList.contains(f)) {
                    listAdd(faceChangedList, f);
                }
                // startEdge is +eid because the edge leaves this node. The node now has an edge,
                // so containFace is cleared to 0 and the node is dropped from f's island nodes.
                n1.startEdge = eid;
                n1.containFace = NOID;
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
            if (fid3 == NOID) {
                e.nextEdgeL = -eid;
                e.prevEdgeR = eid;
                if (!faceAddedList.contains(f)) {
                    listAdd(faceChangedList, f);
                }
                // The edge arrives at the target node, so the node's start edge is -eid.
                n2.startEdge = -eid;
                n2.containFace = NOID;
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
                if (fid1 == NOID && fid3 == NOID) {
                    f.extendIslandEdges(eid);
                }
                else if (fid1 != NOID && fid3 != NOID) {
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
                    if (f.id != UNIVERSE_FACE) {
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
                // nodeInF2 and edgeInF2 end up true for entries inside f2's ring. The WasAdded
                // flags start true and turn false only for entities read by loadNode or loadEdge
                // here. Only those are locked below, and only if they move.
                boolean nodeInF2[] = new boolean[f.islandNodes.length];
                boolean edgeInF2[] = new boolean[f.islandEdges.length];
                boolean nodeWasAdded[] = new boolean[f.islandNodes.length];
                boolean edgeWasAdded[] = new boolean[f.islandEdges.length];
                for (i = 0; i < f.islandNodes.length; i++) {
                    nodeInF2[i] = false;
                    nodeWasAdded[i] = true;
                }
                for (i = 0; i < f.islandEdges.length; i++) {
                    edgeInF2[i] = false;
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
                        nodeInF2[k] = CompGeom.incPointInPolygon(n.coord,
                            e5.coords,
                            nodeInF2[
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
                        edgeInF2[k] = CompGeom.incPointInPolygon(e6.coords[0],
                            e5.coords,
                            edgeInF2[
                            k]);
                    }

                    fid5 = (fid5 > 0 ? e5.nextEdgeL : e5.nextEdgeR);
                }
                while (fid5 != f2.boundaryEdge);

                //We have the new MBR.
                f2.mbr = mbrEdge;
                ArrayList<Integer> nodesToF2 = new ArrayList<Integer> (f.islandNodes.length),
                    edgesToF2 = new ArrayList<Integer> (f.islandEdges.length),
                    emptyList = new ArrayList<Integer> (0);

                /*
                 * Lock the nodes and edges moving to f2 that
                 * haven't been locked yet.
                 */
                for (i = 0; i < f.islandNodes.length; i++) {
                    if (nodeInF2[i]) {
                        if (!nodeWasAdded[i]) {
                            lockNode(f.islandNodes[i]);
                        }
                        nodesToF2.add(Integer.valueOf(f.islandNodes[i]));
                        n = getNode(f.islandNodes[i]);
                        n.containFace = fid6;
                        if (!nodeAddedList.contains(n)) {
                            listAdd(nodeChangedList, n);
                        }
                    }
                }
                for (i = 0; i < f.islandEdges.length; i++) {
                    if (edgeInF2[i]) {
                        if (!edgeWasAdded[i]) {
                            lockEdge(f.islandEdges[i]);
                        }
                        fid5 = f.islandEdges[i];
                        edgesToF2.add(Integer.valueOf(fid5));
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
                f.adjustIslandNodes(nodesToF2, emptyList);
                f.adjustIslandEdges(edgesToF2, emptyList);
                f2.adjustIslandNodes(emptyList, nodesToF2);
                f2.adjustIslandEdges(emptyList, edgesToF2);

                // The island edge added to f has the opposite sign to f2.boundaryEdge, so f sees
                // the new ring from its other side.
                if (!onBoundary) {
                    //The new ring is an island of the old face.
                    f.extendIslandEdges(area > 0 ? -eid : eid);
                }
                // The old face has shrunk, so its MBR is rebuilt from its own boundary ring. Face
                // -1 is skipped.
                if (faceID != UNIVERSE_FACE) {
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
                    if (f.id != UNIVERSE_FACE) {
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
                    pstmt[24].setString(3, insertString);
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
                ArrayList foundEdges = new ArrayList<>(6);
                // Only edges found in the edge R-tree are tested for intersection with the loop.
                if (this.areEdgesIndexed && edgeRTree.search(bbox, foundEdges)) {
                    for (int j = 0; j < foundEdges.size(); j++) {
                        Edge foundEdge = (Edge) foundEdges.get(j);
                        if (foundEdge.intersects(coords, true))
                            throw new InvalidTopoOperationException("add loop coordinate string has an intersection with another edge");
                    }
                }
            }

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


            if (containingFaceID == UNIVERSE_FACE)
                lockUniverse();   // Loop lies in the universe face

            // The preprocessing hook can veto the operation before the R-trees and edge links are
            // modified.
            if (tp != null) {
                if (!tp.addLoopPre(originNode, coords, this)) {
                    throw new InvalidTopoOperationException("Add loop operation failed preprocessing");
                }
            }
            
            // New Face for the area enclosed by the loop.
            int newFaceNum = newFaceID();
            Face p = getFace(newFaceNum);
            p.mbr = mbrCoords;
            boolean isClockwise = CompGeom.isClockwise(coords);
            
            if(this.areFacesIndexed){
                faceRTree.addEntry(bbox, p);
            }

            int newEdgeNum = newEdgeID();
            Edge newEdge = getEdge(newEdgeNum);
            if (this.areEdgesIndexed) {
                edgeRTree.addEntry(bbox, newEdge);
            }

            // containFace 0 means the node already has edges. A non-zero value means it is
            // isolated and records the face it lies in.
            if (originNodeObj.containFace == NOID){
                // Replace the reference to the boundary or island loop that passes through the origin node.
                // The universe face has no boundary edge.
                loop:
                for (int faceBound = -1; faceBound < fcontain.islandEdges.length; faceBound++) {
                    if (containingFaceID != UNIVERSE_FACE || faceBound != -1) {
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
                    Point2DD nextVertex = allOrigEdges[ii]>0? thisEdge.coords[1] : thisEdge.coords[thisEdge.coords.length-2];

                    boolean isInside = CompGeom.incPointInPolygon(nextVertex, coords, false);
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
                Edge oldPredR = getEdge(faceSearchSrtE[1]);
                Edge oldAdjR = getEdge(faceSearchLstE[0]);

                // Positive IDs refer to an edge's left side and negative IDs to its right side. A
                // side with no existing edges at the node links the new edge to itself, closing
                // that ring.
                if (isClockwise) {
                    if (!hasL) {
                        newEdge.nextEdgeL = newEdgeNum;
                        newEdge.prevEdgeL = newEdgeNum;
                    }
                    else {
                        newEdge.nextEdgeL = faceSearchLstE[1];
                        newEdge.prevEdgeL = -faceSearchSrtE[0];

                        if (faceSearchSrtE[0] > 0) oldPredL.nextEdgeR = newEdgeNum;
                        else oldPredL.nextEdgeL = newEdgeNum;
                        if (faceSearchLstE[1] > 0) oldAdjL.prevEdgeL = newEdgeNum;
                        else oldAdjL.prevEdgeR = newEdgeNum;
                    }
                    if (!hasR) {
                        newEdge.nextEdgeR = -newEdgeNum;
                        newEdge.prevEdgeR = -newEdgeNum;
                    }
                    else {
                        newEdge.nextEdgeR = faceSearchSrtE[1];
                        newEdge.prevEdgeR = -faceSearchLstE[0];

                        if (faceSearchSrtE[1] > 0) oldPredR.prevEdgeL = -newEdgeNum;
                        else oldPredR.prevEdgeR = -newEdgeNum;
                        if (faceSearchLstE[0] > 0) oldAdjR.nextEdgeR = -newEdgeNum;
                        else oldAdjR.nextEdgeL = -newEdgeNum;
                    }
                }
                else { // anticlockwise
                    if (!hasL) {
                        newEdge.nextEdgeR = -newEdgeNum;
                        newEdge.prevEdgeR = -newEdgeNum;
                    }
                    else {
                        newEdge.nextEdgeR = faceSearchSrtE[1];
                        newEdge.prevEdgeR = -faceSearchLstE[0];

                        if (faceSearchLstE[0] > 0) oldAdjR.nextEdgeR = -newEdgeNum;
                        else oldAdjR.nextEdgeL = -newEdgeNum;
                        if (faceSearchSrtE[1] > 0) oldPredR.prevEdgeL = -newEdgeNum;
                        else oldPredR.prevEdgeR = -newEdgeNum;
                    }
                    if (!hasR) {
                        newEdge.nextEdgeL = newEdgeNum;
                        newEdge.prevEdgeL = newEdgeNum;
                    }
                    else {
                        newEdge.nextEdgeL = faceSearchLstE[1];
                        newEdge.prevEdgeL = -faceSearchSrtE[0];

                        if (faceSearchSrtE[0] > 0) oldPredL.nextEdgeR = newEdgeNum;
                        else oldPredL.nextEdgeL = newEdgeNum;
                        if (faceSearchLstE[1] > 0) oldAdjL.prevEdgeL = newEdgeNum;
                        else oldAdjL.prevEdgeR = newEdgeNum;
                    }
                }

                if (hasL) {
                    Edge predEdge = isClockwise? oldPredL : oldPredR;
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
                originNodeObj.containFace = NOID;
                originNodeObj.startEdge = newEdgeNum;
                fcontain.trimIslandNodes(originNode);
                fcontain.extendIslandEdges(isClockwise? newEdgeNum : -newEdgeNum);

                newEdge.nextEdgeL = newEdgeNum;
                newEdge.prevEdgeL = newEdgeNum;
                newEdge.nextEdgeR = -newEdgeNum;
                newEdge.prevEdgeR = -newEdgeNum;
            }

            newEdge.originNode = originNode;
            newEdge.endNode = originNode;
            // A clockwise loop encloses the new face on its right side, so the face boundary is
            // the negative ID and the containing face goes on the left. An anticlockwise loop
            // encloses it on its left, so the sides swap.
            if(isClockwise) {
                newEdge.boundedFaceL = containingFaceID;
                p.boundaryEdge = -newEdgeNum;
            }
            else {
                newEdge.boundedFaceR = containingFaceID;
                p.boundaryEdge = newEdgeNum;
            }

            newEdge.fillCoords(coords);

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

            this.listAdd(edgeAddedList, newEdge);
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
                pstmt[24].setString(3, insertString);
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
        
        // Each point takes one ordinate per dimension; only its x and y are read.
        int strideLen = geom.getDimensions();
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
        
       
    
        for(int i=0; i<numGeoms; i++) {
    
            // Ordinate range of this linestring
            firstPtOrdinate = infoInts[i*3] - 1;
            if(i == (numGeoms - 1)) {
                // The last linestring runs to the end of the ordinate array, whose final point
                // starts one stride before its end.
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
        
        return addLinearGeometry(linestring, JGeometry.GTYPE_CURVE);
    }


    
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
        SmartPoint() {}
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
        if (snapGrid) coords = snapToGrid(coords);
        // editWindow[0] is the low corner and editWindow[1] the high one; points on the border
        // pass.
        if (!isWholeTopologyLoaded)
            for (int i=0; i < coords.length; i++)
                if (coords[i].x < editWindow[0].x ||
                    coords[i].x > editWindow[1].x ||
                    coords[i].y < editWindow[0].y ||
                    coords[i].y > editWindow[1].y)
                    throw new InvalidTopoOperationException("Attempted to add linear geometry outside the update window");
        if (type == JGeometry.GTYPE_CURVE && coords.length < 2)
            throw new InvalidTopoOperationException("Line geometry passed to addLinearGeometry must have at least 2 vertices");
        if (type == JGeometry.GTYPE_POLYGON && coords.length < 4)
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
                            if (type == JGeometry.GTYPE_POLYGON && (s2 != first || s3 != lastPoint))
                            {
                                rollbackNeeded = false;
                                throw new InvalidTopoOperationException("Polygon geometry self-intersects");
                            }
                            containingFace = getContainingFace(pt);
                            // A containing face of 0 is handled as pt lying on existing topology.
                            // It must match an island node, an end node of an edge, or a vertex or
                            // segment of an edge, where a node is added. Otherwise the call fails
                            // and is rolled back.
                            if (containingFace == NOID)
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
                                faces.add(getFace(UNIVERSE_FACE));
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
                                if (containingFace == UNIVERSE_FACE)  {lockUniverse();}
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
                        SmartPoint[] nPoints2 = s2.aL.toArray(new SmartPoint[0]);   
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
            if (faceHashMap.containsKey(UNIVERSE_FACE)) faces.add(getFace(UNIVERSE_FACE));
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
                        SmartPoint[] nPoints2 = s2.aL.toArray(new SmartPoint[0]);   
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
            if (first.nodeID == NOID)
            {
                first.nodeID = addIsolatedNode(first.coord);
                nNodes++;

            }
            if (lastPoint.nodeID == NOID)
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
                while (s2.nodeID == NOID);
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
                    results[l] = addEdge(nodeId, nodeId2, coords2, false);
                }
                else
                    results[l] = na[i];
            }
            // A ring starts and ends at the same node, so that node is removed. Whichever of the
            // first or last edge id is then missing from edgeHashMap is dropped; only the last id
            // is checked. If removal throws, the node and all ids are kept.
            if (type == JGeometry.GTYPE_POLYGON)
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
        // Each point takes one ordinate per dimension; only its x and y are read.
        int strideLen = geom.getDimensions();
        // Each ring takes three element info entries, so the ring count is a third of the array
        // length.
        int totalRings = info.length/3;

        /* Element types 5, 1005 and 2005, and interpretation 2 of a ring, contain circular arcs */
        for (i=0; i<totalRings; i++)
        {
            if (info[3*i+2] == 2 || info[3*i+1] == 5 ||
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
                // 1 and a stride gives the previous ring's last x. For example, a 5-vertex ring at
                // offset 1 followed by one at offset 11 gives ringStart 0, ringEnd 8 and 5 points.
                ringEnd = (i==totalRings-1) ? ords.length-strideLen : info[3*(i+1)]-1-strideLen;
                dds = new Point2DD[(ringEnd-ringStart)/strideLen+1];

                if (info[3*i+1] == 2003)
                {
                    // Interior rings are read backwards so the vertex order is flipped. The
                    // Point2DD overload rejects clockwise input.
                    for (j=ringEnd, k=0; j>=ringStart; j-=strideLen, k++)
                        dds[k] = new Point2DD(ords[j], ords[j+1]);

                    pIds = addPolygonGeometry(dds);
                    for (j=0; j<pIds.length; j++)
                        ringFaces.add(pIds[j]);
                }
                else
                {
                    for (j=ringStart, k=0; j<=ringEnd; j+=strideLen, k++)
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
    }

  /* end addPolygonGeometry */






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
            ArrayList<Face> candidateFaces = new ArrayList<Face>(40);
            Edge startEdge;

            CompGeom.computeMBR(dds, polygonBBox);
            mbr[0][0] = polygonBBox[0].x;
            mbr[0][1] = polygonBBox[1].x;
            mbr[1][0] = polygonBBox[0].y;
            mbr[1][1] = polygonBBox[1].y;


            // The R-tree gives candidates by MBR only. Each is confirmed below with a
            // point-in-polygon test.
            faceRTree.search(mbr, candidateFaces);

            for (i=0; i<candidateFaces.size(); i++)
            {
                aFace = candidateFaces.get(i);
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
            }  /* end for each candidate face */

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

    }

  /* end addPolygonGeometry */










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
            if (aFace.id == UNIVERSE_FACE)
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
            if (nodeArray[j].containFace == NOID)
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
    }

  /* end addPointGeometry */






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
            if (faceContainingPoint != NOID)
            {
                /* Snap point to grid */
                if (snapGrid)
                    snapToGrid (point);

                faceContainingPoint = getContainingFace (point);
                if (faceContainingPoint != NOID)
                {
                    /* point falls inside face that does not touch it */
                    return addIsolatedNode (faceContainingPoint, point);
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
            if (faceHashMap.containsKey(UNIVERSE_FACE))
                faces.add(getFace(UNIVERSE_FACE));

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
            return NOID;

        } catch (Exception exitException)
        {
            /* Abort operation */
            rollbackDB();
            throw exitException;
        }
    }

  /* end addPointGeometry */








    public void changeEdgeCoords(int edgeId, Point2DD[] newCoordinates) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
    {
        // Empty lists are passed for the two id list arguments.
        changeEdgeCoords(edgeId, newCoordinates, new ArrayList<Integer>(), new ArrayList<Integer>(), true);
    }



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
        // from nextEdgeR, with this edge's own terms taken negatively. The walk stops on reaching
        // the edge again in the ring's sense.
        int ringEdge = ( edge.boundedFaceL == UNIVERSE_FACE ) ? -edgeId : edgeId;
        if ( ringEdge < 0 ) { area = -area; newArea = -newArea; }
        nextEdge = ( edge.boundedFaceL == UNIVERSE_FACE ) ?
                                edge.nextEdgeR : edge.nextEdgeL;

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
        } while ( nextEdge != ringEdge );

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
        if ( !returnEarly && ( !isoNodesL.isEmpty() || !isoNodesR.isEmpty() ||
                               !isoEdgesL.isEmpty() || !isoEdgesR.isEmpty() ) )
          return;

        // If the changed edge bounds the universe face, lock the whole
        // universe when iso entities will be impacted by the change.
        if ( ( ( faceL.id == UNIVERSE_FACE ) || ( faceR.id == UNIVERSE_FACE ) ) &&
             ( !isoNodesL.isEmpty() || !isoNodesR.isEmpty() ||
               !isoEdgesL.isEmpty() || !isoEdgesR.isEmpty() ) ) {
          // Moving island entities into or out of the universe face requires the universe lock.
          // The universe face is recorded as changed at most once.
          lockUniverse();
          if ( !faceChangedList.contains( getFace( UNIVERSE_FACE ) ) )
            listAdd( faceChangedList, getFace( UNIVERSE_FACE ) );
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
        if ( !faceAddedList.contains( faceL ) && edge.boundedFaceL != UNIVERSE_FACE )
          listAdd( faceChangedList, faceL );
        if ( !faceAddedList.contains( faceR ) && edge.boundedFaceR != UNIVERSE_FACE )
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
          if ( faceId != UNIVERSE_FACE ) {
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



  public int addNode( int edgeId, Point2DD pt, int addType, boolean clobber )
    throws TopoEntityNotFoundException, InvalidTopoOperationException, 
    SQLException {
    // Delegates with the final flag set to true.
    return addNode( edgeId, pt, addType, clobber, true );
  }




  /**
   * Splits an edge by adding a node to it. Without clobber the node is
   * placed on the existing vertex at addType; with clobber the given
   * coordinate is inserted after that vertex and becomes the new node.
   * The part of the edge after the new node becomes a new edge.
   * The operation is done in the context of a database transaction,
   * which is rolled back on error.
   * @return The ID of the new node
   */
  private int addNode(int splitEdgeId, Point2DD dd, int addType,
                     boolean clobber, boolean doGeomChecks)
          throws TopoEntityNotFoundException,
                 InvalidTopoOperationException,
                 SQLException {

    try {

      if (!isWindowLoaded && !isWholeTopologyLoaded) {
        throw new InvalidTopoOperationException("Attempted add node operation when there is no data loaded");
      }

      if (!isEditable) {
        throw new InvalidTopoOperationException("Attempted add node operation on read-only data");
      }

      Edge edge;
      try {
        edge = getEdge(splitEdgeId);
      }
      catch (TopoEntityNotFoundException enfe) {
        throw new InvalidTopoOperationException("addNode called with an edge ID that does not exist");
      }

      Edge edge2;
      Edge edge3;
      Node node1;

      if (!clobber) {
        // Without clobber the node takes an existing vertex, and that vertex must be interior.
        // Indexes 0 and length-1 are the end nodes, so addType must run from 1 to length-2.
        if (addType <= 0 || addType >= (edge.coords.length - 1)) {
          System.out.println("offending node at: " + dd);
          throw new InvalidTopoOperationException("Attempted to add a node at an edge terminus or outside the range of the vertex array");
        }
        else {
          // the new node goes on the existing vertex
          dd = new Point2DD(edge.coords[addType].x, edge.coords[addType].y);
        }
      }

      if (!isWholeTopologyLoaded && (dd != null) && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
              || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
        // the new node must lie inside the edit window

        throw new InvalidTopoOperationException("Attempted add node operation outside the update window");

      }

      // verify that the new coordinate will not coincide with an existing isolated node in either face

      if (clobber) {
        Face face;
        Node node;
        int faceId;

        // When both sides of the edge bound the same face, that face is checked once.
        for (int i = 0; i < (edge.boundedFaceL == edge.boundedFaceR ? 1
                : 2); i++) {

          faceId = (i == 0 ? edge.boundedFaceL : edge.boundedFaceR);
          face = getFace(faceId);

          for (int j = 0; j < face.islandNodes.length; j++) {

            try {
              node = getNode(face.islandNodes[j]);
            }
            catch (TopoEntityNotFoundException tenfe) {
              // An island node that cannot be fetched is skipped rather than treated as a
              // conflict.
              continue;
            }

            if (dd.equals(node.coord)) {
              throw new InvalidTopoOperationException("addNode coordinate coincides with an existing isolated node");
            }
          }
        }
      }

      // coordinates of the two halves of the split edge

      Point2DD[] tempCoordArrayA = new Point2DD[addType + 1 + (clobber ? 1 : 0)];
      // For example, with 5 coordinates and addType 2, A holds coords[0..2] and B holds dd,
      // coords[3] and coords[4]. With clobber, A also ends with dd. B[0] is always the new node,
      // so both halves share it.
      Point2DD[] tempCoordArrayB = new Point2DD[edge.coords.length - addType];

      for (int i = 0; i <= addType; i++) {
        tempCoordArrayA[i] = edge.coords[i];
      }

      if (clobber) {
        tempCoordArrayA[addType + 1] = new Point2DD(dd.x, dd.y);
      }

      tempCoordArrayB[0] = new Point2DD(dd.x, dd.y);

      for (int i = 1; i < (edge.coords.length - addType); i++) {
        tempCoordArrayB[i] = edge.coords[i + addType];
      }

      Point2DD[] edgeMBR = new Point2DD[2];
      edgeMBR[0] = new Point2DD();
      edgeMBR[1] = new Point2DD();

      double[][] mbr = new double[2][2];

      // Without clobber the split uses an existing vertex and the geometry is unchanged, so these
      // checks apply only when a coordinate is inserted.
      if (clobber && doGeomChecks) {

        // 1. Check for self intersection of both lines after the split

        if (CompGeom.lineStringSelfIntersects(tempCoordArrayA,false)) {
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        }
        if (CompGeom.lineStringSelfIntersects(tempCoordArrayB,false)) {
          throw new InvalidTopoOperationException("Add node results in self-intersection of line string");
        }

        // 2. Check each line against the other one

        if (CompGeom.lineStringsIntersect(tempCoordArrayA, tempCoordArrayB,true)) {
          throw new InvalidTopoOperationException("Add node results in two pieces of split edge intersecting each other");
        }

        // 3. Finally, check for intersections with the other indexed edges near each half

        if (areEdgesIndexed) {

          CompGeom.computeMBR(tempCoordArrayA,edgeMBR); // compute the MBR of the L half of the split edge

          mbr[0][0] = edgeMBR[0].x;
          mbr[0][1] = edgeMBR[1].x;
          mbr[1][0] = edgeMBR[0].y;
          mbr[1][1] = edgeMBR[1].y;

          ArrayList<Edge> list = new ArrayList<Edge>(6);

          if (edgeRTree.search(mbr,list)) {
            for (int i = 0; i < list.size(); i++) {
              Edge spatialEdge = list.get(i);

              if (spatialEdge != edge) { // don't test against the edge undergoing the update

                if (spatialEdge.intersects(tempCoordArrayA, true))
                {
                  throw new InvalidTopoOperationException("add node results in an intersection with another edge");
                }
              }
            }
          }

          CompGeom.computeMBR(tempCoordArrayB,edgeMBR); // compute the MBR of the R half of the split edge

          mbr[0][0] = edgeMBR[0].x;
          mbr[0][1] = edgeMBR[1].x;
          mbr[1][0] = edgeMBR[0].y;
          mbr[1][1] = edgeMBR[1].y;

          if (edgeRTree.search(mbr,list)) {
            for (int i = 0; i < list.size(); i++) {
              Edge spatialEdge = list.get(i);
              if (spatialEdge != edge) { // don't test against the edge undergoing the update

                if (spatialEdge.intersects(tempCoordArrayB, true))
                {
                  throw new InvalidTopoOperationException("add node results in an intersection with another edge");
                }
              }
            }
          }
        }
      }

      // final pre-processing hook before the transaction is updated

      if (tp != null) {
        // The hook runs after all checks and can still veto the split before anything is modified.
        if (!tp.addNodePre(splitEdgeId, dd, addType, clobber,this)) {
          throw new InvalidTopoOperationException("Add node operation failed preprocessing");
        }
      }

      Face face;

      if (clobber && edge.boundedFaceL != edge.boundedFaceR) { // a face MBR may have to be extended

        int faceId;

        for (int i = 0; i < 2; i++) {

          faceId = (i == 0 ? edge.boundedFaceL : edge.boundedFaceR);

          face = getFace(faceId);

          // Face -1 never gets an MBR update.
          if (face.id != UNIVERSE_FACE) {

	      /* an MBR update is only needed when the new coordinate
         * falls outside the face's MBR
         */

            if (dd.x < face.mbr[0].x || dd.x > face.mbr[1].x
                || dd.y < face.mbr[0].y || dd.y > face.mbr[1].y) {

              // The tree entry is keyed by the old MBR, so it is removed before augmentMBR changes
              // face.mbr and added again afterwards.
              if (areFacesIndexed) { // remove the old value from the tree
                mbr[0][0] = face.mbr[0].x;
                mbr[0][1] = face.mbr[1].x;
                mbr[1][0] = face.mbr[0].y;
                mbr[1][1] = face.mbr[1].y;

                faceRTree.removeEntry(mbr,face);
              }

              CompGeom.augmentMBR(dd,face.mbr);

              if (areFacesIndexed) { // index the new value

                mbr[0][0] = face.mbr[0].x;
                mbr[0][1] = face.mbr[1].x;
                mbr[1][0] = face.mbr[0].y;
                mbr[1][1] = face.mbr[1].y;

                faceRTree.addEntry(mbr, face);
              }

              // A face already in the added list is not also listed as changed. The same rule
              // holds for edges and nodes below.
              if (!faceAddedList.contains(face)) {
                listAdd(faceChangedList, face);
              }

              // the face MBR is only augmented, not recomputed
            }
          }
        }
      }

      /* remove the edge from the R tree before its coordinates change */

      if (areEdgesIndexed) {
        edge.computeMBR(edgeMBR);

        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.removeEntry(mbr, edge);
      }

      edge.coords = tempCoordArrayA;

      // the new Node

      int nodeId = newNodeID();
      Node newNode = getNode(nodeId);

      /* the new Edge, holding the part of the edge after the new node */

      int edgeId = newEdgeID();
      Edge newEdge = getEdge(edgeId);

      newEdge.coords = tempCoordArrayB;

      // the old end node now starts the new edge

      int endNodeId = edge.endNode;

      node1 = getNode(endNodeId);

      // The old end node now ends the new edge, so it is reached by walking the new edge
      // backwards, hence the negative ID.
      node1.startEdge = -edgeId;
      if (!nodeAddedList.contains(node1)) {
        listAdd(nodeChangedList, node1);
      }

      edge.endNode = nodeId;

      int nextEdgeL = edge.nextEdgeL;
      // Only the two halves meet at the new node, so the shortened edge runs into the new edge on
      // its left, and the reversed new edge precedes it on its right.
      edge.nextEdgeL = edgeId;

      int prevEdgeR = edge.prevEdgeR;
      edge.prevEdgeR = -edgeId;

      // reindex the shortened edge

      if (areEdgesIndexed) {

        edge.computeMBR(edgeMBR);

        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.addEntry(mbr, edge);
      }

      // no change is made to the edge face bindings

      newEdge.originNode = nodeId;
      newEdge.endNode = endNodeId;
      newEdge.boundedFaceL = edge.boundedFaceL;
      newEdge.boundedFaceR = edge.boundedFaceR;

      // splitEdgeId is the positive ID of the split edge. The new edge is therefore preceded by the
      // shortened edge on its left and followed by it reversed on its right.
      newEdge.prevEdgeL = splitEdgeId;
      newEdge.nextEdgeR = -splitEdgeId;

      // A negative ID names an edge walked backwards. If the split edge's next left edge is the
      // split edge itself reversed, no other edge meets its end node, so the new edge must turn
      // back onto itself there.
      if (nextEdgeL == -(edge.id)) { // the end node has no other edge

        newEdge.nextEdgeL = -edgeId;
        newEdge.prevEdgeR = edgeId;
      }
      else {
        newEdge.nextEdgeL = nextEdgeL;
        newEdge.prevEdgeR = prevEdgeR;

        // rebind the edges that followed the split edge at its end node

        try {
          edge2 = getEdge(nextEdgeL);
        }
        catch (TopoEntityNotFoundException enfe) { // not loaded yet -- pull it in

          // A neighbour may lie outside what is loaded. It is loaded here so its links can be
          // rebound.
          edge2 = loadEdge(nextEdgeL);
        }

        // load edge3 ONLY if it's not edge2

        if (nextEdgeL == -prevEdgeR) {
          // The same neighbour is reached both ways when only one other edge meets the end node.
          // Reusing the object keeps both link updates on it and records it only once.
          edge3 = edge2;
        }
        else {
          try {
            edge3 = getEdge(prevEdgeR);
          }
          catch (TopoEntityNotFoundException enfe) { // not loaded yet -- pull it in
            edge3 = loadEdge(prevEdgeR);
          }
        }

        // A positive ID means edge2 starts at the old end node, so its left predecessor pointed at
        // the split edge. A negative ID means edge2 ends there, so its right predecessor did.
        if (nextEdgeL > 0) {
          edge2.prevEdgeL = edgeId;
        }
        else {
          edge2.prevEdgeR = edgeId;
        }

        // Likewise, a positive prevEdgeR means edge3 starts at the end node and its left successor
        // is rebound. Otherwise its right successor is rebound.
        if (prevEdgeR > 0) {
          edge3.nextEdgeL = -edgeId;
        }
        else {
          edge3.nextEdgeR = -edgeId;
        }

        if (!edgeAddedList.contains(edge2)) {
          listAdd(edgeChangedList, edge2);
        }

        if ((edge3.id != edge2.id) && !(edgeAddedList.contains(edge3))) {
          listAdd(edgeChangedList, edge3);
        }
      }

      // index the new edge

      if (areEdgesIndexed) {

        newEdge.computeMBR(edgeMBR);


        mbr[0][0] = edgeMBR[0].x;
        mbr[0][1] = edgeMBR[1].x;
        mbr[1][0] = edgeMBR[0].y;
        mbr[1][1] = edgeMBR[1].y;

        edgeRTree.addEntry(mbr, newEdge);
      }

      newNode.startEdge = edgeId;
      newNode.coord = new Point2DD(dd.x, dd.y);

      // record the changes

      listAdd(edgeAddedList, newEdge);

      if (!edgeAddedList.contains(edge)) {
        listAdd(edgeChangedList, edge);
      }

      listAdd(nodeAddedList, newNode);

      if (haveRelationTable) {
        // The statement is prepared on first use and cached in slot 24 for later calls.
        if (pstmt[24] == null) {
          pstmt[24] =
                  conn.prepareStatement(sqlTransactPrepString);
        }
          pstmt[24].setInt(1, edgeId);
          pstmt[24].setInt(2, 2);
          pstmt[24].setString(3, insertString);
          pstmt[24].setInt(4, splitEdgeId);
          pstmt[24].executeUpdate();
      }

      return nodeId;
    }
    catch (SQLException exc) {
      // Only SQL and not-found errors roll back. Every InvalidTopoOperationException is thrown
      // before any entity is modified, so it propagates without a rollback.
      rollbackDB();
      throw exc;
    }
    catch (TopoEntityNotFoundException exc) {
      rollbackDB();
      throw exc;
    }
  }



  /**
   * Adds an isolated node at the given point, in the face that contains it.
   * @return The ID of the new node
   * @param dd the location of the new node
   */
  public int addIsolatedNode(Point2DD dd)
          throws TopoEntityNotFoundException,
          InvalidTopoOperationException, SQLException, Exception {

    if (!isWindowLoaded && !isWholeTopologyLoaded) {
      throw new InvalidTopoOperationException("Attempted add iso node operation when there is no data loaded");
    }

    if (!isEditable) {
      throw new InvalidTopoOperationException("Attempted add iso node operation on read-only data");
    }

    if (!isWholeTopologyLoaded && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
            || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
      // the new node must lie inside the edit window

      throw new InvalidTopoOperationException("Attempted add iso node operation outside the update window");

    }

    // The face is found before any entity is created, so a point on an existing edge or node is
    // rejected with nothing to undo.
    int containFace = getContainingFace(dd);

    // 0 means the point lies on an existing edge or node

    if (containFace == NOID) {
      throw new InvalidTopoOperationException("Attempted to add an iso node that lies on an existing edge or node");
    }

    return addIsolatedNode(containFace, dd);
    }



  public int addIsolatedNode(int containFace, Point2DD dd)
       throws TopoEntityNotFoundException,
       InvalidTopoOperationException, SQLException {

    try {

     if (!isWindowLoaded && !isWholeTopologyLoaded) {
       throw new InvalidTopoOperationException("Attempted add iso node operation when there is no data loaded");
     }

     if (!isEditable) {
       throw new InvalidTopoOperationException("Attempted add iso node operation on read-only data");
     }

     if (!isWholeTopologyLoaded && ((dd.x < editWindow[0].x) || (dd.x > editWindow[1].x)
                                    || (dd.y < editWindow[0].y) || (dd.y > editWindow[1].y))) {
       // the new node must lie inside the edit window

       throw new InvalidTopoOperationException("Attempted add iso node operation outside the update window");

     }

     Face face;

     try {
       face = getFace(containFace);
     }
     catch (TopoEntityNotFoundException tenfe) {
       throw new InvalidTopoOperationException("addIsolatedNode called with a face ID that does not exist");
     }

     // verify that the new coordinate will not coincide with an existing isolated node in THIS face only

     Node node;

     // Only this face's island nodes are checked. Coincidence with an edge or node is ruled out
     // only by the one-argument overload, through getContainingFace.
     for (int i = 0; i < face.islandNodes.length; i++) {

       try {
         node = getNode(face.islandNodes[i]);
       }
       catch (TopoEntityNotFoundException tenfe) {
         continue;
       }

       if (dd.equals(node.coord)) {
         throw new InvalidTopoOperationException("Attempted to add an iso node on top of an existing one");
       }
     }

     // final pre-processing hook before the transaction is updated

     if (tp != null) {
       if (!tp.addIsolatedNodePre(dd,this)) {
         throw new InvalidTopoOperationException("Add isolated node operation failed preprocessing");
       }
     }

     // record the face as changed unless it is already recorded

     if (!faceChangedList.contains(face)) {
       if (!faceAddedList.contains(face)) {
         // Recording face -1 as changed first locks the universe, at most once. A face already
         // recorded as changed or added skips both steps.
         if (containFace == UNIVERSE_FACE && !isUniverseLocked) {
           lockUniverse();
         }
         listAdd(faceChangedList, face);
       }
     }

     int nodeId = newNodeID();
     Node newNode = getNode(nodeId);

     face.extendIslandNodes(nodeId);

     newNode.containFace = containFace;
     newNode.coord = new Point2DD(dd.x, dd.y);

     // there is no transaction to make for iso node, just the node addition

     listAdd(nodeAddedList, newNode);

     return nodeId;
    }
    catch (SQLException exc) {
      rollbackDB();
      throw exc;
    }
    catch (TopoEntityNotFoundException exc) {
      rollbackDB();
      throw exc;
    }
  }



  /**
   * Removes a node from the loaded topology.
   * An isolated node is trimmed from the face containing it. A node that bounds
   * exactly two edges is removed by merging those edges into the start edge of
   * the node; the other edge is deleted.
   */
  public void removeNode(int nodeId) throws InvalidTopoOperationException,
    SQLException, TopoEntityNotFoundException
  // ******************************************************************************
  //   nodeId is the ID of the node
  // ******************************************************************************
  {
    if (!(isWindowLoaded || isWholeTopologyLoaded))
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "when there is no data loaded");

    if (!isEditable)
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "on read-only data");

    Node node;
    try {
      node = getNode(nodeId);
    } catch (TopoEntityNotFoundException tenfe) {
      throw new InvalidTopoOperationException("removeNode called with a node ID that " +
        "does not exist");
    }

    // The window bounds are inclusive. editWindow[0] holds the minimum corner and editWindow[1]
    // the maximum.
    if (!isWholeTopologyLoaded &&
          (node.coord.x < editWindow[0].x || node.coord.x > editWindow[1].x ||
           node.coord.y < editWindow[0].y || node.coord.y > editWindow[1].y))
      throw new InvalidTopoOperationException("Attempted remove node operation " +
        "outside the update window");

    ResultSet lineRR1 = null;
    ResultSet lineRR2 = null;
    try {
      if (haveRelationTable) {
        // Statements are prepared on first use and cached by slot index.
        if (pstmt[27] == null)
          pstmt[27] = conn.prepareStatement(
            sqlGetNodeRelationPrepString);
        pstmt[27].setInt(1, nodeId);
        lineRR1 = pstmt[27].executeQuery();
        // Any relation row for the node blocks removal.
        if (lineRR1.next())
          throw new InvalidTopoOperationException("Node ID " + nodeId + " has assigned " +
            "feature(s) and cannot be removed");
        if (lineRR1 != null)
          lineRR1.close();
      }
      // A start edge of 0 marks an isolated node, which is held only in its containing face's
      // island list.
      if (node.startEdge == NOID) {
        // *********************** code for dealing with islands is below **************************
        Face boundedFace = getFace(node.containFace);
        // A face already queued as changed or added needs no further queuing. The universe face is
        // locked before its first change.
        if (!faceChangedList.contains(boundedFace) && !faceAddedList.contains(boundedFace)) {
          // -1 is the universe face
          if (node.containFace == UNIVERSE_FACE && !isUniverseLocked)
            lockUniverse();
          listAdd(faceChangedList, boundedFace);
        }
        boundedFace.trimIslandNodes(nodeId);
      } else {
        Edge el = getEdge(node.startEdge);
        // er1 is the edge that follows el around the node. If it is el itself, the node ends a
        // single edge. If it is el reversed, el is a loop through the node.
        int er1 = node.startEdge > 0 ? el.nextEdgeR : el.nextEdgeL;
        if (er1 == node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which bounds a single edge");
        if (er1 == -node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which is in a loop");
        Edge er = getEdge(er1);
        int erMostClock = er1 > 0 ? er.nextEdgeR : er.nextEdgeL;
        // With exactly two edges at the node, the edge after er1 must lead back to the start edge.
        // Any other value means a third edge is attached.
        if (erMostClock != node.startEdge)
          throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
            " which bounds 3 or more edges");
        // verify that the lineal features match on either side
        if (haveRelationTable) {
          if (pstmt[25] == null)
            pstmt[25] =
              conn.prepareStatement(sqlGetEdgeRelationPrepString);
          if (pstmt[26] == null)
            pstmt[26] =
              conn.prepareStatement(sqlGetEdgeRelationPrepString);
          try {
            boolean haveError = false;
            pstmt[25].setInt(1, el.id);
            pstmt[25].setInt(2, -el.id);
            lineRR1 = pstmt[25].executeQuery();
            pstmt[26].setInt(1, er.id);
            pstmt[26].setInt(2, -er.id);
            lineRR2 = pstmt[26].executeQuery();
            // Rows are compared pairwise on columns 1 and 2. Both sides must return the same
            // number of rows in the same order, or the features count as mismatched.
            while (lineRR1.next()) {
              if (lineRR2.next()) {
                if (!((lineRR1.getLong(1) == lineRR2.getLong(1)) &&
                      (lineRR1.getLong(2) == lineRR2.getLong(2)))) {
                  haveError = true;
                  break;
                }
              } else {
                haveError = true;
                break;
              }
            }
            // lineRR1 is exhausted at this point, so any row still left in lineRR2 is also a
            // mismatch.
            if (!haveError) {
              if (lineRR2.next())
                haveError = true;
            }
            if (haveError)
              throw new InvalidTopoOperationException("Node ID " + nodeId + " " +
                "has mismatched lineal features on each side and can't be removed");
          } finally {
            if (lineRR1 != null)
              lineRR1.close();
            if (lineRR2 != null)
              lineRR2.close();
          }
        }
        // if the edge is part of an island ring of the universe face,
        //   lock universe so can update it later
        int boundedFaceId = er.boundedFaceR;
        if (!isUniverseLocked) {
          universeCheck:
          for (int i = 0; i < 2; i++) {
            Face boundedFace = getFace(boundedFaceId);
            if (boundedFace.id == UNIVERSE_FACE) {
              for (int j = 0; j < boundedFace.islandEdges.length; j++)
                if (Math.abs(boundedFace.islandEdges[j]) == Math.abs(er1)) {
                  lockUniverse();
                  // don't need to do anything else to or check universe from now on
                  break universeCheck;
                }
            }
            boundedFaceId = er.boundedFaceL;
          }
        }
        // if the face edge pointer for boundary or island edge currently points to
        // the deleted edge, update so points in same direction as the new merged edge
        Face boundedFace = getFace(er.boundedFaceL);
        if (Math.abs(boundedFace.boundaryEdge) != Math.abs(er1)) {
          for (int i = 0; i < boundedFace.islandEdges.length; i++)
            if (Math.abs(boundedFace.islandEdges[i]) == Math.abs(er1)) {
              // if add list, assume will persist changes later
              if (!faceAddedList.contains(boundedFace))
                listAdd(faceChangedList, boundedFace);
              // The face pointer is moved from er to el, signed so the face is still traversed in
              // the same direction along the merged edge.
              boundedFace.islandEdges[i] = er1 > 0 ? -node.startEdge : node.startEdge;
              break;
            }
        } else {
          // if add list, assume will persist changes later
          if (!faceAddedList.contains(boundedFace))
            listAdd(faceChangedList, boundedFace);
          boundedFace.boundaryEdge = er1 > 0 ? -node.startEdge : node.startEdge;
        }
        // When er has the same face on both sides, that face was already updated above.
        if (er.boundedFaceL != er.boundedFaceR) {
          boundedFace = getFace(er.boundedFaceR);
          if (Math.abs(boundedFace.boundaryEdge) != Math.abs(er1)) {
            for (int i = 0; i < boundedFace.islandEdges.length; i++)
              if (Math.abs(boundedFace.islandEdges[i]) == Math.abs(er1)) {
                if (!faceAddedList.contains(boundedFace))
                  listAdd(faceChangedList, boundedFace);
                boundedFace.islandEdges[i] = er1 > 0 ? node.startEdge : -node.startEdge;
                break;
              }
          }
          else
          { 
            // if add list, assume will persist changes later
            if (!faceAddedList.contains(boundedFace))
              listAdd(faceChangedList, boundedFace);
            boundedFace.boundaryEdge = er1 > 0 ? node.startEdge : -node.startEdge;
          }
        }
        // update R-tree spatial index
        Point2DD[] mbrC = new Point2DD[2];
        mbrC[0] = new Point2DD();
        mbrC[1] = new Point2DD();
        double[][] mbr = new double[2][2];
        // These entries are removed using MBRs computed from the current coordinates, so this must
        // run before el.coords is rebuilt below.
        if (areEdgesIndexed) {
          el.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.removeEntry(mbr, el);
          er.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.removeEntry(mbr, er);
        }
        // update the updated edge's neighbors pointers
        boolean updateNeighborEdges = true;
        Edge nextNeighborEdge = null;
        Edge prevNeighborEdge = null;
        Node oppNode;
        if (node.startEdge > 0) {
          if (er1 > 0) {
            el.originNode = er.endNode;
            oppNode = getNode(er.endNode);
            // The far node may have pointed at er, which is about to be deleted, so it is
            // repointed to the surviving edge.
            oppNode.startEdge = node.startEdge;
            // er's far node touches only er, so el ends in a dangle and its pointers wrap to
            // itself. No neighbor edges need relinking in this case.
            if (er.nextEdgeL == -er1) {
              updateNeighborEdges = false;
              el.prevEdgeL = -node.startEdge;
              el.nextEdgeR = node.startEdge;
            } else {
              el.nextEdgeR = er.nextEdgeL;
              nextNeighborEdge = getEdge(er.nextEdgeL);
              if (er.nextEdgeL > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeL = er.prevEdgeR;
              prevNeighborEdge = getEdge(er.prevEdgeR);
              if (er.prevEdgeR > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          } else {
            el.originNode = er.originNode;
            oppNode = getNode(er.originNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeR == -er1) {
              updateNeighborEdges = false;
              el.prevEdgeL = -node.startEdge;
              el.nextEdgeR = node.startEdge;
            } else {
              el.nextEdgeR = er.nextEdgeR;
              nextNeighborEdge = getEdge(er.nextEdgeR);
              if (er.nextEdgeR > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeL = er.prevEdgeL;
              prevNeighborEdge = getEdge(er.prevEdgeL);
              if (er.prevEdgeL > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          }
        } else {
          if (er1 > 0) {
            el.endNode = er.endNode;
            oppNode = getNode(er.endNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeL == -er1) {
              updateNeighborEdges = false;
              el.nextEdgeL = node.startEdge;
              el.prevEdgeR = -node.startEdge;
            } else {
              el.nextEdgeL = er.nextEdgeL;
              nextNeighborEdge = getEdge(er.nextEdgeL);
              if (er.nextEdgeL > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeR = er.prevEdgeR;
              prevNeighborEdge = getEdge(er.prevEdgeR);
              if (er.prevEdgeR > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          } else {
            el.endNode = er.originNode;
            oppNode = getNode(er.originNode);
            oppNode.startEdge = node.startEdge;
            if (er.nextEdgeR == -er1) {
              updateNeighborEdges = false;
              el.nextEdgeL = node.startEdge;
              el.prevEdgeR = -node.startEdge;
            } else {
              el.nextEdgeL = er.nextEdgeR;
              nextNeighborEdge = getEdge(er.nextEdgeR);
              if (er.nextEdgeR > 0)
                nextNeighborEdge.prevEdgeL = -node.startEdge;
              else
                nextNeighborEdge.prevEdgeR = -node.startEdge;
              el.prevEdgeR = er.prevEdgeL;
              prevNeighborEdge = getEdge(er.prevEdgeL);
              if (er.prevEdgeL > 0)
                prevNeighborEdge.nextEdgeL = node.startEdge;
              else
                prevNeighborEdge.nextEdgeR = node.startEdge;
            }
          }
        }
        if (!nodeAddedList.contains(oppNode))
          listAdd(nodeChangedList, oppNode);
        if (updateNeighborEdges) {
          if (!edgeAddedList.contains(nextNeighborEdge))
            listAdd(edgeChangedList, nextNeighborEdge);
          if (!edgeAddedList.contains(prevNeighborEdge))
            listAdd(edgeChangedList, prevNeighborEdge);
        }
        // update the geometry of the merged edge
        Point2DD[] oldElCoords = el.coords;
        // The shared node's coordinate appears once in the merged edge, so the length is the sum
        // minus one. For example, an el with 3 points and an er with 4 points give 6 points.
        el.coords = new Point2DD[oldElCoords.length + er.coords.length - 1];
        if (node.startEdge > 0) {
          // The node is el's origin, so er's points come first. el's points follow from index 1,
          // which skips the node coordinate that er already supplies.
          for (int i = 1, j = er.coords.length; i < oldElCoords.length; i++, j++) {
            el.coords[j] = oldElCoords[i];
          }
          // er stick in first part
          if (er1 > 0) {
            // er starts at the node, so it is copied in reverse to end at the node where el
            // continues.
            for (int i = er.coords.length - 1, j = 0; i >= 0; j++, i--) {
              el.coords[j] = er.coords[i];
            }
          } else {
            for (int i = 0, j = 0; i < er.coords.length; j++, i++) {
              el.coords[j] = er.coords[i];
            }
          }
        } else {
          // The node is el's end, so el keeps every point but its last, and er's points follow
          // from the node onward.
          for (int i = 0, j = 0; i < oldElCoords.length - 1; i++, j++) {
            el.coords[j] = oldElCoords[i];
          }
          // er stick in last part
          if (er1 > 0) {
            for (int i = 0, j = oldElCoords.length - 1; i < er.coords.length; i++, j++) {
              el.coords[j] = er.coords[i];
            }
          } else {
            // er ends at the node, so it is copied in reverse to start at the node.
            for (int i = er.coords.length - 1, j = oldElCoords.length - 1; i >= 0; i--, j++) {
              el.coords[j] = er.coords[i];
            }
          }
        }
        // el is reindexed only after its geometry is merged, so the new MBR covers both former
        // edges.
        if (areEdgesIndexed) {
          el.computeMBR(mbrC);
          mbr[0][0] = mbrC[0].x;
          mbr[0][1] = mbrC[1].x;
          mbr[1][0] = mbrC[0].y;
          mbr[1][1] = mbrC[1].y;
          edgeRTree.addEntry(mbr, el);
        }
        if (!edgeAddedList.contains(el))
          listAdd(edgeChangedList, el);

        // An edge added in this session is simply forgotten. A stored edge is moved from the
        // changed set to the deleted set, so it is never both updated and deleted.
        if (!edgeAddedList.remove(er))
        {
          edgeChangedList.remove(er);
          listAdd(edgeDeletedList, er);
        }
        // Edges are keyed by absolute ID, while er1 carries a direction sign.
        edgeHashMap.remove(Math.abs(er1));
        if (haveRelationTable) {
          if (pstmt[24] == null)
            pstmt[24] = conn.prepareStatement(sqlTransactPrepString);
          // This records er's deletion against el, the edge that absorbs it.
          pstmt[24].setInt(1, er.id);
          pstmt[24].setInt(2, 2);
          pstmt[24].setString(3, deleteString);
          pstmt[24].setInt(4, el.id);
          pstmt[24].executeUpdate();
        }
      }
      // The node is handled the same way as er: if it was added in this session it is dropped,
      // otherwise it is queued for deletion.
      if (nodeAddedList.contains(node))
        nodeAddedList.remove(node);
      else {
        nodeChangedList.remove(node);
        listAdd(nodeDeletedList, node);
      }
      nodeHashMap.remove(nodeId);
    } catch (SQLException sqle) {
      rollbackDB();
      throw sqle;
    } catch (TopoEntityNotFoundException tenfe) {
      rollbackDB();
      throw tenfe;
    } finally {
      if (lineRR1 != null)
        lineRR1.close();
      if (lineRR2 != null)
        lineRR2.close();
    }
  }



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
                if (currId != NOID) {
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
                if (edge.boundedFaceL == UNIVERSE_FACE && edge.boundedFaceR == UNIVERSE_FACE) {
                    lockUniverse(); // this could be slow
                } else {
                    if (edge.boundedFaceL == UNIVERSE_FACE || edge.boundedFaceR == UNIVERSE_FACE) {
                        Face universeFace = getFace(UNIVERSE_FACE);
                        for (int i = 0; i < universeFace.islandEdges.length; i++) {
                            if (Math.abs(universeFace.islandEdges[i]) == edgeId) {
                                lockUniverse(); // this could be slow
                                break;
                            }
                        }
                        Face otherFace = getFace(edge.boundedFaceL == UNIVERSE_FACE ? edge.boundedFaceR :
                                edge.boundedFaceL);
                        if (otherFace.islandEdges.length != 0 || otherFace.islandNodes.length != 0) {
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
                    if (currId != NOID) {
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
                    currId = rightFace2.islandEdges[i];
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
                        startNode.startEdge = NOID;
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
                    pstmt[24].setString(3, deleteString);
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
                    endPoint.startEdge = NOID;
                    endPoint.containFace = edge.boundedFaceL;
                    if (!nodeAddedList.contains(endPoint)) {
                        listAdd(nodeChangedList, endPoint);
                    }
                }

                // Likewise, prevEdgeL == -edgeId means no other edge meets the origin node.
                if (edge.prevEdgeL == -edgeId) { // endDangle
                    endDangle = true;
                    leftFace.extendIslandNodes(edge.originNode);
                    firstPoint.startEdge = NOID;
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
		isValid1 = false;

		//
		// Universe face should be in the cache if the whole topology is,
		// and must have island edges if there are any edges.
		try {
			if (isWholeTopologyLoaded) {
				Face univFace = getFace(UNIVERSE_FACE);
				if (!edgeHashMap.values().isEmpty()) {
					// Edge cache is nonzero
					if (univFace.islandEdges.length == 0) {
						throw new TopoValidationException(" Topology contains edges and external face island edge list is empty");
					}
				}
			}
		} catch (TopoEntityNotFoundException tenfe) {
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
		Point2DD[] facembr = new Point2DD[2], scratchMbr = new Point2DD[2];
		// Init scratch MBRs
		for (int mbrx = 0; mbrx < 2; mbrx++) {
			scratchMbr[mbrx] = new Point2DD();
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
			if (faceID == UNIVERSE_FACE && !isWholeTopologyLoaded) {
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
				if (edgeID == NOID) {
					continue;
				}
				// A face boundary can pass each edge at most once per side, so a trace of more
				// than twice the cached edge count must be circling.
				circleCount = 0;
				do {
					// An island edge of a non-universe face may not be the outer boundary edge
					if (!(faceID == UNIVERSE_FACE || lop < 0 || Math.abs(edgeID) != Math.abs(face.boundaryEdge))) {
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
							edge.computeMBR(scratchMbr);
							CompGeom.augmentMBR(scratchMbr, facembr);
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
				if (face.id != UNIVERSE_FACE && !pointInFace(isoNode.coord, face, false)) {
					throw new TopoValidationException("Island node " + face.islandNodes[islx] +
							" is not inside face " + faceID + " that supposedly contains it");
				}
			}
			// The universe face has no MBR to compare
			if (face.id != UNIVERSE_FACE) {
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
			if (edge.boundedFaceL == UNIVERSE_FACE && edge.boundedFaceR == UNIVERSE_FACE) {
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
			} else if (edge.boundedFaceL == UNIVERSE_FACE || edge.boundedFaceR == UNIVERSE_FACE) {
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
        		for (int index = 0; index < edgel.coords.length - 1; index++) {
        			segmentList[index][0][0] = Math.min(edgel.coords[index].x, edgel.coords[index + 1].x);
        			segmentList[index][0][1] = Math.max(edgel.coords[index].x, edgel.coords[index + 1].x);
        			segmentList[index][1][0] = Math.min(edgel.coords[index].y, edgel.coords[index + 1].y);
        			segmentList[index][1][1] = Math.max(edgel.coords[index].y, edgel.coords[index + 1].y);
        			dataList[index] = index;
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
        		for (int index = 0; index < candidateList.size(); index++) {
        			Edge edgel2 = (Edge) candidateList.get(index);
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
    		if (node.containFace != NOID) {
    			// Isolated node must not be on any line in the cache
    			mbr[0][0] = node.coord.x;
    			mbr[0][1] = node.coord.x;
    			mbr[1][0] = node.coord.y;
    			mbr[1][1] = node.coord.y;
    			candidateList.clear();
    			if (edgeRTree.search(mbr, candidateList)) {
    				// Throw if some line segment contains the isolated node.
    				for (int index = 0; index < candidateList.size(); index++) {
    					Edge edge = (Edge) candidateList.get(index);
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
                for (int index = 0; index < face.islandNodes.length; index++) {
                    if (node.id != face.islandNodes[index]) {
                        Node oldNode = getNode(face.islandNodes[index]);
                        if (node.getCoord().equals(oldNode.getCoord()))
                            throw new TopoValidationException("Duplicate Isolated nodes " + node.id + " and  " +
                                    oldNode.id);
                    }

                    // If node ID is in face list, certify it
                    if (node.id == face.islandNodes[index]) {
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
                    if (node.startEdge == NOID) {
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
                        for (int index = 0; index < edgeList.length; index++) {
                            // Both neighbours wrap around, so the first and last edges of the star
                            // are also compared. For example, with 4 edges, index 0 uses 3 and 1.
                            prevedgex = index - 1;
                            if (prevedgex < 0) prevedgex = edgeList.length - 1;
                            Edge prevEdge = getEdge(edgeList[prevedgex]);
                            nextedgex = (index + 1) % edgeList.length;
                            Edge nextEdge = getEdge(edgeList[nextedgex]);
                            Edge curr = getEdge(edgeList[index]);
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
                            if ( ! CompGeom.inSector(edgeList[index] > 0 ? curr.coords[1] : curr.coords[curr.coords.length - 2],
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
            if (faceHashMap.containsKey(UNIVERSE_FACE)) {
                edgeList.add(getFace(UNIVERSE_FACE));
            }
			it2 = edgeList.iterator();
		} else {
			it2 = getFaceIterator();
		}
		while (it2.hasNext()) {
			face = (Face) it2.next();
			// A point on an isolated node of the face is on no face
			for (int index = 0; index < face.islandNodes.length; index++) {
				try {
                    node = getNode(face.islandNodes[index]);
                } catch (TopoEntityNotFoundException tenfe) {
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
			if (face.id != UNIVERSE_FACE && pointInFace(pt, face, false)) {
				faceid = face.id;
				return faceid;
			}
		}

		// If no face contains the point, it is in the universe only when the whole topology is
		// cached or the point is inside the window, bounds included. Otherwise 0 is returned.
		if (isWholeTopologyLoaded) {
			faceid = UNIVERSE_FACE;
		} else {
			// point is inside the editing window but not in any of the faces in the area
			if (isWindowLoaded && !(pt.x < editWindow[0].x
					|| pt.y < editWindow[0].y
					|| pt.x > editWindow[1].x
					|| pt.y > editWindow[1].y)) {
                faceid = UNIVERSE_FACE;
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
		if (edgeID == NOID) {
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
		int count = 0, maxcount = MAX_EDGES_AT_NODE;
		Node node = getNode(nodeID);
		int edgeID = node.startEdge;
		// Isolated node
		if (edgeID == NOID) {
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
		int count = 0, maxcount = MAX_EDGES_AT_NODE;
		Node node = getNode(nodeID);
		int edgeID = node.startEdge;
		// Isolated node
		if (edgeID == NOID) {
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



  private int newEdgeID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newEdgeID == null)
        pstmt_newEdgeID = conn.prepareStatement(sqlGetEdgeSeqString);

      rs = pstmt_newEdgeID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Edge placeholder to the map
      Edge e = new Edge(nid);
      edgeHashMap.put(nid, e);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  private int newFaceID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newFaceID == null)
        pstmt_newFaceID = conn.prepareStatement(sqlGetFaceSeqString);

      rs = pstmt_newFaceID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Face placeholder to the map
      Face f = new Face(nid);
      faceHashMap.put(nid, f);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }


 
  private int newNodeID() throws SQLException {
    ResultSet rs= null;

    try {
      // Get the next ID from the sequence
      if (pstmt_newNodeID == null)
        pstmt_newNodeID = conn.prepareStatement(sqlGetNodeSeqString);

      rs = pstmt_newNodeID.executeQuery();
      rs.next();
      int nid = rs.getInt(1);

      // Add the new Node placeholder to the map
      Node n = new Node(nid);
      nodeHashMap.put(nid, n);

      return nid;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  private <T> void listAdd(HashSet<T> ls, T objectToAdd) {
    // Any change to a list clears both validity flags.
    isValid0 = false;
    isValid1 = false;
    ls.add(objectToAdd);
  }



  public Edge loadEdge(int eid)
  throws TopoEntityNotFoundException, InvalidTopoOperationException,
         SQLException {
    int abseid = Math.abs(eid);
    // Validate if the edge is already in the internal hashmap
    Edge r = edgeHashMap.get(abseid);
    // Loading an already cached edge is rejected, so a cached edge with local changes is never
    // replaced by the database row. Use getLoadEdge to accept a cached copy.
    if (r != null)
      throw new InvalidTopoOperationException("Attempt to load Edge ID " + abseid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[29] == null)
        pstmt[29] = conn.prepareStatement(sqlLoadEdgePrepString);
      pstmt[29].setInt(1, abseid);
      rs = pstmt[29].executeQuery();

      // Retrieve the row's data into a placeholder edge
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  Edge getLoadEdge(int eid)
  throws TopoEntityNotFoundException, SQLException {
    // ID 0 means "no edge", so null is returned without any query.
    if (eid == NOID)
      return null;
    int abseid = Math.abs(eid);
    // Validate if the edge is already in the internal hashmap
    Edge r = edgeHashMap.get(abseid);
    if (r != null)
      return r;

    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[29] == null)
        pstmt[29] = conn.prepareStatement(sqlLoadEdgePrepString);
      pstmt[29].setInt(1, abseid);
      rs = pstmt[29].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Load an edge from the DB with the locking statement, without checking the cache first
  private Edge loadEdgeLocked(int eid)
  throws TopoEntityNotFoundException, SQLException {
    int abseid = Math.abs(eid);
    ResultSet rs = null;
    try {
      // SELECT data for the edge
      if (pstmt[30] == null)
        pstmt[30] = conn.prepareStatement(sqlLoadEdgeLockString);
      pstmt[30].setInt(1, abseid);
      rs = pstmt[30].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadEdgeFromRS(rs, abseid);
      else
        throw new TopoEntityNotFoundException("Edge ID " + abseid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Load a SQL result set row into an edge data member variable
  private Edge loadEdgeFromRS(ResultSet rs, int eid)
  throws SQLException {
    Edge r = new Edge (eid);

    // assign Member variables
    r.originNode = rs.getInt("start_node_id");
    r.endNode = rs.getInt("end_node_id");
    r.boundedFaceL = rs.getInt("left_face_id");
    r.boundedFaceR = rs.getInt("right_face_id");
    r.nextEdgeL = rs.getInt("next_left_edge_id");
    r.prevEdgeL = rs.getInt("prev_left_edge_id");
    r.nextEdgeR = rs.getInt("next_right_edge_id");
    r.prevEdgeR = rs.getInt("prev_right_edge_id");
    {
      JGeometry jg = JGeometry.load((STRUCT)rs.getObject("geometry"));
      double[] d = jg.getOrdinatesArray();
      // Ordinates are read as x,y pairs; for example, 6 ordinates give 3 points.
      r.coords = new Point2DD[d.length / 2];
      for (int k = 0; k < r.coords.length; k++)
        r.coords[k] = new Point2DD(d[2 * k], d[2 * k + 1]);
    }

    // put r into map
    edgeHashMap.put(eid, r);

    return r;
  }



  // Load all edges into the edge map
  private boolean loadAllEdges(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery((forUpdate ? sqlLoadAllEdgesLockString : sqlLoadAllEdgesString));

      boolean hasEdges = false;

      // Process all rows
      while (rs.next()) {
        hasEdges = true;
        loadEdgeFromRS(rs, rs.getInt("edge_id"));
      }

      // Returns false when the query gave no rows, and the map is then left as it was.
      return hasEdges;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  public Node loadNode(int nid)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
    // Validate if the node is already in the internal hashmap
    Node r = nodeHashMap.get(nid);
    if (r != null)
      throw new InvalidTopoOperationException("Attempt to load Node ID " + nid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the node
      if (pstmt[31] == null)
        pstmt[31] = conn.prepareStatement(sqlLoadNodePrepString);
      pstmt[31].setInt(1, nid);
      rs = pstmt[31].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadNodeFromRS(rs, nid);
      else
        throw new TopoEntityNotFoundException("Node ID " + nid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  Node getLoadNode(int nid)
  throws TopoEntityNotFoundException, SQLException {
    if (nid == NOID)
      return null;
    // Validate if the node is already in the internal hashmap
    Node r = nodeHashMap.get(nid);
    if (r != null)
      return r;

    ResultSet rs = null;
    try {
      // SELECT data for the node
      if (pstmt[31] == null)
        pstmt[31] = conn.prepareStatement(sqlLoadNodePrepString);
      pstmt[31].setInt(1, nid);
      rs = pstmt[31].executeQuery();

      // Retrieve the data of the row
      if (rs.next())
        return loadNodeFromRS(rs, nid);
      else
        throw new TopoEntityNotFoundException("Node ID " + nid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Load a SQL result set row into a node data member variable
  private Node loadNodeFromRS(ResultSet rs, int nid)
  throws SQLException {
    Node r = new Node (nid);

    // assign Member variables
    r.startEdge = rs.getInt("edge_id");
    r.containFace = rs.getInt("face_id");
    {
      JGeometry jg =  JGeometry.load((STRUCT)rs.getObject("geometry"));
      double[] d = jg.getPoint();
      // Only x and y of the point are kept.
      r.coord = new Point2DD(d[0], d[1]);
    }

    nodeHashMap.put(nid, r);

    return r;
  }



  // Load all nodes into the node map
  private boolean loadAllNodes(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery(forUpdate ? sqlLoadAllNodesLockString : sqlLoadAllNodesString);

      boolean hasNodes = false;

      // Process all rows
      while (rs.next()) {
        hasNodes = true;
        loadNodeFromRS(rs, rs.getInt("node_id"));
      }

      return hasNodes;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  public Face loadFace(int fid)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {

    // Validate if the face is already in the internal hashmap
    Face f = faceHashMap.get(fid);
    if (f != null)
      throw new InvalidTopoOperationException("Attempt to load Face ID " + fid + " which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the face
      if (pstmt[32] == null)
        pstmt[32] = conn.prepareStatement(sqlLoadFacePrepString);
      pstmt[32].setInt(1, fid);
      rs = pstmt[32].executeQuery();

    // Retrieve the data of the row
      if (rs.next()) {
        f = loadFaceFromRS(rs, fid);
        // Only the universe face (-1) may lack an MBR. Every other face needs one for the quick
        // rejection in pointInFace.
        if (fid != UNIVERSE_FACE && f.mbr == null)
          throw new TopoEntityNotFoundException("Non-universe face id " + fid + " being loaded has a null MBR");
        return f;
      }
      else
        throw new TopoEntityNotFoundException("Face ID " + fid + " not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  private Face loadUniverse(boolean oneFaceOnly)
  throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {

    // Validate if the face is already in the internal hashmap
    Face f = faceHashMap.get(UNIVERSE_FACE);
    if (f != null)
      throw new InvalidTopoOperationException("Attempt to load universe which is already cached");

    ResultSet rs = null;
    try {
      // SELECT data for the face
      if (pstmt[32] == null)
        pstmt[32] = conn.prepareStatement(sqlLoadFacePrepString);
      pstmt[32].setInt(1, UNIVERSE_FACE);
      rs = pstmt[32].executeQuery();

    // Retrieve the data of the row
      if (rs.next()) {
        f = loadFaceFromRS(rs, UNIVERSE_FACE);

        // Retrieve the island edges
        if (!oneFaceOnly) {
          for (int k = 0; k < f.islandEdges.length; k++) {
            Edge e;
            int m = f.islandEdges[k];
            do {
              try {
                e = loadEdge(m);
              }
              catch (InvalidTopoOperationException e2) {
                // loadEdge throws InvalidTopoOperationException for an edge already in the map, so
                // an edge shared with an earlier ring is taken from the cache instead.
                e = getEdge(m);
              }
              // The sign of an edge ID gives the direction of travel: a positive ID follows
              // nextEdgeL and a negative one nextEdgeR, so the ring is walked with the face on one
              // consistent side. The loop ends when the walk returns to the starting island edge,
              // so each island ring is loaded once.
              m = (m > 0 ? e.nextEdgeL : e.nextEdgeR);
            }
            while (m != f.islandEdges[k]);
          }
        }

        return f;
      }
      else
        throw new TopoEntityNotFoundException("Universe not found in DB table");
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Load a SQL result set row into a face data member variable
  private Face loadFaceFromRS(ResultSet rs, int fid)
  throws SQLException {
    Face f = new Face (fid);

    // assign Member variables
    f.boundaryEdge = rs.getInt("boundary_edge_id");
    {
      ARRAY iedges = (ARRAY)rs.getArray("island_edge_id_list");
      // A null array column becomes an empty array, so callers can loop over it without a null
      // check.
      if (iedges == null)
        f.islandEdges = new int[0];
      else
        f.islandEdges = iedges.getIntArray();
    }
    {
      ARRAY inodes = (ARRAY)rs.getArray("island_node_id_list");
      if (inodes == null)
        f.islandNodes = new int[0];
      else
        f.islandNodes = inodes.getIntArray();
    }
    {
      // The universe row is not read for an MBR, so its mbr stays null.
      if (fid != UNIVERSE_FACE) {
        STRUCT stmbr = (STRUCT)rs.getObject("mbr_geometry");
        if (stmbr != null) {
          JGeometry jg =  JGeometry.load(stmbr);
          double[] d = jg.getOrdinatesArray();
          // The MBR is kept as its two corner points
          f.mbr = new Point2DD[2];
          f.mbr[0] = new Point2DD(d[0], d[1]);
          // Corners come from the first four ordinates, as (d[0], d[1]) and (d[2], d[3]).
          f.mbr[1] = new Point2DD(d[2], d[3]);
        }
      }
    }

    // put f into the hashmap
    faceHashMap.put(fid, f);

    return f;
  }



  // Load all faces into the face map
  private boolean loadAllFaces(boolean forUpdate)
  throws SQLException {
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery(forUpdate ? sqlLoadAllFacesLockString : sqlLoadAllFacesString);

      boolean hasFaces = false;

      // Process all rows
      while (rs.next()) {
        hasFaces = true;
        loadFaceFromRS(rs, rs.getInt("face_id"));
      }

      return hasFaces;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Lock the universe
  private void lockUniverse()
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;
    try {
      if (!isUniverseLocked) {
        // NOWAIT makes a lock held by another session fail at once with ORA-00054, the
        // resource-busy error, instead of blocking. isUniverseLocked is set only after the query
        // succeeds, so a failed lock is tried again on the next call.
        rs = stmt.executeQuery(sqlLoadFacePartString + UNIVERSE_FACE + " for update" + NOWAIT);
        isUniverseLocked = true;
      }
    }
    catch (SQLException e) {
      // Check if error message indicates resource busy
      String errMsg = e.getMessage();
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An edit operation tried to modify external face which is locked for another transaction");
      else
        throw new InvalidTopoOperationException(errMsg);
    }

    CallableStatement cStmt = null;
    try {
      // This runs on every call, even when isUniverseLocked was already true.
      cStmt = conn.prepareCall(" { call mdsys.sdo_topo.lockrow_universeface(?)}");
      cStmt.setInt(1, topologyID);
      cStmt.execute();
    }
    finally{
      if (rs != null) rs.close();
      if (cStmt != null) {
        cStmt.close();
        cStmt = null;
      }
    }
  }



  private void lockNode(int nid)
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;

    // SELECT data for the node with a for update NO WAIT
    if (pstmt[34] == null)
      pstmt[34] = conn.prepareStatement(sqlLoadNodeLockString);
    pstmt[34].setInt(1, Math.abs(nid));
    try {
      // The rows are never read. The query only takes the row lock.
      rs = pstmt[34].executeQuery();
    }
    catch (SQLException e1) {
      // Check if error message indicates resource busy
      String errMsg = e1.getMessage();
      // Only resource-busy is turned into an InvalidTopoOperationException here. Other errors are
      // rethrown unchanged, while lockUniverse wraps every error.
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An attempt to lock a node which is locked for another transaction");
      else
        throw e1;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  private void lockEdge(int eid)
  throws InvalidTopoOperationException, SQLException {
    ResultSet rs = null;

    // SELECT data for the edge
    if (pstmt[35] == null)
      pstmt[35] = conn.prepareStatement(sqlLoadEdgeLockString);
    pstmt[35].setInt(1, Math.abs(eid));
    try {
      rs = pstmt[35].executeQuery();
    }
    catch (SQLException e) {
      // Check if error message indicates resource busy
      String errMsg = e.getMessage();
      if (errMsg.indexOf("ORA-00054") != -1)
        throw new InvalidTopoOperationException(" An attempt to lock an edge which is locked for another transaction");
      else
        throw e;
    }
    finally {
      if (rs != null)
        rs.close();
    }
  }



  // Determine which face of a node a given point lies in
  // id is preallocated and should be length 2
  // returns value is the face ID
  // id[0] and id[1] will be the edges bounding the sector that holds the point
  private int faceInto(Node n, Point2DD p, int[] id)
  throws TopoEntityNotFoundException, SQLException {
    Edge e1;
    Point2DD[] q = new Point2DD[3];

    // An isolated node has no edges. Both sector edges are set to 0 and the face stored on the
    // node is returned.
    if (n.startEdge == NOID) {
        id[0] = 0;
        id[1] = 0;
        return n.containFace;
    }
    else {
        id[0] = n.startEdge;
        Edge e = getEdge(id[0]);
        id[1] = (id[0] > 0 ? e.nextEdgeR : e.nextEdgeL);
        // The next edge around the node is the same edge, so only one edge touches the node and
        // both sides of it face the same way from the node.
        if (id[0] == id[1])
            return e.boundedFaceL;
        else {
            e1 = getEdge(id[1]);
            q[1] = n.coord;

            while (true) {
                // Takes the edge vertex next to the node: a negative ID means the edge ends at the
                // node, so its second-to-last vertex is used; otherwise the edge starts there and
                // coords[1] is used. With q[1] as the node, q[0] and q[2] span the sector between
                // two consecutive edges.
                q[0] = (id[0] < 0 ? e.coords[e.coords.length - 2] : e.coords[1]);
                q[2] = (id[1] < 0 ? e1.coords[e1.coords.length - 2] : e1.coords[1]);
                // A point outside this sector moves the pair one step around the node. After a
                // full turn back to startEdge, the face of the last edge is returned even if no
                // sector matched.
                if (!CompGeom.inSector(p, q)) {
                    id[0] = id[1];
                    e = e1;
                    id[1] = (id[0] > 0 ? e.nextEdgeR : e.nextEdgeL);
                    e1 = getEdge(id[1]) ;

                    if (id[0] == n.startEdge)
                        return (id[0] < 0 ? e.boundedFaceL : e.boundedFaceR);
                } else
                    return (id[0] < 0 ? e.boundedFaceL : e.boundedFaceR);
            }
        }
    }
  }



  // Determine if a point is in a face
  // If onlyBoundary is true, the island edges of the face are ignored
  private boolean pointInFace(Point2DD p, Face f, boolean onlyBoundary)
  throws TopoEntityNotFoundException, SQLException, Exception {
    int i, n;

    if (f.id == UNIVERSE_FACE) {
      // Without islands the universe contains every point
      if (onlyBoundary)
        return true;
      else {
          // The universe holds every point that lies in no other face. getContainingFace returning
          // -1 means no bounded face holds p.
          return getContainingFace(p) == UNIVERSE_FACE;
      }
    } else {
      // Quick rejection by the face MBR
      if (!CompGeom.pointInMBR(p, f.mbr))
        return false;

      boolean bContained = false;
      n = (onlyBoundary ? 0 : f.islandEdges.length);
      for (i = -1; i < n; i++) {
        int eid = (i < 0 ? f.boundaryEdge : f.islandEdges[i]);
        Edge e;
        int e_old = eid;
        do {
          e = getEdge(eid);
          // Each call toggles the result for each crossing, so all rings (the boundary first,
          // since i starts at -1, then the islands) add up to even-odd containment. A point inside
          // an island ring ends up outside the face.
          bContained = CompGeom.incPointInPolygon(p, e.coords, bContained);

          eid = (eid > 0 ? e.nextEdgeL : e.nextEdgeR);
        }
        while (eid != e_old);
      }
      return bContained;
    }
  }



  public int getSrid() {
    return srid;
  }



  public int getTopoTransactionID() {
    return topoTxID;
  }



  public String getTopoName() {
    return topologyNameUnquoted;
  }



  public boolean getIsEditable() {
    return isEditable;
  }



  /**
   * Closes the statements only. Auto commit is left as it is, and the array entries keep their
   * closed statements.
   */
  public void closeStmt() throws SQLException {
    if (stmt != null)
      stmt.close();
    for (int i = 0; i < pstmt.length; i++) {
      if (pstmt[i] != null) {
        pstmt[i].close();
      }
    }
    if (pstmt_newEdgeID != null)
      pstmt_newEdgeID.close();
    if (pstmt_newNodeID != null)
      pstmt_newNodeID.close();
    if (pstmt_newFaceID != null)
      pstmt_newFaceID.close();
  }



  protected void finalize() {
    // Close the statements and restore the connection's auto commit value
    try {
      if (stmt != null)
        stmt.close();
      for (int i = 0; i < pstmt.length; i++) {
        if (pstmt[i] != null) {
          pstmt[i].close();
        }
      }
      if (pstmt_newEdgeID != null)
        pstmt_newEdgeID.close();
      if (pstmt_newNodeID != null)
        pstmt_newNodeID.close();
      if (pstmt_newFaceID != null)
        pstmt_newFaceID.close();
      
      conn.setAutoCommit(oldAutoCommit);
    }
    catch (SQLException e) {
    }
  }



  /**
   * Stops at the first SQLException: the statements after it stay open and auto commit is not
   * restored. The exception is dropped.
   */
  public void dispose() {
    try {
      if (stmt != null)
        stmt.close();
      for (int i = 0; i < pstmt.length; i++) {
        if (pstmt[i] != null) {
          pstmt[i].close();
        }
      }
      if (pstmt_newEdgeID != null)
        pstmt_newEdgeID.close();
      if (pstmt_newNodeID != null)
        pstmt_newNodeID.close();
      if (pstmt_newFaceID != null)
        pstmt_newFaceID.close();
      
      conn.setAutoCommit(oldAutoCommit);
    }
    catch (SQLException e) {
    }
  }


  
  
  // Class to put sorted points on a stack
	static class PointStackEntry {
		SmartPoint sp;  // full reference to the point
		boolean fromTree;
		
		PointStackEntry() { } // default constructor
		PointStackEntry(SmartPoint m, boolean b) {
			sp = m;
			fromTree = b;
		}		
	}


  
  static class AlongEdgeComparator implements Comparator<EdgeSplit>{
    Edge e; // edge whose coords are being used for sorting

    AlongEdgeComparator(Edge e) {
      this.e = e;
    }
    /**
     * Sorts by vertex index first. At the same vertex a closed split comes before an open one, and
     * after that splits are ordered by squared distance from coords[vertex]. For example, points 1
     * and 2 units from the vertex compare as 1 and 4.
     */
    public int compare(EdgeSplit s1, EdgeSplit s2) {
      if (s1.vertex > s2.vertex){
        return 1;
      }
      else if (s1.vertex < s2.vertex) {
        return -1;
      }
      else { // vertices are the same
        if (s1.openSet && !s2.openSet) // only s1 is open
          return 1;
        if (s2.openSet && !s1.openSet) // only s2 is open
          return -1;
        Point2DD vertexPoint= e.coords[s1.vertex];
        double d1 = (s1.coord.x - vertexPoint.x) * (s1.coord.x - vertexPoint.x) + (s1.coord.y - vertexPoint.y) * (s1.coord.y - vertexPoint.y);
        double d2 = (s2.coord.x - vertexPoint.x) * (s2.coord.x - vertexPoint.x) + (s2.coord.y - vertexPoint.y) * (s2.coord.y - vertexPoint.y);
        if (d1 > d2)
          return 1;
        else if (d1 == d2)
          return 0;
        else
          return -1;
      }
    }
  }
}
