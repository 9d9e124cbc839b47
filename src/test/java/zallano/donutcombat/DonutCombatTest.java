/*
 * Drives a StandInServer with console lines and checks the exact text it prints while the plugin
 * from target/classes is loaded. Each test calls start first, and start writes any config.yml
 * before the server loads the plugin and joins Alice and Bob. feed clears the one shared output
 * buffer and then runs its lines, so each result holds only what those lines printed. Tests
 * rewrite config.yml partway through and apply it with a donutcombat reload line. Time passes only
 * through wait N, which runs 20 ticks for each of the N seconds.
 */
package zallano.donutcombat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Feeds the stand-in server console lines, with the built plugin loaded, and reads what it printed. */
class DonutCombatTest {
    /**
     * Each message is one short word, so outputs can be compared exactly; only /msg is
     * whitelisted.
     */
    static final String CONFIG = "whitelist-commands: [/msg]\nmessages: {combat-enter: enter, combat-exit: exit, "
            + "command-blocked: blocked, elytra-blocked: elytra, combat-logged-broadcast: '%player% logged', "
            + "actionbar-combat: '%seconds%', actionbar-exit: clear}\n";
    /**
     * Alice's output when her tag ends: the exit message, then the cleared action bar.
     */
    static final String ALICE_EXITS = "[Alice] exit\n[Alice action bar] clear\n";

    @TempDir
    Path dir;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    StandInServer server;

    /** Writes the config unless null, loads the plugin from its plugin.yml and joins Alice and Bob. */
    void start(String config) throws Exception {
        if (config != null) write(config);
        server = new StandInServer(dir.toFile(), new PrintStream(printed, true, UTF_8));
        server.load(new File("target/classes"));
        feed("join Alice", "join Bob");
    }

    String feed(String... lines) {
        // Without the reset, earlier output, such as the joins in start, would leak into the
        // result.
        printed.reset();
        for (String line : lines) server.handle(line);
        return printed.toString(UTF_8);
    }

    void write(String config) throws IOException {
        Files.createDirectories(dir.resolve("plugins/DonutCombat"));
        Files.writeString(dir.resolve("plugins/DonutCombat/config.yml"), config);
    }

