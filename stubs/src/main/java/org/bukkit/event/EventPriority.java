// Stand-in for the Paper API: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    LOW, NORMAL, HIGHEST, MONITOR
}
