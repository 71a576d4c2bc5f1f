/*
 * Computes the fastest route through an ordered list of waypoint road links and passes the result
 * to registered listeners. Each consecutive waypoint pair is solved by a best-first search whose
 * frontier is sorted by elapsed time plus a lower-bound estimate of the time left. Links are
 * loaded from tiled per-class layers as the search spreads and indexed by rounded end-point
 * coordinates, so a node's neighbors are the links touching its exit point. Each candidate passes
 * direction, access, zone, avoidance, turn-restriction and U-turn checks. Leg results are merged
 * per link, given turn angles and joined into one list, and a volatile flag lets
 * cancelRouteCalculation stop the search.
 */
package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TileCache;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadAdmin;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderTurnRestriction;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRoadAdmin;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;
import com.velvorix.rdf_psf_lite.map_object.MapObjectTurnRestriction;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Router {
	
	/**
	 * Upper speed bound used only for the time-to-destination estimate, which keeps that estimate
	 * a lower bound: 8200 m of air distance gives 100 s.
	 */
	private static final int MAX_SPEED_METER_PER_SEC = 82; // =295,2kmh
	
	private static final int DEFAULT_FERRY_SPEED = 20; // =72kmh
	
	/**
	 * Indexed by a link's speed category, with index 0 holding DEFAULT_FERRY_SPEED; every use
	 * divides the entry by 3.6, so 130 becomes about 36.1 m/s.
	 */
	private static final short[] SPEED_CAT_DEFAULT_SPEEDS = new short[]
            {DEFAULT_FERRY_SPEED,
             130, 115, 95, 80, 60, 40, 20, 10};
	
	private Map map;
	/**
	 * The four arrays are parallel: slot i belongs to functional class i+1. The constructor fills
	 * each companion slot with the layer whose baseLinkGeomLayer is the navigable-link layer in
	 * the same slot, and a slot stays null when no such layer exists.
	 */
	private LayerTileLoaderMapDisplay[] navLinkLayersSortedByFc;
	private LayerTileLoaderAttribute[] navLinkBasicAttrLayersSortedByFc;
	private LayerTileLoaderRoadAdmin[] linkAdminLayersSortedByFc;
	private LayerTileLoaderTurnRestriction[] turnRestrLayersSortedByFc;
	
	

	private Logger log;
	
	/**
	 * Search state of the current leg, recreated for each waypoint pair. reachedNodes maps a node
	 * id to the latest node stored for it, newNodes is the frontier ordered by estimated total
	 * time, nextNodes collects one expansion's candidates, and finalRoutePath is the best
	 * destination node, whose prevPoint chain leads back to the start.
	 */
	private java.util.Map<String, RouteLink> reachedNodes = null;
	private LinkedList<RouteLink> newNodes = null;
	private LinkedList<RouteLink> nextNodes = null;
	private RouteLink finalRoutePath = null;
	
	/**
	 * Destination coordinates of the current leg, read by driveAlongLink to compute each node's
	 * air distance to the target.
	 */
	private double destLatWgs;
	private double destLonWgs;
	private double destZWgs;
	
	/**
	 * Per-leg caches: indexedTiles holds tile keys already loaded so each tile is indexed once,
	 * linkLookupIndex maps a coordinate hash to the attribute objects of links with a point there,
	 * and turnRestrictionLookupIndex maps condition ids to restrictions loaded with those tiles.
	 */
	private Set<Long> indexedTiles;
	private java.util.Map<Long, List<MapObjectRouteBasicAttr>> linkLookupIndex;
	
	private java.util.Map<Integer, MapObjectTurnRestriction> turnRestrictionLookupIndex;
	
	/**
	 * True while calculateRoute runs. It is volatile, so a write from another thread, as in
	 * cancelRouteCalculation, is seen by the search loops, which stop once it turns false.
	 */
	private volatile boolean continueRouteCalculation = false;
	
	/**
	 * Prepared on first use and then reused for every later condition lookup.
	 */
	private PreparedStatement conditionStrandsStmt, linkRefNodeStmt;
	private double routeLengthMeter;
	private double routeTimeSeconds;
	private List<RouteLink> completeRouteList;
	/**
	 * Admin place ids with admin-wide regulations, loaded on the first admin check and kept for
	 * the Router's lifetime.
	 */
	private HashSet<Integer> uturnRestrictedAdmins;
	private List<RouteListener> routeListeners = new ArrayList<RouteListener>();
	
	/**
	 * Reads the map's layers once; route calculations then use only the slot arrays.
	 */
	public Router(Map ptrMap) throws Exception {
		map = ptrMap;
		log = Logger.getLogger(this.getClass());
		
		// Layers come sorted by functional class, so each layer's index fixes the slot used for
		// its companion layers below.
		navLinkLayersSortedByFc = map.layers.getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc();
		navLinkBasicAttrLayersSortedByFc = new LayerTileLoaderAttribute[navLinkLayersSortedByFc.length];
		linkAdminLayersSortedByFc = new LayerTileLoaderRoadAdmin[navLinkLayersSortedByFc.length];
		turnRestrLayersSortedByFc = new LayerTileLoaderTurnRestriction[navLinkLayersSortedByFc.length];
		// Companion layers are recognised by table-name prefix and paired with a geometry layer by
		// reference identity; layers with other names are skipped.
		for(LayerTileLoader l : map.layers.getLayers()) {
			if (l.tableName.startsWith("RDFPL_ROUTE_BASIC_")) {
				for(int i=0; i<navLinkLayersSortedByFc.length; i++)
					if (((LayerTileLoaderAttribute)l).baseLinkGeomLayer == navLinkLayersSortedByFc[i])
						navLinkBasicAttrLayersSortedByFc[i] = (LayerTileLoaderAttribute)l;
			} else if (l.tableName.startsWith("RDFPL_ROAD_ADMIN_FC")) { 
				for(int i=0; i<navLinkLayersSortedByFc.length; i++)
					if (((LayerTileLoaderRoadAdmin)l).baseLinkGeomLayer == navLinkLayersSortedByFc[i])
						linkAdminLayersSortedByFc[i] = (LayerTileLoaderRoadAdmin)l;
			} else if (l.tableName.startsWith("RDFPL_TURN_RESTR_FC")) { 
				for(int i=0; i<navLinkLayersSortedByFc.length; i++)
					if (((LayerTileLoaderTurnRestriction)l).baseLinkGeomLayer == navLinkLayersSortedByFc[i])
						turnRestrLayersSortedByFc[i] = (LayerTileLoaderTurnRestriction)l;
			}
		}
	}
	
	



	/**
	 * Solves each consecutive waypoint pair in turn, sums length and time, and hands one
	 * RouteSegment per merged link to every listener. The layer checks read slot 4, the functional
	 * class 5 layers. With a single waypoint no leg runs, the list stays empty and listeners get
	 * an empty array. An exception in any leg, cancellation included, leaves before listeners are
	 * told, and the finally block clears the running flag.
	 */
	public void calculateRoute(long startTimestamp, List<MapDisplayObjectRoadLink> wayPoints, RoutingParameters routingParameters) throws Exception {
		if (navLinkBasicAttrLayersSortedByFc.length == 0 || !navLinkBasicAttrLayersSortedByFc[4].compiled)
			throw new Exception("Route layers are not yet compiled. Please compile them.");
		if (navLinkBasicAttrLayersSortedByFc[4].empty && (routingParameters.listWithRouteAttrToKnownLinks == null || routingParameters.listWithRouteAttrToKnownLinks.size() == 0))
			throw new Exception("Route layers empty. Please check and recompile them.");
		if (((turnRestrLayersSortedByFc[4] == null || turnRestrLayersSortedByFc[4].empty)) && (routingParameters.listWithRouteAttrToKnownLinks == null || routingParameters.listWithRouteAttrToKnownLinks.size() == 0))
			throw new Exception("Turn restriction layers un-compiled or empty. Please check and recompile them.");
		
		// A second call while one is running is refused, since both would share the per-leg state
		// fields.
		if (continueRouteCalculation)
			throw new Exception("Please stop current route calculation first");
		
		if (routingParameters == null)
			throw new Exception("No routing parameters set");
		if (wayPoints == null || wayPoints.size() == 0)
			throw new Exception("No routing points set");
		
		log.info("Starting route calculation");
		
		continueRouteCalculation = true;
		try {
			completeRouteList = new ArrayList<RouteLink>();
			// Each leg starts at the timestamp the previous leg arrived, so time-dependent speed
			// modifiers see the clock advance along the route.
			long nextStartTimestamp = startTimestamp;
			routeLengthMeter = 0;
			routeTimeSeconds = 0;
			
			for(int wp=0; wp<wayPoints.size()-1; wp++) {
				MapDisplayObjectRoadLink start = wayPoints.get(wp);
				MapDisplayObjectRoadLink dest = wayPoints.get(wp+1);
				
				destLatWgs = dest.latLonZ[0];
				destLonWgs = dest.latLonZ[1];
				destZWgs = dest.latLonZ[2];
				
				// Direction code for the leg's start: 0 lets the first leg start either way, and
				// later legs continue in the direction the previous leg ended, 1 for driving from
				// the reference node and 2 for the other way.
				nextStartTimestamp = calculateRouteBetween2Waypoints(start, wp == 0 ? 0 : completeRouteList.get(completeRouteList.size()-1).drivingFromRef ? 1 : 2, dest, nextStartTimestamp, routingParameters);
				
				// get route path, sum up route length, reverse it and append it. The start link counts
				// as driven before the leg starts, as in the search's times.
				for(RouteLink currRouteNode = finalRoutePath; currRouteNode.prevPoint != null; currRouteNode = currRouteNode.prevPoint) {
					// Link length is the sum of distances between consecutive lat, lon, z triples;
					// a link of 3 points gives 2 segments, at p = 3 and p = 6.
					for(int p=3; p<currRouteNode.line.latLonZ.length; p+=3)
						routeLengthMeter += DistanceUtils.getGeographicDistanceInMeterWGS(
							currRouteNode.line.latLonZ[p-3], currRouteNode.line.latLonZ[p-2], currRouteNode.line.latLonZ[p-1],
							currRouteNode.line.latLonZ[p], currRouteNode.line.latLonZ[p+1], currRouteNode.line.latLonZ[p+2]);
				}
				double legStartSeconds = routeTimeSeconds;
				// The destination node's last-node time is already cumulative along the prevPoint
				// chain, so it is the whole leg's time.
				routeTimeSeconds += finalRoutePath.timeToReachLastNodeSeconds;
				
				// merge nodes together
				List<RouteLink> routeBackward = new ArrayList<RouteLink>();
				RouteLink prevRouteNode = null;
				int prevLinkId = 0;
				for(RouteLink p=finalRoutePath; p != null; p = p.prevPoint) {
					int l = p.line.linkId * (p.drivingFromRef ? 1 : -1);
					if (l == prevLinkId) {
						// Walking backward, the first piece seen lies nearest the destination, so
						// it is kept with its end time and earlier pieces are prepended to its
						// lines.
						RouteLink kept = routeBackward.get(routeBackward.size()-1);
						kept.lines.add(0, p.line);
						kept.inFrontOfIntersection |= p.inFrontOfIntersection; 
						// the link is entered on its first piece
						kept.timeToReachFirstNodeSeconds = p.timeToReachFirstNodeSeconds;
						kept.headingXWhenEntering = p.headingXWhenEntering;
						kept.headingYWhenEntering = p.headingYWhenEntering;
					} else {
						// First piece of a new link in backward order; its lines list starts fresh
						// with its own geometry.
						p.lines = new ArrayList<MapDisplayObjectRoadLink>();
						p.lines.add(p.line);
						routeBackward.add(p);
						if (prevRouteNode != null) {
							// The next link's entering heading minus this link's leaving heading,
							// wrapped into [-π, π]: 3π/2 becomes -π/2. The leg's destination link,
							// visited first, gets no angle here.
							double angle = Math.atan2(prevRouteNode.headingYWhenEntering, prevRouteNode.headingXWhenEntering) - Math.atan2(p.headingYWhenLeaving, p.headingXWhenLeaving);
							while(angle < -Math.PI)
								angle += Math.PI * 2;
							while(angle > Math.PI)
								angle -= Math.PI * 2;
							p.turnAngleLeavingLink = angle;
						}
						prevLinkId = l;
						prevRouteNode = p;
					}
				}
				// routeBackward is in reverse driving order; appending it backwards restores
				// start-to-destination order. Its times count from the route's start.
				for(int i=routeBackward.size()-1; i>=0; i--) {
					routeBackward.get(i).timeToReachFirstNodeSeconds += legStartSeconds;
					routeBackward.get(i).timeToReachLastNodeSeconds += legStartSeconds;
					completeRouteList.add(routeBackward.get(i));
				}
			}
			
			// Length is truncated to tenths of a meter and printed in km, so 12345.67 m prints
			// 12.3456; time is truncated to milliseconds.
			log.info("Route calculation done. Route-Length = "+(((int)(routeLengthMeter*10)))/10000.0+" km. Travel-Time = "+(((int)(routeTimeSeconds*1000)))/1000.0+" seconds");
		} finally {
			continueRouteCalculation = false;
		}
		
		// One segment per merged link in driving order, carrying the time its first node is
		// reached.
		RouteSegment[] routeSegments = new RouteSegment[completeRouteList.size()];
		for(int i=0; i<routeSegments.length; i++) {
			RouteLink l = completeRouteList.get(i);
			routeSegments[i] = new RouteSegment(l.line.linkId, l.drivingFromRef, l.timeToReachFirstNodeSeconds, l.speedDrivenOnTheLinkMPS, l.lines, l.turnAngleLeavingLink, l.inFrontOfIntersection);
		}
		for(RouteListener listener : routeListeners)
			listener.routeCalculated(routeSegments);
	}
	
	/** Registers a listener that receives every calculated route */
	public void addRouteListener(RouteListener listener) {
		routeListeners.add(listener);
	}
	
	/**
	 * Runs the best-first search for one leg and returns startTimestamp plus the destination
	 * node's time in ms, so 1000 plus 62.5 s gives 63500. Caches and frontier are rebuilt, so
	 * nothing loaded for one leg is reused. Throws when the start link's attributes aren't
	 * indexed, when cancelled, or when the frontier empties without reaching dest.
	 */
	private long calculateRouteBetween2Waypoints(MapDisplayObjectRoadLink start, int startFromRef, MapDisplayObjectRoadLink dest, long startTimestamp, RoutingParameters routingParameters) throws Exception {
		
		indexedTiles = new HashSet<Long>();
		linkLookupIndex = new HashMap<Long, List<MapObjectRouteBasicAttr>>();
		turnRestrictionLookupIndex = new HashMap<Integer, MapObjectTurnRestriction>();
		
		// Pedestrian routing also loads links of functional class 6, when such a layer exists.
		int maxRelevantFC = routingParameters.vehicleMask == RoutingParameters.VT_PEDESTRIANS ? 6 : 5;
		
		// Known links, when given, replace the tile layers entirely: they are indexed here and the
		// tile read below returns at once.
		indexKnownLinks(routingParameters);
		readAndCacheGeometryAndAttributeObjects(start.latLonZ, maxRelevantFC, routingParameters);
		
		
		
		// The start link is looked up under the hash of its first point, where both the tile index
		// and the known-link index place it.
		long lat1 = RouteLink.roundCoords(start.latLonZ[0]);
		long lon1 = RouteLink.roundCoords(start.latLonZ[1]);
		long z1 = RouteLink.roundCoords(start.latLonZ[2]);
		
		double[] startPointLatLonZ = new double[]{start.latLonZ[0], start.latLonZ[1], start.latLonZ[2]};
		
		List<MapObjectRouteBasicAttr> cached = new ArrayList<MapObjectRouteBasicAttr>();
		cached.addAll(linkLookupIndex.get(getCoordHash(lat1, lon1, z1)));
		
		MapObjectRouteBasicAttr startRouteAttrs = null;
		for(MapObjectRouteBasicAttr ao : cached) {
			// Matched by reference, not by id. While the direction is open, a one-way link fixes
			// it: 'F' to driving from the reference node, 'T' to the other way.
			if (ao.geometryMapObject == start) {
				startRouteAttrs = ao;
				if (startFromRef == 0 && ao.travelDir == 'F')
					startFromRef = 1;
				if (startFromRef == 0 && ao.travelDir == 'T')
					startFromRef = 2;
				break;
			}
		}
		if (startRouteAttrs == null)
			throw new Exception("Couldn't find route attributes of start link");
		
		double airDistMeter = DistanceUtils.getGeographicDistanceInMeterWGS(start, dest);
		// Lower bound on leg time from air distance at MAX_SPEED_METER_PER_SEC; 8200 m gives 100
		// s.
		int iTimeToDest = (int)Math.round(airDistMeter / MAX_SPEED_METER_PER_SEC); // absolute min. time needed to arrive at route if all links were of FC1 and we could travel the air-distance
		
		// Fresh per leg, so nodes of an earlier leg never prune this one.
		reachedNodes = new HashMap<String, RouteLink>();
		newNodes = new LinkedList<RouteLink>();
		nextNodes = new LinkedList<RouteLink>();
		
		// Up to two start nodes, one per allowed direction, both with zero elapsed time; addFirst
		// puts the one created later at the head.
		RouteLink start1 = null;
		if (startFromRef != 2) {
			start1 = new RouteLink(start, startRouteAttrs, true, 0, airDistMeter, 0, iTimeToDest, null);
			// The start node skips driveAlongLink, so its default speed is set here; speed
			// category 1 gives 130 / 3.6 ≈ 36.1 m/s.
			start1.speedDrivenOnTheLinkMPS = SPEED_CAT_DEFAULT_SPEEDS[start1.routeAttrs.speedCat] / 3.6;
			reachedNodes.put(start1.getRouteNodeUniqueId(), start1);
			newNodes.addFirst(start1);
		}
		
		RouteLink start2 = null;
		if (startFromRef != 1) {
			start2 = new RouteLink(start, startRouteAttrs, false, airDistMeter, 0, 0, iTimeToDest, null);
			start2.speedDrivenOnTheLinkMPS = SPEED_CAT_DEFAULT_SPEEDS[start2.routeAttrs.speedCat] / 3.6;
			reachedNodes.put(start2.getRouteNodeUniqueId(), start2);
			newNodes.addFirst(start2);
		}
		
		finalRoutePath = null;
		int maxFcNeigborsConsidered = 5;
		int steps = 0;
		
		// No route yet, so the first destination node reached becomes the best; later ones replace
		// it only if faster.
		double bestTimeToTargetSeconds = Long.MAX_VALUE;
		
		while(newNodes.size() > 0 && continueRouteCalculation) {
			if (steps % 10000 == 0)
				log.debug("Search step #"+steps+", "+reachedNodes.size()+" reached, "+newNodes.size()+" frontier nodes, FC level "+maxFcNeigborsConsidered);
			
			// Cleared each step so it holds only the candidates of the expansion below.
			nextNodes.clear();
			
			RouteLink firstNode;
			// Frontier changes are made under the list's monitor, since
			// getCurrentlyNewNodesDuringCalculation hands out this same list.
			synchronized(newNodes) {
				firstNode = newNodes.removeFirst();
				
				if (firstNode == null)
					throw new Exception("Got null node from new nodes list");

				// Since timeLeftToDestination is a lower bound, a node whose estimate exceeds the
				// best arrival so far cannot improve it and is dropped unexpanded.
				if (firstNode.timeToReachLastNodeSeconds+firstNode.timeLeftToDestination > bestTimeToTargetSeconds) {
					steps++;
					continue; // this node can't lead to a better route than the best one found
				}
				
				// Reaching the destination does not end the search; it sets the bound that prunes
				// the rest of the frontier, which then empties as entries are pruned or expanded.
				if (firstNode.line.linkId == dest.linkId && firstNode.timeToReachLastNodeSeconds < bestTimeToTargetSeconds) {
					bestTimeToTargetSeconds = firstNode.timeToReachLastNodeSeconds;
					finalRoutePath = firstNode;
				}
			}
			
			// The returned class limit is used only by the debug log above.
			maxFcNeigborsConsidered = addNeighborRouteNodes(firstNode, dest, startTimestamp, startPointLatLonZ, routingParameters);
			
			Iterator<RouteLink> it = nextNodes.iterator();
			while(it.hasNext() && continueRouteCalculation) {
				RouteLink rn = it.next();
				// Candidates are recorded as reached before queuing, replacing any slower node
				// stored under the same id.
				reachedNodes.put(rn.getRouteNodeUniqueId(), rn);
				
				// keep the frontier sorted by estimated total time
				Iterator<RouteLink> iit = newNodes.iterator();
				// Linear scan placing rn before the first entry whose estimate is equal or larger,
				// so among equal estimates the newest comes first: estimates 10, 20, 30 and rn at
				// 20 give insertBefore 1.
				int insertBefore = 0;
				while(iit.hasNext()) {
					RouteLink on = iit.next();
					if (rn.timeToReachLastNodeSeconds+rn.timeLeftToDestination > on.timeToReachLastNodeSeconds+on.timeLeftToDestination)
						insertBefore++;
					else
						break;
				}
				synchronized(newNodes) {
					newNodes.add(insertBefore, rn);
				}
			}
			
			steps++;
		}
		// Tested before the result so a cancelled search reports cancellation even if a route was
		// already found.
		if (!continueRouteCalculation){
			throw new Exception("Route calculation cancelled");
		}
		// The array maps direction code 0, 1 or 2 to a label.
		if (finalRoutePath == null)
			throw new Exception("Couldn't reach destination (start link "+start.linkId+", start direction = "+(new String[]{"any_direction", "from_ref", "to_ref"})[startFromRef]+", dest link "+dest.linkId+")");

		
		return startTimestamp + Math.round(finalRoutePath.timeToReachLastNodeSeconds*1000);
	}
		
	/**
	 * Expands one node: sets the functional classes to load around it, reads the links indexed at
	 * its exit point and queues each neighbor that passes driveAlongLink and addIfNew. It also
	 * sets inFrontOfIntersection on currNode and returns the class limit used.
	 */
	private int addNeighborRouteNodes(RouteLink currNode, MapDisplayObjectRoadLink dest, long startTimestamp, double[] startPointLatLonZ, RoutingParameters routingParameters) throws Exception {
		int maxFcNeigborsConsidered = 0;
		
		//// determine max FC we should consider looking for neighbors for
		// decrease importance of links based on distance to origin and distance to target
		int currFC = currNode.routeAttrs.functionalClass;
		int maxRelevantFC = routingParameters.vehicleMask == RoutingParameters.VT_PEDESTRIANS ? 6 : 5;
		// Far from both start and target, less important classes are dropped one at a time: at
		// limit 5 both air distances are compared with fcSkipKilometerDistance[3], given in km,
		// and if both exceed it the limit drops to 4 and [2] is tested next. The limit never falls
		// below 1.
		while(maxRelevantFC > 1 && (currNode.airDistFromStart > 1000*routingParameters.fcSkipKilometerDistance[maxRelevantFC-2] && currNode.airDistToTarget > 1000*routingParameters.fcSkipKilometerDistance[maxRelevantFC-2]))
			maxRelevantFC--;
		// When the current link's class is above the computed limit, the limit is raised to currFC
		// so that the layers up to the link's own class are still loaded around this link.
		if (maxRelevantFC < currFC)
			maxRelevantFC = currFC;
		// When controlled-access links are avoided, class 1 alone is not enough, so class 2 is
		// loaded too.
		if (maxRelevantFC == 1 && (routingParameters.avoidMask & RoutingParameters.VT_CONTROLLED_ACCESS) != 0)
			maxRelevantFC = 2;
		if (maxRelevantFC > maxFcNeigborsConsidered)
			maxFcNeigborsConsidered = maxRelevantFC;
		// Loading around this link comes before the lookup so neighbors in tiles not yet read get
		// indexed.
		readAndCacheGeometryAndAttributeObjects(currNode.line.latLonZ, maxRelevantFC, routingParameters);
		
		
		// find neighbor links
		double[] coords = currNode.line.latLonZ;
		// The exit point is the last point when driving from the reference node and the first
		// point otherwise.
		long currLat = RouteLink.roundCoords(coords[currNode.drivingFromRef ? (coords.length - 3) : 0]);
		long currLon = RouteLink.roundCoords(coords[currNode.drivingFromRef ? (coords.length - 2) : 1]);
		long currZ = RouteLink.roundCoords(coords[currNode.drivingFromRef ? (coords.length - 1) : 2]);
		
		int numNeighborLinks = 0;
		
		// Hash collisions can put unrelated links in this list, so each is checked against its
		// exact rounded end points below. The current link is also listed, since its own end point
		// is indexed.
		for(MapObjectRouteBasicAttr ao : linkLookupIndex.get(getCoordHash(currLat, currLon, currZ))) {
			MapDisplayObjectRoadLink mo = ao.geometryMapObject;
			coords = mo.latLonZ;
			
			long olat1 = RouteLink.roundCoords(coords[0]);
			long olon1 = RouteLink.roundCoords(coords[1]);
			long oz1 = RouteLink.roundCoords(coords[2]);
			long olat2 = RouteLink.roundCoords(coords[coords.length - 3]);
			long olon2 = RouteLink.roundCoords(coords[coords.length - 2]);
			long oz2 = RouteLink.roundCoords(coords[coords.length - 1]);
			
			// A neighbor starting at the exit point is driven from its reference node; one ending
			// there is driven the other way. A link with both ends at this point gets only the
			// from-reference direction.
			boolean connectsToRef = currLat == olat1 && currLon == olon1 && currZ == oz1;
			boolean connectsToNonRef = currLat == olat2 && currLon == olon2 && currZ == oz2;
			
			if (connectsToRef || connectsToNonRef) {
				numNeighborLinks++;
				// The new node is built from currNode's arrival time and estimates and linked back
				// to it via prevPoint; driveAlongLink then sets its own speed, length and times.
				RouteLink n = new RouteLink(mo, ao, connectsToRef, currNode.airDistFromStart, currNode.airDistToTarget, currNode.timeToReachLastNodeSeconds, currNode.timeLeftToDestination, currNode);
				if (driveAlongLink(n, dest, startTimestamp, startPointLatLonZ, routingParameters))
					addIfNew(n);
			}
		}
		// More than two connecting links, which include the link itself, mark this node as lying
		// before an intersection.
		currNode.inFrontOfIntersection = numNeighborLinks > 2;
		return maxFcNeigborsConsidered;
	}



	/**
	 * Queues rn only when its id is unreached or was reached later than rn reaches its first node;
	 * an equal time keeps the existing node.
	 */
	private void addIfNew(RouteLink rn) {
		String nodeId = rn.getRouteNodeUniqueId();
		
		RouteLink oldRn = reachedNodes.get(nodeId);
		
		if (oldRn == null || oldRn.timeToReachFirstNodeSeconds > rn.timeToReachFirstNodeSeconds)					
			nextNodes.addLast(rn);

	}


	/**
	 * Decides whether n may be entered and, if so, sets its speed, length, air distances, arrival
	 * time and estimate. Checks run in the order shown and return false at the first failure, so
	 * n's zone state may already be changed when a later check rejects it.
	 */
	private boolean driveAlongLink(RouteLink n, MapDisplayObjectRoadLink dest, long startTimestamp, double[] startPointLatLonZ, RoutingParameters routingParameters) throws Exception {
		MapObjectRouteBasicAttr atts = n.routeAttrs;
		
		// One-way checks apply to all but pure pedestrian routing: 'T' links may not be driven
		// from the reference node, 'F' links may not be driven toward it.
		if (routingParameters.vehicleMask != RoutingParameters.VT_PEDESTRIANS && 
				(atts.travelDir == 'T' && n.drivingFromRef || atts.travelDir == 'F' && !n.drivingFromRef))
			return false;

		// A link closed to the vehicle type still passes when it is the destination link, so such
		// a destination stays reachable, with a warning.
		if ((routingParameters.vehicleMask & atts.accessMask) == 0) {
			if (n.line.linkId != dest.linkId)
				return false;
			else
				log.warn("Warning: Link has limited accessibility for this vehicle type!");
		}
		
		// no-through-traffic zones (0x100) may only be entered once along a route, except by emergency vehicles (0x80) and pedestrians (0x10)
		if ((atts.accessMask & RoutingParameters.VT_THROUGH_TRAFFIC) != 0 && n.withinNoThroughTrafficZone != RouteLink.OUTSIDE_NO_THRU_TRAF_ZONE && ((routingParameters.vehicleMask & RoutingParameters.VT_EMERGENCY_VEHICLES) == 0)
				&& (routingParameters.vehicleMask & RoutingParameters.VT_PEDESTRIANS) == 0) {
			if (n.withinNoThroughTrafficZone != RouteLink.WITHIN_NO_THRU_TRAF_ZONE_SINCE_START)
				return false;
			else
				n.withinNoThroughTrafficZone = RouteLink.OUTSIDE_NO_THRU_TRAF_ZONE; // mark area as driven through
		}
		// Entering a link without the through-traffic bit marks n as inside a zone, unless it has
		// been inside one since the start.
		if ((atts.accessMask & RoutingParameters.VT_THROUGH_TRAFFIC) == 0 && n.withinNoThroughTrafficZone != RouteLink.WITHIN_NO_THRU_TRAF_ZONE_SINCE_START)
			n.withinNoThroughTrafficZone = RouteLink.WITHIN_NO_THRU_TRAF_ZONE; // mark area as entered

		
		if (conditionBlocksTravelOntoLink_OrUTurnProhibited(n, routingParameters))
			return false;
		
		if ((routingParameters.avoidMask & RoutingParameters.VT_TOLLWAY) != 0 && (atts.accessMask & RoutingParameters.VT_TOLLWAY) != 0)
			return false;
		
		if ((routingParameters.avoidMask & RoutingParameters.VT_BOAT_FERRY) != 0 && (atts.accessMask & RoutingParameters.VT_BOAT_FERRY) != 0)
			return false;
		
		if ((routingParameters.avoidMask & RoutingParameters.VT_RAIL_FERRY) != 0 && (atts.accessMask & RoutingParameters.VT_RAIL_FERRY) != 0)
			return false;
		
		if ((routingParameters.avoidMask & RoutingParameters.VT_CONTROLLED_ACCESS) != 0 && (atts.accessMask & RoutingParameters.VT_CONTROLLED_ACCESS) != 0)
			return false;
		
		
		// set default speed of link
		n.speedDrivenOnTheLinkMPS = SPEED_CAT_DEFAULT_SPEEDS[n.routeAttrs.speedCat] / 3.6;
		
		if (routingParameters.vehicleMask == RoutingParameters.VT_PEDESTRIANS && n.speedDrivenOnTheLinkMPS > 1.389)
			n.speedDrivenOnTheLinkMPS = 1.389; // walking speed max. 5km/h
		
		// Time at which the link is entered, handed to the speed modifiers together with the
		// zero-based functional class.
		long timestampMS = startTimestamp + Math.round(n.timeToReachFirstNodeSeconds*1000);
		n.speedDrivenOnTheLinkMPS = modifyLinkSpeed(n.line, n.routeAttrs.functionalClass-1, n.drivingFromRef, timestampMS, n.speedDrivenOnTheLinkMPS, routingParameters);
		
		
		n.lengthMeter = 0;
		for(int p=3; p<n.line.latLonZ.length; p+=3)
			n.lengthMeter += DistanceUtils.getGeographicDistanceInMeterWGS(
				n.line.latLonZ[p-3], n.line.latLonZ[p-2], n.line.latLonZ[p-1],
				n.line.latLonZ[p], n.line.latLonZ[p+1], n.line.latLonZ[p+2]);

		// Both air distances are measured from n's position as given by getLat, getLon and getZ.
		n.airDistFromStart = DistanceUtils.getGeographicDistanceInMeterWGS(n.getLat(), n.getLon(), n.getZ(), startPointLatLonZ[0], startPointLatLonZ[1], startPointLatLonZ[2]);
		n.airDistToTarget = DistanceUtils.getGeographicDistanceInMeterWGS(n.getLat(), n.getLon(), n.getZ(), destLatWgs, destLonWgs, destZWgs);
		
		// Link time is length over the final speed; 500 m at 13.9 m/s adds about 36 s.
		n.timeToReachLastNodeSeconds = n.timeToReachFirstNodeSeconds + (n.lengthMeter / n.speedDrivenOnTheLinkMPS);
		// The heuristic uses the maximum speed so the estimate never overestimates the remaining
		// time. On the destination link nothing is left, since popping it ends the leg.
		n.timeLeftToDestination = n.line.linkId == dest.linkId ? 0 : (int)Math.round(n.airDistToTarget / MAX_SPEED_METER_PER_SEC);
		
		
		return true;
	}





	/**
	 * Returns whether link n is entered by a U-turn.
	 */
	private static boolean madeUTurn(RouteLink n, RoutingParameters routingParameters) {
		// For a two-way link that is not multiply digitized, a U-turn means driving it back:
		// same-direction pieces of this link are skipped, so any earlier piece of it found must be
		// opposite.
		if ((n.routeAttrs.accessMask & RoutingParameters.VT_MULTI_DIGITIZED) == 0 && n.routeAttrs.travelDir == 'B') {
			RouteLink nn = n.prevPoint;
			while(nn != null && nn.line.linkId == n.line.linkId && nn.drivingFromRef == n.drivingFromRef)
				nn = nn.prevPoint;
			return nn != null && nn.line.linkId == n.line.linkId; // same link driven in opposite direction before
		}
		// Otherwise links of intersection category 1 or 2 never count as U-turns.
		if (n.routeAttrs.intersectionCategory == 1 || n.routeAttrs.intersectionCategory == 2)
			return false;

		// Looks back at most four nodes; a piece marked as part of a permitted U-turn ends the
		// look when U-turns are allowed.
		RouteLink nn = n;
		for(int i=0; i<4; i++) {
			nn = nn.prevPoint;
			if (nn == null || (nn.drivenPartOfPermittedUTurn && routingParameters.allowUTurns))
				return false;
			if (nn.routeAttrs.functionalClass == n.routeAttrs.functionalClass) {
				// The heading dot product is treated as the cosine between them and compared with
				// -0.866, the cosine of 150 degrees, so only sharper reversals between links of
				// the same functional class are considered.
				double cosBetweenHeadings = n.headingXWhenEntering * nn.headingXWhenLeaving + n.headingYWhenEntering * nn.headingYWhenLeaving;
				if (cosBetweenHeadings >= -0.866)
					continue; // no strong angle --> no U-turn
				// A sharp reversal counts unless n is one-way and nn two-way, in which case the
				// look-back goes on.
				if (n.routeAttrs.travelDir == 'B' || nn.routeAttrs.travelDir != 'B')
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Indexes caller-supplied links, pairing each with the attribute object at the same position
	 * in listWithRouteAttrToKnownLinks and linking the two. Every point of a link is indexed, not
	 * only its end points as with tile data.
	 */
	private void indexKnownLinks(RoutingParameters routingParameters) {
		// add known attributes to the list 
		if (routingParameters.listWithKnownLinks != null) {
			for(int k=0; k<routingParameters.listWithKnownLinks.size(); k++) {
				MapDisplayObjectRoadLink ptrLink = routingParameters.listWithKnownLinks.get(k);
				MapObjectRouteBasicAttr ptrRouteBasicAttr = routingParameters.listWithRouteAttrToKnownLinks.get(k);
				ptrRouteBasicAttr.geometryMapObject = ptrLink;
				for(int i=0;i<ptrLink.latLonZ.length / 3;i++){				
					addToIndex(RouteLink.roundCoords(ptrLink.latLonZ[i*3]),RouteLink.roundCoords(ptrLink.latLonZ[i*3+1]), RouteLink.roundCoords(ptrLink.latLonZ[i*3+2]), ptrRouteBasicAttr);	
				}
			}		
		}
	}
	
	/**
	 * Appends ao under the hash; a link with several points at the same rounded position is added
	 * once per point.
	 */
	private void addToIndex(long lat, long lon, long z, MapObjectRouteBasicAttr ao) {
		long coordHash = getCoordHash(lat, lon, z);
		List<MapObjectRouteBasicAttr> indexObjs = linkLookupIndex.get(coordHash);
		if (indexObjs == null) {
			indexObjs = new ArrayList<MapObjectRouteBasicAttr>(4);
			linkLookupIndex.put(coordHash, indexObjs);
		}
		indexObjs.add(ao);
	}

	/**
	 * For classes 1 up to maxRelevantFC, reads the tiles of each navigable-link layer overlapping
	 * a box around the middle of the given line, pairs each link with its attribute and admin
	 * objects, indexes both end points and caches the tiles' turn restrictions.
	 */
	private void readAndCacheGeometryAndAttributeObjects(double[] coords, int maxRelevantFC, RoutingParameters routingParameters) throws Exception {
		if (routingParameters.listWithKnownLinks != null)
			return; // only use in-memory links and their list of attributes
		
		// The center is the midpoint of the first and last points, and the box reaches one tile
		// size from it in each direction, two tile sizes per axis.
		double latCenter = (coords[0] + coords[coords.length - 3]) / 2;
		double lonCenter = (coords[1] + coords[coords.length - 2]) / 2;

		for(int i=0; i<maxRelevantFC && i<navLinkLayersSortedByFc.length; i++) {
			double tileSizeX = navLinkLayersSortedByFc[i].getTileSizeX();
			double tileSizeY = navLinkLayersSortedByFc[i].getTileSizeY();
			java.util.Map<Long, List<MapObject>> linkTilesInRect = map.getMapObjects(navLinkLayersSortedByFc[i], lonCenter - tileSizeX, lonCenter + tileSizeX, latCenter - tileSizeY, latCenter + tileSizeY, true);
			
			Iterator<java.util.Map.Entry<Long, List<MapObject>>> linkTilesInRectIt = linkTilesInRect.entrySet().iterator();
			while (linkTilesInRectIt.hasNext()) {
				java.util.Map.Entry<Long, List<MapObject>> geomTile = linkTilesInRectIt.next();
				int tileId = (int)(long)geomTile.getKey();
				
				long tileKey = TileCache.getKey(navLinkLayersSortedByFc[i], tileId);
				// Tile keys include the layer, so the same tile id on two class layers is loaded
				// separately.
				if (indexedTiles.contains(tileKey)) 
					continue;
				indexedTiles.add(tileKey);

				// A tile's geometry, attribute and admin lists are paired by position; counts and
				// each tiledKey must agree or the load fails.
				List<MapObject> geomObjs = geomTile.getValue();
				List<MapObject> attrObjs = map.getMapObjects(navLinkBasicAttrLayersSortedByFc[i], tileId);
				if (geomObjs.size() != attrObjs.size())
					throw new Exception("Got " + geomObjs.size() + " display links in rect but " + attrObjs.size() + " attribute objects on FC" + (i+1));
				
				List<MapObject> adminObjs = null;
				if (linkAdminLayersSortedByFc[i] != null) { // admin layers may be missing
					adminObjs = map.getMapObjects(linkAdminLayersSortedByFc[i], tileId);
					if (adminObjs != null && geomObjs.size() != adminObjs.size())
						throw new Exception("Got " + geomObjs.size() + " display links in rect but " + adminObjs.size() + " link admin objects on FC" + (i+1));
				}
				
				for(int o=0; o<geomObjs.size(); o++) {
					MapDisplayObjectRoadLink mo = (MapDisplayObjectRoadLink)geomObjs.get(o);
					MapObjectRouteBasicAttr ao = (MapObjectRouteBasicAttr)attrObjs.get(o);
					if (ao == null)
						throw new Exception("MapDisplayObject key=" + mo.tiledKey + " mismatch to RouteAttrObject which doesn't have this tiled key");
					if (mo.tiledKey != ao.tiledKey)
						throw new Exception("MapDisplayObject key=" + mo.tiledKey + " mismatch to RouteAttrObject key=" + ao.tiledKey);
					ao.geometryMapObject = mo;
					
					// A missing admin layer or list leaves adminMapObject null, which
					// adminWideUTurnRestrictionOnLink treats as no restriction.
					MapObjectRoadAdmin rao = adminObjs == null ? null : (MapObjectRoadAdmin)adminObjs.get(o);
					if (rao != null && mo.tiledKey != rao.tiledKey)
						throw new Exception("MapDisplayObject key=" + mo.tiledKey + " mismatch to RoadAdminObject key=" + rao.tiledKey);
					ao.adminMapObject = rao;
					
					coords = mo.latLonZ;
					
					// index both end points of this link in the lookup table using the rounded coords
					long olat1 = RouteLink.roundCoords(coords[0]);
					long olon1 = RouteLink.roundCoords(coords[1]);
					long oz1 = RouteLink.roundCoords(coords[2]);
					addToIndex(olat1, olon1, oz1, ao);
					
					long olat2 = RouteLink.roundCoords(coords[coords.length - 3]);
					long olon2 = RouteLink.roundCoords(coords[coords.length - 2]);
					long oz2 = RouteLink.roundCoords(coords[coords.length - 1]);
					addToIndex(olat2, olon2, oz2, ao);					
				}
				
				// load turn restrictions for this tile
				List<MapObject> turnRestrObjs = map.getMapObjects(turnRestrLayersSortedByFc[i], tileId);
				for(int o=0; o<turnRestrObjs.size(); o++) {
					MapObjectTurnRestriction to = (MapObjectTurnRestriction)turnRestrObjs.get(o);
					// When a condition id occurs in several tiles, the first one loaded is kept.
					if (!turnRestrictionLookupIndex.containsKey(to.conditionId))
						turnRestrictionLookupIndex.put(to.conditionId, to);
				}
			}
		}
	}

	// mixes the three rounded coordinates into one hash value
	private static long getCoordHash(long lat, long lon, long z) {
		// Equal coordinates always give equal hashes, while different coordinates may collide;
		// long arithmetic wraps silently, so no input raises an error.
		lat -= lon; lat -= z; lat ^= (z>>13);
		lon -= z; lon -= lat; lon ^= (lat<<8);
		z -= lat; z -= lon; z ^= (lon>>13);
		lat -= lon; lat -= z; lat ^= (z>>12);
		lon -= z; lon -= lat; lon ^= (lat<<16);
		z -= lat; z -= lon; z ^= (lon>>5);
		lat -= lon; lat -= z; lat ^= (z>>3);
		lon -= z; lon -= lat; lon ^= (lat<<10);
		z -= lat; z -= lon; z ^= (lon>>15);
		return z;
	}
	
	/**
	 * Only clears the flag; the search notices it at its next loop check, and the leg then throws
	 * its cancellation exception inside calculateRoute. Throws when nothing is running.
	 */
	public void cancelRouteCalculation() throws Exception {
		if (!continueRouteCalculation)
			throw new Exception("No route calculation active that could be canceled");
		log.info("Canceling route calculation...");
		continueRouteCalculation = false;
		
	}


	/**
	 * Applies the modifiers in list order, each receiving the speed returned by the one before; an
	 * empty list leaves the default speed.
	 */
	private static double modifyLinkSpeed(MapDisplayObjectRoadLink ptrLink, int functionalClass, boolean drivingFromRef, long timestampMillis, double originalSpeed, RoutingParameters routeSettings) throws Exception {

		for(RouteLinkSpeedModifier ptrSpeedModifier : routeSettings.linkSpeedModifiers)
			originalSpeed = ptrSpeedModifier.modifyLinkSpeed(ptrLink, functionalClass, drivingFromRef, timestampMillis, originalSpeed);
		
		return originalSpeed;
	}
	
	public java.util.Map<String, RouteLink> getCurrentlyReachedNodesDuringCalculation() {
		// reachedNodes is replaced at the start of each leg, so a reference held from an earlier
		// leg stops changing.
		return reachedNodes; // just return a reference to the list, will be changed during the run
	}
	
	public LinkedList<RouteLink> getCurrentlyNewNodesDuringCalculation() {
		return newNodes; // just return a reference to the list, will be changed during the run
	}

	


	/** Returns whether a condition forbids travelling onto the link of nodeRoute or a prohibited U-turn was made. */
	boolean conditionBlocksTravelOntoLink_OrUTurnProhibited(RouteLink nodeRoute, RoutingParameters routingParameters) throws Exception {
		// A replacement handler, when set, decides alone; neither U-turns nor turn restrictions
		// are then checked here.
		if (routingParameters.replaceStandardConditionHandler != null)
			return routingParameters.replaceStandardConditionHandler.conditionBlocksTravelOntoLink(nodeRoute);
		
		// The U-turn test runs when U-turns are disallowed or the link's admin area has admin-wide
		// regulations; a permitting condition below can clear the verdict.
		boolean forbiddenUTurn = (!routingParameters.allowUTurns || adminWideUTurnRestrictionOnLink(nodeRoute.routeAttrs.adminMapObject)) && madeUTurn(nodeRoute, routingParameters);
		
		if (nodeRoute.routeAttrs.conditionIds != null) {		
			for(int conditionId : nodeRoute.routeAttrs.conditionIds) {
				MapObjectTurnRestriction turnRestriction = turnRestrictionLookupIndex.get(conditionId);
				if (turnRestriction != null) {
					boolean match = true;
					RouteLink nn = nodeRoute;
					// Restriction links are matched backward: the last listed link against
					// nodeRoute, each earlier one against the previous distinct link on the path,
					// skipping same-direction pieces of one link; a listed direction 'T' or 'F'
					// must agree with the direction driven.
					int i=turnRestriction.linkIds.length - 1;
					while(match && i>=0) {
						if (turnRestriction.linkIds[i] != nn.line.linkId || nn.drivingFromRef && turnRestriction.drivingDir[i] == 'T' || !nn.drivingFromRef && turnRestriction.drivingDir[i] == 'F') {
							match = false;
							break;
						}
						
						// find previous link which isn't the same link
						while(nn.prevPoint != null && nn.line.linkId == nn.prevPoint.line.linkId && nn.drivingFromRef == nn.prevPoint.drivingFromRef)
							nn = nn.prevPoint;
						if (nn.prevPoint == null)
							break;
						nn = nn.prevPoint;
						i--;
					}
					// The break leaves i at the last matched index, so a three-link restriction
					// matched only on its last two links ends with i at 1 and does not apply.
					if (nn.prevPoint == null && i>0)
						match = false;

					// Only restrictions matching the path and covering one of the routed vehicle
					// types act. Types 7 and 30 block unless an rdmType exception applies, types
					// 3, 4, 8, 23 and 26 are skipped, type 12 blocks only when tolls are avoided,
					// and other types have no effect here.
					if (match && (turnRestriction.vehiclesMask & routingParameters.vehicleMask) != 0) {
						if (turnRestriction.conditionType == 7 || turnRestriction.conditionType == 30) {
							// exceptions by rdm type for emergency vehicles (128) and pedestrians (16)
							if (turnRestriction.rdmType == 1 && (routingParameters.vehicleMask == RoutingParameters.VT_EMERGENCY_VEHICLES || routingParameters.vehicleMask == RoutingParameters.VT_PEDESTRIANS))
								continue;
							if ((turnRestriction.rdmType == 2 || turnRestriction.rdmType == 3) && routingParameters.vehicleMask == RoutingParameters.VT_PEDESTRIANS)
								continue;
							return true;
						}
						if (turnRestriction.conditionType == 3 || turnRestriction.conditionType == 4 || turnRestriction.conditionType == 8 || turnRestriction.conditionType == 23 || turnRestriction.conditionType == 26)
							continue;
						if (turnRestriction.conditionType == 12 && (routingParameters.avoidMask & RoutingParameters.VT_TOLLWAY) != 0)
							return true;
					}
				} else {
					// Conditions absent from the loaded layer are read from the database; each row
					// carries the condition type, a strand link and node, and access flags summed
					// into a mask of bits from 1 to 256. Descending sequence order matches rows
					// from the last strand link backward, as above.
					if (conditionStrandsStmt == null)
						conditionStrandsStmt = map.prepareForAnyDB("select condition_type, link_id, node_id, (case when automobiles       ='Y' then 1 else 0 end) + (case when buses             ='Y' then 2 else 0 end) + (case when taxis             ='Y' then 4 else 0 end) + (case when carpools          ='Y' then 8 else 0 end) + (case when pedestrians       ='Y' then 16 else 0 end) + (case when trucks            ='Y' then 32 else 0 end) + (case when deliveries        ='Y' then 64 else 0 end) + (case when emergency_vehicles='Y' then 128 else 0 end) + (case when through_traffic   ='Y' then 256 else 0 end) as acess_mask from RDF_CONDITION c, RDF_NAV_STRAND s, RDF_ACCESS a where c.condition_id = ? and c.nav_Strand_id = s.nav_strand_id and c.access_id = a.access_id order by s.seq_num desc");
					
					conditionStrandsStmt.setInt(1, conditionId);
					boolean match = true;
					int uTurnCheckLink1 = -1, uTurnCheckLink2 = -1, uTurnCheckLink3 = -1;
					int conditionType = -1, nodeId = -1, accessMask = 0;
					RouteLink nn = nodeRoute;
					try (ResultSet r = conditionStrandsStmt.executeQuery()) {
						while (match && r.next()) {
							conditionType = r.getInt(1);
							int linkId = r.getInt(2);
							nodeId = r.getInt(3);
							accessMask = r.getInt(4);
							
							// These types are expected in the turn-restriction layer, so finding
							// one here fails the whole route.
							if (conditionType == 4 || conditionType == 7 || conditionType == 8 || conditionType == 30)
								throw new Exception("Condition id=" + conditionId + " type=" + conditionType + " missing in Turn Restrictions layer");
							
							if (linkId != nn.line.linkId) {
								match = false;
								break;
							}
							
							// The first three matched link ids are kept to recognise a condition
							// naming the same link twice and nothing else.
							if (uTurnCheckLink1 == -1)
								uTurnCheckLink1 = linkId;
							else if (uTurnCheckLink2 == -1)
								uTurnCheckLink2 = linkId;
							else if (uTurnCheckLink3 == -1)
								uTurnCheckLink3 = linkId;
							
							// find previous link which isn't the same link
							while(nn.prevPoint != null && nn.line.linkId == nn.prevPoint.line.linkId && nn.drivingFromRef == nn.prevPoint.drivingFromRef)
								nn = nn.prevPoint;
							if (nn.prevPoint == null)
								break;
							nn = nn.prevPoint;
						}
						// As above, a path that runs out while rows remain does not match.
						if (nn.prevPoint == null && r.next())
							match = false;
					}
					// conditionType, nodeId and accessMask hold the values of the last row read.
					if (match && (accessMask & routingParameters.vehicleMask) != 0) {
						
						// A condition naming one link twice applies only when nodeRoute is driven
						// from the reference node exactly when the condition's node is that link's
						// reference node.
						if (uTurnCheckLink1 != -1 && uTurnCheckLink2 == uTurnCheckLink1 && uTurnCheckLink3 == -1) {
							// condition on the same link twice: check the driving direction against the condition's node
							if (linkRefNodeStmt == null)
								linkRefNodeStmt = map.prepareForAnyDB("select 1 from RDF_LINK where link_id = ? and ref_node_id = ?");
							linkRefNodeStmt.setInt(1, uTurnCheckLink2);
							linkRefNodeStmt.setInt(2, nodeId);
							try (ResultSet r = linkRefNodeStmt.executeQuery()) {
								boolean secondLinkFromRef = r.next();
								if (nodeRoute.drivingFromRef != secondLinkFromRef)
									continue;
							}
						}
						
						// With U-turns allowed, a matching type 39 condition cancels the U-turn
						// verdict and marks the node, so madeUTurn stops its look-back there.
						if (routingParameters.allowUTurns && conditionType == 39) {
							forbiddenUTurn = false;
							nodeRoute.drivenPartOfPermittedUTurn = true;
						}
					}
				}
			}

		}
		
		// Condition checks may already have returned true; otherwise the U-turn verdict decides.
		if (forbiddenUTurn)
			return true;
		return false;
	}



	/**
	 * Returns whether either side of the link lies, at any of five admin levels, in a place with
	 * admin-wide regulations; a null admin object means no restriction.
	 */
	private boolean adminWideUTurnRestrictionOnLink(MapObjectRoadAdmin adminMapObject) throws SQLException {
		if (adminMapObject == null)
			return false;

		if (uturnRestrictedAdmins == null) {
			log.debug("Reading admins with restricted u-turns");
			uturnRestrictedAdmins = new HashSet<Integer>();
			
			try (PreparedStatement s = map.prepareForAnyDB("select admin_place_id from rdf_admin_attribute where admin_wide_regulations = 1");
					ResultSet r = s.executeQuery()) {
				while(r.next())
					uturnRestrictedAdmins.add(r.getInt(1));
			}
		}
		
		// check the admin places on both sides of the link for each admin level
		for(int level=0; level<5; level++)
			if (uturnRestrictedAdmins.contains(adminMapObject.order01289leftRight[2*level]) || uturnRestrictedAdmins.contains(adminMapObject.order01289leftRight[2*level+1]))
				return true;
		return false;
	}
	
	public boolean isCalculatingRoute() {
		return continueRouteCalculation;
	}

	/**
	 * Reset at the start of each calculateRoute call and summed leg by leg.
	 */
	public double getResultRouteDistanceMeter() {
		return routeLengthMeter;
	}

	public double getResultRouteTimeSeconds() {
		return routeTimeSeconds;
	}

	/**
	 * The list built by the last calculation, not a copy; each calculateRoute call starts a new
	 * one.
	 */
	public List<RouteLink> getResultRoute() {
		return completeRouteList;
	}

	
}
