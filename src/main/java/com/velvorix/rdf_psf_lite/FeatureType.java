/*
 * One feature type definition: its number, national-importance flag, inclusive display-class
 * range, owning layer, drawing order, description and colours and stroke. Each instance takes the
 * next value of a static counter as its unique id, which FeatureTypes uses as the key for lookup
 * by id.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.Color;
import java.awt.Stroke;

public class FeatureType
{
    public int featureTypeNum;
    public boolean nationalImportance;
    public int minDisplayClass;
    public int maxDisplayClass;
    public int displayOrder;
    public String descr;
    public LayerTileLoaderMapDisplay layer;

    public Color pointOrLineColor;
    public Color fillColor;
    public Color textColor;
    public Stroke stroke;

    private int uniqueId;
    /**
     * Shared by every instance. It starts at 0, goes up once per construction and is never reset.
     */
    private static int uniqueIdCount = 0;

    public FeatureType(int featureTypeNum, boolean nationalImportance, int minDisplayClass, int maxDisplayClass, LayerTileLoaderMapDisplay layer, int displayOrder, String descr, Color textColor, Color pointOrLineColor, Color fillColor, Stroke stroke)
    {
        this.featureTypeNum = featureTypeNum;
        this.nationalImportance = nationalImportance;
        this.minDisplayClass = minDisplayClass;
        this.maxDisplayClass = maxDisplayClass;
        this.layer = layer;
        this.displayOrder = displayOrder;
        this.descr = descr;

        this.textColor = textColor;
        this.pointOrLineColor = pointOrLineColor;
        this.fillColor = fillColor;
        this.stroke = stroke;

        // Post-increment, so the first FeatureType gets id 0, the next gets 1, and so on.
        this.uniqueId = uniqueIdCount++;
    }

    public int uniqueId()
    {
        return uniqueId;
    }
}
