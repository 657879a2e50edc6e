package soccer;

/**
 * Counters start at zero by Java default.
 */
final class MatchStats {
    protected int shotsOnTarget;
    protected int goals;
    protected int shots;
    protected int fouls;
}
