package de.selleria.grenzland.border;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.ExpanderItem;
import de.selleria.grenzland.quest.QuestRewards;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps players inside their zone on each server tick and registers the guards that stop block use
 * in locked columns. Per-player state sits in static maps keyed by UUID. Entries leave only
 * through clear(), and LAST_SAFE entries also leave on respawn.
 */
public final class BorderEnforcer {
	private BorderEnforcer() {}

	private record SafePos(ResourceKey<Level> dimension, double x, double y, double z) {}

	private static final Map<UUID, SafePos> LAST_SAFE = new HashMap<>();
	private static final Map<UUID, Integer> LAST_WARNING = new HashMap<>();

	/** so viele Zurücksetzungen mit Warnung, bis das Geheimnis freigeschaltet wird */
	private static final int PUSHES_FOR_SECRET = 20;

	private static final Map<UUID, Integer> PUSH_COUNT = new HashMap<>();

	public static void clear() {
		LAST_SAFE.clear();
		LAST_WARNING.clear();
		PUSH_COUNT.clear();
	}

	/**
	 * Spectators are always exempt. Creative players are exempt only when exemptCreative is set.
	 */
	public static boolean isExempt(Player player) {
		return player.isSpectator() || (GrenzlandConfig.get().exemptCreative && player.isCreative());
	}

