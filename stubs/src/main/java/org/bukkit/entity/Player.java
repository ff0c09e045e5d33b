// Stand-in for Paper's API (not the real server): an online player. The host drives it (clicks, chat, commands,
// resource-pack answers); what it is sent (messages, sounds, boss-bar titles) is printed as "[name] ..." and kept.
package org.bukkit.entity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<String> stoppedSounds = new CopyOnWriteArrayList<>();
    private final List<String> bossBarTitles = new CopyOnWriteArrayList<>();
    private final List<String> packUrls = new CopyOnWriteArrayList<>();
    private final InventoryView ownView;
    private volatile InventoryView openView;
    private volatile boolean op, sneaking, declinePacks;
    private volatile int ping;
    private volatile String lastPackHash;

    /** Made by Server.addPlayer; the UUID is the offline-mode one for the name. */
    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        this.ownView = new InventoryView(this, new Inventory(null, 5, "Crafting"));
    }

    // ---- Paper-facing ----

    @Override
    public String getName() { return name; }

    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }

    /**
     * Here an op passes every check and a non-op only nodes given by givePermission, whereas Paper
     * also applies the defaults that plugins declare for permissions.
     */
    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * The value is whatever the host last passed to setPing, not a measured round-trip time as in
     * Paper.
     */
    public int getPing() { return ping; }

    /**
     * Always succeeds and fires no PlayerTeleportEvent, unlike Paper, where a cancelled teleport
     * event makes this return false.
     */
    public boolean teleport(Location l) {
        location = l.clone();
        return true;
    }

    @Override
    public void sendMessage(String message) { receive(message); }

    public void sendMessage(Component message) { receive(PlainTextComponentSerializer.plainText().serialize(message)); }

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        playSound(l, sound.name().toLowerCase(Locale.ROOT).replace('_', '.'), volume, pitch);
    }

    public void playSound(Location l, String sound, float volume, float pitch) {
        sounds.add(sound);
        print("sound " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    public void stopSound(String sound) {
        stoppedSounds.add(sound);
        print("stop sound " + sound);
    }

    /** Closes (with InventoryCloseEvent) what was open, then opens inv; prints its title and named items. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        openView = new InventoryView(this, inv);
        StringBuilder sb = new StringBuilder("opens \"" + ChatColor.stripColor(inv.getTitle()) + "\":");
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) {
            ItemMeta m = items[i] == null ? null : items[i].getItemMeta();
            String label = m != null && m.hasDisplayName() ? ChatColor.stripColor(m.getDisplayName()).trim() : "";
            if (items[i] != null && !(m != null && m.hasDisplayName() && label.isEmpty())) {
                sb.append(' ').append(i).append('=').append(label.isEmpty() ? items[i].getType().name() : label);
            }
        }
        print(sb.toString());
        return openView;
    }

    /** Never null: the player's own (crafting) view when nothing else is open. */
    public InventoryView getOpenInventory() {
        InventoryView v = openView;
        return v != null ? v : ownView;
    }

    public void closeInventory() {
        InventoryView v = openView;
        if (v == null) return;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }

    /** From the eye (y + 1.62) along yaw/pitch; the first non-AIR block within max, or null. */
    public RayTraceResult rayTraceBlocks(double max) {
        double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
        double[] d = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] p = {location.getX(), location.getY() + 1.62, location.getZ()};
        int[] b = new int[3], step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            b[i] = (int) Math.floor(p[i]);
            step[i] = d[i] > 0 ? 1 : -1;
            tDelta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
            tMax[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : (d[i] > 0 ? b[i] + 1 - p[i] : p[i] - b[i]) * tDelta[i];
        }
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        BlockFace face = BlockFace.SELF;
        for (double t = 0; t <= max; ) {
            Block block = getWorld().getBlockAt(b[0], b[1], b[2]);
            // Any non-AIR block counts as a full cube here, whereas Paper traces against each
            // block's own shape.
            if (block.getType() != Material.AIR) {
                return new RayTraceResult(new Vector(p[0] + d[0] * t, p[1] + d[1] * t, p[2] + d[2] * t), block, face);
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            tMax[a] += tDelta[a];
            b[a] += step[a];
            face = faces[a][step[a] > 0 ? 0 : 1];
        }
        return null;
    }

    /** Records the request; a client thread then downloads it and answers through PlayerResourcePackStatusEvent. */
    public void setResourcePack(String url) { setResourcePack(url, null); }

    public void setResourcePack(String url, String sha1Hex) {
        packUrls.add(url);
        lastPackHash = sha1Hex;
        print("resource pack " + url + (sha1Hex == null ? "" : " sha1 " + sha1Hex));
        server.getScheduler().runTaskAsynchronously(null, () -> {
            if (declinePacks) {
                answer(Status.DECLINED);
                return;
            }
            // The simulated client answers ACCEPTED, then SUCCESSFULLY_LOADED or FAILED_DOWNLOAD,
            // and never sends the DOWNLOADED status that a current client reports between them.
            answer(Status.ACCEPTED);
            answer(download(url, sha1Hex) ? Status.SUCCESSFULLY_LOADED : Status.FAILED_DOWNLOAD);
        });
    }

    private static boolean download(String url, String sha1Hex) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) return false;
            byte[] data;
            try (InputStream in = c.getInputStream()) {
                data = in.readAllBytes();
            }
            return sha1Hex == null || sha1Hex.isEmpty()
                    || HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)).equalsIgnoreCase(sha1Hex);
        } catch (Exception e) {
            return false;
        }
    }

    private void answer(Status s) {
        server.execute(() -> {
            if (!isOnline()) return;
            print("resource pack status " + s);
            server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(this, s));
        });
    }

    // ---- host API: output ----

    public List<String> getReceivedMessages() { return messages; }
    public List<String> getPlayedSounds() { return sounds; }
    public List<String> getStoppedSounds() { return stoppedSounds; }
    public List<String> getBossBarTitles() { return bossBarTitles; }
    public List<String> getResourcePackUrls() { return packUrls; }
    public String getLastResourcePackHash() { return lastPackHash; }

    private void receive(String text) {
        text = ChatColor.stripColor(text);
        messages.add(text);
        print(text);
    }

    private void print(String s) { System.out.println(("[" + name + "] " + s).replace("\n", "\n[" + name + "] ")); }

    // ---- host API: driving (events fire on the calling thread) ----

    public void givePermission(String permission) { permissions.add(permission); }
    public void takePermission(String permission) { permissions.remove(permission); }
    public void setPing(int ping) { this.ping = ping; }
    public void setDeclinePacks(boolean decline) { declinePacks = decline; }

    private <E extends Event & Cancellable> boolean fire(E e) {
        server.getPluginManager().callEvent(e);
        return !e.isCancelled();
    }

    public boolean leftClickBlock(Block b) {
        return fire(new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, b, faceToward(b), EquipmentSlot.HAND));
    }

    /** Fires for HAND, then for OFF_HAND; returns !cancelled of the HAND event. */
    public boolean rightClickBlock(Block b) {
        boolean ok = fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, b, faceToward(b), EquipmentSlot.HAND));
        fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, b, faceToward(b), EquipmentSlot.OFF_HAND));
        return ok;
    }

    /** Sets the block to AIR unless the event is cancelled. */
    public boolean breakBlock(Block b) {
        if (!fire(new BlockBreakEvent(b, this))) return false;
        // Only the type changes here; Paper also drops the block's items and experience as the
        // event allows.
        b.setType(Material.AIR);
        return true;
    }

    public boolean interactEntity(Entity e) { return fire(new PlayerInteractEntityEvent(this, e, EquipmentSlot.HAND)); }
    public boolean damageEntity(Entity e) { return fire(new EntityDamageByEntityEvent(this, e)); }
    public boolean breakHanging(Hanging h) { return h.getWorld().breakHanging(new HangingBreakByEntityEvent(h, this)); }
    public boolean performCommand(String line) { return server.dispatchCommand(this, line); }

    /** Unless cancelled, every online player receives "<name> message". */
    public boolean chat(String message) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(false, this, message);
        if (!fire(e)) return false;
        // Recipients and format are not modelled, so every online player gets this fixed form,
        // whereas in Paper listeners can change both.
        for (Player p : server.getOnlinePlayers()) p.sendMessage("<" + name + "> " + e.getMessage());
        return true;
    }

    /** InventoryClickEvent on the open view; nothing moves when it is not cancelled. */
    public void clickSlot(int slot, boolean leftClick) {
        server.getPluginManager().callEvent(new InventoryClickEvent(getOpenInventory(), slot, leftClick));
    }

    /**
     * The clicked face is guessed as the block face on the dominant axis from block centre to eye,
     * while in Paper it is the face the client reports.
     */
    private BlockFace faceToward(Block b) {
        double dx = location.getX() - b.getX() - .5, dy = location.getY() + 1.62 - b.getY() - .5, dz = location.getZ() - b.getZ() - .5;
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        if (Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }
}
