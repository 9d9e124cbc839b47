// Stand-in for the Paper API: an online or offline player.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isGliding();

    void setGliding(boolean gliding);

    /** Zero kills the player. */
    void setHealth(double health);

    void sendActionBar(Component message);
}