	public static void tick(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Spieler, die noch ihren Start wählen, überspringen
			if (StartChoice.isWaiting(player)) {
				continue;
			}
			// Respawn wird von StartAreas behandelt
			if (StartAreas.checkRespawn(player)) {
				continue;
			}
			ServerLevel level = player.level();
			// Eine geöffnete Dimension hat keine Grenze
			if (BorderManager.isOpen(level)) {
				continue;
			}
			int x = Mth.floor(player.getX());
			int z = Mth.floor(player.getZ());

			boolean exempt = isExempt(player);
			// Ohne Zone gibt es keine Grenze
			DimBorder border = exempt ? BorderManager.get(level) : StartAreas.ensure(level, player);
			if (border == null) {
				continue;
			}
			// Only bound players are pushed back. Exempt players still fall through, so a safe
			// position is recorded for them while inside.
			if (!exempt && !border.contains(x, z)) {
				pushBack(player, level, border, x, z);
				continue;
			}

			// Sichere Position merken (am Boden oder im Wasser, nicht in Lava und nicht brennend)
			if (border.contains(x, z) && (player.onGround() || player.isInWater())
				&& !player.isInLava() && !player.isOnFire()) {
				LAST_SAFE.put(player.getUUID(),
					new SafePos(level.dimension(), player.getX(), player.getY(), player.getZ()));
			}
		}
	}

	/**
	 * Riding stops first so the player alone is moved, not the vehicle.
	 */
	private static void pushBack(ServerPlayer player, ServerLevel level, DimBorder border, int x, int z) {
		if (player.isPassenger()) {
			player.stopRiding();
		}
		SafePos safe = LAST_SAFE.get(player.getUUID());
		// The stored position is reused only in the same dimension and only while its column is
		// still in the current zone. Otherwise the nearest zone column is used.
		boolean validSafe = safe != null
			&& safe.dimension() == level.dimension()
			&& border.contains(Mth.floor(safe.x()), Mth.floor(safe.z()));

		if (validSafe) {
			player.teleportTo(safe.x(), safe.y(), safe.z());
		} else {
			// Keine bekannte sichere Position → nächste freie Säule suchen
			long target = border.nearest(x, z);
			int tx = DimBorder.keyX(target);
			int tz = DimBorder.keyZ(target);
			double ty = findSafeY(level, tx, tz, Mth.floor(player.getY()));
			// Adding 0.5 centres the player on the column, e.g. column (10, -3) becomes x 10.5, z
			// -2.5.
			player.teleportTo(tx + 0.5, ty, tz + 0.5);
		}
		// Clearing velocity and setting hurtMarked sends the new motion to the client, so leftover
		// momentum does not carry the player straight back out.
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;

		// Warnung mit 2 s Cooldown, damit die HUD-Zeile nicht flackert
		int now = player.level().getServer().getTickCount();
		Integer last = LAST_WARNING.get(player.getUUID());
		if (last == null || now - last > 40) {
			int pushes = PUSH_COUNT.merge(player.getUUID(), 1, Integer::sum);
			// Testing with == grants the reward exactly once, on the 20th counted push.
			if (pushes == PUSHES_FOR_SECRET) {
				QuestRewards.grant(player, "secret_border");
			}
			LAST_WARNING.put(player.getUUID(), now);
			player.sendOverlayMessage(Component.translatable("grenzland.msg.border").withStyle(ChatFormatting.RED));
		}
	}

	/**
	 * Findet nahe {@code preferredY} einen Standplatz in der Säule
	 * {@code (x,z)}: fester Boden, zwei freie Blöcke darüber. Ohne Treffer
	 * gilt die Höhe aus der Heightmap.
	 */
	static double findSafeY(ServerLevel level, int x, int z, int preferredY) {
		// The limits keep feet.below() and feet.above() within build height.
		int min = level.getMinY() + 1;
		int max = level.getMaxY() - 2;
		// Alternates above and below preferredY up to 48 blocks. Offset 0 tests preferredY twice,
		// so 64 tests 64, 64, 65, 63, 66 and so on.
		for (int offset = 0; offset <= 48; offset++) {
			for (int y : new int[]{preferredY + offset, preferredY - offset}) {
				if (y < min || y > max) {
					continue;
				}
				BlockPos feet = new BlockPos(x, y, z);
				BlockState below = level.getBlockState(feet.below());
				if (below.blocksMotion()
					&& !level.getBlockState(feet).blocksMotion()
					&& !level.getBlockState(feet.above()).blocksMotion()) {
					return y;
				}
			}
		}
		// No spot within 48 blocks: use the top motion-blocking height, ignoring leaves.
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
	}

	/** ob das Item beim Rechtsklick etwas am Nachbarfeld des getroffenen Blocks
	 *  platziert */
	private static boolean placesAtTarget(Item item) {
		return item instanceof BlockItem
			|| item instanceof BucketItem
			|| item instanceof FlintAndSteelItem
			|| item instanceof FireChargeItem
			|| item instanceof SpawnEggItem
			|| item instanceof BoatItem
			|| item instanceof MinecartItem
			|| item instanceof HangingEntityItem
			|| item instanceof ArmorStandItem
			|| item instanceof EndCrystalItem;
	}

	public static void registerInteractionGuards() {
		// A safe position from before the death no longer applies after respawn.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			LAST_SAFE.remove(newPlayer.getUUID());
			StartAreas.afterRespawn(newPlayer);
		});

		// Eimer können Lava/Wasser jenseits der Grenze platzieren
		UseItemCallback.EVENT.register((player, level, hand) -> {
			Item item = player.getItemInHand(hand).getItem();
			if (item instanceof BucketItem bucketItem) {
				// Ray-casts with the bucket's own fluid mode, so the checked block is the one the
				// bucket would act on.
				BlockHitResult hit = lookAt(level, player, bucketItem.getFluidContext());
				if (hit.getType() != HitResult.Type.BLOCK) {
					return InteractionResult.PASS;
				}
				BlockPos target = bucketTarget(level, bucketItem, hit);
				// The border check runs first, so a locked column shows the border message rather
				// than a rights refusal.
				if (blocked(level, player, target)) {
					return deny(player);
				}
				// Eimer brauchen auch die Besitzrechte, nicht nur die Grenze
				if (rightsDeny(level, player, target, AreaRights.Flag.BUCKETS)) {
					return InteractionResult.FAIL;
				}
			} else if (item instanceof BoatItem) {
				// Boote werden an der angeschauten Stelle (auch auf Flüssigkeit) platziert
				BlockHitResult lookedAt = lookAt(level, player, ClipContext.Fluid.ANY);
				if (lookedAt.getType() == HitResult.Type.BLOCK
					&& blocked(level, player, lookedAt.getBlockPos().relative(lookedAt.getDirection()))) {
					return deny(player);
				}
			}
			return InteractionResult.PASS;
		});

		// Abbauen in gesperrten Säulen verhindern
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
			!blocked(level, player, pos)
			// serverseitig zusätzlich die Besitzrechte prüfen
			&& (!(level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer)
				|| !RightsGuard.denyBreak(serverLevel, serverPlayer, pos, state)));

		// Kein Angriff auf gesperrte Blöcke → Spieler kann sie nicht zerstören
		AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
			blocked(level, player, pos) ? InteractionResult.FAIL : InteractionResult.PASS);

		// Blöcke des Spielers nicht jenseits der Grenze setzen,
		// und gesperrte Blöcke (Türen, Truhen, Betten usw.) nicht benutzen
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			BlockPos pos = hit.getBlockPos();
			// Grants the reward on any right-click on a bed in the Nether, before and regardless
			// of the checks below.
			if (player instanceof ServerPlayer serverPlayer && level.dimension() == Level.NETHER
				&& level.getBlockState(pos).getBlock() instanceof BedBlock) {
				QuestRewards.grant(serverPlayer, "secret_nether_bed");
			}

			ItemStack stack = player.getItemInHand(hand);
			Item item = stack.getItem();

			// Eimer macht die Interaktion selbst (→ UseItemCallback)
			if (item instanceof BucketItem) {
				// Buckets are judged only in the UseItemCallback, so they are not checked twice.
				return InteractionResult.PASS;
			}

			// Der Expander übernimmt die Interaktion selbst
			if (item instanceof ExpanderItem expander && !player.isSpectator()) {
				// The expander's own result is returned even when the clicked column is locked.
				return expander.use(level, player, hand);
			}

			// Blöcke setzen: Zielfeld der Platzierung prüfen
			if (item instanceof BlockItem blockItem && !player.isSpectator()) {
				// updatePlacementContext can move the target, e.g. into a replaceable clicked
				// block, so the final position is checked rather than the neighbour.
				BlockPlaceContext place = blockItem.updatePlacementContext(
					new BlockPlaceContext(player, hand, stack, hit));
				// null: an dieser Stelle ist keine Platzierung möglich
				if (place != null) {
					BlockPos target = place.getClickedPos();
					if (!blocked(level, player, target)
						// Betten belegen zusätzlich das Feld in Blickrichtung
						&& !(blockItem.getBlock() instanceof BedBlock
							&& blocked(level, player, target.relative(player.getDirection())))) {
						// Angeklickter Block gesperrt, Ziel frei: direkt platzieren,
						// ohne den gesperrten Block zu benutzen
						if (blocked(level, player, pos)) {
							// Using the stack directly skips the locked block's own interaction. A
							// result that does not consume the action becomes FAIL, so the locked
							// block is not used as a fallback.
							InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
							return result.consumesAction() ? result : InteractionResult.FAIL;
						}
						return InteractionResult.PASS;
					}
					return deny(player);
				}
			}

			// Andere Gegenstände, die am Nachbarfeld des getroffenen Blocks
			// etwas hinterlassen (Feuerzeug, Spawn-Eier, Loren …)
			if (placesAtTarget(item) &&
				blocked(level, player, pos.relative(hit.getDirection()))) {
				return deny(player);
			}

			// Interaktion mit gesperrten Blöcken (Tür, Truhe, Bett …)
			if (blocked(level, player, pos)) {
				// The client passes the click on. Only the server refuses it.
				return level.isClientSide() ? InteractionResult.PASS : InteractionResult.FAIL;
			}
			return InteractionResult.PASS;
		});

		// Schutzregeln der Besitzrechte
		RightsGuard.register();
	}

	private static BlockHitResult lookAt(Level level, Player player, ClipContext.Fluid fluid) {
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.calculateViewVector(player.getXRot(), player.getYRot())
			.scale(player.blockInteractionRange()));
		return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
	}

	/** Wohin ein Eimer wirkt: leere Eimer auf den getroffenen Block, volle auf
	 *  das Nachbarfeld davor. Ein Wassereimer an einem Flüssigkeitsgefäß füllt
	 *  das Gefäß selbst. */
	private static BlockPos bucketTarget(Level level, BucketItem bucketItem, BlockHitResult hit) {
		BlockPos pos = hit.getBlockPos();
		// An empty bucket picks up fluid at the hit block itself.
		if (bucketItem.getContent() == Fluids.EMPTY) {
			return pos;
		}
		BlockState state = level.getBlockState(pos);
		// Only water goes into a liquid container. Lava aimed at one lands on the neighbouring
		// cell.
		boolean into = state.getBlock() instanceof LiquidBlockContainer
			&& bucketItem.getContent() == Fluids.WATER;
		return into ? pos : pos.relative(hit.getDirection());
	}

	/** sendet die Stopp-Meldung (nur serverseitig) und verweigert die Aktion */
	private static InteractionResult deny(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			serverPlayer.sendOverlayMessage(
				Component.translatable("grenzland.msg.border_place").withStyle(ChatFormatting.RED));
		}
		return InteractionResult.FAIL;
	}

	/** ob die Besitzrechte an {@code pos} die Aktion verbieten (nur serverseitig) */
	static boolean rightsDeny(Level level, Player player, BlockPos pos, AreaRights.Flag flag) {
		return level instanceof ServerLevel serverLevel
			&& player instanceof ServerPlayer serverPlayer
			&& AreaRights.deny(serverLevel, serverPlayer, pos, flag);
	}

	/** siehe {@link #placesAtTarget}, für andere Klassen des Pakets */
	static boolean placesSomething(Item item) {
		return placesAtTarget(item);
	}

	/**
	 * Exempt players are never blocked. The server reads the zone. The client relies on
	 * clientColumns and treats a missing answer (null) as unlocked.
	 */
	private static boolean blocked(Level level, Player player, BlockPos pos) {
		if (isExempt(player)) {
			return false;
		}
		if (level instanceof ServerLevel serverLevel) {
			return !BorderManager.isOpen(serverLevel) && !BorderManager.isUnlocked(serverLevel, pos.getX(), pos.getZ());
		}
		ClientColumns client = clientColumns;
		return client != null
			&& Boolean.TRUE.equals(client.locked(level.dimension().identifier().toString(),
				pos.getX(), pos.getZ()));
	}

	/**
	 * Clientseitige Auskunft, welche Säulen gesperrt sind.
	 */
	public interface ClientColumns {
		/** {@code TRUE}, wenn die Säule gesperrt ist; {@code null}, solange es
		 *  keine Auskunft gibt */
		Boolean locked(String dimension, int x, int z);
	}

	/** clientseitig gesetzt, von {@link #blocked} gelesen */
	public static volatile ClientColumns clientColumns;
}
