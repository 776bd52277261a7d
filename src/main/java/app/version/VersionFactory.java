package app.version;

/**
 * Version factory.
 *
 */
public final class VersionFactory {

  static {
    new VersionFactory();
  }

  /**
   * Creates a new version instance.
   *
   * @return the current version
   */
  public static final Version create() {
    // Each call builds a new instance. Components must stay within 0..255, or the constructor
    // throws.
    return new Version(1, 5, 31);
  }
}
