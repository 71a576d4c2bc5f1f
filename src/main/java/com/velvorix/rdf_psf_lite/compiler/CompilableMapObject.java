package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.FeatureTypes;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.util.BooleanArray;
import com.velvorix.rdf_psf_lite.util.IntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *   A map object is a set of <absolute coordinates, layer, name> tuples.
 *   It can either be a polygon, a line, or a point.
 *   If all points have the same coordinates, it's an areapoint.
 *   If for every point, the first and the last coordinates are the same, it's an polygon.   
 */
public class CompilableMapObject {	
	
	/**
	 * Grid size in internal units used to snap coordinates when generalizing.
	 * Generalized objects that fit into a single grid cell are discarded.
	 */
	protected static final int GENERALIZE_GRID_SIZE = 10000;
	
	/**
	 * Cached result of getBoundingBoxNTU, with null meaning it must be recomputed. Every method
	 * that changes x or y must reset it, or callers get an old extent.
	 */
	private int[] bbox;
	/**
	 * Integer.MIN_VALUE means no tile was set; the getters then fall back to the bounding box
	 * minima.
	 */
	private int tilingLat = Integer.MIN_VALUE;
	private int tilingLon = Integer.MIN_VALUE;

	// Best tunnel found by cutHolesComputeBestConnection (index in this ring, index in the outer ring, squared length)
	int cutHolesBestI = -1;
	int cutHolesBestO = -1;
	long cutHolesMinDist2 = Long.MAX_VALUE;
	
	public static final int DEFAULT_INITIAL_SPACE = 5000;
	public static final int DEFAULT_SPACE_INCREMENT = 1000;
	
	public IntArray x; // Coordinates in ntu
	public IntArray y; // Coordinates in ntu
	public IntArray z; // Height coordinates
	public BooleanArray exterior; // Part of a polygon exterior
	public BooleanArray lineToNextPointIsFromTiling;
	public IntArray bracketCounter;
	public String [] attributes;
	public FeatureType featureType;
	private GeometryType m_eGeometryType;
	
	
	/**
	 * Size of the usedCoordsForTunnels table. A coordinate maps to slot |y*13 + x| mod this value,
	 * so two distinct coordinates can share a slot.
	 */
	private static final int HOLE_REMOVAL_HASH_MOD = 999983; // a prime number
	
	public CompilableMapObject(FeatureType featureType, String[] attributes, int initialSize, int incrementSize, GeometryType eGeometryType)
	{
		this.featureType = featureType;
		this.attributes=attributes;
		this.x = new IntArray(initialSize,incrementSize);
		this.y = new IntArray(initialSize,incrementSize);
		this.z = new IntArray(initialSize,incrementSize);
		this.exterior = new BooleanArray(initialSize,incrementSize);
		this.lineToNextPointIsFromTiling = new BooleanArray(initialSize,incrementSize);
		this.bracketCounter = new IntArray(initialSize,incrementSize);
		m_eGeometryType = eGeometryType;
	}
	
	public CompilableMapObject(String[] attributes, int initialSize, int incrementSize)
	{
		this(null, attributes, initialSize, incrementSize, GeometryType.GEOM_UNKNOWN);
	}
		
	public CompilableMapObject(String[] attributes)
	{
		this(null, attributes, DEFAULT_INITIAL_SPACE, DEFAULT_SPACE_INCREMENT, GeometryType.GEOM_UNKNOWN);
	}

	public CompilableMapObject(FeatureType featureType, String[] attributes)
	{
		this(featureType, attributes, DEFAULT_INITIAL_SPACE, DEFAULT_SPACE_INCREMENT, GeometryType.GEOM_UNKNOWN);
		this.featureType = featureType;

	}

	/** Clear and forget all data, so we can reuse this to save memory */
	public void clean(int nAttributes)
	{
		x.clean();
		y.clean();
		z.clean();
		exterior.clean();
		lineToNextPointIsFromTiling.clean();
		bracketCounter.clean();
		// The attribute array is reused when the length already matches, so its old entries are
		// not cleared.
		if (attributes.length != nAttributes)
			attributes = new String[nAttributes];
		bbox = null;
		featureType = null;
		m_eGeometryType = GeometryType.GEOM_UNKNOWN;
	}	
	
	/** Note: exterior and lineToNextPointIsFromTiling are ignored for polyline geometries
	 * lineToNextPointIsFromTiling is ignored for areapoints
	 * For areapoint and simple lines, x,y,z is just a sequence of points.
	 * For polygons, they are just a sequence of points. The polygon closes automatically,
	 * it is not necessary to take the first point where one ends the last triangle/polyline.
	 * The exterior flag is of interest only for areas, all neighbouring points of a hole have exterior=false. 
	 */	
	public void add(int x, int y, int z, boolean exterior, boolean lineToNextPointIsFromTiling, int bracketCounter) throws Exception {
		// The bounds are 180 degrees in either direction: 18000000 / 100000 = 180, the same
		// divisor the message uses to print degrees. Points outside this are rejected before any
		// parallel array is touched, so all six arrays keep equal length.
		if (x < -18000000 || x > 18000000 || y < -18000000 || y > 18000000)
			throw new Exception("Map Object coordinate x="+((double)x)/100000+", y="+((double)y)/100000+" out of range. "+toString());
		this.x.add(x);
		this.y.add(y);
		this.z.add(z);
		this.bracketCounter.add(bracketCounter);
		this.exterior.add(exterior);
		this.lineToNextPointIsFromTiling.add(lineToNextPointIsFromTiling);
		// Any new point can widen the extent, so the cached bounding box is dropped and rebuilt on
		// the next getBoundingBoxNTU call.
		bbox = null;
	}

	/** Insert a coordinate at the specified position */
	private void insert(int pos, int x, int y, int z, boolean exterior, boolean lineToNextPointIsFromTiling, int bracketCounter) throws Exception {
		if (x < -18000000 || x > 18000000 || y < -18000000 || y > 18000000)
			throw new Exception("Map Object coordinate x="+((double)x)/100000+", y="+((double)y)/100000+" out of range");
		this.x.add(pos, x);
		this.y.add(pos, y);
		this.z.add(pos, z);
		this.bracketCounter.add(pos, bracketCounter);
		this.exterior.add(pos, exterior);
		this.lineToNextPointIsFromTiling.add(pos, lineToNextPointIsFromTiling);
		// Same rule as add: the six parallel arrays grow together at pos, and the cached box is
		// dropped.
		bbox = null;
	}
	
