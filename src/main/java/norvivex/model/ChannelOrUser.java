/*
 * Common view of channels and users for asking a name or a configuration value.
 */
package norvivex.model;

public interface ChannelOrUser {

    default public String getName() {
        if (this instanceof User) {
            return ((User) this).getName();
        }
        return ((Channel) this).getName();
    }

    public String getConfig(String key);
}
