package com.velvorix.rdf_psf_lite.renderer;

/**
 * An interface that is used for the map rendering. Usually
 * you will not have to use this interface. (Internally, it
 * allows that different workflow elements are called in a
 * specific order. The order can be very important e.g. you
 * obviously want that a route is painted on top of all the other
 * stuff).
 */
public interface MDWorkflowElement { 
    /**
     * Elements are rendered in ascending order of these values, so a higher value paints on top;
     * the background imagery at -100 sits below the basic map content at 0.
     */
    int DISPLAY_ORDER_BACKGROUND_IMAGERY = -100;
    int DISPLAY_BASIC_MAP_CONTENT = 0;
    int DISPLAY_ORDER_FOREGROUND_3D_BUILDINGS = 200;
    int DISPLAY_ORDER_FOREGROUND_BRAND_ICONS = 250;
    int DISPLAY_ORDER_DRIVER_ALERT_ICONS = 275;
    int DISPLAY_ORDER_FOREGROUND_SELECTED_LOCATIONS = 300;
    
    void render(MDContext context) throws Exception;
}
