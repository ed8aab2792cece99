package com.norvivex.recorder.utils;

import com.norvivex.recorder.data.User;

import java.util.Comparator;

/**
 * Orders users by name, ignoring case.
 */
public class UserComparator implements Comparator<User> {
    @Override
    public int compare(User user1, User user2) {
        return user1.getName().compareToIgnoreCase(user2.getName());
    }
}
