package core;

/**
 * The table the player sits at.
 */
public final class Room {
  public static int playerCount; // seats at the table
}
