// Replacement for Brigadier's Message: any text an error or suggestion can carry.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
