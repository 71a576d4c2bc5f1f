package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Every layer will have an extension of this abstract class.
 * The functionality of the class is 
 * - translate between different coordinate systems
 * - create tiled keys from tile ids
 * - check if a particular location is included in a tile
 * - retrieve map objects from a tile
 * Further the classes can provide information about name and file locations or projects which are used by high level methods and the layer compiler
 *
 */
public abstract class LayerTileLoader {
	/**
	 * Layers keep this map so they can read and write their file root dir in its property table.
	 */
	protected Map map;
    public String tableName; //!< Name of the table in the database, if the layer ist based on a database
    public String descr; //!< Description of the layer
    public long numTilesVertical; //!< Number of tiles in vertical direction in the layer.
    public long objectsPerTileBits; //!< Number of bits which are required maximum to store the different map objects by one tile. Used to implement the tiled key system.
    public long displayOrderBits; //!< Number of bits which are required maximum to store the different display orders by one tile. Used to implement the tiled key system.
    public boolean compiled; //!< True while the layer is being compiled
    public boolean empty; //!< True while no data exist in the layer
    private String fileRootDirPropertyName; //!< Property name to store the root dir for this layers file references in
    private HashMap <Long, Integer> nextObjectIdInTile; //!< Number of objects in each tile while compiling the layer
    public long layerUniqueId; //!< Unique id for each layer
    /**
     * Shared by all layers and incremented in init without synchronization, so ids stay distinct
     * only while layers are created on one thread.
     */
    static long layerUniqueIdCounter = 0;
    
    /**
     * Call before any tiled key is issued; this resets the per-tile object counters, so calling it
     * again lets keys already handed out be issued a second time.
     */
    public void init (Map map, String tableName, long numTilesVertical, long objectsPerTileBits, long displayOrderBits, String descr) {
    	this.map = map;
    	this.tableName = tableName;
    	this.numTilesVertical = numTilesVertical;
    	this.objectsPerTileBits = objectsPerTileBits;
    	this.displayOrderBits = displayOrderBits;
    	this.descr = descr;
    	this.nextObjectIdInTile = new HashMap <Long, Integer> ();
    	this.layerUniqueId = layerUniqueIdCounter++;
    }

    /** Calculate next possible tiled key according to the next free object id in this tile.
     * The key is built from the tile id, the display order and the sequence number of the object within the tile.
     */
    public long getNextTiledKey (long tileId, long displayOrder) throws Exception
    {
        // obtain free object-id within this tile and issue tiled key. throw if no more free objects available.
        Integer objNumI = this.nextObjectIdInTile.get (new Long (tileId));
        // A tile that has not been seen yet starts at object number 0.
        int objNum = (objNumI == null ? 0 : objNumI.intValue());
        // The counter goes up before the range check, so after the first overflow every later call
        // for that tile throws as well.
        this.nextObjectIdInTile.put (new Long (tileId), new Integer (objNum + 1));

        // The int shift "1 << bits" only gives a correct limit for fewer than 31 bits; with 10
        // bits the tile holds objects 0 to 1023.
        if (objNum >= (1 << this.objectsPerTileBits))
            throw new Exception ("getNextTiledKey: seqNum " + objNum + " out of range. Please increase 'objectsPerTileBits' of layer '" + this.tableName + "' in DefaultLayers.txt");

        if (displayOrder >= (1 << this.displayOrderBits))
            throw new Exception ("getNextTiledKey: displayOrder " + displayOrder + " out of range 0...." + ((1 << this.displayOrderBits) - 1));

        // Shift binds weaker than plus, so this is ((tileId << dob) + displayOrder) << opb, then
        // plus objNum. With dob=2, opb=3, tileId=5, order=1, obj=4 this gives ((20+1)<<3)+4 = 172.
        return ((tileId << this.displayOrderBits) + displayOrder << this.objectsPerTileBits) + objNum;
    }
    /** Get west border of a tile in degree. Negative longitudes count leftwards from the middle of the tiled meridian
     */
    public double getTileBorderWest (long tileId) {
        // A row has 2*numTilesVertical columns because longitude spans 360 degrees against 180 for
        // latitude.
        long xColNumber = tileId % (2 * numTilesVertical);	// count each colum
        // Rounds to 1E-5 degrees. With numTilesVertical=180 and column 181 this gives 181-180 =
        // 1.0 degrees.
        return Math.round (xColNumber * 180.0 * 100000.0 / numTilesVertical - 180.0 * 100000.0) / 100000.0;
    }
    /** Get east border of a tile in degree. Negative longitudes count leftwards from the middle of the tiled meridian
     */
    public double getTileBorderEast (long tileId) {
        // East lies one 1E-5 step inside the next tile's west border, so neighbouring tiles never
        // share a border value.
        return getTileBorderWest (tileId) + (Math.round(getTileSizeX() * 100000.0) - 1) / 100000.0;	// end - accuracy (which is in 1E-5 degrees)
    }
    /** Get south border of a tile in degree. Negative latitudes count downwards from the middle of the tiled equator
     */
    public double getTileBorderSouth (long tileId) {
        long xColNumber = tileId % (2 * numTilesVertical);	// count each colum
        // xColNumber is taken off first, so the division is exact and gives the row index.
        long yRowNumber = (tileId - xColNumber) / (2 * numTilesVertical);
        return Math.round (yRowNumber * 180.0 * 100000.0 / numTilesVertical - 90.0 * 100000.0) / 100000.0;
    }
    /** Get north border of a tile in degree. Negative latitudes count downwards from the middle of the tiled equator
     */
    public double getTileBorderNorth (long tileId) {
        return getTileBorderSouth (tileId) + (Math.round(getTileSizeY() * 100000.0) - 1) / 100000.0;	// end - accuracy (which is in 1E-5 degrees)
    }