	public void reverseContent() throws Exception {
		int initial = x.getInitial();
		int increment = x.getIncrement();
		IntArray revX = new IntArray(initial,increment);
		IntArray revY = new IntArray(initial,increment);
		IntArray revZ = new IntArray(initial,increment);
		BooleanArray revExterior = new BooleanArray(initial,increment);
		BooleanArray revLineToNextPointIsFromTiling = new BooleanArray(initial,increment);
		BooleanArray revShiftedLineToNextPointIsFromTiling = new BooleanArray(initial,increment);
		IntArray revBracketCounter = new IntArray(initial,increment);

		for (int i = x.size() - 1; i >= 0; i--) {
			revX.add(x.get(i));
			revY.add(y.get(i));
			revZ.add(z.get(i));
			revExterior.add(exterior.get(i));
			revLineToNextPointIsFromTiling.add(lineToNextPointIsFromTiling.get(i));
			revBracketCounter.add(bracketCounter.get(i));
		}
		//Shift the lineToNextPointIsFromTiling to left one position
		//Now, it points to the coming point, not the going one.
		for(int i = 0; i < x.size(); i++) {
			revShiftedLineToNextPointIsFromTiling.add(false);
		}
		
		// In the original order, the flag at i describes the edge from i to i+1. After reversal,
		// that edge leaves reversed position size-1-i-1, so each flag moves one place earlier. For
		// example, with 4 points, the original flag 2 (edge 2->3) lands at reversed index 0, the
		// start of edge 3->2.
		for(int i = x.size() - 1; i >= 0; i--) {
			//Don't care if the closing point of the polygon is from tiling or not, we reconstruct it anyway.
			if(i != 0) 
				revShiftedLineToNextPointIsFromTiling.set(i-1,revLineToNextPointIsFromTiling.get(i));
			else //for the closing point of the polygon, make it shifted - Not important, But whatever.
				revShiftedLineToNextPointIsFromTiling.set((x.size() - 1),revLineToNextPointIsFromTiling.get(0)); 
		}

		
		x = revX;
		y = revY;
		z = revZ;
		exterior = revExterior;
		lineToNextPointIsFromTiling = revShiftedLineToNextPointIsFromTiling;
		bracketCounter = revBracketCounter;
	}

	/** Calculate and return the bounding box of this object, in ntu 
	 *  The order is (minX, maxX, minY, maxY) 
	 *  Caution: For a degenerate mapobject with no points, the minima are Integer.MAX_VALUE
	 *  and the maxima Integer.MIN_VALUE */
	public int[] getBoundingBoxNTU()
	{
		if (bbox == null) {
			bbox = new int[4];
			bbox[0] = Integer.MAX_VALUE;
			bbox[1] = Integer.MIN_VALUE;
			bbox[2] = Integer.MAX_VALUE;
			bbox[3] = Integer.MIN_VALUE;
			for (int i=0; i < x.size(); i++) {
				int c = x.get(i);
				if (c < bbox[0]) bbox[0] = c;
				if (c > bbox[1]) bbox[1] = c;
				c = y.get(i);
				if (c < bbox[2]) bbox[2] = c;
				if (c > bbox[3]) bbox[3] = c;
			}
		}
		return bbox;
	}

	/** Call this if you modify the internal arrays directly, to prevent "old" bounding boxes */
	protected void invalidateBoundingBox()
	{
		bbox = null;
	}
	
	/** Square of the distance between two bounding boxes (minx, maxx, miny, maxy) */
	private static long distance2BetweenBoundingBoxes(int [] bbox1, int [] bbox2)
	{
		int minx1 = bbox1[0];
		int maxx1 = bbox1[1];
		int miny1 = bbox1[2];
		int maxy1 = bbox1[3];
		int minx2 = bbox2[0];
		int maxx2 = bbox2[1];
		int miny2 = bbox2[2];
		int maxy2 = bbox2[3];
		if (minx1 <= maxx2 && maxx1 >= minx2 && miny1 <= maxy2 && maxy1 >= miny2)
			return 0;
		
		int dx = Math.min(Math.min(Math.abs(minx1 - minx2), Math.abs(maxx1 - maxx2)),
						  Math.min(Math.abs(minx1 - maxx2), Math.abs(maxx1 - minx2)));
		if (dx < 0)
			dx = 0;
		
		int dy = Math.min(Math.min(Math.abs(miny1 - miny2), Math.abs(maxy1 - maxy2)),
						  Math.min(Math.abs(miny1 - maxy2), Math.abs(maxy1 - miny2)));
		if (dy < 0)
			dy = 0;
		
		return (long)dx * (long)dx + (long)dy * (long)dy;
	}
	
	/** Set the tiling latitude and longitude - the tile where the mapobject is stored. 
	 *  This can be different from the object coordinates itself.
	  */
	public void setTilingLatLon(int lat, int lon) {
		tilingLat = lat;
		tilingLon = lon;
	}

	/** The tiling latitude (index of the tile where it's put in. */
	public int getTilingLat() {
		if (tilingLat == Integer.MIN_VALUE)
			return getBoundingBoxNTU()[2];
		else
			return tilingLat;
	}

	/** The tiling longitude (index of the tile where it's put in. */
	public int getTilingLon() {
		if (tilingLon == Integer.MIN_VALUE)
			return getBoundingBoxNTU()[0];
		else
			return tilingLon;
		
	}

	/** Snap a coordinate to the grid */
	protected int snapToGrid(int coordinate)
	{
		// Rounds to the nearest multiple of GENERALIZE_GRID_SIZE, with halves rounded up by
		// Math.round. For example, 14999 becomes 10000, 15000 becomes 20000, and -15000 becomes
		// -10000.
		return (int) (Math.round((double)coordinate/GENERALIZE_GRID_SIZE) * GENERALIZE_GRID_SIZE);
	}
	
	/** Split this polygon into its rings. The first ring is the exterior ring,
	 *  the following ones are the inner rings (holes). */
	public List<CompilableMapObject> getPolygonRings() throws Exception {
		List<CompilableMapObject> rings = new ArrayList<CompilableMapObject>();
		
		// No points, nothing to do.
		if (x.size() == 0) {
			rings.add(this);
			return rings;
		}
		
		// Add the exterior ring to the polygon list.
		CompilableMapObject outer = new CompilableMapObject(featureType, attributes, x.size() + 10, 1000, GeometryType.GEOM_POLYGON);
		rings.add(outer);
		
		int i = 0;
		// The exterior ring is the leading run of points that are exterior and have the
		// bracketCounter of the first point. The first point failing either test starts the inner
		// rings. Consecutive duplicates are skipped.
		while (i < x.size() && exterior.get(i) && bracketCounter.get(i) == bracketCounter.get(0)) {
			if (i == 0 || x.get(i) != x.get(i - 1) || y.get(i) != y.get(i - 1))
				outer.add(x.get(i), y.get(i), z.get(i), exterior.get(i), lineToNextPointIsFromTiling.get(i), bracketCounter.get(i));
			i++;
		}
		int currentBracketCounter = bracketCounter.get(i);
		
		while (i < x.size()) {
			// Extract the inner ring (would be easier if the polygon would not be closed)
			CompilableMapObject inner = new CompilableMapObject(featureType, attributes, x.size(), 10, GeometryType.GEOM_POLYGON);
			// Here i is at least 1, because the exterior loop consumed index 0 or the previous
			// ring ended at j+1. That makes i - 1 a valid index.
			if (x.get(i) != x.get(i - 1) || y.get(i) != y.get(i - 1))
				inner.add(x.get(i), y.get(i), z.get(i), false, lineToNextPointIsFromTiling.get(i), bracketCounter.get(i));
			int j = i + 1;
			// An inner ring ends when its start point repeats, or when a bracket counter exceeds
			// the current nesting level in absolute value.
			while (j < x.size() && (x.get(i) != x.get(j) || y.get(i) != y.get(j)) && Math.abs(bracketCounter.get(j)) <= currentBracketCounter) {
				if (x.get(j) != x.get(j - 1) || y.get(j) != y.get(j - 1))
					inner.add(x.get(j), y.get(j), z.get(j), false, lineToNextPointIsFromTiling.get(j), bracketCounter.get(j));
				j++;
			}
			if (j >= x.size()) {
				System.out.println("Warning: Polygon has unclosed inner ring "+toString());
				i = x.size();
			}
			
			rings.add(inner);
			
			// Skip the closing point of this ring. The next ring's nesting level is read from its
			// first point.
			i = j + 1;
			currentBracketCounter = bracketCounter.get(i);
		}
		
		return rings;
	}
	
