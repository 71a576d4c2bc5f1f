/*
 * Loads tiles on one minimum-priority background thread that the constructor starts. startLoading
 * queues requests, and run takes the newest one, marks its uncached tiles in the shared TileCache
 * with a placeholder, reads each run of consecutive ids from the layer in one call, and files the
 * objects under their tile ids. Listeners hear of each read, each failure and an empty queue, and
 * threads waiting on the loader are woken after each request.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TileLoader implements Runnable
{
	/**
	 * This list is a sentinel compared by identity: a tile mapped to it is still loading, while a
	 * loaded tile with no objects maps to its own empty list.
	 */
	static final List<MapObject> TILE_DUMMY_LOADING = new ArrayList<MapObject>();

	private LinkedList<TileLoadRequest> requests;
	private TileCache tileCache;
	private boolean threadContinue;
	private Map map;
	private Logger log = Logger.getLogger(getClass());
	int statusCount = 0;
	private List<TileLoadListener> tileLoadListeners = new ArrayList<TileLoadListener>();

	public TileLoader(Map map, TileCache tileCache) throws Exception
	{
		requests = new LinkedList<TileLoadRequest>();
		this.map = map;
		this.tileCache = tileCache;
		Thread t = new Thread(this, "TileLoader");
		threadContinue = true;
		t.start();
		t.setPriority(Thread.MIN_PRIORITY);
	}

	public void startLoading(LayerTileLoader layer, long[] requiredTileId, int requiredTileIds)
	{
		// With no ids nothing is queued, but waiting threads are still woken.
		if (requiredTileIds == 0)
		{
			synchronized (this)
			{
				notifyAll();
			}
			return;
		}
		// Copying the first requiredTileIds ids keeps later changes to the caller's array out of
		// the request, and addFirst makes the most recent request the next one served.
		long[] t = new long[requiredTileIds];
		for (int i = 0; i < requiredTileIds; i++)
			t[i] = requiredTileId[i];
		synchronized (this)
		{
			requests.addFirst(new TileLoadRequest(t, requiredTileIds, layer));
			statusCount++;
			notifyAll();
		}
	}

	@Override
	public void run()
	{
		while (threadContinue)
		{
			long startTime = System.currentTimeMillis();
			int nLoaded = 0;
			int nMissing = 0;
			LayerTileLoader layer = null;

			TileLoadRequest req;
			synchronized (this)
			{
				// Listeners hear of an empty queue before the thread sleeps; a wake-up without a
				// request sleeps again.
				while (requests.isEmpty() && threadContinue)
				{
					for (TileLoadListener tll : tileLoadListeners)
						tll.notifyMapObjectsLoaded(true);
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						log.warn("TileLoader interrupted in main loop", e);
					}
				}
				if (!threadContinue)
					return;
				req = requests.removeFirst();
				statusCount++;
			}
			layer = req.requiredLayer;
			/*
			 * check which tiles are already in cache
			 */
			for (int i = 0; i < req.requiredTileIds; i++)
			{
				long tileId = req.requiredTileId[i];
				List<MapObject> os = tileCache.getMapObjects(layer, tileId);
				if (os == null)
				{
					// The placeholder makes a later request see the tile as present and skip it,
					// and ids that are already cached become -1 so that the range pass skips them.
					tileCache.cacheTile(layer, tileId, TILE_DUMMY_LOADING);
					nMissing++;
				}
				else
				{
					req.requiredTileId[i] = -1; // mark as already loaded
				}
			}
			// When every tile is already cached, waiting threads are woken and the next request is
			// taken.
			if (nMissing == 0)
			{
				synchronized (this)
				{
					statusCount++;
					notifyAll();
				}
				continue;
			}
			/*
			 * for each maximum range of missing tiles
			 */
			if (log.isTraceEnabled())
				log.trace("Loading "+nMissing+" " + req.requiredLayer.tableName + " tiles...");
			for (int i = 0; i < req.requiredTileIds; i++)
			{
				long minTileId = req.requiredTileId[i];
				if (minTileId == -1)
					continue;
				long maxTileId = minTileId;
				// Ids that rise by exactly one merge into a single read, so 5, 6, 7, 10 give the
				// reads 5..7 and 10..10; a -1 between ids ends a range.
				while (i < req.requiredTileIds - 1 && req.requiredTileId[i + 1] == maxTileId + 1)
				{
					maxTileId++;
					i++;
				}
				if (log.isTraceEnabled())
					log.trace("  " + minTileId + " .. " + maxTileId);
				/*
				 * read all objects in given range
				 */
				List<MapObject> newObjs = null;
				try
				{
					newObjs = req.requiredLayer.readTileObjects(map, minTileId,
							maxTileId);
					
					for (TileLoadListener tll : tileLoadListeners)
						tll.notifyMapObjectsLoaded(false);					
				}
				catch (Throwable e)
				{
					String txt = "Error loading tiles " + minTileId + " .. " + maxTileId
							+ " layer " + layer.tableName + ": " + e.getMessage();
					log.error(txt, e);

					// Listeners report the failure; a dialog here would block this thread or throw
					// without a display.
					for (TileLoadListener tll : tileLoadListeners)
						tll.notifyMapObjectsLoadFailed(txt, e);					
					
					// After a failed read the object list is empty, so every tile of the range is
					// cached as empty.
					newObjs = new ArrayList<MapObject>();
					
					// Check if this is a closed connection problem and exit thread
					if ( map.getDatabaseType() == 3 && e.getMessage() != null && e.getMessage().contains("The connection is closed." ))
						threadContinue = false;
					else if ( map.getDatabaseType() == 1 && e.getMessage() != null && e.getMessage().contains("Closed Connection" ))
						threadContinue = false;
				}
				/*
				 * put objects in tile cache
				 */
				long prevTileId = -1;
				List<MapObject> os = null;
				// Locking the cache makes each lookup and insert one step against other code that
				// locks it, and consecutive objects of the same tile reuse the list found first.
				synchronized (tileCache)
				{
					for (MapObject o : newObjs)
					{
						long tileId = o.getTileId();
						if (tileId != prevTileId)
						{
							os = tileCache.getMapObjects(layer, tileId);
							prevTileId = tileId;
						}
						// The shared placeholder is replaced by a fresh list, never appended to.
						if (os == null || os == TILE_DUMMY_LOADING)
						{
							os = new ArrayList<MapObject>();
							tileCache.cacheTile(layer, tileId, os);
						}
						os.add(o);
						nLoaded++;
					}
				}
				/*
				 * mark tiles with no objects as loaded
				 */
				synchronized (tileCache)
				{
					for (long t = minTileId; t <= maxTileId; t++)
					{
						os = tileCache.getMapObjects(layer, t);
						if (os == null || os == TILE_DUMMY_LOADING)
							tileCache.cacheTile(layer, t,
									new ArrayList<MapObject>());
					}
				}
			}
			long endTime = System.currentTimeMillis();
			if (log.isTraceEnabled())
				log.trace("   --> " + nLoaded
					+ " objects in " + (endTime - startTime) + " msec");
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	public void close()
	{
		// Clearing the flag and waking the thread makes the wait loop exit and run return.
		threadContinue = false;
		try
		{
			synchronized (this)
			{
				notifyAll();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void registerTileLoadListener(TileLoadListener listener)
	{
		tileLoadListeners.add(listener);
	}
}
