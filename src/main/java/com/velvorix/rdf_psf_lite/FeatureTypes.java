/*
 * Reads feature type definitions from a comma-separated text stream, one per line, and builds a
 * FeatureType for each. Each one is attached to the layer named by its table name and indexed by
 * its unique id. Once every line is read, the layers check display-order consistency. The lookup
 * methods search one layer (or the layer it is generalized from), or an array of layers, by
 * number. The in-layer searches throw on a bad match count; the array search prints a message and
 * returns null.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderBuilding;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/*
Load the feature type definitions and look up feature types in layers.
*/

public class FeatureTypes
{
    /**
     * Used when a style string lacks Col, FontCol or Stroke. The colours are RRGGBB hex and the
     * stroke is a width.
     */
    private final static String LINE_COLOR_DEFAULT = "282828";
    private final static String FONT_COLOR_DEFAULT = "000000";
    private final static String STROKE_DEFAULT     = "1";

    /**
     * Keyed by FeatureType.uniqueId().
     */
    private java.util.Map<Integer, FeatureType> featureTypeLookupByHash;

    public FeatureTypes(Map map, Layers layers, InputStream defaultFeatureTypesFile) throws Exception
    {
        featureTypeLookupByHash = new HashMap<>();

        // try-with-resources closes the reader and, through it, the supplied stream.
        // InputStreamReader without a charset decodes using the platform default.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(defaultFeatureTypesFile))) {
            String l;
            while ((l = br.readLine()) != null) {
                // Only a '#' in the first column marks a comment; an indented '#' line is parsed
                // as data.
                if (l.trim().length() == 0 || l.startsWith("#"))
                    continue;

                // Each line must have at least eight fields: number, importance, min class, max
                // class, layer table name, display order, description and style. Because every
                // comma splits, the description cannot contain commas, and any fields past the
                // eighth are ignored.
                String[] parts = l.split(",");
                for (int i = 0; i < parts.length; i++)
                    parts[i] = parts[i].trim();

                int featureTypeNum = Integer.parseInt(parts[0]);
                // Boolean.parseBoolean gives true only for "true" in any case; any other text
                // gives false.
                boolean nationalImportance = Boolean.parseBoolean(parts[1]);
                int minDisplayClass = Integer.parseInt(parts[2]);
                int maxDisplayClass = Integer.parseInt(parts[3]);
                String layerTableName = parts[4];
                int displayOrder = Integer.parseInt(parts[5]);
                String descr = parts[6];
                String style = parts[7];

                // Parse style
                String[] styleAttrs = style.split("[=;]");
                Color lineColor = parseColorString(getStyleAttr(styleAttrs, "Col", LINE_COLOR_DEFAULT));
                Color fontColor = parseColorString(getStyleAttr(styleAttrs, "FontCol", FONT_COLOR_DEFAULT));
                Stroke stroke = new BasicStroke(Float.parseFloat(getStyleAttr(styleAttrs, "Stroke", STROKE_DEFAULT)));
                String fillValue = getStyleAttr(styleAttrs, "Fill", "Y");

                // Find the corresponding layer.
                // The cast assumes every named layer is a map display loader.
                LayerTileLoaderMapDisplay layer = (LayerTileLoaderMapDisplay) layers.getLayerByTableName(layerTableName);
                if (layer == null)
                    throw new Exception("FeatureType referes to unknown layer '" + layerTableName + "'");

                // A filled feature is outlined in a darker shade of Col and filled with Col
                // itself. An unfilled feature draws in Col and has a null fill.
                boolean fill = fillValue.equalsIgnoreCase("Y");
                FeatureType ft = new FeatureType(featureTypeNum, nationalImportance, minDisplayClass, maxDisplayClass,
                        layer, displayOrder, descr, fontColor, fill ? lineColor.darker() : lineColor, fill ? lineColor : null, stroke);

                // The definition is registered both in its layer and in the id map, in the same
                // order as the file.
                layer.addFeatureType(ft);
                featureTypeLookupByHash.put(ft.uniqueId(), ft);
            }
        }