	/** Eliminate the holes of this polygon by connecting each inner ring
	 *  to the exterior ring with a tunnel.
	 *  @param log For warnings. */
	/*
	 * The procedure is as follows:
	 *   The current topmost hole gets a tunnel to the exterior polygon.
	 *   
	 *   To do this, test the possible tunnels for intersections
	 *   with the rings of the polygon, and only take those tunnels whose
	 *   points haven't any tunnel attached yet.
	 *   
	 *   Chose the tunnel with shortest length and take this one to cut the hole out.
	 */
	public CompilableMapObject cutHoles(Logger log) throws Exception {
		// No points, nothing to do.
		if (x.size() == 0)
			return this;

		List<CompilableMapObject> innerRings = getPolygonRings();
		CompilableMapObject outer = innerRings.get(0);
		innerRings.remove(0);
		boolean usedCoordsForTunnels[] = new boolean[HOLE_REMOVAL_HASH_MOD];

		while (!innerRings.isEmpty()) {
			CompilableMapObject bestInnerRing = null;
			int bestInnerRingMaxY = Integer.MIN_VALUE;
			for (CompilableMapObject inner : innerRings) {
				// Holes are cut in order of highest top edge first, using maxY from the bounding
				// box.
				int maxY = inner.getBoundingBoxNTU()[3];
				if (maxY > bestInnerRingMaxY) {
					bestInnerRingMaxY = maxY;
					bestInnerRing = inner;
				}
			}
			if (bestInnerRing == null)
				throw new Exception("No bestInnerRing found");

			// First try to find a quick connection which doesn't use a semiring again.
			cutHolesComputeBestConnection(bestInnerRing, outer, usedCoordsForTunnels, innerRings, true);

			// If that doesn't work, do a slower but more complete check.
			if (bestInnerRing.cutHolesBestI == -1)
				cutHolesComputeBestConnection(bestInnerRing, outer, usedCoordsForTunnels, innerRings, false);
			
			// If that doesn't work again, try the complete check on the other inner rings
			if (bestInnerRing.cutHolesBestI == -1) {
				bestInnerRing = null;
				for (CompilableMapObject inner : innerRings) {
					cutHolesComputeBestConnection(inner, outer, usedCoordsForTunnels, innerRings, false);
					if (inner.cutHolesBestI != -1) {
						bestInnerRing = inner;
						break;
					}
				}
				if (bestInnerRing == null) {
					// If that doesn't work again, display a warning and ignore the remaining inner rings
					log.warn("Couldn't find closest points to remove a hole of the polygon. "+toString() 
							+ "\n  " + innerRings.size() + " inner rings left to cut out.\n"
							+ "  Omitting these inner rings, they will not be displayed.\n"
							+ "  This is no data issue, but a compiler limitation.");
					// The holes that could not be connected are dropped from the result. The holes
					// connected so far remain part of outer.
					return outer;
				}
			}

			// now do the connection between innerRing and outer
			int bestI = bestInnerRing.cutHolesBestI;
			int bestO = bestInnerRing.cutHolesBestO;
			// The tunnel edge leaving outer at bestO is flagged like a tiling edge, so it is not
			// treated as a real border.
			outer.lineToNextPointIsFromTiling.set(bestO, true);
			int prevX = outer.x.get(bestO);
			int prevY = outer.y.get(bestO);
			int insertAt = bestO + 1;
			// n runs to size inclusive, so the ring starts and ends at bestI. The last inserted
			// point gets a true tiling flag because it begins the return edge of the tunnel.
			for (int n = 0; n <= bestInnerRing.x.size(); n++) {
				int i = (bestI + n) % bestInnerRing.x.size();
				// Two equal points might have been introduced if MapObject was not clean, skip that
				if (bestInnerRing.x.get(i) != prevX || bestInnerRing.y.get(i) != prevY) {
					prevX = bestInnerRing.x.get(i);
					prevY = bestInnerRing.y.get(i);
					outer.insert(insertAt++, bestInnerRing.x.get(i), bestInnerRing.y.get(i), bestInnerRing.z.get(i),
								 true, n == bestInnerRing.x.size(), bestInnerRing.bracketCounter.get(i));
				}
			}
			// Copy the last point, but only if it differs from the previous one
			if (outer.x.get(bestO) != prevX || outer.y.get(bestO) != prevY)
				outer.insert(insertAt++, outer.x.get(bestO), outer.y.get(bestO), outer.z.get(bestO), true, false, outer.bracketCounter.get(bestO));

			// Both ends of the tunnel are marked used, so later tunnels avoid them. Because the
			// table is hashed, another coordinate that shares a slot is excluded too.
			usedCoordsForTunnels[Math.abs(outer.y.get(bestO) * 13 + outer.x.get(bestO)) % HOLE_REMOVAL_HASH_MOD] = true;
			usedCoordsForTunnels[Math.abs(bestInnerRing.y.get(bestI) * 13 + bestInnerRing.x.get(bestI)) % HOLE_REMOVAL_HASH_MOD] = true;
			
			innerRings.remove(bestInnerRing);
		}
		return outer;
	}
	
