package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads decision-point records and merges all rows that share a decision node, or a chained
 * multi-decision-point series, into one object carrying several destination links.
 */
public class LayerTileLoaderGJV extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;
    @Override
    public int getMapObjectType() {
        return MAP_OBJECT_TYPE_POINT;
    }
    @Override
    public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
        // The statement is prepared once per loader and reused for every tile range; only the two
        // bounds change between calls.
        if (readStmt==null) {
        	readStmt = map.prepareForAnyDB(
        			"select TILED_KEY, lat, lon, feature_type, DP_NODE_ID, ORIGINATING_LINK_ID, " +
        			"       DEST_LINK_ID, RAMP, BIF, CA, FILENAME, SIDE, SIGN_DEST, JV_ORIGIN, " +
        			"       ISO_COUNTRY_CODE, GMS_SVG, GMS_TEMPLATE, MDPS, MDPS_APPROX, " +
        			"       TUNNEL_ORIGIN_LINK, TUNNEL_DEST_LINK, ORIGIN_BEARING, DEST_BEARING, " +
        			"       DP2_NODE_ID from "+tableName+" where tiled_key between ? and ? "
        					);
        }
        HashMap<Integer,MapObjectGJVLat> linkObjHM = new HashMap<>();
        // maps a second decision point node to the decision point node preceding it
        HashMap<Integer,Integer> mdpsDPMatcher = new HashMap<>();
        
		readStmt.setLong(1,getMinTiledKey(minTileId));
		readStmt.setLong(2,getMaxTiledKey(maxTileId));
		
		try (ResultSet rs = readStmt.executeQuery()) {
        while (rs.next()) {
        	double[] latLonZ = new double[3];
            long tiledKey = rs.getLong(1);
            // Coordinates are stored as integers in 1/100000 degree, e.g. 5234567 becomes
            // 52.34567.
            latLonZ[0] = (double)rs.getInt(2)/100000; //lat;
            latLonZ[1] = (double)rs.getInt(3)/100000; //lon;
            latLonZ[2] = 0; //z;
            
            int featureTypeNum = rs.getInt(4);
            FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
            if (featureType==null) {
                // An unknown feature type aborts the whole tile read rather than skipping just
                // this row.
                throw new Exception("TileLoader: Skipping object with Unknown feature type "+ featureTypeNum);
            }
            int dpNodeId = rs.getInt(5);
        	int origLinkId = rs.getInt(6);
        	int destLinkId = rs.getInt(7);
            // Each flag column must hold at least one character; a null or empty value throws
            // here.
            boolean isRamp = rs.getString(8).charAt(0)=='Y';
            boolean isBifu = rs.getString(9).charAt(0)=='Y';
            boolean isCtrl = rs.getString(10).charAt(0)=='Y';
            String fileName = rs.getString(11);
            char side = rs.getString(12).charAt(0);
            int signDestLinkId = rs.getInt(13);
            int jvOriginLinkId= rs.getInt(14);
            String iso = rs.getString(15);
            String gmsFileName = rs.getString(16);
            String gmsTemplate = rs.getString(17);
            double yLat = (double)rs.getInt(2)/100000; //lat;
            double xLon = (double)rs.getInt(3)/100000; //lon;
            boolean mdps = rs.getString(18).charAt(0)=='Y';
            boolean mdpsApprox = rs.getString(19).charAt(0)=='Y';
            boolean originIsTunnel = rs.getString(20).charAt(0)=='Y';
            boolean destIsTunnel = rs.getString(21).charAt(0)=='Y';
            String originBearing = rs.getString(22);
            String destBearingS = rs.getString(23);
            // The destination bearing is normalised into (-180, 180], e.g. 270 becomes -90 and
            // -180 becomes 180; a null bearing counts as 0.
            double destBearing = destBearingS==null ? 0d : Double.parseDouble(destBearingS);
            while( destBearing <= -180) destBearing+=360;
            while( destBearing > 180) destBearing-=360;
            int secondDecisionPointNodeId = rs.getInt(24);
            
            int firstDecisionPointNodeId = -1;
            if( secondDecisionPointNodeId > 0) {
                //This is flagged as first MDPS intersection in a series of two, put it into the tracking HashMap
                //this would happen before its partner MDPS record is touched. Obtain the information from the partner
                //process using secondDecisionPointNodeId as index.
                Integer preceedingDP = mdpsDPMatcher.put(secondDecisionPointNodeId, dpNodeId);
                if(preceedingDP != null) {
                    firstDecisionPointNodeId = preceedingDP;
                }
            }else {
				//This is nth MDPS intersection in a series ( n > 2 ), get the same lat lon
            	//from the tracking HashMap using secondDecisionPointNodeId, which is same as current dpNodeId
                Integer preceedingDP = mdpsDPMatcher.get(dpNodeId);
                if(preceedingDP != null) {
                    firstDecisionPointNodeId = preceedingDP;
                }
            }
            //Get LinkObject from HashMap using the precedingDP from previous step, or using the current DP 
            MapObjectGJVLat obj = linkObjHM.get(firstDecisionPointNodeId==-1 ? dpNodeId : firstDecisionPointNodeId );
            if (obj==null) {
            	obj = new MapObjectGJVLat(
            			tiledKey, this, dpNodeId, origLinkId, fileName, jvOriginLinkId, iso, gmsFileName,
            			mdps, mdpsApprox, originIsTunnel, originBearing, 
            			latLonZ, featureType,
            			"GJV from link "+origLinkId + " via decision node "+dpNodeId);
            }
            obj.addDestinationLink(  
                    destLinkId, isRamp, isBifu, isCtrl, side, signDestLinkId, gmsTemplate, yLat, xLon, destIsTunnel, destBearing, jvOriginLinkId);
            //store the LinkObject in HashMap
            linkObjHM.put(dpNodeId, obj);
        }
		}
        // Objects come back in hash map order, not query order; a merged series is stored under
        // each of its decision nodes but returned once.
        ArrayList<MapObject> tileObjects = new ArrayList<>(linkObjHM.size());
        for (java.util.Map.Entry<Integer, MapObjectGJVLat> me : linkObjHM.entrySet()) {
        	if (!tileObjects.contains(me.getValue()))
        		tileObjects.add(me.getValue());
        }
        
        return tileObjects;
    }

}