        // Check that display orders are consistent across layers.
        layers.sanityCheckDisplayOrders();
    }

    /**
     * Example: "FF8000" gives red 255, green 128, blue 0. Eight characters add alpha as the last
     * pair. Any other length throws, and non-hex digits throw NumberFormatException.
     */
    private static Color parseColorString(String s) throws Exception
    {
        if (s.length() == 6)
            return new Color(Integer.parseInt(s.substring(0, 2), 16), Integer.parseInt(s.substring(2, 4), 16), Integer.parseInt(s.substring(4, 6), 16));
        else if (s.length() == 8)
            return new Color(Integer.parseInt(s.substring(0, 2), 16), Integer.parseInt(s.substring(2, 4), 16), Integer.parseInt(s.substring(4, 6), 16), Integer.parseInt(s.substring(6, 8), 16));
        else
            throw new Exception("'Col' must be RRGGBB or RRGGBBAA hex string");
    }

    /**
     * Names sit at even indexes with their values right after them. Matching ignores case and the
     * first match wins.
     */
    private static String getStyleAttr(String[] styleAttrs, String name, String defaultValue)
    {
        for (int i = 0; i < styleAttrs.length; i += 2)
            if (styleAttrs[i].trim().equalsIgnoreCase(name))
                return styleAttrs[i + 1].trim();
        return defaultValue;
    }

    // Find a feature type in the layer, or in the layer it is generalized from
    public FeatureType findFeatureTypeInLayer(int featureTypeNum, LayerTileLoaderMapDisplay layer, boolean allowMultipleMatches) throws Exception
    {
        FeatureType f = null;
        int nFound = 0;

        LayerTileLoaderMapDisplay searchLayer = layer;
        LayerTileLoaderMapDisplay baseLayer = layer.generalizeFromLayer;
        if (baseLayer != null)
            searchLayer = baseLayer;

        for (FeatureType ft : searchLayer.featureTypes) {
            // Building layers also match on featureTypeNum / 10
            if (ft.featureTypeNum == featureTypeNum || (layer instanceof LayerTileLoaderBuilding && featureTypeNum / 10 == ft.featureTypeNum)) {
                f = ft;
                ++nFound;
            }
        }

        if (nFound < 1 || (nFound > 1 && !allowMultipleMatches))
            throw new Exception("Found " + nFound + " matching layers for feature type=" + featureTypeNum + " in layer " + layer.tableName + " instead of 1");

        return f;
    }

    // Match also on 'important' flag
    public FeatureType findFeatureTypeInLayer(int featureTypeNum, LayerTileLoaderMapDisplay layer, boolean important, boolean allowMultipleMatches) throws Exception
    {
        FeatureType f = null;
        int nFound = 0;

        LayerTileLoaderMapDisplay searchLayer = layer;
        LayerTileLoaderMapDisplay baseLayer = layer.generalizeFromLayer;
        if (baseLayer != null)
            searchLayer = baseLayer;

        for (FeatureType ft : searchLayer.featureTypes) {
            if (ft.featureTypeNum == featureTypeNum && ft.nationalImportance == important) {
                f = ft;
                ++nFound;
            }
        }

        if (nFound < 1 || (nFound > 1 && !allowMultipleMatches))
            throw new Exception("Found " + nFound + " matching featureType layers for feature type=" + featureTypeNum + " in layer " + layer.tableName + " instead of 1");

        return f;
    }

    /*
    Find the feature type with the given number in any of the layers.
    Returns null unless exactly one matches.
    */
    public FeatureType findFeatureTypeInLayers(int featureType, LayerTileLoader[] layers)
    {
        // Every layer is cast to a map display loader. Zero or several matches print to standard
        // output and return null.
        FeatureType f = null;
        int nFound = 0;

        for (LayerTileLoader layer : layers) {
            for (FeatureType ft : ((LayerTileLoaderMapDisplay) layer).featureTypes) {
                if (ft.featureTypeNum == featureType) {
                    f = ft;
                    ++nFound;
                }
            }
        }
        if (nFound != 1) {
            System.out.println("Found " + nFound + " matching featureType layers for featureType = " + featureType + " in layers (" + layers[0].tableName + ",...) instead of 1");
            return null;
        }
        return f;
    }

    public FeatureType getFeatureTypeByUniqueId(int uniqueId)
    {
        // Returns null for an id this instance never loaded.
        return featureTypeLookupByHash.get(uniqueId);
    }
}
