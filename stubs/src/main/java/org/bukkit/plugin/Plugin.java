// Stand-in for Paper's API (not the real server): a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    Server getServer();
}
