/*
 * Holds one traffic pattern record for a map tile: functional class, average speed, travel
 * direction and, for each direction, an availability flag with seven weekday values.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectTrafficPatternInfo extends MapObject {

    public int functionalClass;
    public int avgSpeed;
    public char travelDir;
    public boolean fromInfoAvailable;
    public int fromWeekday[]; // one value per weekday
    public boolean toInfoAvailable;
    public int toWeekday[]; // one value per weekday

    public MapObjectTrafficPatternInfo(long tiledKey, LayerTileLoader layer,
            int functionalClass, int avgSpeed, char travelDir,
            boolean fromInfoAvailable, int fromWeekday[], boolean toInfoAvailable, int toWeekday[]) {
        super(tiledKey, layer);
        this.functionalClass = functionalClass;
        this.avgSpeed = avgSpeed;
        this.travelDir = travelDir;
        this.fromInfoAvailable = fromInfoAvailable;
        this.toInfoAvailable = toInfoAvailable;
        // Each weekday array is copied into a new seven-slot array, so later changes to the
        // caller's arrays don't reach this object. Both inputs need at least seven entries, even
        // when their availability flag is false.
        this.fromWeekday = new int[7];
        this.toWeekday = new int[7];
        for (int i=0; i<7; i++) {
            this.fromWeekday[i] = fromWeekday[i];
            this.toWeekday[i] = toWeekday[i];
        }
    }

}
