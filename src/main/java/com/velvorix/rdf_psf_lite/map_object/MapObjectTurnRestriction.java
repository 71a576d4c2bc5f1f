/*
 * Holds one turn restriction condition for a map tile: id and type, the links involved with their
 * driving directions, a vehicle mask, an rdmType byte and a time override byte.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectTurnRestriction extends MapObject {

    public int conditionId;
    public int conditionType;
    public int[] linkIds;
    public char[] drivingDir;
    public int vehiclesMask;
    public byte rdmType;
    public byte timeOverride;
    public MapDisplayObjectRoadLink geometryMapObject;

    public MapObjectTurnRestriction(long tiledKey, LayerTileLoader layer, int conditionId, int conditionType,
            int[] linkIds, char[] drivingDir, int vehiclesMask, byte rdmType, byte timeOverride) {
        super(tiledKey, layer);
        this.conditionId = conditionId;
        this.conditionType = conditionType;
        // Arrays are stored by reference, not copied, and geometryMapObject is left null here.
        this.linkIds = linkIds;
        this.drivingDir = drivingDir;
        this.vehiclesMask = vehiclesMask;
        this.rdmType = rdmType;
        this.timeOverride = timeOverride;
    }

}
