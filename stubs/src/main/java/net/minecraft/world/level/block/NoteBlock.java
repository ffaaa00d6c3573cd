// Stand-in for Minecraft's NoteBlock: a note block (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class NoteBlock extends Block {
    public NoteBlock() {
        super(MapColor.WOOD, true);
    }
}
