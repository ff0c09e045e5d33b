// Stand-in for Paper's API (not the real server): the enchantments the plug-in names.
package org.bukkit.enchantments;

public enum Enchantment { LURE }
