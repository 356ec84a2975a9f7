// Stand-in for Minecraft's Scoreboard: teams by name and each player's team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** The team with that name, created when missing. */
    public PlayerTeam getOrCreatePlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    /** The player's team, or null. */
    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public void addPlayerToTeam(String player, PlayerTeam team) {
        teamsByPlayer.put(player, team);
    }

    public void removePlayerFromTeam(String player) {
        teamsByPlayer.remove(player);
    }
}
