// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api.clientside;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import org.bukkit.entity.Player;

public interface IMapDisplay {
    void spawn(Player player);

    void despawn(Player player);

    // Stand-in extras for the host (not in MapEngine):
    int pixelWidth();

    int pixelHeight();

    boolean isSpawned(Player player);

    /** What the player currently sees; null when despawned or never drawn. */
    BufferedImage view(Player player);

    /** Writes view(player) as PNG; IOException when there is nothing to save. */
    void saveView(Player player, File png) throws IOException;
}
