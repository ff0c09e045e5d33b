/*
 * Keeps the registry of live video screens, keyed by a random UUID, and each player's two-corner
 * selection session. startSelection opens a session, and callers fill its points. createScreen
 * builds, spawns and registers the screen, then ends the owner's session. Lookups scan all screens
 * in turn and return the first match or null. Both maps are ConcurrentHashMap, so iterating them
 * while entries change does not throw.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class ScreenManager {
    
    private final MCVPlugin plugin;
    private final Map<UUID, VideoScreen> screens;
    private final Map<UUID, SelectionSession> selectionSessions;
    
    public ScreenManager(MCVPlugin plugin) {
        this.plugin = plugin;
        this.screens = new ConcurrentHashMap<>();
        this.selectionSessions = new ConcurrentHashMap<>();
    }
    
    /**
     * 开始选择会话
     */
    public void startSelection(Player player) {
        // Replaces any session already open, so a second start discards earlier points.
        selectionSessions.put(player.getUniqueId(), new SelectionSession());
        player.sendMessage(plugin.getConfigManager().getMessage("select-point-1"));
    }
    
    /**
     * 检查玩家是否正在选择
     */
    public boolean isSelecting(Player player) {
        return selectionSessions.containsKey(player.getUniqueId());
    }
    
    /**
     * 获取选择会话
     */
    public SelectionSession getSelectionSession(Player player) {
        return selectionSessions.get(player.getUniqueId());
    }
    
    /**
     * 取消选择
     */
    public void cancelSelection(Player player) {
        selectionSessions.remove(player.getUniqueId());
        player.sendMessage(plugin.getConfigManager().getMessage("selection-cancelled"));
    }
    
    /**
     * 创建屏幕
     */
    public VideoScreen createScreen(Location cornerA, Location cornerB, BlockFace facing, Player owner) {
        UUID id = UUID.randomUUID();
        VideoScreen screen = new VideoScreen(id, cornerA, cornerB, facing, owner.getUniqueId(), plugin);
        // If building or spawning throws, the screen is never registered and the owner's session
        // stays open.
        screen.createDisplay();
        screen.spawn(owner);
        screens.put(id, screen);
        selectionSessions.remove(owner.getUniqueId());
        return screen;
    }
    
    /**
     * An unknown id is ignored.
     */
    public void deleteScreen(UUID screenId) {
        VideoScreen screen = screens.remove(screenId);
        if (screen != null) {
            screen.destroy();
        }
    }
    
    /**
     * 删除屏幕
     */
    public void deleteScreen(VideoScreen screen) {
        // Removes by value equality through the values view. destroy runs even when the screen was
        // not registered.
        screens.values().remove(screen);
        screen.destroy();
    }
    
    public VideoScreen getScreen(UUID id) {
        return screens.get(id);
    }
    
    /**
     * With overlapping screens, which one is returned depends on map iteration order.
     */
    public VideoScreen getScreenAt(Location location) {
        for (VideoScreen screen : screens.values()) {
            if (screen.isInRange(location)) {
                return screen;
            }
        }
        return null;
    }
    
    public VideoScreen getScreenByDisplay(Object display) {
        for (VideoScreen screen : screens.values()) {
            // Screens without a display are skipped.
            if (screen.getDisplay() != null && screen.getDisplay().equals(display)) {
                return screen;
            }
        }
        return null;
    }
    
    public VideoScreen getPlayerScreen(Player player) {
        for (VideoScreen screen : screens.values()) {
            if (screen.getViewers().contains(player.getUniqueId())) {
                return screen;
            }
        }
        return null;
    }
    
    public Collection<VideoScreen> getAllScreens() {
        // Returns the live values view, so callers see later additions and removals.
        return screens.values();
    }
    
    public void cleanupAllScreens() {
        for (VideoScreen screen : screens.values()) {
            screen.destroy();
        }
        screens.clear();
    }
    
    /**
     * 选择会话类
     */
    public static class SelectionSession {
        private Location pointA;
        private Location pointB;
        private int stage;
        
        public SelectionSession() {
            this.stage = 0; // 0: 未开始, 1: 点A已设置, 2: 点B已设置
        }
        
        public Location getPointA() {
            return pointA;
        }
        
        public void setPointA(Location pointA) {
            this.pointA = pointA;
            this.stage = 1;
        }
        
        public Location getPointB() {
            return pointB;
        }
        
        public void setPointB(Location pointB) {
            this.pointB = pointB;
            this.stage = 2;
        }
        
        public int getStage() {
            return stage;
        }
        
        public boolean isComplete() {
            // The null checks matter because setPointB alone reaches stage 2 while pointA is still
            // null.
            return stage == 2 && pointA != null && pointB != null;
        }
    }
}
