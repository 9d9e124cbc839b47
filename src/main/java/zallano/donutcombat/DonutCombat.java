/*
 * Tracks player-versus-player combat with a per-player countdown and restricts players while the
 * countdown runs. A hit between two players tags both and records each as the other's opponent. A
 * repeating task lowers every timer once per second, refreshes the action bar and drops expired
 * tags. While tagged, a player cannot run commands outside the whitelist or glide unless the
 * config allows it. Death or quit clears the tag, and clears the opponent's tag too when the
 * opponent still points back; quitting can also kill the player. Settings load on enable and again
 * through the admin reload command.
 */
package zallano.donutcombat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class DonutCombat extends JavaPlugin implements Listener {

    /**
     * Maps a player's UUID to the seconds left on their tag; having a key here is the sole test
     * for "in combat" in every handler.
     */
    private final Map<UUID, Integer> combatLog = new HashMap<>();
    /**
     * Maps each tagged player to their latest opponent and is written in both directions, so death
     * and quit can confirm the link is mutual with remove(key, value).
     */
    private final Map<UUID, UUID> combatPairs = new HashMap<>();
    
    private int combatDuration;
    private boolean allowElytra;
    private boolean killOnQuit;
    private List<String> whitelistCommands;
    
    /**
     * Messages are colour-translated once at load; a missing key becomes an empty string.
     */
    private String msgEnter, msgExit, msgCommandBlocked, msgElytraBlocked, msgLoggedBroadcast, msgActionBarCombat, msgActionBarExit;

    @Override
    public void onEnable() {
        // Writes the bundled config only if no file exists, so the load below always has a file to
        // read.
        saveDefaultConfig();
        loadConfiguration();
        
        getServer().getPluginManager().registerEvents(this, this);
        startCombatScheduler();
        
        getLogger().info("DonutCombat has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Tags live only in memory, so they do not survive a disable or restart.
        combatLog.clear();
        combatPairs.clear();
        getLogger().info("DonutCombat has been successfully disabled!");
    }

    private void loadConfiguration() {
        // Re-reads the file from disk, so the reload command picks up edits made while the server
        // runs.
        reloadConfig(); 
        
        combatDuration = getConfig().getInt("combat-duration", 15);
        allowElytra = getConfig().getBoolean("allow-elytra", false);
        killOnQuit = getConfig().getBoolean("kill-on-quit", true);
        // If the key is missing, this is an empty list, and every command is then blocked while
        // tagged.
        whitelistCommands = getConfig().getStringList("whitelist-commands");
        
        msgEnter = color(getConfig().getString("messages.combat-enter"));
        msgExit = color(getConfig().getString("messages.combat-exit"));
        msgCommandBlocked = color(getConfig().getString("messages.command-blocked"));
        msgElytraBlocked = color(getConfig().getString("messages.elytra-blocked"));
        msgLoggedBroadcast = color(getConfig().getString("messages.combat-logged-broadcast"));
        msgActionBarCombat = color(getConfig().getString("messages.actionbar-combat"));
        msgActionBarExit = color(getConfig().getString("messages.actionbar-exit"));
    }
    
    /**
     * Turns '&' codes into section-sign codes; null becomes "" so later replace and send calls
     * never receive null.
     */
    private String color(String text) {
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private void startCombatScheduler() {
        // Runs every 20 ticks (one second at the normal tick rate), starting 20 ticks after
        // enable, so the first decrement after a tag can come in under a second.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (combatLog.isEmpty()) return;

                // Create a snapshot of UUIDs to avoid ConcurrentModificationException
                UUID[] playersInCombat = combatLog.keySet().toArray(new UUID[0]);

                for (UUID uuid : playersInCombat) {
                    // The loop removes only the current key, so every snapshot key is still
                    // present and unboxing cannot meet null.
                    int timeLeft = combatLog.get(uuid);
                    Player player = Bukkit.getPlayer(uuid);
                    
                    // Example with a duration of 15: the tag shows 15, the ticks show 14 down to
                    // 1, and the tick that finds 1 ends the tag, so the tag lasts 15 ticks.
                    if (timeLeft <= 1) {
                        combatLog.remove(uuid);
                        // Only this player's pair entry goes; the opponent's entry may still point
                        // here until their own timer ends.
                        combatPairs.remove(uuid);
                        // Timers of offline players still run out and are removed; only the
                        // messages are skipped.
                        if (player != null && player.isOnline()) {
                            player.sendMessage(msgExit);
                            
                            // Clear the ActionBar when timer hits zero
                            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(msgActionBarExit));
                        }
                    } else {
                        int newTimeLeft = timeLeft - 1;
                        combatLog.put(uuid, newTimeLeft);
                        
                        // Update the ActionBar every second
                        if (player != null && player.isOnline()) {
                            String formattedMsg = msgActionBarCombat.replace("%seconds%", String.valueOf(newTimeLeft));
                            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(formattedMsg));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    /**
     * The first tag sends the enter message and stops any glide; a later tag only resets the timer
     * to full. A duration of 1 or less ends the tag on the next tick.
     */
    public void tagPlayer(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        if (!combatLog.containsKey(uuid)) {
            player.sendMessage(msgEnter);
            
            // Glide is checked only on the first tag; after that the glide and flight handlers
            // enforce it.
            if (!allowElytra && player.isGliding()) {
                player.setGliding(false);
                player.sendMessage(msgElytraBlocked);
            }
        }
        
        // Always reset their timer to max and update ActionBar
        combatLog.put(uuid, combatDuration);
        
        // Immediately send the ActionBar when they get hit
        String formattedMsg = msgActionBarCombat.replace("%seconds%", String.valueOf(combatDuration));
        player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(formattedMsg));
    }

    // --- EVENTS ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled means only damage that really went through tags anyone.
        Player attacker = null;
        Player victim = null;

        if (event.getEntity() instanceof Player target) {
            victim = target;
        }

        Entity damager = event.getDamager();
        if (damager instanceof Player hitter) {
            attacker = hitter;
        } else if (damager instanceof Projectile projectile) {
            // Projectiles tag their shooter only if the shooter is a player, so arrows from
            // non-player sources tag no attacker.
            if (projectile.getShooter() instanceof Player shooter) {
                attacker = shooter;
            }
        }

        // Excludes self-damage, such as a player hit by their own arrow.
        if (victim != null && attacker != null && !victim.equals(attacker)) {
            UUID victimUUID = victim.getUniqueId();
            UUID attackerUUID = attacker.getUniqueId();

            tagPlayer(victim);
            tagPlayer(attacker);

            // Each new fight overwrites the entries, so a player fighting two others points at
            // whoever hit or was hit last.
            combatPairs.put(victimUUID, attackerUUID);
            combatPairs.put(attackerUUID, victimUUID);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        
        // Untagged players' commands pass through without change.
        if (!combatLog.containsKey(player.getUniqueId())) return;

        // The message includes the leading slash, so "/Spawn home" yields "/spawn"; whitelist
        // entries must carry the slash to match.
        String message = event.getMessage().toLowerCase();
        String[] args = message.split(" ");
        String baseCommand = args[0];

        boolean isWhitelisted = false;
        for (String whitelistedCmd : whitelistCommands) {
            if (baseCommand.equalsIgnoreCase(whitelistedCmd)) {
                isWhitelisted = true;
                break;
            }
        }

        if (!isWhitelisted) {
            event.setCancelled(true);
            player.sendMessage(msgCommandBlocked);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        // With elytra allowed, neither glide handler does anything.
        if (allowElytra) return;
        
        if (event.getEntity() instanceof Player player) {
            // ONLY check if they are in the HashMap, do not check their inventory
            if (combatLog.containsKey(player.getUniqueId()) && event.isGliding()) {
                event.setCancelled(true);
                player.setGliding(false);
                player.sendMessage(msgElytraBlocked);
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        // Covers a flight toggle by a player who is already gliding, such as one who was gliding
        // when the config was reloaded.
        if (allowElytra) return;
        Player player = event.getPlayer();
        
        // ONLY check if they are in the HashMap
        if (combatLog.containsKey(player.getUniqueId()) && player.isGliding()) {
            event.setCancelled(true);
            player.setGliding(false);
            player.sendMessage(msgElytraBlocked);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();

        if (combatLog.containsKey(uuid)) {
            combatLog.remove(uuid);
            
            // Clear actionbar for the dying player
            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(msgActionBarExit));

            UUID opponentUuid = combatPairs.remove(uuid);
            // The opponent is freed only if their pair entry still names this player. Example: if
            // A fought B and then B fought C, B maps to C, and A's death leaves B tagged.
            if (opponentUuid != null && combatPairs.remove(opponentUuid, uuid)) {
                combatLog.remove(opponentUuid);
                
                Player opponent = Bukkit.getPlayer(opponentUuid);
                if (opponent != null && opponent.isOnline()) {
                    opponent.sendMessage(msgExit);
                    
                    // Clear actionbar for the last opponent
                    opponent.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(msgActionBarExit));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The pair is read and the tag removed before the opponent is handled, the same order as
        // on death.
        if (combatLog.containsKey(uuid)) {
            UUID opponentUuid = combatPairs.remove(uuid);
            combatLog.remove(uuid);
            
            if (opponentUuid != null && combatPairs.remove(opponentUuid, uuid)) {
                combatLog.remove(opponentUuid);
                
                Player opponent = Bukkit.getPlayer(opponentUuid);
                if (opponent != null && opponent.isOnline()) {
                    opponent.sendMessage(msgExit);
                    // Clear actionbar for the survivor
                    opponent.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(msgActionBarExit));
                }
            }

            // The tag is already gone here, so if a death event follows, the death handler skips
            // its cleanup.
            if (killOnQuit) {
                player.setHealth(0);
                String broadcastMsg = msgLoggedBroadcast.replace("%player%", player.getName());
                getServer().broadcastMessage(broadcastMsg);
            }
        }
    }

    // --- COMMANDS ---
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("donutcombat")) {
            
            // Both reload and help require the admin permission.
            if (!sender.hasPermission("donutcombat.admin")) {
                sender.sendMessage(ChatColor.RED + "ʏᴏᴜ ᴅᴏ ɴᴏᴛ ʜᴀᴠᴇ ᴘᴇʀᴍɪssɪᴏɴ ᴛᴏ ᴜsᴇ ᴛʜɪs ᴄᴏᴍᴍᴀɴᴅ.");
                return true;
            }

            // Reload changes only settings; running timers keep their values, and a new duration
            // applies from the next tag.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                loadConfiguration();
                sender.sendMessage(ChatColor.GREEN + "ᴅᴏɴᴜᴛᴄᴏᴍʙᴀᴛ ᴄᴏɴꜰɪɢᴜʀᴀᴛɪᴏɴ ʀᴇʟᴏᴀᴅᴇᴅ.");
                return true;
            }

            // Any other input shows the help menu
            sender.sendMessage(color("&e&lᴅᴏɴᴜᴛᴄᴏᴍʙᴀᴛ ᴀᴅᴍɪɴ ᴄᴏᴍᴍᴀɴᴅꜱ"));
            sender.sendMessage(color("&8» &b/donutcombat reload &7- ʀᴇʟᴏᴀᴅꜱ ᴛʜᴇ ᴘʟᴜɢɪɴ ᴄᴏɴꜰɪɢᴜʀᴀᴛɪᴏɴ."));
            sender.sendMessage(color("&8» &b/donutcombat help &7- ꜱʜᴏᴡꜱ ᴛʜɪꜱ ʜᴇʟᴘ ᴍᴇɴᴜ."));
            return true;
        }
        // Returning false lets Bukkit show the usage text for commands this method does not
        // handle.
        return false;
    }

}
