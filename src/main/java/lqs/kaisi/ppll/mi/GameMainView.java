/*
 * Static switches shared across screens: the two play modes that the tests set before starting the
 * game, and music.
 */
package lqs.kaisi.ppll.mi;

public class GameMainView {
    public static boolean game_temporary = false;
    public static boolean game_shiwan = false;
    public static boolean musicOn = true;
}
