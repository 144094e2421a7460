/*
 * Holds one immutable key and value pair, set once by the constructor and read through the public
 * final fields.
 */
package data;

/**
 * One entry of the status map that MainActivity.getStatus answers.
 */
public final class StatusField {
  public final String key;
  public final Object value;

  public StatusField(String key, Object value) {
    this.key = key;
    this.value = value;
  }
}
