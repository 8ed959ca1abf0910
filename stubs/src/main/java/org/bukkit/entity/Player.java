// Stand-in for the Paper API: an online player, who prints on the console all that they are sent.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

public class Player implements CommandSender {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final String name;
    private final boolean playedBefore;
    private final Consumer<String> out;
    private final PlayerInventory inventory;
    private final Set<String> permissions = new HashSet<>();
    private Location location;
    private boolean op;
    private double health = 20.0;
    private Player killer;

    public Player(final String name, final boolean playedBefore, final Location location,
            final Consumer<String> out) {
        this.name = name;
        this.playedBefore = playedBefore;
        this.location = location;
        this.out = out;
        this.inventory = new PlayerInventory(line -> print("item: " + line));
    }

    private void print(final String line) {
        out.accept("[" + name + "] " + line);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Only op or an explicit grant counts here; Bukkit also grants any permission whose
        // default allows all players.
        return op || permissions.contains(permission);
    }

    public void grant(final String permission) {
        permissions.add(permission);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(final boolean value) {
        op = value;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(final Location destination) {
        // The teleport always succeeds and returns true, and no teleport event is fired that could
        // cancel it.
        location = destination;
        print("teleport: " + destination);
        return true;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(final double value) {
        health = value;
        print("health: " + value);
    }

    /**
     * Food level and saturation are only printed, not kept on the player.
     */
    public void setFoodLevel(final int value) {
        print("food: " + value);
    }

    public void setSaturation(final float value) {
        print("saturation: " + value);
    }

    public AttributeInstance getAttribute(final Attribute attribute) {
        // Every attribute gives a fixed 20.0 here, whatever attribute is asked for.
        return new AttributeInstance(20.0);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean addPotionEffect(final PotionEffect effect) {
        print("effect: " + effect);
        return true;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(final Player value) {
        killer = value;
    }

    public void playSound(final Location at, final String sound, final float volume, final float pitch) {
        print("sound: " + sound + " volume " + volume + " pitch " + pitch);
    }

    public void kick(final Component reason) {
        print("kicked: " + LEGACY.serialize(reason));
    }

    @Override
    public void sendMessage(final Component message) {
        print("message: " + LEGACY.serialize(message));
    }

    @Override
    public void sendActionBar(final Component message) {
        print("actionbar: " + LEGACY.serialize(message));
    }

    @Override
    public void showTitle(final Title title) {
        final Title.Times times = title.times();
        print("title: " + LEGACY.serialize(title.title()) + " / " + LEGACY.serialize(title.subtitle())
            + " (" + times.fadeIn().toMillis() + "/" + times.stay().toMillis() + "/"
            + times.fadeOut().toMillis() + " ms)");
    }
}
