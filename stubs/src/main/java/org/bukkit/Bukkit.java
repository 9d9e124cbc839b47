// Stand-in for the Paper API: static access to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    public static void setServer(StandInServer running) { server = running; }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
}
