/*
 * Bridges the reward plugin channel to the core. An incoming message is handed to the
 * RewardReceiver on the global thread. Any ack it returns goes back over the same channel, through
 * the same player, on that player's thread.
 */
package org.solrirel.link.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.solrirel.link.core.proxy.RewardReceiver;

/** Receives reward deliveries relayed from the proxy and sends the ack back the same way. */
final class RewardChannel implements PluginMessageListener {

    private final Plugin plugin;
    private final RewardReceiver receiver;
    private final ServerScheduler scheduler;

    RewardChannel(Plugin plugin, RewardReceiver receiver, ServerScheduler scheduler) {
        this.plugin = plugin;
        this.receiver = receiver;
        this.scheduler = scheduler;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!"radarlink:reward".equals(channel)) {
            return;
        }
        // The name is read now, before the task is queued for the global thread.
        String name = player.getName();
        scheduler.runGlobal(
                () -> receiver.receive(name, message).ifPresent(ack -> sendAck(player, ack)));
    }

    private void sendAck(Player player, byte[] ack) {
        scheduler.runForPlayer(
                player,
                () -> {
                    // The player may have left while the ack was queued, and sending is skipped in
                    // that case.
                    if (player.isOnline()) {
                        player.sendPluginMessage(plugin, "radarlink:reward", ack);
                    }
                });
    }
}
