/*
 * Holds one protocol line; the type is parsed once here, while each key lookup scans the stored
 * text again.
 */
package core;

/**
 * One line of the hall protocol: type&key=value&key=value.
 */
public final class Message {
  private final String line;
  private final int type;

  public Message(String line) {
    this.line = line;
    int end = line.indexOf('&');
    type = GameBase.toInt(end < 0 ? line : line.substring(0, end));
  }

  public final int getType() {
    return type;
  }

  /**
   * Returns the value of the first pair after an '&' that starts with key=, or null; in
   * "366&score=5&turn=1", "turn" gives "1".
   */
  public final String getString(String key) {
    int from = line.indexOf('&');
    while (from >= 0) {
      int end = line.indexOf('&', from + 1);
      String pair = end < 0 ? line.substring(from + 1) : line.substring(from + 1, end);
      if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
      from = end;
    }
    return null;
  }

  public final int getInt(String key) {
    return GameBase.toInt(getString(key));
  }
}
