// Stand-in for the Paper API: an arrow or other shot.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Object getShooter();
}
