// Stand-in for Paper's API (not the real server): service provider priorities.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