	/**
	 * Searches for the shortest (quick) or first valid (complete) tunnel from a corner of inner to
	 * a corner of outer that crosses no other ring. The result goes into inner's cutHoles fields,
	 * with -1 when none is found. This relies on getArray returning the backing arrays indexed
	 * like the IntArrays.
	 */
	private static void cutHolesComputeBestConnection(CompilableMapObject inner,
												CompilableMapObject outer,
												boolean usedCoordsForTunnels[],
												List<CompilableMapObject> innerRings,
												boolean quickCheck)
	{
		int [] xxo = outer.x.getArray();
		int [] yyo = outer.y.getArray();
		int [] xxi = inner.x.getArray();
		int [] yyi = inner.y.getArray();
		int sizeI = inner.x.size();
		
		for (int i=0; i < sizeI; i++) {
			int xi = xxi[i];
			int yi = yyi[i];
			// Search only for corners that are not already connected
			if (usedCoordsForTunnels[Math.abs(yi * 13 + xi) % HOLE_REMOVAL_HASH_MOD])
				continue;
			for (int o=0; o < outer.x.size(); o++) {
				int xo = xxo[o];
				int yo = yyo[o];
				// The squared distance is computed in long so coordinate differences up to
				// 36000000 can be squared without overflow.
				long d2 = (long)(xo - xi) * (long)(xo - xi) + (long)(yo - yi) * (long)(yo - yi);
				// If the distance is already too far away, don't even test
				if (d2 >= inner.cutHolesMinDist2)
					continue;
				// If the corner is already connected, don't use it
				if (usedCoordsForTunnels[Math.abs(yo * 13 + xo) % HOLE_REMOVAL_HASH_MOD])
					continue;
				// We have a new closer connection.
				// Test if the new connection lies inside another inner poly than the starting one
				// If that's the case, reject it because that would disconnect the polygon possibly.

				// If there is a tunnel, these points describe the lines
				// in the tunnel for bounding box testing.
				int bboxLine[] =
					{ 	Math.min(xo, xi),
						Math.max(xo, xi),
						Math.min(yo, yi),
						Math.max(yo, yi) };

				// Check whether the tunnel may have intersections
				// with other inner rings from the polygon
				boolean mightOverlapOthers = false;
				for (CompilableMapObject inner2 : innerRings) {
					if (inner2 == inner)
						continue;
					if (mightOverlapOthers)
						break;
					// Don't even test if the two bounding boxes are too far away from each other to allow intersections
					if (distance2BetweenBoundingBoxes(bboxLine, inner2.getBoundingBoxNTU()) > 0)
						continue;
					// In the quick pass, any box contact with another hole counts as an overlap,
					// without testing segments.
					if (quickCheck) {
						mightOverlapOthers = true;
						break;
					}
					int [] xxi2 = inner2.x.getArray();
					int [] yyi2 = inner2.y.getArray();
					for (int j=0; j < xxi2.length-1 && !mightOverlapOthers; j++) {
						if (linesIntersect(xi, xo, yi, yo, xxi2[j], xxi2[j+1], yyi2[j], yyi2[j+1]))
							mightOverlapOthers = true;
					}
				}

				// Check for intersections with the innerRing we're currently trying to cut out,
				// and (in the complete check) with the outer ring.
				if (mightOverlapOthers)
					continue;
				for (int j=0; j < sizeI-1 && !mightOverlapOthers; j++) {
					// Don't test for lines connected to the searched corner,
					// this will always happen, excluded in previous condition.
					if (j==i-1 || j == i
							|| (i==0 && j==sizeI-2)) // last line is connected implicitly to first one.
						continue;
					if (linesIntersect(xi, xo, yi, yo, xxi[j], xxi[j+1], yyi[j], yyi[j+1]))
						mightOverlapOthers = true;
				}
				if (mightOverlapOthers)
					continue;
				
				if (!quickCheck) {
					// Check also if the connection goes "into" a polygon, sticking in a sharp corner 
				
					for (int j=0; j < xxo.length-1 && !mightOverlapOthers; j++) {
						// Don't test for lines connected to the searched corner,
						// this will always happen, excluded in previous condition.
						if (j==o-1 || j == o
								|| (o==0 && j==xxo.length-2)) // last line is connected implicitly to first one.
							continue;
						if (linesIntersect(xi, xo, yi, yo, xxo[j], xxo[j+1], yyo[j], yyo[j+1]))
							mightOverlapOthers = true;
					}
				}
				if (mightOverlapOthers)
					continue;

				// If we get here, we have now a quick way between inner and outer
				// that doesn't obviously overlap with other elements in the polygon
				inner.cutHolesMinDist2 = d2;
				inner.cutHolesBestO = o;
				inner.cutHolesBestI = i;
				// The complete pass accepts the first valid connection. The quick pass keeps
				// scanning for a shorter one, and later candidates must beat cutHolesMinDist2.
				if (!quickCheck) // When doing a quick check, we always test all possible connections again to find the closest one.
					break; 
			}
			if (!quickCheck && inner.cutHolesBestO != -1)
				break;
		}
		// The quick pass never tested the outer ring, so the chosen tunnel is checked against it
		// here. It is discarded if it crosses outer, which leaves the complete pass to run.
		if (quickCheck && inner.cutHolesBestI != -1) {
			// Now do the slower and more complete check for the minimal tunnel
			boolean mightOverlapOthers = false;
			int xi = xxi[inner.cutHolesBestI];
			int yi = yyi[inner.cutHolesBestI];
			int xo = xxo[inner.cutHolesBestO];
			int yo = yyo[inner.cutHolesBestO];
			for (int j=0; j < xxo.length-1 && !mightOverlapOthers; j++) {
				// Don't test for lines connected to the searched corner,
				// this will always happen, excluded in previous condition.
				if (j==inner.cutHolesBestO - 1 || j == inner.cutHolesBestO
						|| (inner.cutHolesBestO==0 && j==xxo.length-2)) // last line is connected implicitly to first one.
					continue;
				if (linesIntersect(xi, xo, yi, yo, xxo[j], xxo[j+1], yyo[j], yyo[j+1]))
					mightOverlapOthers = true;
			}
			if (mightOverlapOthers) {
				inner.cutHolesMinDist2 = Long.MAX_VALUE;
				inner.cutHolesBestI = -1;
				inner.cutHolesBestO = -1;
				return;
			}
		}
	}
	
	/** Do two (finite) lines intersect? */
	private static boolean linesIntersect(int x1, int x2, int y1, int y2, int x3, int x4, int y3, int y4)
	{
		// First, a quick bounding box check.
		if (!(Math.max(x1,x2) >= Math.min(x3,x4) &&
				Math.min(x1,x2) <= Math.max(x3,x4) &&
				Math.max(y1,y2) >= Math.min(y3,y4) &&
				Math.min(y1,y2) <= Math.max(y3,y4)))
			return false;

		// Parametric intersection test of the two finite lines.
		double nomA = (double)(x4-x3)*(y1-y3)-(double)(y4-y3)*(x1-x3);
		double nomB = (double)(x2-x1)*(y1-y3)-(double)(y2-y1)*(x1-x3);
		double denom = (double)(y4-y3)*(x2-x1)-(double)(x4-x3)*(y2-y1);
		// Collinear segments whose boxes already overlap count as intersecting.
		if (denom == 0 && nomA == 0 && nomB == 0)
			return true; // cornercase that lines are identical
		if (denom == 0)
			return false; // parallel lines
		double ua = nomA/denom;
		double ub = nomB/denom;
		// ua and ub are the positions along each segment. Values in [0, 1] mean the crossing lies
		// within both segments, endpoints included.
		return (ua >= 0) && (ua <=1) && (ub >=0) && (ub <= 1);
	}
	
	/** Make sure that the object is closed. */
	public void close() throws Exception
	{
		// Fewer than two points cannot form a closing edge, so nothing is added.
		if (x.size() < 2)
			return;
		if (x.get(0) != x.get(x.size()-1) || y.get(0) != y.get(x.size()-1))
			add(x.get(0),y.get(0),z.get(0),exterior.get(0),lineToNextPointIsFromTiling.get(0),bracketCounter.get(0));
	}
	
