// Stand-in for Minecraft's DataFixTypes: the data-fixer category of a saved file (no fixing is done here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_RANDOM_SEQUENCES
}
