// Stand-in for Paper's API (not the real server): a metadata value owned by a plugin.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();

    default int asInt() { return value() instanceof Number n ? n.intValue() : 0; }
}
