package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TileLoadListener;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * The user interface element for painting the map on the screen.
 * The MapPanel2D can simply be put into the screen somewhere.
 */
public class MapPanel2D extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Public so callers can reach the renderer directly, for example to change the view before the
     * panel repaints.
     */
    public MapRenderer2D renderer;
    private Logger logListener;

    public MapPanel2D(Map map, Logger logListener, RenderSettings renderSettings ) {
        this.logListener = logListener;

        renderer = new MapRenderer2D(map, logListener, renderSettings);
        
        setOpaque(true);

        // Tiles arrive after the paint that asked for them, so the panel repaints when they do.
        map.registerTileLoadListener(new TileLoadListener() {
            public void notifyMapObjectsLoaded(boolean queueIsEmpty) {
                repaint();
            }

            public void notifyMapObjectsLoadFailed(String errorMessage, Throwable e) {
                MapPanel2D.this.logListener.error(errorMessage, e);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    BasicMapContent.mouseClicked(renderer, e);
                } catch (Exception ex) {
                    MapPanel2D.this.logListener.error("Failed to handle the click", ex);
                }
            }
        });
    }
   
    @Override
    public void paintComponent(Graphics g) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        // exit if no proper size is set yet
        if (screenWidth == 0 || screenHeight == 0) {
            return;
        }

        // Failures are logged rather than rethrown, because an exception escaping paintComponent
        // would reach the Swing paint thread.
        try {
            renderer.renderToImage( (Graphics2D) g, screenWidth, screenHeight, true);
        } catch (Exception e) {
            logListener.error(new Exception("Failed to render the map", e));
        }
    }
}
