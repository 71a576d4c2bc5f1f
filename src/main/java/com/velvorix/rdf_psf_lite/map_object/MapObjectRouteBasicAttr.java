/*
 * Holds per-link attributes set at construction, two references to other map objects, and two
 * public SQL expressions. The constructor does not set geometryMapObject or adminMapObject; they
 * stay null until code elsewhere assigns them.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRouteBasicAttr extends MapObject
{
	/**
	 * Each CASE term adds a distinct power of two when its column equals 'Y', so the sum is a
	 * bitmask. For example, automobiles and trucks set give 1 + 32 = 33, and (value & 32) != 0
	 * tests for trucks.
	 */
	public static final String VT_SQL_SELECT = "(case when automobiles       ='Y' then 1 else 0 end) + " + 
										 "(case when buses             ='Y' then 2 else 0 end) + " + 
										 "(case when taxis             ='Y' then 4 else 0 end) + " + 
										 "(case when carpools          ='Y' then 8 else 0 end) + " + 
										 "(case when pedestrians       ='Y' then 16 else 0 end) + " + 
										 "(case when trucks            ='Y' then 32 else 0 end) + " + 
										 "(case when deliveries        ='Y' then 64 else 0 end) + " + 
										 "(case when emergency_vehicles='Y' then 128 else 0 end) + " + 
										 "(case when through_traffic   ='Y' then 256 else 0 end)";

	/**
	 * Repeats the nine terms and bits of VT_SQL_SELECT and adds five more bits from 512 to 8192,
	 * so the two agree on bits 1 to 256. For example, automobiles, buses and tollway give 515 here
	 * but 3 in VT_SQL_SELECT.
	 */
	public static final String VT_SQL_SELECT_2 = "(case when automobiles       ='Y' then 1 else 0 end) + " + 
			                                        "(case when buses             ='Y' then 2 else 0 end) + " + 
			                                        "(case when taxis             ='Y' then 4 else 0 end) + " + 
			                                        "(case when carpools          ='Y' then 8 else 0 end) + " + 
			                                        "(case when pedestrians       ='Y' then 16 else 0 end) + " + 
			                                        "(case when trucks            ='Y' then 32 else 0 end) + " + 
			                                        "(case when deliveries        ='Y' then 64 else 0 end) + " + 
			                                        "(case when emergency_vehicles='Y' then 128 else 0 end) + " + 
			                                        "(case when through_traffic   ='Y' then 256 else 0 end) + " + 
			                                        "(case when tollway           ='Y' then 512 else 0 end) + " + 
			                                        "(case when boat_ferry        ='Y' then 1024 else 0 end) + " + 
			                                        "(case when rail_ferry        ='Y' then 2048 else 0 end) + " + 
			                                        "(case when controlled_access ='Y' then 4096 else 0 end) + " + 
			                                        "(case when multi_digitized   ='Y' then 8192 else 0 end)";

	public int functionalClass;
	public int speedCat;
	public char travelDir;
	/**
	 * Kept as the caller's array, not copied, so later changes to that array show here.
	 */
	public int[] conditionIds;
	public MapDisplayObjectRoadLink geometryMapObject;
	public int accessMask;
	public int intersectionCategory;
	public MapObjectRoadAdmin adminMapObject;
   	

	public MapObjectRouteBasicAttr(long tiledKey, LayerTileLoader layerTileLoader, int functionalClass, int speedCat, char travelDir, int[] conditionIds, int accessMask, int intersectionCategory) {
		super(tiledKey, layerTileLoader);
		
		this.functionalClass = functionalClass;
		this.speedCat = speedCat;
		this.travelDir = travelDir;
		this.conditionIds = conditionIds;
		this.accessMask = accessMask;
		this.intersectionCategory = intersectionCategory;
	}



}
