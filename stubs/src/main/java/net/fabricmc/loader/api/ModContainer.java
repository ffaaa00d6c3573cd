// Stand-in for Fabric Loader's ModContainer: a loaded mod with its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id, String version) {
        this.metadata = new ModMetadata(id, new Version(version));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
