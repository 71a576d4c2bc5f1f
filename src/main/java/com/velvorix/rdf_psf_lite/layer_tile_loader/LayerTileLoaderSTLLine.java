/*
 * Reads line geometry for a tile range and turns each row into an STLLineDisplayObject with
 * absolute coordinates. The query is prepared on the first call and reused. Each call binds the
 * tiled-key bounds and reads rows ordered by tiled key, then line_color. Latitudes and longitudes
 * arrive as comma-separated integer deltas. They are resolved into degrees starting from the
 * tile's south-west corner, and each feature type number is resolved through map.featureTypes.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.STLLineDisplayObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderSTLLine extends LayerTileLoaderRoadLine {
	private PreparedStatement readStmt;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		ArrayList<MapObject> objects = new ArrayList<MapObject>();
		
		if (this.readStmt==null) {
			String sql="select tiled_key, carto_id, link_id, feature_type, lat, lon, zlevel, long_haul, name, line_color from "+this.tableName+" "+
				"where tiled_key between ? and ? order by tiled_key, line_color";
			this.readStmt=map.prepareForAnyDB(sql);
		}
		
		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs=this.readStmt.executeQuery()) {
			while(rs.next()) {
				long tiledKey = rs.getLong(1);
				long cartoId = rs.getLong(2);
				int linkId = rs.getInt(3);
				int featureTypeNum = rs.getInt(4);
				String latsS = rs.getString(5); if (latsS==null) latsS="";
				String lonsS = rs.getString(6); if (lonsS==null) lonsS="";
				String zlevelsS = rs.getString(7); if (zlevelsS==null) zlevelsS="";
				// longHaul is true only for Y, ignoring case and surrounding spaces. A null value
				// counts as false.
				boolean longHaul = rs.getString(8)!=null && rs.getString(8).trim().equalsIgnoreCase("Y");
				String name = rs.getString(9);
				String lineColor = rs.getString(10);
				
				FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, longHaul, true);
				// An unmatched feature type throws, so the call returns no objects at all for this
				// range.
				if (featureType==null) {
					throw new Exception("TileLoader: Skipping object with Unknown feature type "+featureTypeNum);
				}
				
				long tileId = getTileIdFromTileKey(tiledKey);
				double offsetLon = getTileBorderWest(tileId);
				double offsetLat = getTileBorderSouth(tileId);
				String[] lats = latsS.split(",");
				String[] lons = lonsS.split(",");
				String[] zlevels = zlevelsS.split(",");
				
				// The longest of the three lists sets the point count, and shorter lists are
				// padded with "0". A null column was turned into "", which splits into a single
				// empty entry that parses as 0. That gives one point at the tile corner.
				int n = Math.max(Math.max(lats.length,lons.length),zlevels.length);
				double[] latLonZ = new double[3*n];
				
				for (int c=0;c<n;c++) {
					// Each value is a delta in 1/100000 degree from the previous point, and the
					// first is relative to the tile corner. For example, corner latitude 48.0 with
					// deltas "150,-50" gives 48.0015, then 48.001.
					String latS = c<lats.length?lats[c]:"0"; latLonZ[3*c] = (latS.length()==0?0:Integer.parseInt(latS))/100000.0 + offsetLat;
					String lonS = c<lons.length?lons[c]:"0"; latLonZ[3*c+1] = (lonS.length()==0?0:Integer.parseInt(lonS))/100000.0 + offsetLon;
					String zlevelS = c<zlevels.length?zlevels[c]:"0"; latLonZ[3*c+2] = zlevelS.length()==0 ? 0:Integer.parseInt(zlevelS);
					// The point just computed becomes the base for the next delta. Z levels are
					// absolute values and are not carried forward.
					offsetLat = latLonZ[3*c];
					offsetLon = latLonZ[3*c+1];
				}
	
				objects.add(new STLLineDisplayObject(tiledKey, cartoId, linkId, latLonZ, featureType, this, name, lineColor));
			}
		}
		
		return objects;
	}
}
