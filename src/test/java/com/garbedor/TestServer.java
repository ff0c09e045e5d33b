package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import de.pianoman911.mapengine.api.MapEngineApi;
import de.pianoman911.mapengine.api.clientside.IMapDisplay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import standin.mapengine.StandInMapEngine;

/**
 * Test helper: the stand-in server with the stand-in MapEngine and the plug-in loaded as plugin.yml says,
 * plus media made on the spot.
 */
public class TestServer {

    public final Server server = new Server();
    public final World world = server.createWorld("world");
    public final StandInMapEngine engine = new StandInMapEngine();
    public final File dataFolder;
    public final int packPort;
    public MCVPlugin plugin;

    /** Writes config.yml with a free pack port and the given extra replacements ("old", "new", ...). */
    public TestServer(File dataFolder, String... replacements) throws Exception {
        this.dataFolder = dataFolder;
        try (ServerSocket socket = new ServerSocket(0)) {
            packPort = socket.getLocalPort();
        }
        String config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("port: 8080", "port: " + packPort);
        }
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
    }

    public TestServer start() {
        server.getServicesManager().register(MapEngineApi.class, engine, null, ServicePriority.Normal);
        plugin = (MCVPlugin) server.loadPlugin(dataFolder);
        return this;
    }

    public Player join(String name, double x, double z, float yaw) {
        return server.addPlayer(name, new Location(world, x, 64, z, yaw, 0));
    }

    /**
     * Creates a 2x2 screen through /mcv and two corner clicks on the wall at z = 5 (x 0..1, y 64..65),
     * the owner standing at (0.5, 64, 0.5) facing south; returns after the delayed respawn of players who
     * joined before (20 ticks) and its redraw (10 more) are over.
     */
    public VideoScreen createScreen(Player owner) {
        owner.givePermission("mcv.create");
        owner.teleport(new Location(world, 0.5, 64, 0.5, 0, 0));
        world.getBlockAt(0, 64, 5).setType(Material.STONE);
        world.getBlockAt(1, 65, 5).setType(Material.STONE);
        owner.performCommand("mcv");
        owner.leftClickBlock(world.getBlockAt(0, 64, 5));
        owner.leftClickBlock(world.getBlockAt(1, 65, 5));
        server.tick(31);
        return plugin.getScreenManager().getAllScreens().iterator().next();
    }

    public IMapDisplay display(int index) {
        return engine.displays().get(index);
    }

    public void waitFor(java.util.function.BooleanSupplier condition, String what) {
        assertTrue(server.tickUntil(condition, 60_000), "timed out waiting for " + what);
    }

    /** Creates the screen as {@link #createScreen} does and opens its menu through a stone button at (2,64,5). */
    public VideoScreen openMenu(Player player) {
        VideoScreen screen = createScreen(player);
        world.getBlockAt(2, 64, 5).setType(Material.STONE_BUTTON);
        player.rightClickBlock(world.getBlockAt(2, 64, 5));
        return screen;
    }

    /** Clicks a slot of the player's open menu, past the click cooldown. */
    public static void click(Player player, int slot, boolean left) throws Exception {
        clearMenuCooldown();
        player.clickSlot(slot, left);
    }

    /** The open menu's slot as plain text: "name | lore line | ...", or "" when empty. */
    public static String slot(Player player, int slot) {
        org.bukkit.inventory.ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null) {
            return "";
        }
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        java.util.List<String> parts = new java.util.ArrayList<>(java.util.List.of(meta.getDisplayName()));
        if (meta.getLore() != null) {
            parts.addAll(meta.getLore());
        }
        return org.bukkit.ChatColor.stripColor(String.join(" | ", parts));
    }

    /** Lets the next menu click through VideoMenu's 1.5 s per-player click cooldown. */
    @SuppressWarnings("unchecked")
    public static void clearMenuCooldown() throws Exception {
        Field field = com.garbedor.menu.VideoMenu.class.getDeclaredField("lastClickTime");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    /** Colour of frame i of {@link #video}: far apart for the first frames. */
    public static Color frameColor(int i) {
        return Color.getHSBColor((i * 0.37f) % 1f, 1f, 1f);
    }

    /**
     * Writes an mp4 of solid frames coloured by {@link #frameColor}, with a 440 Hz stereo tone when tone is set.
     */
    public static File video(File file, int width, int height, int fps, double seconds, boolean tone) throws Exception {
        file.getParentFile().mkdirs();
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, tone ? 2 : 0);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("mp4");
            recorder.setFrameRate(fps);
            recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
            recorder.setVideoQuality(2);
            if (tone) {
                recorder.setSampleRate(44100);
            }
            recorder.start();
            int frames = (int) Math.round(seconds * fps);
            for (int i = 0; i < frames; i++) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = image.createGraphics();
                g.setColor(frameColor(i));
                g.fillRect(0, 0, width, height);
                g.dispose();
                recorder.record(converter.convert(image));
                if (tone) {
                    int samples = 44100 / fps;
                    short[] pcm = new short[samples * 2];
                    for (int s = 0; s < samples; s++) {
                        pcm[2 * s] = pcm[2 * s + 1] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * samples + s) / 44100.0));
                    }
                    recorder.recordSamples(44100, 2, ShortBuffer.wrap(pcm));
                }
            }
            recorder.stop();
        }
        return file;
    }

    /** True when the two colours are within the tolerance on every channel. */
    public static boolean near(int rgb, Color expected, int tolerance) {
        Color c = new Color(rgb, true);
        return c.getAlpha() > 0 && Math.abs(c.getRed() - expected.getRed()) <= tolerance
                && Math.abs(c.getGreen() - expected.getGreen()) <= tolerance
                && Math.abs(c.getBlue() - expected.getBlue()) <= tolerance;
    }
}
