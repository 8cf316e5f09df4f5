package bobbing.head.hulk.trial;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