	/** Flip the X-axis with the Y-axis (e.g. to split left/right instead of upper/lower) */
	protected void flipXY()
	{
		// Only x and y swap; z and the flags stay attached to their indices. Calling this twice
		// restores the original.
		IntArray t = x;
		x = y;
		y = t;
		bbox=null;
	}
	
	/** Snap a polygon down to the grid of the compiler, so that it is disconnected 
	 *  from all other objects. Discard the polygon if it becomes too small. 
	 *  The result is returned as a new object.
	*/
	private CompilableMapObject generalizePoly() throws Exception
	{
		// Assumes a closed polygon with at least one point; x.get(0) is read without a size check.
		CompilableMapObject genPoly = new CompilableMapObject(featureType, attributes, x.size(), 500, GeometryType.GEOM_POLYGON);
		// Snap the polygon to the grid and remove all points
		// that are equal to the previous "grid point" or cause a spike.
		int prevX = snapToGrid(x.get(0));
		int prevY = snapToGrid(y.get(0));
		int prevX2 = prevX;
		int prevY2 = prevY;
		int prevX3 = prevX;
		int prevY3 = prevY;
		genPoly.add(prevX, prevY, 0, exterior.get(0), lineToNextPointIsFromTiling.get(0), bracketCounter.get(0));
		// Exclude first and last point as they should have been equal to each other
		// (also snapped to the same grid point)
		for (int i=1; i < x.size()-1; i++) {
			int sx = snapToGrid(x.get(i));
			int sy = snapToGrid(y.get(i));
			// Only add points that differ from the coordinate we just got
			if (sx != prevX || sy != prevY) {
				// and if they are not smaller than two grid cells AND going back to the same coordinate
				int sizeX = Math.max(sx, Math.max(prevX, prevX2)) - Math.min(sx, Math.min(prevX, prevX2));
				int sizeY = Math.max(sy, Math.max(prevY, prevY2)) - Math.min(sy, Math.min(prevY, prevY2));
				// Drops a point that returns to the point two back when the three span less than
				// two grid cells in both axes. For example, the sequence 0, 10000, 0 on one axis
				// is such a spike.
				if (sx == prevX2 && sy == prevY2 && sizeX < 2 * GENERALIZE_GRID_SIZE && sizeY < 2 * GENERALIZE_GRID_SIZE)
					continue;
				// And points that would cause a double spike
				sizeX = Math.max(sx, Math.max(prevX, Math.max(prevX2, prevX3))) - Math.min(sx, Math.min(prevX, Math.min(prevX2, prevX3)));
				sizeY = Math.max(sy, Math.max(prevY, Math.max(prevY2, prevY3))) - Math.min(sy, Math.min(prevY, Math.min(prevY2, prevY3)));
				// Same test one step further back, for a spike that goes out and back over two
				// points.
				if (sx == prevX3 && sy == prevY3 && sizeX < 2 * GENERALIZE_GRID_SIZE && sizeY < 2 * GENERALIZE_GRID_SIZE)
					continue;

				prevX3 = prevX2;
				prevY3 = prevY2;
				prevX2 = prevX;
				prevY2 = prevY;
				prevX = sx;
				prevY = sy;
				genPoly.add(sx, sy, 0, exterior.get(i), lineToNextPointIsFromTiling.get(i), bracketCounter.get(i));
			}			
		}
		// The last point is always equals to the first one, already snapped down
		int e = x.size()-1;
		// The last point is added without the spike test, so the result stays closed.
		genPoly.add(snapToGrid(x.get(e)), snapToGrid(y.get(e)), 0, exterior.get(e), lineToNextPointIsFromTiling.get(e), bracketCounter.get(e));
		
		// Polygon is too small now, discard
		if (genPoly.x.size() == 2)
			genPoly = new CompilableMapObject(featureType, attributes, 0, 500, GeometryType.GEOM_POLYGON);
		else {
			// If the polygon fits into a single grid cell, discard it
			int [] bbox = genPoly.getBoundingBoxNTU();
			// A result with extent under one grid cell on both axes is replaced by an empty
			// polygon.
			if (Math.abs(bbox[0] - bbox[1]) < GENERALIZE_GRID_SIZE && Math.abs(bbox[2] - bbox[3]) < GENERALIZE_GRID_SIZE)
				genPoly = new CompilableMapObject(featureType, attributes, 0, 500, GeometryType.GEOM_POLYGON);
		}
		return genPoly;
	}

	/** Verify that polygon is closed. Throw exception otherwise. */
	public void checkPolyClosed() throws Exception {
		// This reads index 0 before checking the size, so an empty object fails with an index
		// error rather than this message. A single point counts as not closed.
		if (x.get(0) != x.get(x.size()-1) || y.get(0) != y.get(x.size()-1) || x.size() == 1)
			throw new Exception("Polygon not closed");
	}

	/** Split an polygon into 2 halves (as called by AreaTiling class)
	 *  The original polygon (this) should be big enough to guarantee that there are
	 *  at least 2 crossings.
	 */
	public void splitMiddlePoly(CompilableMapObject[] newPolygons) throws Exception
	{
		int [] bbox = getBoundingBoxNTU();
		checkPolyClosed();
		int sizeX = bbox[1] - bbox[0];
		int sizeY = bbox[3] - bbox[2];
		
		// The split runs across the longer side of the bounding box, at its rounded midpoint.
		if (sizeX >= sizeY)
			splitLeftRightPoly((int) Math.round((bbox[0] + bbox[1]) / 2.0), newPolygons);
		else
			splitUpperLowerPoly((int) Math.round((bbox[2] + bbox[3]) / 2.0), newPolygons);
	}
	
	/** Split a polygon into an upper and a lower half. */	
	public void splitUpperLowerPoly(int splitY, CompilableMapObject[] newPolygons) throws Exception
	{
		// The upper/lower split reuses the left/right code on swapped axes. This object and both
		// results are swapped back afterwards, so callers see normal x and y.
		flipXY();
		splitLeftRightPoly(splitY, newPolygons);
		flipXY();
		newPolygons[0].flipXY();
		newPolygons[1].flipXY();
	}
	
