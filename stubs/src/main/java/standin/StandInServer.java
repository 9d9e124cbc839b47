// Stand-in for the Paper server: loads a plugin jar as Paper does and runs one action per console line.
package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.logging.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager {
    private record Handler(Listener listener, Method method, EventHandler on) {}
    private record Task(Runnable task, long first, long period) {}

    private final File root;
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.println(message); }
        public boolean hasPermission(String name) { return true; }
    };
    private JavaPlugin plugin;
    private Set<String> commands;
    private long tick;

    /** Plugin data goes in root/plugins, all output to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the jar in args[0], then runs input lines until stop or the end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do line = in.readLine(); while (server.handle(line == null ? "stop" : line));
    }

    /** Reads plugin.yml from the jar or classes folder, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
        String name = (String) description.get("name");
        // Only the command names are kept, so aliases listed in plugin.yml are not recognised,
        // unlike Paper.
        commands = ((Map<String, Object>) description.get("commands")).keySet();
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.trim().split(" ");
        StandInPlayer player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join" -> players.put(words[1], new StandInPlayer(words[1]));
            case "op" -> player.op = true;
            case "hit" -> callEvent(new EntityDamageByEntityEvent(player, players.get(words[2])));
            case "shoot" -> callEvent(new EntityDamageByEntityEvent((Projectile) () -> player, players.get(words[2])));
            case "glide" -> {
                if (passes(new EntityToggleGlideEvent(player, true))) {
                    player.gliding = true;
                    out.println(player.name + " is gliding");
                }
            }
            case "fly" -> {
                if (passes(new PlayerToggleFlightEvent(player))) out.println(player.name + " toggled flight");
            }
            case "cmd" -> {
                String message = line.substring(line.indexOf('/'));
                if (passes(new PlayerCommandPreprocessEvent(player, message)) && !command(player, message.substring(1))) {
                    out.println(player.name + " issued server command: " + message);
                }
            }
            case "die" -> player.setHealth(0);
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player));
                player.online = false;
            }
            case "wait" -> {
                for (int i = 0; i < 20 * Integer.parseInt(words[1]); i++) {
                    tick++;
                    for (Task task : List.copyOf(tasks)) {
                        if (tick >= task.first && (tick - task.first) % task.period == 0) task.task.run();
                    }
                }
            }
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> command(console, line.trim());
        }
        return true;
    }

    /** Runs a plugin.yml command; false when the plugin has none of that name. */
    private boolean command(CommandSender sender, String text) {
        String[] words = text.split(" ");
        String name = words[0].toLowerCase();
        if (!commands.contains(name)) return false;
        plugin.onCommand(sender, new Command(name) {}, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private boolean passes(Event event) {
        callEvent(event);
        return !event.isCancelled();
    }

    /** The scheduler: runs the task after delay ticks, then every period ticks. */
    public void schedule(Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + delay, period));
    }

    public PluginManager getPluginManager() { return this; }
    /**
     * Prints one tagged line, where Paper sends the message to each online player and returns a
     * count.
     */
    public void broadcastMessage(String message) { out.println("[Broadcast] " + message); }

    /** The online player with this id, else null. */
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.id.equals(id)).findFirst().orElse(null);
    }

    /** Finds the listener's @EventHandler methods and keeps all handlers in priority order. */
    @Override
    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler on = method.getAnnotation(EventHandler.class);
            if (on == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, on));
        }
        handlers.sort(Comparator.comparing(handler -> handler.on.priority()));
    }

    /** Runs each handler that takes the event, skipping a cancelled event where it ignores those. */
    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || handler.on.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID id = UUID.randomUUID();
        private boolean online = true, gliding, op;

        StandInPlayer(String name) { this.name = name; }

        public String getName() { return name; }
        public UUID getUniqueId() { return id; }
        public boolean isOnline() { return online; }
        public boolean isGliding() { return gliding; }
        public void setGliding(boolean gliding) { this.gliding = gliding; }
        /** Only operators hold the plugin's op-default permission. */
        public boolean hasPermission(String permission) { return op; }
        public void sendMessage(String message) { out.println("[" + name + "] " + message); }

        public void sendActionBar(Component message) {
            out.println("[" + name + " action bar] " + LegacyComponentSerializer.legacySection().serialize(message));
        }

        public void setHealth(double health) {
            // A positive health is ignored here, where Paper sets it; zero or below prints the
            // death and fires PlayerDeathEvent at once.
            if (health > 0) return;
            out.println(name + " died");
            callEvent(new PlayerDeathEvent(this));
        }
    }
}
