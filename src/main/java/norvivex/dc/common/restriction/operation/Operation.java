package norvivex.dc.common.restriction.operation;

/**
 * A comparison of a checked value with a condition's value.
 */
public interface Operation {
    boolean apply(long checked, long value);
}