	/** Split a polygon into a left and a right half at a given split vertical line. */
	public void splitLeftRightPoly(int splitX, CompilableMapObject[] newPolygons) throws Exception
	{
		checkPolyClosed();
		// This must run before the crossing search. Three points in a row on the split line would
		// hide a crossing from the two- and three-point patterns below.
		removeThreePointSequenceOnSplitLinePoly(splitX); // Remove sequences like (5, 2) (6,2), (7,2)
		
		int upperCrossingY1 = Integer.MIN_VALUE;
		int upperCrossingY2 = Integer.MIN_VALUE;
		int i1=-1, i2=-1;
		for (int i=0; i < x.size() - 1; i++) {
			// Previous points wrap to size-2 and size-3, because index size-1 repeats point 0 in a
			// closed polygon.
			int x00 = i==0 ? x.get(x.size()-3) : i==1 ? x.get(x.size()-2) : x.get(i-2);
			int  x0 = i==0 ? x.get(x.size()-2) : x.get(i-1);
			int  x1 = x.get(i);
			int  y1 = y.get(i);
			int  x2 = x.get(i+1);
			int  y2 = y.get(i+1);
			// This detects a left-to-right crossing: strictly across, or arriving on the line and
			// leaving right after one or two points on it. The crossing with the highest y is
			// kept.
			if ((x1 < splitX && x2 > splitX) 
					|| (x0 < splitX && x1 == splitX && x2 > splitX)
					|| (x00 < splitX && x0 == splitX && x1 == splitX && x2 > splitX)) 
			{
				// Linear interpolation along the segment. For example, (0,0) to (10,20) with
				// splitX=5 gives y=10. The segment index is from the loop, so x1 and x2 differ
				// whenever x1 is not splitX.
				int splitY = (int) Math.round(y1 + (double)(splitX - x1) * (y2 - y1) / (x2 - x1));
				if (splitY > upperCrossingY1) {
					upperCrossingY1 = splitY;
					i1=i;
				}
			}
			// Same as above for right-to-left crossings. The highest one becomes the other corner
			// of the cut.
			if ((x1 > splitX && x2 < splitX) 
					|| (x0 > splitX && x1 == splitX && x2 < splitX)
					|| (x00 > splitX && x0 == splitX && x1 == splitX && x2 < splitX))
			{
				int splitY = (int) Math.round(y1 + (double)(splitX - x1) * (y2 - y1) / (x2 - x1));
				if (splitY > upperCrossingY2) {
					upperCrossingY2 = splitY;
					i2=i;
				}
			}
		}
		// Both directions must be found. A closed ring that spans splitX always crosses it both
		// ways, so the failure only occurs when the ring stays on one side.
		if (i1 < 0 || i2 < 0) {
			throw new Exception("AreaTiling: Couldn't find 2 lines that cross the tile border"+toString());
		}

		// Create new polygons.
		
		// Create Polygon right-outer
		newPolygons[0] = new CompilableMapObject(featureType, attributes, x.size()/2, 500, GeometryType.GEOM_POLYGON);
		newPolygons[0].featureType = featureType;
		newPolygons[0].attributes = attributes;
		newPolygons[0].add(splitX, upperCrossingY1, 0, true, lineToNextPointIsFromTiling.get(i1), bracketCounter.get(i1));
		// Walk forward from i1 to i2, wrapping through the end of the array when i2 comes before
		// i1. For example, with size 10, i1=7 and i2=2, the walk goes from 8 to 12, which is
		// indices 8, 9, 0, 1, 2.
		int endI = i1 + 1 <= i2 ? i2 : i2 + x.size();
		for (int ii=i1+1; ii <= endI; ii++) {
			int i = ii % x.size();
			// Index size-1 duplicates index 0, so it is skipped unless the walk ends there.
			if (i == x.size()-1 && i2 < x.size()-1) // Last point is already existing as first point
				continue;
			newPolygons[0].add(x.get(i), y.get(i), z.get(i), true, lineToNextPointIsFromTiling.get(i), bracketCounter.get(i));
		}
		// The cut edge along the split line is flagged as coming from tiling. The polygon is then
		// closed by repeating its first point.
		newPolygons[0].add(splitX, upperCrossingY2, 0, true, true, 0);
		newPolygons[0].add(splitX, upperCrossingY1, 0, true, lineToNextPointIsFromTiling.get(i1), bracketCounter.get(i1));
		newPolygons[0].checkPolyClosed();
		
		// Create Polygon left-outer
		newPolygons[1] = new CompilableMapObject(featureType, attributes, x.size()/2, 500, GeometryType.GEOM_POLYGON);
		newPolygons[1].featureType = featureType;
		newPolygons[1].attributes = attributes;
		newPolygons[1].add(splitX, upperCrossingY2, 0, true, lineToNextPointIsFromTiling.get(i2), bracketCounter.get(i2));
		endI = i2 + 1 <= i1 ? i1 : i1 + x.size();
		for (int ii=i2+1; ii <= endI; ii++) {
			int i = ii % x.size();
			if (i == x.size()-1 && i1 < x.size()-1) // Last point is already existing as first point
				continue;
			newPolygons[1].add(x.get(i), y.get(i), z.get(i), true, lineToNextPointIsFromTiling.get(i), bracketCounter.get(i));
		}
		newPolygons[1].add(splitX, upperCrossingY1, 0, true, true, 0);
		newPolygons[1].add(splitX, upperCrossingY2, 0, true, lineToNextPointIsFromTiling.get(i2), bracketCounter.get(i2));
		newPolygons[1].checkPolyClosed();
	}

	private void removeThreePointSequenceOnSplitLinePoly(int splitX)
	{
		// Remove sequences like (5, 2) (6,2), (7,2), such sequences make it hard to find the
		// crossings between the line and the virtual splitline.
		for (int i = 0; i < x.size() - 2; i++) {
			// The middle of three consecutive points on splitX is removed, and i steps back so the
			// new triple is checked again.
			if (x.get(i) == splitX && x.get(i+1) == splitX && x.get(i+2) == splitX) {
				removeFromPoly(i+1);
				i--;
			}
		}
		// Do the same across the closing point of the polygon
		while (x.get(0) == splitX && x.get(1) == splitX 
				&& x.get(x.size()-2) == splitX && x.get(x.size()-1) == splitX)
		{
			removeFromPoly(0);
			x.set(x.size()-1, x.get(0));
			y.set(y.size()-1, y.get(0));
			z.set(z.size()-1, z.get(0));
			exterior.set(exterior.size()-1, exterior.get(0));
			bracketCounter.set(bracketCounter.size()-1, bracketCounter.get(0));
			lineToNextPointIsFromTiling.set(lineToNextPointIsFromTiling.size()-1, lineToNextPointIsFromTiling.get(0));
		}
		invalidateBoundingBox();
	}

	private void removeFromPoly(int r)
	{
		IntArray xn = new IntArray(x.size()-1, 100);
		IntArray yn = new IntArray(x.size()-1, 100);
		IntArray zn = new IntArray(x.size()-1, 100);
		BooleanArray exteriorn = new BooleanArray(x.size()-1, 100);
		BooleanArray lineToNextPointIsFromTilingn = new BooleanArray(x.size()-1, 100);
		IntArray bracketCountern = new IntArray(x.size()-1, 100);
		for (int i=0; i < r; i++) {
			xn.add(x.get(i));
			yn.add(y.get(i));
			zn.add(z.get(i));
			exteriorn.add(exterior.get(i));
			bracketCountern.add(bracketCounter.get(i));
			lineToNextPointIsFromTilingn.add(lineToNextPointIsFromTiling.get(i));
		}
		for (int i=r+1; i < x.size(); i++) {
			xn.add(x.get(i));
			yn.add(y.get(i));
			zn.add(z.get(i));
			exteriorn.add(exterior.get(i));
			bracketCountern.add(bracketCounter.get(i));
			lineToNextPointIsFromTilingn.add(lineToNextPointIsFromTiling.get(i));
		}
		// The removed point's outgoing edge is merged into the edge from its predecessor, so a
		// true tiling flag moves to that predecessor. For index 0, the predecessor is the last
		// point.
		if (lineToNextPointIsFromTiling.get(r)) {
			if (r == 0)
				lineToNextPointIsFromTilingn.set(xn.size()-1, true);
			else
				lineToNextPointIsFromTilingn.set(r-1, true);
		}
		
		x = xn;
		y = yn;
		z = zn;
		exterior = exteriorn;
		bracketCounter = bracketCountern;
		lineToNextPointIsFromTiling = lineToNextPointIsFromTilingn;
		invalidateBoundingBox();
	}
	
