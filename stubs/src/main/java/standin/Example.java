// Stand-in host (not the real server): starts the in-memory Paper stand-in with the stand-in MapEngine and the
// plug-in, then runs one action per stdin line on the main thread.
package standin;

import de.pianoman911.mapengine.api.MapEngineApi;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import standin.mapengine.StandInMapEngine;

public final class Example {
    private static final String USAGE = "actions: join <name> [x y z [yaw]] | quit <name> | perm|unperm <name> <perm> | op <name>"
            + " | tp <name> x y z [yaw] | sneak <name> on|off | block x y z <MATERIAL> | left|right|break <name> x y z"
            + " | cmd <name> <command line> | slot <name> <n> [left|right] | close <name> | chat <name> <text>"
            + " | decline <name> on|off | ping <name> <ms> | wait <seconds> | png <name> <screen index> <file> | stop";

    private Example() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        World world = server.createWorld("world");
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) world.getBlockAt(x, 63, z).setType(Material.STONE);
        }
        StandInMapEngine engine = new StandInMapEngine();
        server.getServicesManager().register(MapEngineApi.class, engine, null, ServicePriority.Normal);
        server.loadPlugin(new File(args.length > 0 ? args[0] : "run"));
        server.startTicking();
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) continue;
            if (a[0].equals("wait") && a.length == 2) {
                Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                continue;
            }
            String rest = a.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
            server.execute(() -> {
                try {
                    run(server, world, engine, a, rest);
                } catch (Exception e) {
                    System.out.println("? " + e.getMessage() + "\n" + USAGE);
                }
            });
        }
        CountDownLatch done = new CountDownLatch(1);
        server.execute(() -> {
            server.shutdown();
            done.countDown();
        });
        done.await();
    }

    private static void run(Server server, World world, StandInMapEngine engine, String[] a, String rest) throws Exception {
        Player p = a.length > 1 && !a[0].equals("join") && !a[0].equals("block") ? server.getPlayer(a[1]) : null;
        if (p == null && a.length > 1 && !a[0].equals("join") && !a[0].equals("block")) throw new IllegalArgumentException("no player " + a[1]);
        switch (a[0]) {
            case "join" -> server.addPlayer(a[1], a.length > 4 ? loc(world, a, 2) : new Location(world, 0.5, 64, 0.5));
            case "quit" -> server.removePlayer(p);
            case "perm" -> p.givePermission(a[2]);
            case "unperm" -> p.takePermission(a[2]);
            case "op" -> p.setOp(true);
            case "tp" -> p.teleport(loc(world, a, 2));
            case "sneak" -> p.setSneaking(a[2].equals("on"));
            case "block" -> world.getBlockAt(i(a[1]), i(a[2]), i(a[3])).setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "left" -> p.leftClickBlock(world.getBlockAt(i(a[2]), i(a[3]), i(a[4])));
            case "right" -> p.rightClickBlock(world.getBlockAt(i(a[2]), i(a[3]), i(a[4])));
            case "break" -> p.breakBlock(world.getBlockAt(i(a[2]), i(a[3]), i(a[4])));
            case "cmd" -> p.performCommand(rest);
            case "slot" -> p.clickSlot(i(a[2]), a.length < 4 || a[3].equals("left"));
            case "close" -> p.closeInventory();
            case "chat" -> p.chat(rest);
            case "decline" -> p.setDeclinePacks(a[2].equals("on"));
            case "ping" -> p.setPing(i(a[2]));
            case "png" -> {
                File f = new File(a[3]);
                engine.displays().get(i(a[2])).saveView(p, f);
                System.out.println("saved " + f.getAbsolutePath());
            }
            default -> throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    private static Location loc(World w, String[] a, int from) {
        float yaw = a.length > from + 3 ? Float.parseFloat(a[from + 3]) : 0;
        return new Location(w, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]), yaw, 0);
    }

    private static int i(String s) { return Integer.parseInt(s); }
}
