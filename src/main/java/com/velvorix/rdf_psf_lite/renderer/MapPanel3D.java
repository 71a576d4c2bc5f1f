package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TileLoadListener;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLJPanel;

import org.apache.log4j.Logger;

/**
 * The user interface element for painting the 3D styled map on the screen.
 * The MapPanel3D can simply be put into the screen somewhere.
 */
public class MapPanel3D extends GLJPanel {
    private static final long serialVersionUID = 1L;

    public MapRenderer3D renderer;

    public MapPanel3D(Map map, Logger logListener, RenderSettings renderSettings) throws Throwable {
        // The capabilities come from the default profile, the same profile that is logged below,
        // so the log shows what the panel was created with.
        super(new GLCapabilities(GLProfile.getDefault()));
        
        GLProfile glProfile = GLProfile.getDefault();
        
        logListener.info("OpenGL Profile: " + glProfile.toString());

        renderer = new MapRenderer3D(map, logListener, renderSettings);
        // The renderer receives the GL lifecycle callbacks (init, display, reshape) through this
        // registration, and draws nothing without it.
        this.addGLEventListener(renderer);

        // Tiles arrive after the frame that asked for them, so the panel repaints when they do.
        map.registerTileLoadListener(new TileLoadListener() {
            public void notifyMapObjectsLoaded(boolean queueIsEmpty) {
                repaint();
            }

            public void notifyMapObjectsLoadFailed(String errorMessage, Throwable e) {
                logListener.error(errorMessage, e);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    BasicMapContent.mouseClicked(renderer, e);
                } catch (Exception ex) {
                    logListener.error("Failed to handle the click", ex);
                }
            }
        });
    }
}
