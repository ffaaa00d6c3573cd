// Stand-in for Minecraft's Permission: something a permission set may grant; here the right to commands of an op level.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
