package talvalio.timhinh;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
