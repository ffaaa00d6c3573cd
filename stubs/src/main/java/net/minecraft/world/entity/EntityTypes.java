// Stand-in for Minecraft's EntityTypes: the vanilla entity types, registered as minecraft:<name> on class load.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;

public final class EntityTypes {
    public static final EntityType<Allay> ALLAY = register("allay", Allay::new, 0.35F, 0.6F);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F);
    /**
     * Cow, wolf, minecart and the hostile mobs are built from general classes here, not vanilla's
     * own classes for them, so none of those mobs' behaviour is present.
     */
    public static final EntityType<Mob> COW = register("cow", Mob::new, 0.9F, 1.4F);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new, 0.6F, 1.7F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 16.0F, 8.0F);
    public static final EntityType<Monster> EVOKER = register("evoker", Monster::new, 0.6F, 1.95F);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET =
            register("firework_rocket", FireworkRocketEntity::new, 0.25F, 0.25F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, 0.5F, 0.5F);
    public static final EntityType<VehicleEntity> MINECART = register("minecart", VehicleEntity::new, 0.98F, 0.7F);
    public static final EntityType<Monster> PILLAGER = register("pillager", Monster::new, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F);
    public static final EntityType<Monster> RAVAGER = register("ravager", Monster::new, 1.95F, 2.2F);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, 0.6F, 1.99F);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, 1.4F, 0.9F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY =
            register("text_display", Display.TextDisplay::new, 0.0F, 0.0F);
    public static final EntityType<Monster> VINDICATOR = register("vindicator", Monster::new, 0.6F, 1.95F);
    public static final EntityType<WanderingTrader> WANDERING_TRADER =
            register("wandering_trader", WanderingTrader::new, 0.6F, 1.95F);
    public static final EntityType<Monster> WITCH = register("witch", Monster::new, 0.6F, 1.95F);
    public static final EntityType<TamableAnimal> WOLF = register("wolf", TamableAnimal::new, 0.6F, 0.85F);
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, 0.6F, 1.95F);

    private EntityTypes() {
    }

    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
                                                             float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, width, height));
    }
}
