// Stand-in for Paper's API (not the real server): entity types.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM_FRAME, INTERACTION }