    /** Resolves given 'tiledKey' to a 'tileIndex': the number which identifies the tile and is incremented with each next tile. It's the inverse function of 'getMinTiledKey(tileId)'
     */
    public long getTileIdFromTileKey (long tiledKey) {
        // Unsigned shift, so a key with the sign bit set still gives a non-negative tile id.
        return (tiledKey >>> (this.objectsPerTileBits + this.displayOrderBits));
    }

    /**
     * Display order and object number are 0 here, so this is the smallest key of the tile;
     * getTileIdFromTileKey reverses it.
     */
    public long getMinTiledKey (long tileId) {
        return (tileId << (this.objectsPerTileBits + this.displayOrderBits));
    }

    public long getMaxTiledKey (long tileId) {
        // The last key before the next tile starts, so "between min and max" covers every key of
        // the tile.
        return (getMinTiledKey (tileId + 1) - 1);
    }

    /**
     * Adding this to a tiled key moves it one tile row north, with the same column and low bits.
     */
    public long getTiledKeyIncrPerTileY() {
        return ((2 * this.numTilesVertical) << (this.objectsPerTileBits + this.displayOrderBits));
    }

    public long getTileId (double latDegree, double lonDegree) {
        // The cast to int limits the coordinate to the int range; in degrees this covers ±21474,
        // well beyond the valid range.
        long lat = (int) Math.round (latDegree * 100000.0);
        long lon = (int) Math.round (lonDegree * 100000.0);
        // calculate in 64 bit to avoid overflow
        long yRowNumber = (long) Math.floor ((90L * 100000L + lat) * this.numTilesVertical / (180.0 * 100000.0));
        long xColNumber = (long) Math.floor ((180L * 100000L + lon) * this.numTilesVertical / (180.0 * 100000.0));
        // Inverse of the column/row split in getTileBorderWest and getTileBorderSouth.
        return (yRowNumber * 2 * this.numTilesVertical + xColNumber);
    }

    public double getTileSizeX() {
        // Tiles are square in degrees; X and Y return the same size.
        return (180.0 / this.numTilesVertical);
    }
    public double getTileSizeY() {
        return (180.0 / this.numTilesVertical);
    }

    public abstract List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception;

    public void setFileRootDirPropName (String fileRootDirPropName) {
    	this.fileRootDirPropertyName = fileRootDirPropName;
    }

    public String getFileRootDirPropName () {
    	return this.fileRootDirPropertyName;
    }

    public String getFileRootDir () throws Exception {
        // Gives null when the layer has no file root property.
        return (this.fileRootDirPropertyName == null ? null : this.map.getPropertyTableEntry(this.fileRootDirPropertyName));
    }

    /**
     * A relative path is resolved against the working directory of the process.
     */
    public String getAbsoluteFileRootDir () throws Exception {
        String strFileRootDir = null;

        if (this.fileRootDirPropertyName != null) {
            strFileRootDir = this.map.getPropertyTableEntry (this.fileRootDirPropertyName);
            if (strFileRootDir != null) {
                File ptrFileRootDir = new File (strFileRootDir);
                // relative?
                if (!ptrFileRootDir.isAbsolute())
                    strFileRootDir = ptrFileRootDir.getAbsolutePath();
            }
        }

        return strFileRootDir;
    }

    public boolean needsFileRootDir() {
        return (this.fileRootDirPropertyName != null);
    }

    public void setFileRootDir (String dir) throws Exception {
        // Expects fileRootDirPropertyName to be set; check needsFileRootDir first.
        this.map.setPropertyTableEntry(this.fileRootDirPropertyName, dir);
    }

    // Layer tile loaders with a cache override this to clear it
    public void clearCache() {
    }
}
