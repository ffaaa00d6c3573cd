// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration (nothing is looked up here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
