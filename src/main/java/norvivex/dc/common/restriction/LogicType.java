package norvivex.dc.common.restriction;

/**
 * How the conditions of a restriction are joined.
 */
public enum LogicType {
    AND,
    OR
}
