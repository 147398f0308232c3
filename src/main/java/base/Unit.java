package base;

/**
 * The single value returned by callbacks that have nothing to return.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
