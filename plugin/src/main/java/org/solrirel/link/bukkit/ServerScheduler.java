/*
 * Chooses where world-touching work runs. create checks once for the Folia marker class. On other
 * servers it returns BukkitScheduler, which funnels every task to the single main thread. On Folia
 * it returns FoliaScheduler, which reaches Folia's global and per-entity schedulers through Method
 * handles looked up at creation. Either may run the task later, so callers must not assume it has
 * finished when the call returns.
 */
package org.solrirel.link.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Where to run work that touches the world. Vanilla Bukkit has one thread for the whole server;
 * Folia has one per region plus one for global ticks.
 */
interface ServerScheduler {

    /** Runs on a thread allowed to touch the world as a whole. */
    void runGlobal(Runnable task);

    /** Runs on the thread that owns {@code player}'s region. */
    void runForPlayer(Player player, Runnable task);

    /** Whether this server is Folia. */
    static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** A scheduler for this server, choosing the Folia implementation only when Folia is present. */
    static ServerScheduler create(Plugin plugin) {
        return isFolia()
                ? ServerScheduler.FoliaScheduler.create(plugin)
                : new ServerScheduler.BukkitScheduler(plugin);
    }

    /** Vanilla Bukkit: everything is the main thread. */
    final class BukkitScheduler implements ServerScheduler {

        private final Plugin plugin;

        BukkitScheduler(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void runGlobal(Runnable task) {
            // On the main thread the task runs at once; from any other thread it is queued with
            // runTask and runs on a later tick.
            if (Bukkit.isPrimaryThread()) {
                task.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, task);
            }
        }

        @Override
        public void runForPlayer(Player player, Runnable task) {
            // With a single main thread, the player's thread is the global one.
            runGlobal(task);
        }
    }

    /**
     * Folia, reached through reflection: the Folia-only classes are absent on the other platforms
     * and are never referenced from compiled code.
     */
    final class FoliaScheduler implements ServerScheduler {

        private static final String PACKAGE = "io.papermc.paper.threadedregions.scheduler.";
        /** Delay passed to {@code EntityScheduler.execute}. */
        private static final long ENTITY_TASK_DELAY_TICKS = 1L;

        private final Plugin plugin;
        /**
         * The GlobalRegionScheduler instance, held as Object because its type cannot be named
         * here.
         */
        private final Object globalScheduler;
        private final Method globalExecute;
        private final Method entityScheduler;
        private final Method entityExecute;

        private FoliaScheduler(
                Plugin plugin,
                Object globalScheduler,
                Method globalExecute,
                Method entityScheduler,
                Method entityExecute) {
            this.plugin = plugin;
            this.globalScheduler = globalScheduler;
            this.globalExecute = globalExecute;
            this.entityScheduler = entityScheduler;
            this.entityExecute = entityExecute;
        }

        static FoliaScheduler create(Plugin plugin) {
            try {
                // All lookups happen here, so a missing Folia API surfaces as a single
                // IllegalStateException when the scheduler is created at plugin enable, not on the
                // first task.
                Object global =
                        Server.class.getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
                Method globalExecute =
                        Class.forName(PACKAGE + "GlobalRegionScheduler")
                                .getMethod("execute", Plugin.class, Runnable.class);
                Method entityScheduler = Entity.class.getMethod("getScheduler");
                // Found by name on EntityScheduler and later invoked on whatever scheduler
                // getScheduler returns for the player.
                Method entityExecute =
                        Class.forName(PACKAGE + "EntityScheduler")
                                .getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                return new FoliaScheduler(plugin, global, globalExecute, entityScheduler, entityExecute);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Folia detected, but its scheduler API was not found", e);
            }
        }

        @Override
        public void runGlobal(Runnable task) {
            invoke(globalExecute, globalScheduler, plugin, task);
        }

        @Override
        public void runForPlayer(Player player, Runnable task) {
            try {
                Object scheduler = entityScheduler.invoke(player);
                // null is passed as the retired callback, and the task is delayed by
                // ENTITY_TASK_DELAY_TICKS.
                invoke(entityExecute, scheduler, plugin, task, null, ENTITY_TASK_DELAY_TICKS);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Folia entity scheduler failed", e);
            }
        }

        private static void invoke(Method method, Object target, Object... args) {
            try {
                method.invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Folia scheduler failed", e);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper: a RuntimeException thrown by the scheduler
                // propagates unchanged, while a checked exception or an Error cause is wrapped in
                // IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("Folia scheduler failed", cause);
            }
        }
    }
}
