package norvivex.plugins.permission;

/**
 * Told by PermissionPlugin when the mask of a channel has changed.
 */
public interface PermissionObserver {
    void onPermissionsChanged(int channelId);
}
