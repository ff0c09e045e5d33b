// Stand-in for Paper's API (not the real server): a boss bar; each title a player on it sees is printed and kept in Player.getBossBarTitles().
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class BossBar {
    private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile BarColor color;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() { return title; }

    /** Players on the bar see a title that differs from the previous one. */
    public void setTitle(String t) {
        if (Objects.equals(t, title)) return;
        title = t;
        for (Player p : players) show(p);
    }

    public double getProgress() { return progress; }

    public void setProgress(double p) {
        if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
        progress = p;
    }

    public BarColor getColor() { return color; }
    public void setColor(BarColor c) { color = c; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
    public void removePlayer(Player p) { players.remove(p); }
    public void removeAll() { players.clear(); }

    /** A player added to the bar sees its current title. */
    public void addPlayer(Player p) {
        if (players.addIfAbsent(p) && title != null && !title.isEmpty()) show(p);
    }

    private void show(Player p) {
        String t = ChatColor.stripColor(title);
        p.getBossBarTitles().add(t);
        System.out.println("[" + p.getName() + "] bossbar: " + t);
    }
}
