// Stand-in for MapEngine (not the real library): in-memory displays that remember what each player sees.
package standin.mapengine;

import de.pianoman911.mapengine.api.MapEngineApi;
import de.pianoman911.mapengine.api.clientside.IDisplayProvider;
import de.pianoman911.mapengine.api.clientside.IMapDisplay;
import de.pianoman911.mapengine.api.drawing.IDrawingSpace;
import de.pianoman911.mapengine.api.pipeline.IPipelineContext;
import de.pianoman911.mapengine.api.pipeline.IPipelineProvider;
import de.pianoman911.mapengine.api.util.Converter;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class StandInMapEngine implements MapEngineApi {
    private final List<IMapDisplay> displays = new CopyOnWriteArrayList<>();

    @Override
    public IDisplayProvider displayProvider() {
        return (a, b, dir) -> {
            int w = dir == BlockFace.NORTH || dir == BlockFace.SOUTH
                    ? Math.abs(a.getBlockX() - b.getBlockX()) + 1 : Math.abs(a.getBlockZ() - b.getBlockZ()) + 1;
            Display d = new Display(w * 128, (Math.abs(a.getBlockY() - b.getBlockY()) + 1) * 128);
            displays.add(d);
            return d;
        };
    }

    @Override
    public IPipelineProvider pipeline() {
        return display -> new Space((Display) display);
    }

    /** Displays in creation order (read-only). */
    public List<IMapDisplay> displays() {
        return Collections.unmodifiableList(displays);
    }

    static BufferedImage copy(BufferedImage src) {
        BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return c;
    }

    static final class Display implements IMapDisplay {
        private final int width, height;
        private final Set<UUID> spawned = ConcurrentHashMap.newKeySet();
        private final Map<UUID, BufferedImage> views = new ConcurrentHashMap<>();

        Display(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void spawn(Player player) {
            spawned.add(player.getUniqueId());
        }

        @Override
        public void despawn(Player player) {
            spawned.remove(player.getUniqueId());
            views.remove(player.getUniqueId());
        }

        @Override
        public int pixelWidth() {
            return width;
        }

        @Override
        public int pixelHeight() {
            return height;
        }

        @Override
        public boolean isSpawned(Player player) {
            return spawned.contains(player.getUniqueId());
        }

        @Override
        public BufferedImage view(Player player) {
            BufferedImage v = views.get(player.getUniqueId());
            return v == null ? null : copy(v);
        }

        @Override
        public void saveView(Player player, File png) throws IOException {
            BufferedImage v = views.get(player.getUniqueId());
            if (v == null) throw new IOException("nothing shown to " + player.getName());
            ImageIO.write(v, "png", png);
        }

        void show(UUID player, BufferedImage image) {
            if (spawned.contains(player)) views.put(player, image);
        }
    }

    static final class Space implements IDrawingSpace, IPipelineContext {
        private final Display display;
        private final BufferedImage canvas;
        private final Set<Player> receivers = ConcurrentHashMap.newKeySet();
        private volatile Converter converter = Converter.DIRECT;

        Space(Display display) {
            this.display = display;
            this.canvas = new BufferedImage(display.width, display.height, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public IPipelineContext ctx() {
            return this;
        }

        @Override
        public synchronized void image(BufferedImage img, int x, int y) {
            Graphics2D g = canvas.createGraphics();
            g.drawImage(img, x, y, null);
            g.dispose();
        }

        @Override
        public synchronized void flush() {
            // The canvas is shown in full ARGB and the set converter is never applied, whereas
            // MapEngine reduces frames to the map colour palette before sending them.
            for (Player p : receivers) display.show(p.getUniqueId(), copy(canvas));
        }

        @Override
        public Set<Player> receivers() {
            return receivers;
        }

        @Override
        public void converter(Converter converter) {
            this.converter = converter;
        }

        @Override
        public Converter converter() {
            return converter;
        }
    }
}
