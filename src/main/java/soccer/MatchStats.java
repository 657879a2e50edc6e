/*
 * Holds a position plus shot and foul counts, with no behaviour of its own.
 */
package soccer;

final class MatchStats {
    protected int x;
    protected int y;
    protected int shots;
    protected int fouls;
}
