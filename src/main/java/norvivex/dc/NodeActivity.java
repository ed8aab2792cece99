/*
 * Joins Noder and Activity into one type with no members of its own.
 */
package norvivex.dc;

public interface NodeActivity extends Noder, Activity {
}
