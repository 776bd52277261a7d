package app.version;

  /**
   * Class for version of some component.
   */
  public final class Version implements Comparable<Version> {

    static {
      new Companion();
    }

    /**
     * Default versioon.
     */
    public static final Version DEFAULT = VersionFactory.create();

    /**
     * Major version component.
     */
    public final int major;

    /**
     * Minor version component.
     */
    public final int minor;

    /**
     * Patch version component.
     */
    public final int patch;

    /**
     * Version code.
     */
    public final int code;

    /**
     * Creates a new instance of version class.
     *
     * @param major
     * @param minor
     * @param patch
     * @throws IllegalArgumentException
     */
    public Version(final int major, final int minor, final int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;

      // Throws IllegalArgumentException if any component is outside 0..255.
      this.code = pack(major, minor, patch);
    }

    @Override
    public int compareTo(final Version other) {
      // Codes lie in 0..16777215, so the subtraction cannot overflow. Its sign orders by major,
      // then minor, then patch.
      return code - other.code;
    }

    @Override
    public boolean equals(final Object value) {
      if (this == value) {
        return true;
      }

      final Version that = (value instanceof Version)?((Version)value):(null);
      if (null != that) {
        // Equality by code agrees with hashCode, and equal codes mean equal components.
        return (this.code == that.code);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return code;
    }

    @Override
    public String toString() {
      return (major + "." + minor + "." + patch);
    }

    /**
     * Packs the version components.
     *
     * @param major
     * @param minor
     * @param patch
     * @return
     * @throws IllegalArgumentException
     */
    public final int pack(final int major, final int minor, final int patch)
            throws IllegalArgumentException {

      if (
              (
                      (0 <= major) && (255 >= major) &&
                              (0 <= minor) && (255 >= minor) &&
                              (0 <= patch) && (255 >= patch)
              )
              ) {
      } else {
        throw new IllegalArgumentException("Version components are out of range: " +
                major + "." + minor + "." + patch);
      }
      // One byte per component, so 1.5.31 packs to 65536 + 1280 + 31 = 66847.
      return (((major << (2 * Byte.SIZE)) + (minor << (1 * Byte.SIZE)) + (patch << (0 * Byte.SIZE))));
    }

    /**
     * Companion holder of the version class.
     */
    public static final class Companion {
      public Companion() {
      }
    }
  }
