/**
 * A character shown on the main menu. None ship, so MainCanvas keeps an empty array and the main
 * menu hides the row that needs one.
 */
public final class Actor {
}
