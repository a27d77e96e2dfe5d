/**
 * Marks the three screens that draw the game: MainCanvas, MenuCanvas and GolfCourseScreen.
 */
public interface Hud {
}
