package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.awt.event.MouseEvent;

/**
 * Callback that receives a clicked map display object, its coordinates and the mouse event.
 */
public interface MapObjectClickListener {

	public void mouseClicked(MapDisplayObject obj, double x, double y, MouseEvent e);
	
}
