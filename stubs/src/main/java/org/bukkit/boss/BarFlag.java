// Stand-in for Paper's API (not the real server): boss bar flags.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
