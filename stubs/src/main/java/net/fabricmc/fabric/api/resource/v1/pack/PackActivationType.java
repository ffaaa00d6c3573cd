// Stand-in for Fabric API's PackActivationType: how a built-in pack is enabled.
package net.fabricmc.fabric.api.resource.v1.pack;

public enum PackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
