/*
 * Holds a fixed table of result column names, each paired with a display category, and answers
 * whether a given name is among them. A static initializer fills two parallel arrays of equal
 * length in a fixed order when the class is first loaded, so index i of colNames and index i of
 * categories describe the same column. The two getters hand out those arrays as they are, and
 * isKnown scans the names array for a match after upper-casing its argument.
 */
package com.velvorix.rdf_psf_lite;

public class KnownResultColumnNames {
   /**
    * Each constant's string value, not its identifier, is what gets stored and matched, and
    * several differ from their identifiers: EXTERIOR holds IS_EXTERIOR, FEATURE_POINT_ID holds
    * FP_ID, LAT_NTU holds LAT and POINT_ADDRESS_ID holds ADDRESS_POINT_ID.
    */
   public static final String ADMIN_PLACE_ID = "ADMIN_PLACE_ID";
   public static final String CARTO_ID = "CARTO_ID";
   public static final String BUILDING_ID = "BUILDING_ID";
   public static final String BRACKETCOUNT = "BRACKETCOUNT";
public static final String CONDITION_ID = "CONDITION_ID"; 
   public static final String EXTERIOR = "IS_EXTERIOR";
   public static final String FACE_ID = "FACE_ID";
   public static final String FEATURE_POINT_ID = "FP_ID";
   public static final String FEATURE_TYPE = "FEATURE_TYPE";
   public static final String HEIGHT_UPON_SURFACE = "HEIGHT_UPON_SURFACE";
   public static final String LANE_ID = "LANE_ID";
   public static final String LANE_NAV_STRAND_ID = "LANE_NAV_STRAND_ID";
   public static final String LAT_DEGREE = "LAT_DEGREE";
   public static final String LAT_LON_DEGREE_ARRAY = "LAT_LON_DEGREE_ARRAY";
   public static final String LAT_LON_Z_DEGREE_ARRAY = "LAT_LON_Z_DEGREE_ARRAY";
   public static final String LAT_NTU = "LAT";
   public static final String LINK_ID = "LINK_ID";
   public static final String LINE_NUM = "LINE_NUM";
   public static final String FACE_NUM = "FACE_NUM";
   public static final String POLYGON_ID = "POLYGON_ID";
   public static final String LON_DEGREE = "LON_DEGREE";
   public static final String LON_NTU = "LON";
   public static final String NAV_STRAND_ID = "NAV_STRAND_ID";
   public static final String NODE_ID = "NODE_ID";
   public static final String POI_ID = "POI_ID";
   public static final String POINT_ADDRESS_ID = "ADDRESS_POINT_ID"; 
   public static final String RECT_LAT_MAX = "RECT_LAT_MAX";
   public static final String RECT_LAT_MIN = "RECT_LAT_MIN";
   public static final String RECT_LON_MAX = "RECT_LON_MAX";
   public static final String RECT_LON_MIN = "RECT_LON_MIN";
   public static final String SDO = "SDO";
   public static final String SIGN_ID = "SIGN_ID";
   public static final String WKT = "WKT";
   public static final String ZLEVEL = "ZLEVEL";
   public static final String ZONE_ID = "ZONE_ID";
   public static final String LDM_POI_ID = "LDM_POI_ID";
	public static final String LDM_CITY_POI_ID = "LDM_CITY_POI_ID";
	public static final String LDM_PLACE_ID = "LDM_PLACE_ID";
	public static final String LDM_WKT = "LDM_WKT";
	public static final String LDM_SDO = "LDM_SDO";
	/**
	 * These two share their strings with LINK_ID and NODE_ID, so the table holds LINK_ID and
	 * NODE_ID twice each, once under Reference by ID and once under LDM Content.
	 */
	public static final String LDM_LINK_ID = "LINK_ID";
	public static final String LDM_NODE_ID = "NODE_ID";
	public static final String LDM_CARTO_ID = "LDM_CARTO_ID";
	public static final String LDM_POINT_LON = "LDM_POINT_LON";
	public static final String LDM_POINT_LAT = "LDM_POINT_LAT";	
	public static final String LDM_RECT_LAT_MAX = "LDM_RECT_LAT_MAX";
	public static final String LDM_RECT_LAT_MIN = "LDM_RECT_LAT_MIN";
	public static final String LDM_RECT_LON_MAX = "LDM_RECT_LON_MAX";	
	public static final String LDM_RECT_LON_MIN = "LDM_RECT_LON_MIN";
   
	
  /**
   * Sized to exactly the 49 entries written in the static block. Adding an entry without raising
   * both sizes throws ArrayIndexOutOfBoundsException during class initialization. Removing one
   * leaves a null in the last slot, and isKnown then throws NullPointerException for any name that
   * matches no earlier entry.
   */
  public static String[] colNames = new String[49];
  /**
   * Parallel to colNames, so categories[i] is the group label of colNames[i].
   */
  public static String[] categories = new String[49];

  
  static {
	  // i is the next free slot. Each line writes the name and the category at the same i before
	  // the post-increment, which keeps the pairs aligned, and the order here is the order callers
	  // see.
	  int i = 0; 
	  colNames[i] = LAT_NTU;categories[i++] = "Define Points";
	  colNames[i] = LON_NTU;categories[i++] = "Define Points";
	  colNames[i] = LAT_DEGREE;categories[i++] = "Define Points";
	  colNames[i] = LON_DEGREE;categories[i++] = "Define Points";
	  colNames[i] = ADMIN_PLACE_ID;categories[i++] = "Reference by ID";
	  colNames[i] = CARTO_ID;categories[i++] = "Reference by ID";
	  colNames[i] = BUILDING_ID;categories[i++] = "Reference by ID";
	  colNames[i] = CONDITION_ID;categories[i++] = "Reference by ID";
	  colNames[i] = FACE_ID;categories[i++] = "Reference by ID";
	  colNames[i] = FEATURE_POINT_ID;categories[i++] = "Reference by ID";
	  colNames[i] = LANE_ID;categories[i++] = "Reference by ID";
	  colNames[i] = LANE_NAV_STRAND_ID;categories[i++] = "Reference by ID";
	  colNames[i] = LINK_ID;categories[i++] = "Reference by ID";
	  colNames[i] = NAV_STRAND_ID;categories[i++] = "Reference by ID";
	  colNames[i] = NODE_ID;categories[i++] = "Reference by ID";
	  colNames[i] = POI_ID;categories[i++] = "Reference by ID";
	  colNames[i] = SIGN_ID;categories[i++] = "Reference by ID";
	  colNames[i] = ZONE_ID;categories[i++] = "Reference by ID";
	  colNames[i] = POINT_ADDRESS_ID;categories[i++] = "Reference by ID";
	  colNames[i] = SDO;categories[i++] = "SDO/WKT";
	  colNames[i] = WKT;categories[i++] = "SDO/WKT";
	  colNames[i] = LAT_LON_DEGREE_ARRAY;categories[i++] = "SDO/WKT";
	  colNames[i] = LAT_LON_Z_DEGREE_ARRAY;categories[i++] = "SDO/WKT";
	  colNames[i] = RECT_LON_MIN;categories[i++] = "Rectangle";
	  colNames[i] = RECT_LON_MAX;categories[i++] = "Rectangle";
	  colNames[i] = RECT_LAT_MIN;categories[i++] = "Rectangle";
	  colNames[i] = RECT_LAT_MAX;categories[i++] = "Rectangle";
	  colNames[i] = POLYGON_ID;categories[i++] = "Lines/Polygons";
	  colNames[i] = FACE_NUM;categories[i++] = "Lines/Polygons";
	  colNames[i] = LINE_NUM;categories[i++] = "Lines/Polygons";
	  colNames[i] = EXTERIOR;categories[i++] = "Other";
	  colNames[i] = BRACKETCOUNT;categories[i++] = "Other";
	  colNames[i] = FEATURE_TYPE;categories[i++] = "Other";
	  colNames[i] = HEIGHT_UPON_SURFACE;categories[i++] = "Other";
	  colNames[i] = ZLEVEL;categories[i++] = "Other";
	  colNames[i] = LDM_PLACE_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_CARTO_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_POI_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_CITY_POI_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_LINK_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_NODE_ID;categories[i++] = "LDM Content";
	  colNames[i] = LDM_WKT;categories[i++] = "LDM Content";
	  colNames[i] = LDM_SDO;categories[i++] = "LDM Content";
	  colNames[i] = LDM_POINT_LON;categories[i++] = "LDM Content";
	  colNames[i] = LDM_POINT_LAT;categories[i++] = "LDM Content";
	  colNames[i] = LDM_RECT_LON_MIN;categories[i++] = "LDM Content";
	  colNames[i] = LDM_RECT_LON_MAX;categories[i++] = "LDM Content";
	  colNames[i] = LDM_RECT_LAT_MIN;categories[i++] = "LDM Content";
	  colNames[i] = LDM_RECT_LAT_MAX;categories[i++] = "LDM Content";		
  }
  
  
  /**
   * Returns the static array itself, so writes by a caller change what isKnown checks afterwards.
   */
  public static String[] getKnownResultColumnNames() {
	  return colNames;
  }
  
  /**
   * Same length and order as the names array, so read both with the same index.
   */
  public static String[] getKnownResultColumnCategories() {
	  return categories;
  }
  
  public static boolean isKnown(String n) {
	  // Only the argument is upper-cased, which is enough because every stored name is upper case.
	  // For example, lat becomes LAT and matches the LAT_NTU entry. A null argument throws
	  // NullPointerException here.
	  n = n.toUpperCase();
	  // Linear scan that returns on the first equal entry, so the duplicated LINK_ID and NODE_ID
	  // entries do not change the result.
	  for (int i = 0; i < colNames.length; i++) {
		  if (colNames[i].equals(n)) {
			  return true;
		  }
	  }
	  // Reached only when no entry matched, which includes the empty string.
	  return false;
  }
  
 
}
