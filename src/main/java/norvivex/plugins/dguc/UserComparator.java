package norvivex.plugins.dguc;

import java.util.Comparator;

import norvivex.model.User;

/**
 * Orders users according to their channel and id.
 */
public class UserComparator implements Comparator<User> {
    /**
     * Orders by channel id, then user id. A user without a channel compares equal to any other
     * user.
     */
    @Override
    public int compare(User user1, User user2) {
        if (user1.getChannel() == null || user2.getChannel() == null) {
            return 0;
        }

        if (user1.getChannel().getId() < user2.getChannel().getId()) {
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
