// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api.pipeline;

import de.pianoman911.mapengine.api.util.Converter;
import java.util.Set;
import org.bukkit.entity.Player;

public interface IPipelineContext {
    /** Mutable: players that get the canvas on flush. */
    Set<Player> receivers();

    void converter(Converter converter);

    Converter converter();
}
