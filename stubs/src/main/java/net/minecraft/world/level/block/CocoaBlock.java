// Stand-in for Minecraft's CocoaBlock: a cocoa pod with an age property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

public class CocoaBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);

    public CocoaBlock() {
        super(MapColor.PLANT, true);
    }
}
