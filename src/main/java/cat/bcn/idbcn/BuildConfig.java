package cat.bcn.idbcn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
