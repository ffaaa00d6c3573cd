// Stand-in for Fabric Loader's mod Version: the version string as given.
package net.fabricmc.loader.api;

public class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public String toString() {
        return friendly;
    }
}
