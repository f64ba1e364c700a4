// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A command run by a player, with sub-commands and required arguments. */
public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private boolean permissionRequired = true;
    private final List<AbstractPlayerCommand> subCommands = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) { this.name = name; this.description = description; }

    public String getName() { return name; }

    /** Without this, only a player with the "*" permission may run the command. */
    protected void requireNoPermission() { permissionRequired = false; }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.add(command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgTypes.ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /**
     * Runs the command for the player of ref with the words after its path (as typed, e.g. "/gench"):
     * a sub-command by its name first, then the required arguments in declared order. Returns null
     * when it ran, or why not.
     */
    public String run(String path, List<String> words, Ref<EntityStore> ref, World world) {
        if (!words.isEmpty()) {
            for (AbstractPlayerCommand sub : subCommands) {
                if (sub.name.equalsIgnoreCase(words.get(0))) return sub.run(path + " " + sub.name, words.subList(1, words.size()), ref, world);
            }
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (permissionRequired && !PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
            return "no permission for " + name;
        }
        StringBuilder usage = new StringBuilder("usage: ").append(path);
        for (RequiredArg<?> arg : requiredArgs) usage.append(" <").append(arg.name()).append(">");
        if (words.size() != requiredArgs.size()) return usage.toString();
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        try {
            for (int i = 0; i < words.size(); i++) values.put(requiredArgs.get(i), requiredArgs.get(i).type().parser().apply(words.get(i)));
        } catch (RuntimeException e) {
            return usage.toString();
        }
        execute(new CommandContext(values), store, ref, playerRef, world);
        return null;
    }
}
