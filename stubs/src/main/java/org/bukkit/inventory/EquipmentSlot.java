// Stand-in for Paper's API (not the real server): hands.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
