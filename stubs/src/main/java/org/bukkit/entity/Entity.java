// Stand-in for the Paper API: anything in the world.
package org.bukkit.entity;

public interface Entity {
}
