// Stand-in for Paper's API (not the real server): handler order, LOWEST first.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
