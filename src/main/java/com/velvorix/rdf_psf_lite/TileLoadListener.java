/*
 * Callbacks from the tile loading thread for loaded tiles, an empty queue and failures.
 */
package com.velvorix.rdf_psf_lite;

public interface TileLoadListener
{
	public void notifyMapObjectsLoaded(boolean queueIsEmpty);
	public void notifyMapObjectsLoadFailed(String errorMessage, Throwable e);
}
