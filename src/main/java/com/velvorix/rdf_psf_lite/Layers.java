/*
 * Loads the layer list from a comma-separated config text, builds each loader by reflection from
 * the class name given in the config, and applies per-table tile sizes stored in the database. It
 * then checks that layer tilings nest, and attaches the loaders to compiler instances read from a
 * second config text. Map display layers are sorted by display order lazily, and the flag
 * layersSorted marks when that order is current. Loaders can only refer to layers defined earlier
 * in the file, so line order matters both for generalization sources and for the base layers of
 * link attributes.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class Layers {
	/**
	 * All loaders in config order, until sortLayerTileLoaderMapDisplaysByDisplayOrder reorders the
	 * display layers within this same array.
	 */
	private LayerTileLoader[] layers;
	private LayerTileLoaderMapDisplay[] displayLayersSorted;
	/**
	 * Built on first request and never rebuilt afterwards.
	 */
	private LayerTileLoaderMapDisplay[] navigableLinkLayerTileLoaderMapDisplaysSortedByFc;
	/**
	 * Cleared whenever a loader is created, and set only once the display layers have been sorted
	 * and displayLayersSorted rebuilt.
	 */
	private boolean layersSorted;
	private Map map;
	private List<LayersCompiler> layersCompilers;
	private Logger logger;

	/** cache of layer tile sizes from database */
	private HashMap<String, int[]> layerTileSizesFromDb;

	/**
	 * Layers must be read before compilers, because compiler entries look up layers by table name.
	 */
	public Layers(Map map, InputStream defaultLayersFile, InputStream defaultLayerCompilersFile, Logger logger) throws Exception {
		this.map = map;
		this.logger = logger;
		// read layer config from file
		readLayers(defaultLayersFile);
		// read layer compiler config from file
		readLayerCompilers(defaultLayerCompilersFile);
	}

	private void readLayers(InputStream defaultLayersFile) throws Exception {
		layersSorted = false;

		List<LayerTileLoader> loadedLayers = new ArrayList<>();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(defaultLayersFile))) {

			while (true) {
				String l = in.readLine();

				if (l == null)
					break;

				// Blank lines and lines starting with # are skipped, but an indented # line is not
				// treated as a comment.
				if (l.trim().length() == 0 || l.startsWith("#"))
					continue;

				String[] parts = l.split(",");

				for (int i = 0; i < parts.length; i++)
					parts[i] = parts[i].trim();

				// Eight fields make a map display layer; any other count is parsed as a five-field
				// link attribute layer: table, base layer, dense flag Y/N, class name,
				// description.
				if (parts.length == 8) {
					String generalizeFromLayer = null;
					String layerTableName = parts[0];
					int numTilesVert = Integer.parseInt(parts[1]);
					int objectsPerTileBits = Integer.parseInt(parts[2]);
					int displayOrderBits = Integer.parseInt(parts[3]);
					// Scales may be written as decimals and are rounded, for example 2500.6
					// becomes 2501.
					int minScale = (int) Math.round(Double.parseDouble(parts[4]));
					int maxScale = (int) Math.round(Double.parseDouble(parts[5]));
					String layerType = parts[6];
					String descr = parts[7];

					// The 22-character marker plus one following space is skipped, so "ROADS_G
					// (generalize from layer ROADS)" yields the source layer ROADS and the table
					// name ROADS_G. The name ends at the first ")".
					int aggrPos = layerTableName.toUpperCase().indexOf("(GENERALIZE FROM LAYER");
					if (aggrPos >= 0) {
						generalizeFromLayer = layerTableName.substring(aggrPos + 23, layerTableName.indexOf(")"))
								.trim();
						layerTableName = layerTableName.substring(0, aggrPos).trim();
					}
					LayerTileLoader la = addLayerTileLoaderMapDisplay(layerTableName, numTilesVert, objectsPerTileBits,
							displayOrderBits, minScale, maxScale, layerType, descr, generalizeFromLayer, loadedLayers);

					la.compiled = map.tableExists(la.tableName);
					la.empty = !map.tableExistsAndNotEmpty(la.tableName);

					// Database tile sizes override the file values, and this runs before the
					// overlap check, so that check sees the database values.
					readLayerTilingFromDatabase(la);

					loadedLayers.add(la);

				} else {
					String tableName = parts[0];
					String baseLinkGeomLayer = parts[1];
					boolean dense = parts[2].equalsIgnoreCase("Y");
					String layerType = parts[3];
					String descr = parts[4];

					LayerTileLoaderAttribute la = addLinkLayerTileLoaderAttribute(tableName, baseLinkGeomLayer, dense,
							layerType, descr, loadedLayers);

					la.compiled = map.tableExists(la.tableName);
					la.empty = !map.tableExistsAndNotEmpty(la.tableName);

					loadedLayers.add(la);
				}
			}

			layers = new LayerTileLoader[loadedLayers.size()];
			for (int i = 0; i < layers.length; i++)
				layers[i] = loadedLayers.get(i);
		}
		// Runs only after every line has been loaded, because it compares every pair of layers.
		verifyThatNoTilesOverlap();
	}

	/** Creates a map display layer loader from a parsed config line */
	private LayerTileLoader addLayerTileLoaderMapDisplay(String tableName, int numTilesVert, int objectsPerTileBits,
			int displayOrderBits, int minScale, int maxScale, String layerLoaderClassName, String descr,
			String generalizeFromLayerName, List<LayerTileLoader> tempLayerList) throws Exception {

		layersSorted = false;
		try {
			LayerTileLoader generalizeFromLayer = null;
			// Searches only the layers loaded so far, and the last match wins. An unknown or
			// missing source name leaves null, which init receives unchanged.
			for (LayerTileLoader gl : tempLayerList) {
				if (gl.tableName.equals(generalizeFromLayerName)) {
					generalizeFromLayer = gl;
				}
			}

			// The class must be a LayerTileLoaderMapDisplay with a no-argument constructor; a
			// wrong type is caught here like a missing class.
			LayerTileLoaderMapDisplay l = (LayerTileLoaderMapDisplay) Class.forName(layerLoaderClassName)
					.newInstance();
			l.init(map, tableName, numTilesVert, objectsPerTileBits, displayOrderBits, minScale, maxScale, descr,
					(LayerTileLoaderMapDisplay) generalizeFromLayer);
			return l;

		} catch (Throwable t) {
			Exception ex = new Exception("Unknown map display layer classname '" + layerLoaderClassName
					+ "'\nPlease update your RDFViewer.", t);
			logger.fatal(ex.getMessage(), ex);
			throw ex;
		}
	}

	/** Creates a link attribute layer loader from a parsed config line */
	private LayerTileLoaderAttribute addLinkLayerTileLoaderAttribute(String tableName,
			String baseLinkGeomLayerTableName, boolean dense, String layerLoaderClassName, String descr,
			List<LayerTileLoader> tempLayerList) throws Exception {

		layersSorted = false;
		LayerTileLoader baseLinkGeomLayer = null;
		for (LayerTileLoader bl : tempLayerList)
			if (bl.tableName.equals(baseLinkGeomLayerTableName))
				baseLinkGeomLayer = bl;
		// Unlike generalization sources, a missing base layer is an error, so the base must appear
		// earlier in the file.
		if (baseLinkGeomLayer == null)
			throw new Exception("Couldn't find base link geometry layer '" + baseLinkGeomLayerTableName
					+ "' for attribute layer '" + tableName + "'");

		try {
			LayerTileLoaderAttribute l = (LayerTileLoaderAttribute) Class.forName(layerLoaderClassName).newInstance();
			l.init(map, tableName, descr, baseLinkGeomLayer, dense);
			return l;

		} catch (Throwable t) {
			Exception ex = new Exception("Unknown attribute layer classname '" + layerLoaderClassName
					+ "'\nPlease update your RDFViewer.", t);
			logger.fatal(ex.getMessage(), ex);
			throw ex;
		}
	}

	/** scan layers for overlaps */
	private void verifyThatNoTilesOverlap() throws Exception {
		// For every pair where l2 has more vertical tiles than l1, the ratio must be a power of
		// two from 2 to 65536. For example, 4 and 16 give 4, which passes, while 4 and 12 give 3
		// and throw.
		for (LayerTileLoader l1 : layers) {
			double n1 = l1.numTilesVertical;
			for (LayerTileLoader l2 : layers) {
				double n2 = l2.numTilesVertical;
				if (n1 >= n2)
					continue;
				double q = n2 / n1;
				if (q != Math.round(q))
					throw new Exception("Layers " + l2.tableName + " and " + l1.tableName + " overlap");
				boolean found = false;
				// Compares the ratio with 1, 2, 4 and so on up to 65536 by shifting left.
				for (long i = 1; i <= 65536 && !found; i = i << 1)
					found = i == Math.round(q);
				if (!found)
					throw new Exception("Layers " + l2.tableName + " and " + l1.tableName + " overlap");
			}
		}
	}

	/** Read and initialize the list of layer compilers from the file */
	public void readLayerCompilers(InputStream layerCompilersFile) throws Exception {
		// Each entry takes three lines: the compiler class name, a comma-separated list of table
		// names, and a root-directory property name or "-" for none.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(layerCompilersFile))) {
			layersCompilers = new ArrayList<>();

			while (true) {
				String compilerName = in.readLine();
				if (compilerName == null)
					break;
				if (compilerName.trim().length() == 0 || compilerName.startsWith("#"))
					continue;
				String compilerclassName = compilerName.trim();

				String layerTableNameStrings = in.readLine().trim();
				String[] layerTableNames = layerTableNameStrings.split(",");

				String fileRootDirPropName = in.readLine().trim();
				if (fileRootDirPropName.equals("-"))
					fileRootDirPropName = null;

				List<LayerTileLoader> compilersLayers = new ArrayList<>();
				for (String tabName : layerTableNames) {
					tabName = tabName.trim();

					// A * is accepted only as the final character and then matches by prefix, so
					// ROAD_* selects every table starting with ROAD_.
					if (tabName.contains("*") && tabName.indexOf("*") != tabName.length() - 1)
						throw new IOException("Table names can only contain wildcard * at the end, " + tabName
								+ " is invalid");

					if (tabName.contains("*"))
						for (LayerTileLoader la : getLayerByTableNamePrefix(tabName.substring(0, tabName.length() - 1))) { // Wildcard
							// The directory property is written onto the shared loader, so if
							// another compiler entry lists the same layer, the value from the
							// later entry replaces it.
							la.setFileRootDirPropName(fileRootDirPropName);
							compilersLayers.add(la);
						}

					else { // explicit layer name
						LayerTileLoader la = getLayerByTableName(tabName);
						if (la == null)
							Logger.getLogger(getClass()).warn("Warning: Unknown layer " + tabName);
						else {
							la.setFileRootDirPropName(fileRootDirPropName);
							compilersLayers.add(la);
						}
					}
				}

				// The compiler is created through its no-argument constructor and receives its
				// layers in the order they were listed.
				LayersCompiler lc = (LayersCompiler) Class.forName(compilerclassName).newInstance();

				LayerTileLoader[] compilersLayerArray = new LayerTileLoader[compilersLayers.size()];
				for (int i = 0; i < compilersLayerArray.length; i++)
					compilersLayerArray[i] = compilersLayers.get(i);

				lc.init(map, compilersLayerArray, logger);

				layersCompilers.add(lc);
			}
		}
	}

	public LayerTileLoader[] getLayers() {
		return layers;
	}

	/**
	 * Returns layers with map displays, sorted by display order. Note: the
	 * first layer to be displayed has the lowest display order
	 */
	public LayerTileLoaderMapDisplay[] getLayerTileLoaderMapDisplaysInDisplayOrder() {
		// Sorts lazily, and only after loaders have been added since the last sort.
		if (!layersSorted)
			sortLayerTileLoaderMapDisplaysByDisplayOrder();
		return displayLayersSorted;
	}

	public LayerTileLoader getLayerByTableName(String layerTableName) {
		for (LayerTileLoader l : layers)
			if (l.tableName.equals(layerTableName))
				return l;
		return null;
	}

	public LayerTileLoader[] getLayerByTableNamePrefix(String layerTableNamePrefix) {
		List<LayerTileLoader> result = new ArrayList<>();
		for (LayerTileLoader l : layers)
			if (l.tableName.startsWith(layerTableNamePrefix))
				result.add(l);

		LayerTileLoader[] r = new LayerTileLoader[result.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = result.get(i);

		return r;
	}

	/** verify that layer display orders are sorted consistently */
	public void sanityCheckDisplayOrders() throws Exception {
		// Forces a fresh sort even if the cached order is marked current.
		sortLayerTileLoaderMapDisplaysByDisplayOrder();
		int minDisplayOrderPrevLayer = -1;
		String prevLayer = null;
		for (LayerTileLoaderMapDisplay l : getLayerTileLoaderMapDisplaysInDisplayOrder()) {
			int layerDisplayOrder = l.displayOrder;
			for (int f = 0; f < l.featureTypes.size(); f++) {
				// Each feature type must have a display order above the previous layer's own
				// display order. For example, if that layer has 100, a feature type with 90 is
				// reported. Each offending feature type shows its own dialog, and nothing is
				// thrown.
				if (l.featureTypes.get(f).displayOrder <= minDisplayOrderPrevLayer) {
					String message = "Inconsistent display orders: FeatureType " + l.featureTypes.get(f).featureTypeNum
							+ " in layer " + l.tableName + " has DisplayOrder " + l.featureTypes.get(f).displayOrder
							+ ", but the previous layer " + prevLayer + " has min. DisplayOrder "
							+ minDisplayOrderPrevLayer + "\n\n"
							+ "Please repair feature type display orders in DefaultFeatureTypes.txt.\n\n"
							+ "Until then some Map Objects will not show up correctly.";
					Logger.getLogger(getClass()).error(message);
					JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			minDisplayOrderPrevLayer = layerDisplayOrder;
			prevLayer = l.tableName;
		}
	}

	/** sort layers by display order */
	private void sortLayerTileLoaderMapDisplaysByDisplayOrder() {
		// Exchange sort that swaps only display layers with each other, so other loaders keep
		// their array positions. It repeats passes until a pass makes no swap.
		boolean swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 0; i < layers.length - 1; i++)
				if (layers[i] instanceof LayerTileLoaderMapDisplay)
					for (int j = i + 1; j < layers.length; j++) {
						if (layers[j] instanceof LayerTileLoaderMapDisplay
								&& ((LayerTileLoaderMapDisplay) layers[i]).displayOrder > ((LayerTileLoaderMapDisplay) layers[j]).displayOrder) {

							LayerTileLoader t = layers[i];
							layers[i] = layers[j];
							layers[j] = t;

							swapped = true;
						}
					}
		}

		// Copies the display layers from the now reordered array, which gives ascending display
		// order.
		List<LayerTileLoaderMapDisplay> displayLayersSortedTmp = new ArrayList<>();
		for (int i = 0; i < layers.length; i++) {
			LayerTileLoader l = layers[i];
			if (l instanceof LayerTileLoaderMapDisplay) {
				displayLayersSortedTmp.add((LayerTileLoaderMapDisplay) l);
			}
		}

		displayLayersSorted = new LayerTileLoaderMapDisplay[displayLayersSortedTmp.size()];
		for (int i = 0; i < displayLayersSorted.length; i++)
			displayLayersSorted[i] = displayLayersSortedTmp.get(i);
		layersSorted = true;
	}

	/** get all layers with navigable road links, sorted by FC */
	public LayerTileLoaderMapDisplay[] getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc() throws Exception {
		if (navigableLinkLayerTileLoaderMapDisplaysSortedByFc == null) {
			// Slots 0 to 4 hold functional classes 1 to 5. A sixth slot is allocated only when the
			// virtual connection table exists and has rows.
			navigableLinkLayerTileLoaderMapDisplaysSortedByFc = new LayerTileLoaderMapDisplay[map
					.tableExistsAndNotEmpty("RDFPL_VIRTUAL_CONNECTION_7") ? 6 : 5];
			for (LayerTileLoaderMapDisplay l : getLayerTileLoaderMapDisplaysInDisplayOrder()) {
				if (l.tableName.toUpperCase().startsWith("RDFPL_ROAD_GEOM_FC")
						&& l.generalizeFromLayer == null) {
					// The text after the 18-character prefix must be a number; RDFPL_ROAD_GEOM_FC3
					// goes into index 2. Generalized copies are excluded, so only source layers
					// are kept.
					navigableLinkLayerTileLoaderMapDisplaysSortedByFc[Integer
							.parseInt(l.tableName.substring(18)) - 1] = l;
				} else if (l.tableName.toUpperCase().equals("RDFPL_VIRTUAL_CONNECTION_7")
						&& l.generalizeFromLayer == null
						&& navigableLinkLayerTileLoaderMapDisplaysSortedByFc.length == 6) {
					navigableLinkLayerTileLoaderMapDisplaysSortedByFc[5] = l;
				}
			}
		}
		return navigableLinkLayerTileLoaderMapDisplaysSortedByFc;
	}

	public List<LayersCompiler> getLayersCompilers() {
		return layersCompilers;
	}

	/** reset layer tile caches */
	public void clearLayerCaches() {
		for (LayerTileLoader l : layers)
			l.clearCache();
	}

	// run time updates of layer tiling info

	/**
	 * read layer tile sizes from this Map's database, creating the table if
	 * it doesn't exist yet
	 */
	private void readLayerTilingFromDatabase(LayerTileLoader la) throws Exception {
		// On the first call, the whole table is loaded into the cache, keyed by upper-cased table
		// name, after creating the table if it is missing. Later calls read only the cache.
		if (layerTileSizesFromDb == null) {
			if (!map.tableExists("RDFPL_LAYER_TILE_SIZES"))
				map.sqlUpdate("create table RDFPL_LAYER_TILE_SIZES ("
						+ "TABLE_NAME VARCHAR(100) primary key" + ", NUM_TILES_VERT number"
						+ ", OBJECTS_PER_TILE_BITS number" + ", DISPLAY_ORDER_BITS number)");
			try (PreparedStatement s = map.prepareForAnyDB(
					"select TABLE_NAME, NUM_TILES_VERT, OBJECTS_PER_TILE_BITS, DISPLAY_ORDER_BITS from RDFPL_LAYER_TILE_SIZES")) {
				layerTileSizesFromDb = new HashMap<>();
				try (ResultSet r = s.executeQuery()) {
					while (r.next()) {
						String tableName = r.getString(1);
						int numTilesVert = r.getInt(2);
						int objectsPerTileBits = r.getInt(3);
						int displayOrderBits = r.getInt(4);
						layerTileSizesFromDb.put(tableName.toUpperCase(),
								new int[] { numTilesVert, objectsPerTileBits, displayOrderBits });
					}
				}
			}
		}

		int[] sizes = layerTileSizesFromDb.get(la.tableName.toUpperCase());
		// Layers with no row keep the sizes from the config file.
		if (sizes != null) {
			la.numTilesVertical = sizes[0];
			la.objectsPerTileBits = sizes[1];
			la.displayOrderBits = sizes[2];
		}
	}

	/** write layer tile size to Map's database */
	public void updateLayerTilingInDatabase(LayerTileLoader la) throws Exception {
		// Checks for an existing row first, so the same call either updates or inserts. It does
		// not change layerTileSizesFromDb.
		boolean exists = false;
		try (PreparedStatement s = map
				.prepareForAnyDB("select 1 from RDFPL_LAYER_TILE_SIZES where TABLE_NAME = ?")) {
			s.setString(1, la.tableName.toUpperCase());
			try (ResultSet r = s.executeQuery()) {
				exists = r.next();
			}
		}

		// quote-escaped for use inside the SQL string literal
		String quotedTableName = la.tableName.toUpperCase().replace("'", "''");
		if (exists) {
			map.sqlUpdate("update RDFPL_LAYER_TILE_SIZES set " + "NUM_TILES_VERT = " + la.numTilesVertical
					+ ", OBJECTS_PER_TILE_BITS = " + la.objectsPerTileBits + "    , DISPLAY_ORDER_BITS = "
					+ la.displayOrderBits + " " + "where TABLE_NAME = '" + quotedTableName + "'");
		} else {
			map.sqlUpdate("insert into RDFPL_LAYER_TILE_SIZES " + "(TABLE_NAME, NUM_TILES_VERT, OBJECTS_PER_TILE_BITS, DISPLAY_ORDER_BITS) "
							+ "values ('" + quotedTableName + "'," + la.numTilesVertical + "," + la.objectsPerTileBits + ","
							+ la.displayOrderBits + ")");
		}
		// Commits right away, so the change persists even without a later commit by the caller.
		map.commit();
	}
}