	/** Split a line into 2 halves (as called by LineTiling class)
	 *  The original line (this) must not be 0 length.
	 */
	public void splitMiddleLine(CompilableMapObject[] splittedLines) throws Exception
	{
		int [] bbox = getBoundingBoxNTU();
		int sizeX = bbox[1] - bbox[0];
		int sizeY = bbox[3] - bbox[2];
		
		if (sizeX >= sizeY)
			splitLeftRightLine((int) Math.round((bbox[0] + bbox[1]) / 2.0), splittedLines);
		else
			splitUpperLowerLine((int) Math.round((bbox[2] + bbox[3]) / 2.0), splittedLines);
	}
	
	/** Split a line into an upper and a lower half. */	
	public void splitUpperLowerLine(int splitY, CompilableMapObject[] splittedLines) throws Exception
	{
		flipXY();
		splitLeftRightLine(splitY, splittedLines);
		flipXY();
		splittedLines[0].flipXY();
		splittedLines[1].flipXY();
	}
	
	/** Split a line into a left and a right half at a given split vertical line. */
	public void splitLeftRightLine(int splitX, CompilableMapObject[] splittedLines) throws Exception
	{
		removeThreePointSequenceOnSplitLineLine(splitX); // Remove sequences like (5, 2) (6,2), (7,2)
				
		int i1=-1;
		int splitY = Integer.MIN_VALUE;
		for (int i=0; i < x.size() - 1; i++) {
			int  x1 = x.get(i);
			int  y1 = y.get(i);
			// At the start of the line, the missing predecessors fall back to the current x. They
			// then cannot satisfy a strict side test.
			int x00 = i <= 1 ? x1 : x.get(i-2);
			int  x0 = i == 0 ? x1 : x.get(i-1);
			int  x2 = x.get(i+1);
			int  y2 = y.get(i+1);
			// The first crossing in either direction is used. Lines have no closing edge, so one
			// crossing is enough.
			if ((x1 < splitX && x2 > splitX) 
					|| (x2 < splitX && x1 > splitX)
					|| (x0 < splitX && x1 == splitX && x2 > splitX)
					|| (x2 < splitX && x1 == splitX && x0 > splitX)
					|| (x00 < splitX && x0 == splitX && x1 == splitX && x2 > splitX) 
					|| (x2 < splitX && x1 == splitX && x0 == splitX && x00 > splitX))
			{
				splitY = (int) Math.round(y1 + (double)(splitX - x1) * (y2 - y1) / (x2 - x1));
				i1 = i;
				break;
			}
		}
		if (i1 < 0)
			throw new Exception("LineTiling: Couldn't find a line that cross the tile border"+toString());
		
		// Create new lines.
		CompilableMapObject l1 = new CompilableMapObject(featureType, attributes, x.size(), 1000, GeometryType.GEOM_LINE);
		// The pieces get fresh flags (exterior true, no tiling, bracket 0), not the source point
		// flags. l1 runs from the split point to the end, and l2 from the start to the split
		// point.
		l1.add(splitX, splitY, 0, true, false, 0);
		for (int i=i1+1; i < x.size(); i++) 
			l1.add(x.get(i), y.get(i), z.get(i), true, false, 0);
		CompilableMapObject l2 = new CompilableMapObject(featureType, attributes, x.size(), 1000, GeometryType.GEOM_LINE);
		for (int i=0; i <= i1; i++)
			l2.add(x.get(i), y.get(i), z.get(i), true, false, 0);
		l2.add(splitX, splitY, 0, true, false, 0);
		
		splittedLines[0] = l1;
		splittedLines[1] = l2;
	}
	
	private void removeThreePointSequenceOnSplitLineLine(int splitX)
	{
		// Remove sequences like (5, 2) (6,2), (7,2), such sequences make it hard to find the
		// crossings between the line and the virtual splitline.
		for (int i = 0; i < x.size() - 2; i++) {
			if (x.get(i) == splitX && x.get(i+1) == splitX && x.get(i+2) == splitX) {
				removeFromLine(i+1);
				i--;
			}
		}
		invalidateBoundingBox();
	}

	private void removeFromLine(int r)
	{
		// Only x, y and z are rebuilt; the flag arrays keep their previous length, as the split
		// gives the pieces fresh flags.
		IntArray xn = new IntArray(x.size()-1, 100);
		IntArray yn = new IntArray(x.size()-1, 100);
		IntArray zn = new IntArray(x.size()-1, 100);
		for (int i=0; i < r; i++) {
			xn.add(x.get(i));
			yn.add(y.get(i));
			zn.add(z.get(i));
		}
		for (int i=r; i < x.size()-1; i++) {
			xn.add(x.get(i+1));
			yn.add(y.get(i+1));
			zn.add(z.get(i+1));
		}
		x = xn;
		y = yn;
		z = zn;
		invalidateBoundingBox();
	}
	
	
	/** Snap a line down to the grid of the compiler, so that it is disconnected 
	 * from all other objects. Keep closest to self intersections (spikes on the line). 
	 * The result is returned as a new object.
	 */
	private CompilableMapObject generalizeLine() throws Exception
	{
		CompilableMapObject genLine = new CompilableMapObject(featureType, attributes, x.size(), 1000, GeometryType.GEOM_LINE);
		// Snap the line to the grid and remove all points
		// that are equal to one of the three previous "grid points".
		int prevX = snapToGrid(x.get(0));
		int prevY = snapToGrid(y.get(0));
		int prevX2 = prevX;
		int prevY2 = prevY;
		int prevX3 = prevX;
		int prevY3 = prevY;
		genLine.add(prevX, prevY, 0, true, false, 1);
		for (int i=1; i < x.size()-1; i++) {
			int sx = snapToGrid(x.get(i));
			int sy = snapToGrid(y.get(i));
			// A point is dropped if it equals any of the last three kept grid points. This
			// suppresses short back-and-forth spikes after snapping.
			if ((sx != prevX || sy != prevY)
					&& (sx != prevX2 || sy != prevY2)
					&& (sx != prevX3 || sy != prevY3))
			{
				prevX3 = prevX2;
				prevY3 = prevY2;
				prevX2 = prevX;
				prevY2 = prevY;
				prevX = sx;
				prevY = sy;
				genLine.add(sx, sy, 0, true, false, 1);
			}			
		}
		// Always keep the last point
		int e = x.size() - 1;
		genLine.add(snapToGrid(x.get(e)), snapToGrid(y.get(e)), 0, true, false, 1);

		// If the line fits into a single grid cell, discard it
		int [] bbox = genLine.getBoundingBoxNTU();
		// Lines with extent under one grid cell on both axes are replaced by an empty line.
		if (Math.abs(bbox[0] - bbox[1]) < GENERALIZE_GRID_SIZE && Math.abs(bbox[2] - bbox[3]) < GENERALIZE_GRID_SIZE)
			genLine = new CompilableMapObject(featureType, attributes, 0, 1000, GeometryType.GEOM_LINE);

		return genLine;
	}

