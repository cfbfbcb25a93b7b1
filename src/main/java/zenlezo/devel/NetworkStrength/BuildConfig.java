package zenlezo.devel.NetworkStrength;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
