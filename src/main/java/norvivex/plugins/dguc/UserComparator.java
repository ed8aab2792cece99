package norvivex.plugins.dguc;

import java.util.Comparator;

import norvivex.model.User;

/**
 * Orders users according to their channel and id.
 */
public class UserComparator implements Comparator<User> {
    /**
     * Orders by channel id, then user id. Users without a channel come before users with one and
     * are ordered among themselves by user id.
     */
    @Override
    public int compare(User user1, User user2) {
        if (user1.getChannel() == null || user2.getChannel() == null) {
            if (user1.getChannel() != user2.getChannel()) {
                return user1.getChannel() == null ? -1 : 1;
            }
        } else if (user1.getChannel().getId() < user2.getChannel().getId()) {
            return -1;
        } else if (user1.getChannel().getId() > user2.getChannel().getId()) {
            return 1;
        }

        if (user1.getId() < user2.getId()) {
            return -1;
        } else if (user1.getId() > user2.getId()) {
            return 1;
        }

        return 0;
    }
}
