/*
 * Loads carto line objects for a range of tiles. A single query fetches rows by tiled key, and the
 * comma-separated coordinate strings in each row are decoded into a flat lat/lon/z array and
 * wrapped in a MapDisplayObjectCartoLink. The SQL is built on the first call in either an RDF or
 * an LDM column layout, chosen by the map's database kind, and the prepared statement is reused
 * afterwards.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderCartoLine extends LayerTileLoaderMapDisplay {
    /**
     * Built on the first readTileObjects call and kept for the loader's lifetime, so the column
     * choices made then (whether long_haul, ldm_carto_id and link_id exist) stay fixed for every
     * later call.
     */
    private PreparedStatement readStmt;

    @Override
    public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId)
            throws Exception {
        String strEmpty = "";
        String str0 = "0";

        String strSelectRdf;

        List<MapObject> objects = new ArrayList<MapObject>();

        boolean bHasLongHaul = map.tableColumnExists(tableName, "long_haul");

        // Lazily create the prepared statement
        if (this.readStmt == null) {
            // RDF layout: when the table has no long_haul column the query selects null under that
            // name, which keeps the same nine columns at the indexes the row reader below expects.
            strSelectRdf = new StringBuilder()
                    .append("select tiled_key, carto_id, link_id, feature_type, lat, lon, zlevel, ")
                    .append(bHasLongHaul == true ? "long_haul" : "null as long_haul")
                    .append(", name ")
                    .append("from ")
                    .append(tableName)
                    .append(" where tiled_key between ? and ? order by tiled_key")
                    .toString();

            boolean bCartoId = map.tableColumnExists(tableName, "ldm_carto_id");
            boolean bLinkId = map.tableColumnExists(tableName, "link_id");
            // LDM layout: the same nine columns in the same order, with zlevel and long_haul
            // always null and ldm_carto_id or link_id selected as null when missing. JDBC getLong
            // and getInt return 0 for SQL NULL, so such rows get ids of 0.
            String strSelectLdm = new StringBuilder()
                    .append("select tiled_key,")
                    .append(bCartoId == true ? " ldm_carto_id " : " null as ldm_carto_id ")
                    .append(" ")
                    .append(",")
                    .append(bLinkId == true ? " link_id " : " null as link_id ")
                    .append(", feature_type, lat, lon, null as zlevel, null as long_haul, name ")
                    .append("from ")
                    .append(tableName)
                    .append(" where tiled_key between ? and ? order by tiled_key")
                    .toString();

            String strUseThisSelectStatment = null;
            if (map.getDbIsRdf() == true) {
                strUseThisSelectStatment = strSelectRdf;
            } else {
                strUseThisSelectStatment = strSelectLdm;
            }

            this.readStmt = map.prepareForAnyDB(strUseThisSelectStatment);
        }

        // Both bounds are inclusive in the between clause, and rows come back sorted by tiled key.
        this.readStmt.setLong(1, this.getMinTiledKey(minTileId));
        this.readStmt.setLong(2, this.getMaxTiledKey(maxTileId));

        try (ResultSet rs = this.readStmt.executeQuery()) {
            while (rs.next()) {
                long cartolink_tiled_key = rs.getLong(1);
                long carto_id = rs.getLong(2);
                int link_id = rs.getInt(3);
                int feature_type_number = rs.getInt(4);

                String pointLatS = rs.getString(5);
                if (pointLatS == null) pointLatS = strEmpty;
                String pointLonS = rs.getString(6);
                if (pointLonS == null) pointLonS = strEmpty;
                String zlevelS = rs.getString(7);
                if (zlevelS == null) zlevelS = strEmpty;
                // Only a long_haul value whose first character is 'Y' counts as long haul. SQL
                // NULL, which the LDM query always returns here, gives false.
                boolean bIsLongHaul = rs.getString(8) != null && rs.getString(8).charAt(0) == 'Y';
                String name = rs.getString(9);
                FeatureType ft = null;
                // Long-haul rows use the lookup overload that also takes the long-haul flag, and
                // all other rows use the three-argument form.
                if (bIsLongHaul) {
                    ft = map.featureTypes.findFeatureTypeInLayer(feature_type_number, this, bIsLongHaul, true);
                } else {
                    ft = map.featureTypes.findFeatureTypeInLayer(feature_type_number, this, true);
                }

                // The throw leaves the loop, so the objects already collected in this call are
                // never returned.
                if (ft == null) {
                    // An unknown feature type aborts loading of the tile
                    throw new Exception("TileLoader: Skipping object with Unknown feature type "
                            + feature_type_number);
                }

                // set tile border

                long tileId = getTileIdFromTileKey(cartolink_tiled_key);

                // Start listing lat/lon/z coordinates at south-west corner of the tile
                double pointBorderWestLon = getTileBorderWest(tileId);
                double pointBorderSouthLat = getTileBorderSouth(tileId);
                // Each coordinate is a delta in 1/100000 degree from the previous point. The first
                // point is measured from the tile's south-west corner.
                double lastLat = pointBorderSouthLat;
                double lastLon = pointBorderWestLon;

                // set shape point coordinates when shape points split at commas inside one string

                String pointLatsA[] = pointLatS.split(",");
                String pointLonsA[] = pointLonS.split(",");
                String zLevelsA[] = zlevelS.split(",");

                // The longest of the three lists sets the point count. Shorter lists are padded
                // with "0", which repeats the last lat or lon and gives z 0. An empty column still
                // splits into one empty string, so it yields one point at the corner.
                int nCoords = Math.max(Math.max(pointLatsA.length, pointLonsA.length), zLevelsA.length);
                String strLat;
                String strLon;
                String strZlevel;

                double latLonZ[] = new double[nCoords * 3];

                for (int i = 0; i < nCoords; i++) {
                    strLat = i < pointLatsA.length ? pointLatsA[i] : str0;
                    // Example: a south border of 48.0 and a lat string of "150,-50" give 48.0015
                    // and then 48.0010.
                    latLonZ[3 * i] =
                            (double) (strLat.length() == 0 ? 0 : Integer.parseInt(strLat)) / 100000 +
                                    lastLat;
                    lastLat = latLonZ[3 * i];

                    strLon = i < pointLonsA.length ? pointLonsA[i] : str0;
                    latLonZ[3 * i + 1] =
                            (double) (strLon.length() == 0 ? 0 : Integer.parseInt(strLon)) / 100000 +
                                    lastLon;
                    lastLon = latLonZ[3 * i + 1];

                    strZlevel = i < zLevelsA.length ? zLevelsA[i] : str0;
                    // Z levels are absolute integers, not deltas, and are stored unscaled.
                    latLonZ[3 * i + 2] = strZlevel.length() == 0 ? 0 : Integer.parseInt(strZlevel);
                }

                objects.add(new MapDisplayObjectCartoLink(cartolink_tiled_key, carto_id, link_id,
                        latLonZ, ft, this, name));
            }
        }

        return objects;
    }

    @Override
    public int getMapObjectType() {
        return MAP_OBJECT_TYPE_LINE;
    }


}
