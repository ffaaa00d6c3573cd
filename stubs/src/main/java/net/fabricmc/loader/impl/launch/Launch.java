// Stand-in for Fabric Loader's launcher: applies the mods' mixin configs through sponge-mixin, then starts the server stand-in.
package net.fabricmc.loader.impl.launch;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Mixin configs are read from every fabric.mod.json on the classpath, and an object entry's
 * environment field is ignored, so client-only configs are applied too; the game started is always
 * the server's Main.
 */
public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        MixinBootstrap.init();
        Enumeration<URL> mods = Launch.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (InputStreamReader in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement e : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                    }
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        ClassLoader loader = new TransformingClassLoader(Launch.class.getClassLoader(),
                StandInMixinService.transformerFactory.createTransformer());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("net.minecraft.server.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
