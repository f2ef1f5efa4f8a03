/*
 * Holds the application's C2D_MESSAGE permission name as a string constant.
 */
package cat.bcn.idbcn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="cat.bcn.idbcn.permission.C2D_MESSAGE";
  }
}
