/*
 * Callback through which the game reports its state codes to the view and on to its listener.
 */
package lqs.kaisi.ppll.mi;

/**
 * Receives the game states: 10 round over, 11 lost, 12 won, 13 board back at the top,
 * 14 board pressed down, 15 revive offered.
 */
public interface OnStateListener {
    void OnStateChanged(int StateMode);
}
