// Stand-in for Fabric API's RegistryAttribute: marks how a registry is treated.
package net.fabricmc.fabric.api.event.registry;

public enum RegistryAttribute {
    PERSISTED,
    SYNCED,
    MODDED
}
