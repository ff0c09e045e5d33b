// Stand-in for Paper's API (not the real server): the sounds the plug-in names (a player hears the key, e.g. ui.button.click).
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
