/*
 * Lookup of channels and users by id, plus the current channel and current user.
 */
package norvivex.service;

import norvivex.model.Channel;
import norvivex.model.User;

public interface ProtocolContext {
    Channel getChannel(int id);

    Channel getCurrentChannel();

    User getCurrentUser();

    User getUser(int id);

    User getOnlineUser(int id);
}