	/** Generalize this mapobject (snap it down to grid). 
	 *  The results are stored in a new mapobject (previous content of 'this' is unmodified)..
	 *  @return The new generalized object, which is empty if the object became too small.
	 *  @throws Exception If the object is neither a polygon nor a line. <br>
	 *  CAUTION: This method does not do hole removal, use cutHoles for that. */
	public CompilableMapObject generalize() throws Exception
	{
		int mapObjectType = featureType.layer.getMapObjectType();
		// Layer object type 3 is handled as a polygon and 2 as a line. Any other value throws.
		if (mapObjectType == LayerTileLoaderMapDisplay.MAP_OBJECT_TYPE_AREA)
			return generalizePoly();
		else if (mapObjectType == LayerTileLoaderMapDisplay.MAP_OBJECT_TYPE_LINE)
			return generalizeLine();
		else
			throw new Exception("Cannot generalize object type "+mapObjectType+toString());
	}

	@Override
	public String toString()
	{
		String info = "";
		for (String att : attributes)
			info = info + att + ", ";
		String ftn = featureType == null ? "null" : Integer.toString(featureType.featureTypeNum);
		String fdesc = featureType == null ? "null" : featureType.descr; 
		String desc = featureType == null ? "null" : featureType.layer == null ? "null" : featureType.layer.descr;
		String tab = featureType == null ? "null" : featureType.layer == null ? "null" : featureType.layer.tableName;
		info = info + fdesc + ", featureTypeNum=" + ftn + "("+fdesc+"), layer="+desc+", table="+tab;
		return info;
	}

	/** Write the coordinates as relative coordinates to a writer */
	public void writeToFile(Writer w) throws IOException
	{
		int prevX = 0;
		int prevY = 0;
		int prevZ = 0;
		int prevB = 0;
		
		// Record layout: the unique id (empty when featureType is null) and the point count. Then
		// five tab-separated fields per point, and finally the attributes.
		w.write((featureType == null ? "" : featureType.uniqueId()) + "\t"+x.size() + "\t");
		for (int i=0; i < x.size(); i++) {
			// Flags are packed as exterior=2 plus tiling=1, so the value is always 0 to 3.
			// readFromFile decodes it with the same bits.
			int bools = (exterior.get(i) ? 2 : 0) + (lineToNextPointIsFromTiling.get(i) ? 1 : 0);
			// Coordinates, height and bracket counter are written as deltas from the previous
			// point, with the first point taken relative to 0.
			w.write(bools+"\t"+(x.get(i)-prevX)+"\t"+(y.get(i)-prevY)+"\t"+(z.get(i)-prevZ)+"\t"+(bracketCounter.get(i)-prevB)+"\t");
			prevX = x.get(i);
			prevY = y.get(i);
			prevZ = z.get(i);
			prevB = bracketCounter.get(i);
		}
		for (int i=0; i < attributes.length; i++)
			w.write((attributes[i] == null ? "\b" : attributes[i]) + (i < attributes.length-1 ? "\t": "\n"));
	}

	/** Read mapobject from file, federd by featuretypes
	 *  You probably never want this method, AreaTiling and LineTiling have own
	 *  self optimized methods for reading data. */
	public static CompilableMapObject readFromFile(FeatureTypes featureTypes, BufferedReader r) throws NumberFormatException, Exception
	{
	    String line = r.readLine();
	    if (line == null)
	    	return null;
	    // A limit of -1 keeps trailing empty fields, so empty trailing attributes still count
	    // toward nAttrs.
	    String [] c = line.split("\t", -1);
		FeatureType featureType = c[0].isEmpty() ? null : featureTypes.getFeatureTypeByUniqueId(Integer.parseInt(c[0]));
		int nCoords = Integer.parseInt(c[1]); 
		// Whatever follows the count and the five-field point blocks are attributes. For example,
		// 19 fields with 3 points give 19 - 2 - 15 = 2 attributes.
		int nAttrs  = c.length - 2 - nCoords * 5;
		String [] attributes = new String[nAttrs];
		for (int n = 0; n < nAttrs; n++) {
			String attribute = c[2 + nCoords * 5 + n];
			// A backspace marks a null attribute, as written by writeToFile.
			if (!attribute.equals("\b"))
				attributes[n] = attribute;
		}
		CompilableMapObject o = new CompilableMapObject(featureType, attributes, nCoords, 100, GeometryType.GEOM_UNKNOWN);
			
		int prevX = 0;
		int prevY = 0;
		int prevZ = 0;
		int prevB = 0;
		
		for (int n=0; n < nCoords; n++) {
			int bools = Integer.parseInt(c[5*n+2]);
			// Running sums undo the delta encoding. Points pass through add, so out-of-range
			// coordinates throw here.
			int x = Integer.parseInt(c[5*n+3]) + prevX;
			int y = Integer.parseInt(c[5*n+4]) + prevY;
			int z = Integer.parseInt(c[5*n+5]) + prevZ;
			int b = Integer.parseInt(c[5*n+6]) + prevB;
			o.add(x, y, z, (bools & 2) != 0, (bools & 1) != 0, b);
			prevX = x;
			prevY = y;
			prevZ = z;
			prevB = b;
			
		}
		return o;
	}
	
	/** Resolves a GeometryType from a CompilableMapObject. This is very expensive 
	 * 	and should be only called once per CompilableMapObject.
	 *  @return GEOM_POINT: If the object only holds one coordinate
	 *         GEOM_POLYGON: If the first point appears again later (with at least 4 points);
	 *         GEOM_LINE: All others
	 */
	public GeometryType getGeometryType() {
		if (m_eGeometryType == GeometryType.GEOM_UNKNOWN)
		{
			if (x.size() == 1) 
				m_eGeometryType = GeometryType.GEOM_POINT;
			else {
				boolean closed = false;
				int i = x.size() - 1;
				// At least 4 points are needed for a polygon. The scan looks for any later point
				// equal to the first in x, y and z, not only the last point.
				while (x.size() >= 4 && !closed && i > 0) {
					closed |= x.get(0) == x.get(i) &&  y.get(0) == y.get(i) &&  z.get(0) == z.get(i);
					i--;
				}
				// The result is cached, and clean resets it to GEOM_UNKNOWN. Points added later do
				// not trigger a new classification.
				m_eGeometryType = closed ? GeometryType.GEOM_POLYGON : GeometryType.GEOM_LINE;
			}
		}
		return m_eGeometryType;
	}
	
	/**
	 * The type of the geometry this class represents.  
	 *
	 */
	public enum GeometryType
	{
		GEOM_UNKNOWN,
		GEOM_LINE,
		GEOM_POLYGON,
		GEOM_POINT
	}
}
