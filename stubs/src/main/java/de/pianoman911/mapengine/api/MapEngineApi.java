// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api;

import de.pianoman911.mapengine.api.clientside.IDisplayProvider;
import de.pianoman911.mapengine.api.pipeline.IPipelineProvider;

public interface MapEngineApi {
    IDisplayProvider displayProvider();

    IPipelineProvider pipeline();
}
