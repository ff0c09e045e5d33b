// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api.drawing;

import de.pianoman911.mapengine.api.pipeline.IPipelineContext;
import java.awt.image.BufferedImage;

public interface IDrawingSpace {
    IPipelineContext ctx();

    /** Draws img into this space's display-sized canvas (transparent at first) at x, y. */
    void image(BufferedImage img, int x, int y);

    /** Sends a copy of the canvas to every receiver spawned on the display. */
    void flush();
}
