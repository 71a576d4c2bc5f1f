/*
 * Holds one truck restriction condition for a map tile: its id and type, the links it covers with
 * their driving directions, a vehicle mask, a time override byte and one value per restriction
 * attribute. The constructor only stores its arguments, and geometryMapObject stays null until
 * something assigns it.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectTruckRestriction extends MapObject {

    public int conditionId;
    public int conditionType;
    public int[] linkIds;
    public char[] drivingDir;
    public int vehiclesMask;
    public byte timeOverride;
    public MapDisplayObjectRoadLink geometryMapObject;
    // the possible types of attributes for which this object may define a restriction
    public int WEIGHT_RESTRICTION;
    public int HEIGHT_RESTRICTION;
    public int LENGTH_RESTRICTION;
    public int WIDTH_RESTRICTION;
    public int MAX_WEIGHT_PER_AXLE;
    public int NUMBER_OF_AXLES;
    public int KPRA_LENGTH;
    public int HAZARDOUS_MATERIAL_TYPE;
    public int HAZMAT_PERMIT_REQUIRED;
    /**
     * DIRECTION_CLOSURE, TRAILER_TYPE and DIRECTION are bytes while the other attribute fields are
     * ints, and the constructor parameters use the same types, so changing one means changing
     * both.
     */
    public byte DIRECTION_CLOSURE;
    public byte TRAILER_TYPE;
    public int PHYSICAL_STRUCTURE_TYPE;
    public int TRANSPORT_SPEED_LIMIT;
    public int TRANSPORT_SPEED_TYPE;
    public int SPEED_LIMIT_TYPE;
    public byte DIRECTION;
    public int WEIGHT_DEPENDENT;
    public int WEATHER_TYPE;
    public int PREFERRED_ROUTE_TYPE;

    public MapObjectTruckRestriction(long tiledKey, LayerTileLoader layer, int conditionId, int conditionType,
            int[] linkIds, char[] drivingDir, int vehiclesMask, byte timeOverride,
            int WEIGHT_RESTRICTION,
            int HEIGHT_RESTRICTION,
            int LENGTH_RESTRICTION,
            int WIDTH_RESTRICTION,
            int MAX_WEIGHT_PER_AXLE,
            int NUMBER_OF_AXLES,
            int KPRA_LENGTH,
            int HAZARDOUS_MATERIAL_TYPE,
            int HAZMAT_PERMIT_REQUIRED,
            byte DIRECTION_CLOSURE,
            byte TRAILER_TYPE,
            int PHYSICAL_STRUCTURE_TYPE,
            int TRANSPORT_SPEED_LIMIT,
            int TRANSPORT_SPEED_TYPE,
            int SPEED_LIMIT_TYPE,
            byte DIRECTION,
            int WEIGHT_DEPENDENT,
            int WEATHER_TYPE,
            int PREFERRED_ROUTE_TYPE
            ) {
        super(tiledKey, layer);
        this.conditionId = conditionId;
        this.conditionType = conditionType;
        // The link and direction arrays are kept by reference, not copied, so later changes by the
        // caller show through here.
        this.linkIds = linkIds;
        this.drivingDir = drivingDir;
        this.vehiclesMask = vehiclesMask;
        this.timeOverride = timeOverride;
        // The this-qualifier is needed because each parameter has its field's name; without it the
        // parameter would be assigned to itself and the field would stay at zero.
        this.WEIGHT_RESTRICTION=WEIGHT_RESTRICTION;
        this.HEIGHT_RESTRICTION=HEIGHT_RESTRICTION;
        this.LENGTH_RESTRICTION=LENGTH_RESTRICTION;
        this.WIDTH_RESTRICTION=WIDTH_RESTRICTION;
        this.MAX_WEIGHT_PER_AXLE=MAX_WEIGHT_PER_AXLE;
        this.NUMBER_OF_AXLES=NUMBER_OF_AXLES;
        this.KPRA_LENGTH=KPRA_LENGTH;
        this.HAZARDOUS_MATERIAL_TYPE=HAZARDOUS_MATERIAL_TYPE;
        this.HAZMAT_PERMIT_REQUIRED=HAZMAT_PERMIT_REQUIRED;
        this.DIRECTION_CLOSURE=DIRECTION_CLOSURE;
        this.TRAILER_TYPE=TRAILER_TYPE;
        this.PHYSICAL_STRUCTURE_TYPE=PHYSICAL_STRUCTURE_TYPE;
        this.TRANSPORT_SPEED_LIMIT=TRANSPORT_SPEED_LIMIT;
        this.TRANSPORT_SPEED_TYPE=TRANSPORT_SPEED_TYPE;
        this.SPEED_LIMIT_TYPE=SPEED_LIMIT_TYPE;
        this.DIRECTION=DIRECTION;
        this.WEIGHT_DEPENDENT=WEIGHT_DEPENDENT;
        this.WEATHER_TYPE=WEATHER_TYPE;
        this.PREFERRED_ROUTE_TYPE=PREFERRED_ROUTE_TYPE;
    }

}
