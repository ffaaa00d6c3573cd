// Stand-in for Minecraft's NetherWartBlock: nether wart with an age property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public NetherWartBlock() {
        super(MapColor.COLOR_RED, false);
    }
}
