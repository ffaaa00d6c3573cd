// Stand-in for Minecraft's PermissionSet: the permissions a player or command source holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
