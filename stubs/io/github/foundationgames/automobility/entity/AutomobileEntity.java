// Stand-in for Automobility's AutomobileEntity: a vehicle whose first passenger drives.
package io.github.foundationgames.automobility.entity;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class AutomobileEntity extends Entity {
    /**
     * Built from the level alone; the game's entities are also given their EntityType.
     */
    public AutomobileEntity(Level level) {
        super(level);
    }

    public boolean isDriving(Entity entity) {
        List<Entity> passengers = getPassengers();
        return entity != null && !passengers.isEmpty() && passengers.get(0) == entity;
    }
}
