/*
 * Loads transit line segments for a tile range and builds one MapDisplayObjectTransitLink per row.
 * Each object carries line, route and link ids, names, colour keys, ground-level and tunnel
 * values, a segment shift and absolute coordinates. The select is prepared once, and each call
 * rebinds the tiled-key range and reads rows ordered by tiled key, line and route. Coordinates are
 * decoded from comma-separated deltas anchored at the tile's south-west corner, with z fixed at 0.
 * getMapObjectType reports the results as lines.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTransitLine extends LayerTileLoaderMapDisplay {

	/**
	 * Created on the first call and reused for every later tile range this loader reads.
	 */
	private PreparedStatement m_ptrPrepStmt;

	@Override
	public List<MapObject> readTileObjects(
			Map map,
			long lMinTileId,
			long lMaxTileId
			) throws Exception {
		// create a list of objects
		List<MapObject> listObjects = new ArrayList<MapObject>();

		// prepare the statement only once
		if (m_ptrPrepStmt == null){
			// read all attributes belonging to this tile
			String strSelect =
					" SELECT"+
							"    TTF.TILED_KEY"+
							"    ,TTF.LINE_ID"+
							"    ,TTF.ROUTE_ID"+
							"    ,TTF.LAT"+
							"    ,TTF.LON"+
							"    ,TTF.LINK_ID"+
							"    ,TTF.SEGMENT_SHIFT"+
							"    ,TTF.FEATURE_TYPE"+
							"    ,TTF.LINE_NAME"+
							"    ,TTF.COMPANY_NAME"+
							"    ,TTF.SYSTEM_NAME"+
							"    ,TTF.COLOUR_KEY"+
							"    ,TTF.COLOUR_KEY_DASHED"+
							"    ,TTF.GROUNDLEVEL"+
							"    ,TTF.TUNNEL"+
							"  FROM "+tableName+" TTF"+
							" WHERE "+
							"  TILED_KEY BETWEEN ? AND ? "+
							" ORDER BY "+
							"   TILED_KEY,LINE_ID, ROUTE_ID ";

			m_ptrPrepStmt = map.prepareForAnyDB(strSelect);
		}

		// run the query
		m_ptrPrepStmt.setLong(1, getMinTiledKey(lMinTileId));
		m_ptrPrepStmt.setLong(2, getMaxTiledKey(lMaxTileId));

		try (ResultSet rs = m_ptrPrepStmt.executeQuery()) {
			// put read results into a list of transit line objects
			while (rs.next()) {

				long lTiledKey = rs.getLong("TILED_KEY");
				int iLineId = rs.getInt("LINE_ID");
				int iRouteId = rs.getInt("ROUTE_ID");
				// Null LAT or LON values are not replaced here, so the split below throws on them.
				String strLats = rs.getString("LAT"); 
				String strLons = rs.getString("LON");
				int iLinkId = rs.getInt("LINK_ID");
				double dSegmentShift = rs.getDouble("SEGMENT_SHIFT");
				int iFeatureType = rs.getInt("FEATURE_TYPE");
				String strLineName = rs.getString("LINE_NAME");
				String strCompanyName = rs.getString("COMPANY_NAME");
				String strSystemName = rs.getString("SYSTEM_NAME");
				// Colour keys are passed on untrimmed, unlike the name and level strings below.
				String strColorKey = rs.getString("COLOUR_KEY");
				String strColorKeyDashed = rs.getString("COLOUR_KEY_DASHED");
				String strGroundLevel = rs.getString("GROUNDLEVEL");
				String strTunnel = rs.getString("TUNNEL");

				// **************************************************************
				// complete attribute data
				// **************************************************************

				long lTileId = getTileIdFromTileKey(lTiledKey);

				// get bottom left corner of the tile
				double dOffsetLon = getTileBorderWest(lTileId);
				double dOffsetLat = getTileBorderSouth(lTileId);

				String[] astrLats = strLats.split(",");
				String[] astrLons = strLons.split(",");

				// **************************************************************
				// create route objects
				// **************************************************************


				// trim all strings that are loaded from DB
				if (strLineName != null){
					strLineName = strLineName.trim();
				}

				if (strCompanyName != null){
					strCompanyName = strCompanyName.trim();
				}

				if (strSystemName != null){
					strSystemName = strSystemName.trim();
				}

				if (strTunnel != null){
					strTunnel = strTunnel.trim();
				}

				if (strGroundLevel != null){
					strGroundLevel = strGroundLevel.trim();
				}


				// There is no null check here. An unknown feature type passes null into the object
				// instead of raising an exception.
				FeatureType ptrFeatureType = map.featureTypes.findFeatureTypeInLayer(iFeatureType, this, true);

				// coordinates are stored as deltas to the previous point
				int iMaxLength = Math.max(astrLats.length, astrLons.length);
				// The longer of the two lists sets the point count, and missing entries count as a
				// 0 delta. For example, lats "10,20" with lons "5" give two points, and the second
				// keeps the first point's longitude.
				double[] latLonZ = new double[3*iMaxLength];
				for (int c=0;c<iMaxLength;c++) {
					String strLatS = c<astrLats.length?astrLats[c]:"0";
					latLonZ[3*c]  = (strLatS.length()==0?0:Integer.parseInt(strLatS))/100000.0   + dOffsetLat;
					String strLonS = c<astrLons.length?astrLons[c]:"0"; 
					latLonZ[3*c+1] = (strLonS.length()==0?0:Integer.parseInt(strLonS))/100000.0    + dOffsetLon;
					// The query reads no z level, so every point lies at 0.
					latLonZ[3*c+2] = 0;
					dOffsetLat = latLonZ[3*c];
					dOffsetLon = latLonZ[3*c+1];
				}
				listObjects.add(new MapDisplayObjectTransitLink(lTiledKey, iLineId, iRouteId, iLinkId, ptrFeatureType, strLineName, 
						strCompanyName, strSystemName, strColorKey, strColorKeyDashed, strGroundLevel, strTunnel, latLonZ, 
						dSegmentShift, this));
			}
		}

		// return generated list
		return listObjects;
	}

	@Override
	public int getMapObjectType() {
		// Marks these objects as lines, where the signpost loader reports points.
		return MAP_OBJECT_TYPE_LINE;
	}
	
}
