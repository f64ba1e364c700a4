// Stand-in for the game server's API: the console host that loads the plugin and does the server's part.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Loads the base assets, makes one world with one player, loads the plugin named by the
 * manifest.json on the class path, then does one console line at a time (see the README).
 */
public class HytaleServer {
    private static HytaleServer current;

    private final PrintStream out;
    private World world;
    private Store<EntityStore> store;
    private Ref<EntityStore> player;
    private JavaPlugin plugin;
    private final CommandRegistry commands = new CommandRegistry();

    public HytaleServer(PrintStream out) {
        this.out = out;
        current = this;
    }

    /**
     * Unlike the real server, which ticks on its own and serves many players, this host has one
     * world and one player and advances only when a console line asks it to; reading stops at end
     * of input or when handle returns false after quit.
     */
    public static void main(String[] args) throws Exception {
        HytaleServer host = new HytaleServer(System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.handle(line)) { }
        host.shutdown();
    }

    /** Prints one output line of the current host. */
    public static void print(String line) { current.out.println(line); }

    public World getWorld() { return world; }

    public void start() throws Exception {
        new AssetModule();
        new PermissionsModule();
        AssetModule.get().registerPack("Hytale:Base", Path.of(resource("hytale-assets").toURI()), null, AssetPack.PackSource.MODS);
        world = new World();
        store = world.getEntityStore().getStore();
        // The host runs systems in registration order and ignores their dependencies, unlike the
        // real server, which sorts by them; so the armour reduction registered here runs before
        // any system the plugin registers in runSetup, and ApplyDamage, registered after runSetup,
        // runs after those.
        store.registerSystem(new DamageSystems.ArmorDamageReduction());
        // The one player's UUID comes from fixed name bytes, so it is the same on every run,
        // whereas the real server gives each connecting player their own identity.
        UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        EntityStatMap stats = new EntityStatMap();
        stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(100, 100));
        player = store.addEntity(new Holder<EntityStore>()
                .addComponent(Player.getComponentType(), new Player())
                .addComponent(PlayerRef.getComponentType(), new PlayerRef(uuid, "Player"))
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0)))
                .addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(0, 0, 0)))
                .addComponent(EntityStatMap.getComponentType(), stats)
                .addComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent()), AddReason.SPAWN);

        URL url = resource("manifest.json");
        PluginManifest manifest = PluginManifest.parse(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        Path data = Files.createDirectories(Path.of("mods", manifest.group() + "_" + manifest.name()));
        if (manifest.includesAssetPack()) {
            AssetModule.get().registerPack(manifest.id(), Path.of(url.toURI()).getParent(), manifest, AssetPack.PackSource.MODS);
        }
        plugin = (JavaPlugin) Class.forName(manifest.main()).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, data, store, commands));
        plugin.runSetup();
        store.registerSystem(new DamageSystems.ApplyDamage());
        plugin.runStart();
        print("[host] loaded " + manifest.id());
    }

    public void shutdown() { plugin.runShutdown(); }

    private static URL resource(String name) {
        URL url = HytaleServer.class.getClassLoader().getResource(name);
        if (url == null) throw new IllegalStateException(name + " is not on the class path");
        return url;
    }

    /** Does one console line; false after quit. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (!run(w)) return false;
        } catch (IllegalArgumentException e) {
            print("[host] " + (e instanceof NumberFormatException ? "not a number: " + line.trim() : e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Queued world tasks run here, after each console line and even after one that failed,
        // rather than on a running world loop, so work a command queues takes effect before the
        // next line is read.
        world.runQueued();
        return true;
    }

    private boolean run(String[] w) throws InterruptedException {
        String verb = w[0];
        Player p = store.getComponent(player, Player.getComponentType());
        Inventory inv = p.getInventory();
        ItemContainer bag = inv.getCombinedBackpackStorageHotbar();
        if (verb.startsWith("/")) {
            AbstractPlayerCommand command = commands.get(verb.substring(1));
            if (command == null) throw new IllegalArgumentException("unknown command " + verb);
            String why = command.run(verb, Arrays.asList(w).subList(1, w.length), player, world);
            if (why != null) print("[host] " + why);
            return true;
        }
        switch (verb) {
            case "" -> { }
            case "quit" -> { return false; }
            case "op" -> {
                args(w, 1, 1, "op");
                PermissionsModule.get().addPermission(store.getComponent(player, PlayerRef.getComponentType()).getUuid(), "*");
            }
            case "give" -> {
                args(w, 2, 3, "give <itemId> [n]");
                if (Item.getAssetMap().getAsset(w[1]) == null) throw new IllegalArgumentException("unknown item " + w[1]);
                ItemStack left = bag.addItemStack(new ItemStack(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1));
                if (left != null) print("[host] inventory full: " + left.getQuantity() + " not given");
            }
            case "hold" -> {
                args(w, 2, 2, "hold <slot>");
                inv.setActiveHotbarSlot(slot(w[1], 9));
            }
            case "wear" -> {
                args(w, 2, 2, "wear <slot>");
                short s = slot(w[1], bag.getCapacity());
                ItemContainer armor = inv.getArmor();
                short free = 0;
                while (free < armor.getCapacity() && armor.getItemStack(free) != null) free++;
                if (bag.getItemStack(s) == null || free == armor.getCapacity()) throw new IllegalArgumentException("nothing to wear or no free armor slot");
                armor.setItemStackForSlot(free, bag.getItemStack(s));
                bag.setItemStackForSlot(s, null);
            }
            case "inv" -> {
                args(w, 1, 1, "inv");
                list("slot", bag, inv.getActiveHotbarSlot());
                list("armor", inv.getArmor(), -1);
                ContainerWindow window = openWindow(p);
                if (window != null) list("window", window.getItemContainer(), -1);
            }
            case "tp" -> {
                args(w, 4, 5, "tp <x> <y> <z> [yaw]");
                TransformComponent t = store.getComponent(player, TransformComponent.getComponentType());
                t.getPosition().set(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                if (w.length > 4) {
                    t.getRotation().y = Float.parseFloat(w[4]);
                    store.getComponent(player, HeadRotation.getComponentType()).getRotation().y = t.getRotation().y;
                }
            }
            case "spawn" -> {
                args(w, 2, 2, "spawn <role>");
                int role = NPCPlugin.get().getIndex(w[1]);
                if (role < 0) throw new IllegalArgumentException("unknown role " + w[1]);
                Vector3d at = new Vector3d(store.getComponent(player, TransformComponent.getComponentType()).getPosition()).add(0, 0, 3);
                NPCPlugin.get().spawnEntity(store, role, at, new Rotation3f(0, 0, 0), null, null);
            }
            case "npcs" -> {
                args(w, 1, 1, "npcs");
                for (Ref<EntityStore> ref : store.getRefs()) {
                    if (store.getComponent(ref, NPCEntity.getComponentType()) != null) print(npcLine(ref));
                }
            }
            case "hit" -> {
                args(w, 3, 3, "hit <npc#> <amount>");
                Ref<EntityStore> victim = npc(w[1]);
                store.invoke(victim, new Damage(new Damage.EntitySource(player), DamageCause.getAssetMap().getAsset("Physical"), Float.parseFloat(w[2])));
                ItemStack held = inv.getActiveHotbarItem();
                if (held != null && held.getMaxDurability() > 0) {
                    bag.setItemStackForSlot(inv.getActiveHotbarSlot(), held.withDurability(Math.max(0, held.getDurability() - 1)));
                }
            }
            case "hurt" -> {
                args(w, 2, 3, "hurt <amount> [cause]");
                DamageCause cause = DamageCause.getAssetMap().getAsset(w.length > 2 ? w[2] : "Physical");
                if (cause == null) throw new IllegalArgumentException("unknown cause " + w[2]);
                store.invoke(player, new Damage(null, cause, Float.parseFloat(w[1])));
            }
            case "mine" -> {
                args(w, 2, 2, "mine <amount>");
                DamageBlockEvent event = new DamageBlockEvent(inv.getActiveHotbarItem(), Float.parseFloat(w[1]));
                store.invoke(player, event);
                print(event.isCancelled() ? "[block] hit cancelled" : String.format("[block] damage %.2f", event.getDamage()));
            }
            case "use" -> {
                args(w, 5, 5, "use <blockId> <x> <y> <z>");
                BlockType block = BlockType.getAssetMap().getAsset(w[1]);
                if (block == null) throw new IllegalArgumentException("unknown block " + w[1]);
                store.invoke(player, new UseBlockEvent.Post(block, new Vector3i(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]))));
            }
            case "put" -> {
                args(w, 3, 3, "put <slot> <windowSlot>");
                ItemContainer window = requireWindow(p).getItemContainer();
                short s = slot(w[1], bag.getCapacity());
                short ws = slot(w[2], window.getCapacity());
                ItemStack fromBag = bag.getItemStack(s);
                ItemStack fromWindow = window.getItemStack(ws);
                window.setItemStackForSlot(ws, fromBag);
                bag.setItemStackForSlot(s, fromWindow);
            }
            case "close" -> {
                args(w, 1, 1, "close");
                requireWindow(p);
                p.getPageManager().closeWindows(player, store);
            }
            case "trade" -> {
                args(w, 3, 3, "trade <npc#> <tradeSlot>");
                trade(npc(w[1]), Integer.parseInt(w[2]), bag);
            }
            case "tick" -> {
                args(w, 1, 2, "tick [ms]");
                // World time advances only here: tick 500 sleeps half a second and then runs one
                // tick with dt 0.5, and a bare tick runs one tick with dt 0, whereas the real
                // server ticks at its own steady rate.
                long ms = w.length > 1 ? Long.parseLong(w[1]) : 0;
                Thread.sleep(ms);
                store.tick(ms / 1000f);
            }
            default -> throw new IllegalArgumentException("unknown verb " + verb);
        }
        return true;
    }

    private static void args(String[] w, int min, int max, String usage) {
        if (w.length < min || w.length > max) throw new IllegalArgumentException("usage: " + usage);
    }

    private static short slot(String s, int capacity) {
        int n = Integer.parseInt(s);
        if (n < 0 || n >= capacity) throw new IllegalArgumentException("no slot " + n);
        return (short) n;
    }

    private Ref<EntityStore> npc(String s) {
        int id = Integer.parseInt(s);
        for (Ref<EntityStore> ref : store.getRefs()) {
            if (ref.getId() == id && store.getComponent(ref, NPCEntity.getComponentType()) != null) return ref;
        }
        throw new IllegalArgumentException("unknown npc " + s);
    }

    private static ContainerWindow openWindow(Player p) {
        for (Window window : p.getPageManager().getWindows()) {
            if (window instanceof ContainerWindow) return (ContainerWindow) window;
        }
        return null;
    }

    private static ContainerWindow requireWindow(Player p) {
        ContainerWindow window = openWindow(p);
        if (window == null) throw new IllegalArgumentException("no open window");
        return window;
    }

    private static void list(String label, ItemContainer c, int active) {
        for (short s = 0; s < c.getCapacity(); s++) {
            ItemStack st = c.getItemStack(s);
            if (st == null) continue;
            print(String.format("%s %d%s %s x%d durability %.2f/%.2f %s", label, s, s == active ? "*" : "", st.getItemId(),
                    st.getQuantity(), st.getDurability(), st.getMaxDurability(), st.getMetadata() == null ? "{}" : st.getMetadata().toJson()));
        }
    }

    /** One barter with an NPC: its role's shop, that trade slot. */
    private void trade(Ref<EntityStore> npc, int tradeSlot, ItemContainer bag) {
        String role = store.getComponent(npc, NPCEntity.getComponentType()).getRoleName();
        JsonObject roleJson = AssetModule.get().roles.getAsset(role);
        JsonObject shop = roleJson.has("BarterShop") ? AssetModule.get().barterShops.get(roleJson.get("BarterShop").getAsString()) : null;
        if (shop == null) throw new IllegalArgumentException(role + " has no barter shop");
        JsonArray slots = shop.getAsJsonArray("TradeSlots");
        if (tradeSlot < 0 || tradeSlot >= slots.size()) throw new IllegalArgumentException("no trade slot " + tradeSlot);
        JsonObject trade = slots.get(tradeSlot).getAsJsonObject().getAsJsonObject("Trade");
        JsonObject output = trade.getAsJsonObject("Output");
        StringBuilder paid = new StringBuilder();
        for (var in : trade.getAsJsonArray("Input")) {
            String id = in.getAsJsonObject().get("ItemId").getAsString();
            int need = in.getAsJsonObject().get("Quantity").getAsInt();
            int have = count(bag, id, 0);
            if (have < need) {
                print("[trade] missing " + id + " x" + (need - have) + " (have " + have + ", need " + need + ")");
                return;
            }
            paid.append(" ").append(id).append(" x").append(need);
        }
        for (var in : trade.getAsJsonArray("Input")) {
            count(bag, in.getAsJsonObject().get("ItemId").getAsString(), in.getAsJsonObject().get("Quantity").getAsInt());
        }
        bag.addItemStack(new ItemStack(output.get("ItemId").getAsString(), output.get("Quantity").getAsInt()));
        print("[trade] got " + output.get("ItemId").getAsString() + " x" + output.get("Quantity").getAsInt() + " for" + paid);
    }

    /** Counts the items of an id in a container, taking up to take of them away. */
    private static int count(ItemContainer c, String id, int take) {
        int total = 0;
        for (short s = 0; s < c.getCapacity(); s++) {
            ItemStack st = c.getItemStack(s);
            if (st == null || !st.getItemId().equals(id)) continue;
            total += st.getQuantity();
            int t = Math.min(take, st.getQuantity());
            if (t > 0) {
                c.setItemStackForSlot(s, st.withQuantity(st.getQuantity() - t));
                take -= t;
            }
        }
        return total;
    }

    /** The name an entity has in output lines. */
    public static String nameOf(Ref<EntityStore> ref) {
        Store<EntityStore> s = ref.getStore();
        NPCEntity npc = s.getComponent(ref, NPCEntity.getComponentType());
        PlayerRef pr = s.getComponent(ref, PlayerRef.getComponentType());
        ItemComponent item = s.getComponent(ref, ItemComponent.getComponentType());
        return npc != null ? npc.getRoleName() : pr != null ? pr.getUsername() : item != null ? item.getItemStack().getItemId() : "entity";
    }

    /** Prints an added NPC or dropped item. */
    public static void entityAdded(Ref<EntityStore> ref) {
        Store<EntityStore> s = ref.getStore();
        ItemComponent item = s.getComponent(ref, ItemComponent.getComponentType());
        if (s.getComponent(ref, NPCEntity.getComponentType()) != null) print(npcLine(ref));
        if (item != null) {
            Vector3d at = s.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            print(String.format("[drop] %s x%d at %.2f %.2f %.2f", item.getItemStack().getItemId(), item.getItemStack().getQuantity(), at.x, at.y, at.z));
        }
    }

    private static String npcLine(Ref<EntityStore> ref) {
        Store<EntityStore> s = ref.getStore();
        Vector3d at = s.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        EntityStatValue health = s.getComponent(ref, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health"));
        return String.format("[npc] #%d %s at %.2f %.2f %.2f health %.2f/%.2f", ref.getId(), nameOf(ref), at.x, at.y, at.z, health.get(), health.getMax());
    }
}
