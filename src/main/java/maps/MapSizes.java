/*
 * Rounds n / 0.75 up to a whole capacity: 10 entries give 13.33, so 14.
 */
package maps;

/**
 * Initial capacities for hash maps at the default load factor of 0.75.
 */
public final class MapSizes {
  private MapSizes() {}

  /**
   * The smallest capacity that holds n entries without growing.
   */
  public static int capacity(int n) {
    return (int) Math.ceil(n / 0.75);
  }
}