    @Test
    void startWritesDefaultConfigAndTagsUntilStop() throws Exception {
        start(null);
        // With no config present, the plugin copies its packaged config.yml unchanged.
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(dir.resolve("plugins/DonutCombat/config.yml")));
        // One second (20 ticks) after the hit, the action bar has counted down to 14.
        assertTrue(feed("hit Alice Bob", "wait 1").contains("[Alice action bar] §cᴄᴏᴍʙᴀᴛ: §f14ꜱ"));
        assertTrue(feed("stop", "cmd Bob /spawn").endsWith("disabled!\nBob issued server command: /spawn\n"));
    }

    @Test
    void hitsThatPassTagBothOnce() throws Exception {
        start(CONFIG);
        assertEquals("", feed("hit Bob Bob"));
        // This LOW handler runs before NORMAL ones and cancels every direct player hit; the null
        // owner is accepted because registerEvents never reads it.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            void cancel(EntityDamageByEntityEvent event) {
                event.setCancelled(event.getDamager() instanceof Player);
            }
        }, null);
        assertEquals("", feed("hit Alice Bob", "shoot Bob Bob"));
        // A shot counts for its shooter; the victim Bob is tagged before the attacker Alice.
        assertEquals("[Bob] enter\n[Bob action bar] 15\n[Alice] enter\n[Alice action bar] 15\n", feed("shoot Alice Bob"));
        String again = feed("wait 3", "shoot Alice Bob");
        // A new hit while tagged prints no second enter but resets both bars to 15.
        assertTrue(!again.contains("enter") && again.endsWith("[Bob action bar] 15\n[Alice action bar] 15\n"));
    }

    @Test
    void countdownEndsOnTheLastSecond() throws Exception {
        start(CONFIG);
        String countdown = feed("hit Alice Bob", "wait 14");
        assertTrue(countdown.endsWith(" 1\n") && !countdown.contains("exit"));
        String end = feed("wait 1", "cmd Bob /spawn");
        // The fifteenth second ends both tags, and Bob's /spawn then passes.
        assertTrue(end.contains(ALICE_EXITS) && end.contains("[Bob] exit\n[Bob action bar] clear\n")
                && end.endsWith("Bob issued server command: /spawn\n"));
    }

    @Test
    void commandsOutsideTheWhitelistAreBlockedInCombat() throws Exception {
        start(CONFIG);
        assertEquals("Bob issued server command: /spawn\n", feed("cmd Bob /spawn"));
        feed("hit Alice Bob");
        // /MSG with arguments passes while /spawn is blocked, so the whitelist match ignores case
        // and arguments.
        assertEquals("[Bob] blocked\nBob issued server command: /MSG Alice hi\n", feed("cmd Bob /spawn", "cmd Bob /MSG Alice hi"));
        // An empty config has no whitelist and no messages.
        write("");
        // After the reload even /msg is blocked for the still-tagged Bob, and his blocked line is
        // empty.
        assertTrue(feed("donutcombat reload", "cmd Bob /msg").endsWith("[Bob] \n"));
    }

    @Test
    void elytraIsStoppedAndBlockedInCombatUnlessAllowed() throws Exception {
        start(CONFIG + "allow-elytra: true");
        String allowed = feed("glide Bob", "hit Alice Bob", "glide Bob", "fly Bob");
        assertTrue(!allowed.contains("elytra") && allowed.endsWith("gliding\nBob toggled flight\n"));
        write(CONFIG);
        assertTrue(feed("donutcombat reload", "fly Bob", "glide Bob").endsWith("[Bob] elytra\n[Bob] elytra\n"));
        String stopped = feed("join Carol", "glide Carol", "hit Alice Carol", "fly Carol");
        // The hit stops Carol's glide with the elytra message, and her flight toggle then passes.
        assertTrue(stopped.startsWith("Carol is gliding\n[Carol] enter\n[Carol] elytra\n") && stopped.endsWith("Carol toggled flight\n"));
    }

    @Test
    void deathReleasesTheLastOpponent() throws Exception {
        start(CONFIG);
        feed("hit Alice Bob");
        // Bob's death clears his bar and ends the tag of Alice, his last opponent.
        assertEquals("Bob died\n[Bob action bar] clear\n" + ALICE_EXITS, feed("die Bob"));
        assertEquals("Bob died\nBob issued server command: /spawn\nAlice issued server command: /spawn\n",
                feed("die Bob", "cmd Bob /spawn", "cmd Alice /spawn"));
        // Bob's last opponent is Carol when Alice dies, and Carol's is Alice when Bob quits, so
        // nobody exits.
        assertFalse(feed("join Carol", "hit Alice Bob", "hit Bob Carol", "die Alice", "hit Carol Alice", "quit Bob").contains("exit"));
    }

    @Test
    void quittingInCombatKillsOnceAndBroadcasts() throws Exception {
        start(CONFIG);
        assertEquals("", feed("quit Alice", "join Alice"));
        feed("hit Alice Bob");
        // Bob quitting while tagged releases Alice, then kills Bob and broadcasts with his name
        // filled in.
        assertEquals(ALICE_EXITS + "Bob died\n[Broadcast] Bob logged\n", feed("quit Bob"));
        write(CONFIG + "kill-on-quit: false");
        feed("donutcombat reload", "join Bob", "hit Alice Bob");
        assertEquals(ALICE_EXITS, feed("quit Bob"));
    }

    @Test
    void reloadNeedsOperatorAndAppliesTheNewDuration() throws Exception {
        start(CONFIG);
        write(CONFIG + "combat-duration: 5");
        String refused = feed("cmd Bob /donutcombat reload", "hit Alice Bob");
        // Bob is not an operator, so the reload is refused and the next hit still uses 15 seconds.
        assertTrue(refused.startsWith("[Bob] §cʏᴏᴜ ᴅᴏ ɴᴏᴛ") && refused.contains(" 15\n"));
        assertTrue(feed("wait 15", "op Bob", "cmd Bob /donutcombat reload", "hit Alice Bob").endsWith("ʀᴇʟᴏᴀᴅᴇᴅ.\n[Bob] enter\n[Bob action bar] 5\n[Alice] enter\n[Alice action bar] 5\n"));
        // The new 5-second tag survives 4 seconds and ends on the fifth.
        assertTrue(!feed("wait 4").contains("exit") && feed("wait 1").contains(ALICE_EXITS));
    }

    @Test
    void anyOtherArgumentShowsTheHelpMenu() throws Exception {
        start(CONFIG);
        String help = feed("donutcombat help");
        // The help is three lines with no & left untranslated.
        assertTrue(help.startsWith("§e§l") && !help.contains("&") && help.lines().count() == 3);
        assertEquals(help + help, feed("donutcombat", "donutcombat foo"));
    }
}
