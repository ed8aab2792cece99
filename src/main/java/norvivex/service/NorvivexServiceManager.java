/*
 * Keeps the client's view of a session in concurrent maps of channels, users and server config,
 * and tells observers registered in their own maps about each change. Mutators such as addChannel,
 * addUser, updateUser and putConfigSilent update a map and then call the observers. onConnected,
 * onReconnecting and onDisconnected swap the connection and current user under the manager lock.
 * Outgoing requests run on SendMessage threads, which take that same lock and send only while
 * mConnected is true. PTT either toggles the local Ptt at once or sends a PttRequest, depending on
 * the current channel's config. Outgoing server notifications get an increasing id, and the first
 * callback passed is kept under that id until onServerNotificationSent reports it.
 */
package norvivex.service;

import com.google.common.eventbus.EventBus;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.GeoPoint;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.notifications.NotificationManager;
import norvivex.notifications.NotificationOSManager;
import norvivex.notifications.NotificationPriority;
import norvivex.notifications.NotificationSoud;
import norvivex.server_notifications.ServerNotificationCallback;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.server_notifications.ServerNotificationManager;
import norvivex.settings.Settings;
import norvivex.settings.SettingsObserver;

/**
 * Holds the session state shared by the client: channels, users, server config, PTT state and the
 * observers of each. Connection state is set only through onConnected, onReconnecting and
 * onDisconnected.
 */
public class NorvivexServiceManager implements NorvivexService.ConnectionManager, NorvivexService.ChannelManager,
		NorvivexService.UserManager, NorvivexService.PttManager, NorvivexService.ServerManager, NotificationManager,
		ServerNotificationManager, ServerNotificationListener,
		SettingsObserver {
	private final static Logger LOGGER = LogManager.getLogger(NorvivexServiceManager.class.getName());

	/**
	 * Single PTT state for the session; requestOrTogglePtt and togglePtt set its requested and
	 * granted flags, and onConnected and onDisconnected reset it through a forced togglePtt(false,
	 * true).
	 */
	private final Ptt mPtt = new Ptt();

	/**
	 * Keyed by id; concurrent maps let getChannels, getUsers and the observer replays iterate
	 * while entries are added or removed.
	 */
	private final Map<Integer, Channel> mChannels = new ConcurrentHashMap<Integer, Channel>();
	private final Map<Integer, User> mUsers = new ConcurrentHashMap<Integer, User>();

	/**
	 * Each observer is both key and value, so registering the same observer twice keeps one entry,
	 * and unregistering looks it up by the observer itself.
	 */
	private final ConcurrentHashMap<Object, NorvivexService.ChannelObserver> mChannelObservers = new ConcurrentHashMap<Object, NorvivexService.ChannelObserver>();
	private final ConcurrentHashMap<Object, NorvivexService.UserObserver> mUserObservers = new ConcurrentHashMap<Object, NorvivexService.UserObserver>();

	private final EventBus eventBus = new EventBus();

	private final Map<String, String> mServerConfig = new ConcurrentHashMap<String, String>();
	private final ConcurrentHashMap<Object, NorvivexService.ServerConfigObserver> mServerConfigObservers = new ConcurrentHashMap<Object, NorvivexService.ServerConfigObserver>();

	private final ConcurrentHashMap<Object, ServerNotificationListener> mServerNotificationListeners = new ConcurrentHashMap<Object, ServerNotificationListener>();

	/**
	 * Volatile so the register methods can read it without the manager lock; SendMessage reads it
	 * while holding the lock.
	 */
	private volatile boolean mConnected;
	private NorvivexConnection mConnection;
	private User mCurrentUser;

	/**
	 * Source of notification ids, incremented only while holding the calbacks lock, so ids are
	 * distinct and the first is 1.
	 */
	private long idCounter = 0;
	/**
	 * Maps a notification id to the callback waiting for its sent report; read and written only
	 * under its own lock.
	 */
	private HashMap<Long, ServerNotificationCallback> calbacks = new HashMap<Long, ServerNotificationCallback>();

	private int serverId;

	public void addChannel(Channel channel) {
		// A channel whose id already exists replaces the old entry, and observers still get
		// onChannelAdded for it.
		mChannels.put(channel.getId(), channel);

		User currentUser = getCurrentUser();
		// When the current user's crisis_team_member config is "1", every added channel raises an
		// emergency notification; destination 5 sets bit values 1 and 4, so sendNotification both
		// plays the alarm and raises an OS balloon.
		if (currentUser != null && "1".equals(currentUser.getConfig("crisis_team_member"))) {
			Globals.SERVICE.getNotificationManager().sendNotification(NotificationPriority.EMERGENCY, 5, String.format(Globals.mBundle.getString("emergency_call_received"), channel.getName()));
		}

		for (NorvivexService.ChannelObserver co : mChannelObservers.values()) {
			co.onChannelAdded(channel);
		}
	}

	public void removeChannel(int channelId) {
		// Observers hear only of entries that were actually removed, so an unknown id is ignored
		// without a callback.
		Channel cm = mChannels.remove(channelId);
		if (cm != null) {
			for (NorvivexService.ChannelObserver co : mChannelObservers.values()) {
				co.onChannelRemoved(cm);
			}
		}
	}

	public void addUser(User user) {
		mUsers.put(user.getId(), user);
		updateUseAlias(user);

		// Observers run while holding the user's monitor, the same lock updateUser takes, so
		// callbacks for one user's add and update don't interleave.
		synchronized (user) {
			for (NorvivexService.UserObserver uo : mUserObservers.values()) {
				uo.onUserAdded(user);
			}
		}
	}

	public void updateUser(int userId) {
		if (mUsers.containsKey(userId)) {
			User u = mUsers.get(userId);
			synchronized (u) {
				if (u.isCurrent()) {
					// Only for the current user, and only when isChanged(1) reports true, is the
					// channel-change sound played.
					if (u.isChanged(1)) {
						Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/change_channel.wav", System.getProperty("user.dir")), false);
					}
				}

				for (NorvivexService.UserObserver uo : mUserObservers.values()) {
					uo.onUserUpdated(u);
				}

				// Per-user listeners run after the manager-level observers, still under the user
				// lock.
				u.notifyListeners();
			}
		} else {
			LOGGER.error("Unknown user was updated");
		}
	}

	public void removeUser(int userId) {
		User user = mUsers.remove(userId);
		if (user != null) {
			for (NorvivexService.UserObserver uo : mUserObservers.values()) {
				uo.onUserRemoved(user);
			}
		}
	}

	/**
	 * Must be called on successful connection.
	 * 
	 * @param connection
	 * @param currentUser
	 */
	public synchronized void onConnected(NorvivexConnection connection, User currentUser) {
		if (connection == null) {
			throw new NullPointerException("Null connection passed");
		}
		if (currentUser == null) {
			throw new NullPointerException("Null current user passed");
		}

		// Connection and user are stored before mConnected is set, and the method holds the lock
		// SendMessage takes, so a send thread that sees the flag finds both fields set.
		mConnection = connection;
		mCurrentUser = currentUser;

		mConnected = true;

		// Forced release puts PTT in the not granted, not requested state at the start of every
		// session, bypassing the current-channel check.
		togglePtt(false, true);
	}

	/**
	 * Must be called when a lost connection is being restored. Observers see the channels and users
	 * go, the new session brings the server's own, and the current user is set again on connection.
	 */
	public synchronized void onReconnecting() {
		mCurrentUser = null;
		// Goes through removeUser and removeChannel so every observer gets a removal callback;
		// removing while iterating a ConcurrentHashMap key set is allowed.
		mUsers.keySet().forEach(this::removeUser);
		mChannels.keySet().forEach(this::removeChannel);
	}

	/**
	 * Must be called on successful disconnection.
	 */
	public synchronized void onDisconnected() {
		// PTT is released before mConnected is cleared; the maps are then cleared directly, so
		// observers get no removal callbacks here, unlike in onReconnecting.
		togglePtt(false, true);

		mConnected = false;
		mConnection = null;
		mCurrentUser = null;

		mChannels.clear();
		mUsers.clear();
	}

	@Override
	public Collection<Channel> getChannels() {
		return mChannels.values();
	}

	@Override
	public Channel getChannel(int id) {
		return mChannels.get(id);
	}

	@Override
	public Channel getCurrentChannel() {
		// Null while disconnected or reconnecting, because mCurrentUser is cleared in both.
		return mCurrentUser == null ? null : mCurrentUser.getChannel();
	}

	@Override
	public int getDefaultChannelIdForCurrentUser() {
		return getDefaultChannelId(mCurrentUser);
	}

	@Override
	public int getDefaultChannelId(User user) {
		if (user == null)
			return -1;

		// The user's "group" config holds the default channel id as a decimal string; a missing
		// key yields "-1".
		String defaultChannelId = user.getConfigOrDefault("group", "-1");

		// if no groups, set root channel as default
		if (defaultChannelId.equals("-1")) {
			// Falls back to the first channel with a negative parent id, in an order the
			// ConcurrentHashMap does not define; if no such channel exists, -1 is returned.
			for (Channel channel : mChannels.values()) {
				if (channel.getParentId() < 0) {
					defaultChannelId = String.valueOf(channel.getId());
					break;
				}
			}
		}

		// A group value that is not a decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(defaultChannelId);
	}

	@Override
	public void registerChannelObserver(NorvivexService.ChannelObserver observer) {
		// When connected, the new observer is replayed every current channel through
		// onChannelAdded so it starts with the full set.
		mChannelObservers.put(observer, observer);
		if (mConnected) {
			for (Channel c : mChannels.values()) {
				observer.onChannelAdded(c);
			}
		}
	}

	@Override
	public void unregisterChannelObserver(NorvivexService.ChannelObserver observer) {
		mChannelObservers.remove(observer);
	}

	@Override
	public void joinChannel(final int channelId) {
		// Runs on a new SendMessage thread, so the call returns at once; if the connection is down
		// when that thread gets the manager lock, the message is dropped with an error log.
		new SendMessage() {
			@Override
			public void process() {
				NorvivexProto.UserState.Builder us = NorvivexProto.UserState.newBuilder();
				us.setSession(mCurrentUser.getSession());
				us.setChannelId(channelId);
				mConnection.sendTcpMessage(MessageType.UserState, us);
			}
		}.start();
	}

	@Override
	public void joinChannelIfPossible(int channelId) {
		// Goes through the service's channel manager instead of calling joinChannel here directly.
		Globals.SERVICE.getChannalManager().joinChannel(channelId);
	}

	@Override
	public void toggleMuteChannel(int channelId) {
		Channel channel = mChannels.get(channelId);
		if (channel != null) {
			channel.setMuted(!channel.isMuted());
		} else {
			LOGGER.error("Unexisting channel");
		}
	}

	@Override
	public Collection<User> getUsers() {
		return mUsers.values();
	}

	@Override
	public Collection<User> getVisibleUsers() {
		// Returns a snapshot list, whereas getUsers returns the live values view of the map.
		return mUsers.values().stream().filter(User::isVisible).collect(Collectors.toList());
	}

	@Override
	public User getUserByName(String name) {
		if (name != null) {
			// Linear scan; if several users share a name, the first one the map yields is
			// returned.
			for (User u : mUsers.values()) {
				if (name.equals(u.getName())) {
					return u;
				}
			}
		}
		return null;
	}

	@Override
	public User getUser(int id) {
		return mUsers.get(id);
	}

	@Override
	public void registerUserObserver(NorvivexService.UserObserver observer) {
		mUserObservers.put(observer, observer);
		if (mConnected) {
			// Replay uses the batch callback with the live values view rather than one onUserAdded
			// per user.
			observer.onUsersAdded(mUsers.values());
		}
	}

	@Override
	public void unregisterUserObserver(NorvivexService.UserObserver observer) {
		mUserObservers.remove(observer);
	}

	@Override
	public void toggleMuteUser(int userId) {
		User user = mUsers.get(userId);
		if (user != null) {
			user.setMuted(!user.isMuted());
		} else {
			LOGGER.error("Unexisting user");
		}
	}

	@Override
	public void toggleFavoriteUser(int userId) {
		User user = mUsers.get(userId);
		if (user != null) {
			user.setFavorite(!user.isFavorite());
		} else {
			LOGGER.error("Unexisting user");
		}
	}

	@Override
	public void showOnMap(int userId) {
	}

	@Override
	public User getCurrentUser() {
		return mCurrentUser;
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	@Override
	public Ptt getPtt() {
		return mPtt;
	}

	@Override
	public boolean canRequestOrTogglePtt() {
		Channel channel = Globals.SERVICE.getChannalManager().getCurrentChannel();
		if (channel == null)
			return false;

		return true;
	}

	@Override
	public void requestOrTogglePtt(final boolean start, boolean force) {
		synchronized (this) {
			// Without force, nothing happens while there is no current channel.
			if (!canRequestOrTogglePtt() && !force)
				return;
			// Repeated start presses while granted or already requested return here; stop requests
			// always pass.
			if (start && mPtt.isGranted())
				return;
			if (start && mPtt.isRequested())
				return; // need this check do disallow sending
							// same state message
			if (start && !mPtt.isGranted() && !mPtt.isRequested())
				Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/ptt_pressed.wav", System.getProperty("user.dir")), false);

			// Read again after the checks; force does not help here, since a null channel still
			// ends the call.
			Channel currentChannel = Globals.SERVICE.getChannalManager().getCurrentChannel();
			if (currentChannel == null)
				return;

			// A channel whose no_ptt_queue config is "1" gets PTT toggled locally at once; the
			// other operand compares two fixed strings, so the branch depends only on that config.
			boolean noPttQueue = currentChannel.getConfigOrDefault("no_ptt_queue", "0").equals("1");
			if (noPttQueue && !"WUNDERKIND-TR".equals("WUNDERKIND-TRPro")) {
				// this is one-way ptt
				togglePtt(start, force);
			} else {
				// Requested is set before the send thread starts, so a second press arriving
				// meanwhile stops at the isRequested check; the thread can only send after this
				// synchronized block releases the manager lock.
				mPtt.setRequested(start);

				new SendMessage() {
					@Override
					public void process() {
						NorvivexProto.PttRequest.Type type = NorvivexProto.PttRequest.Type.Normal;

						mPtt.setRequested(start);

						NorvivexProto.PttRequest.Builder pttRequest = NorvivexProto.PttRequest.newBuilder();
						pttRequest.setStart(start);
						pttRequest.setType(type);

						// Granted is not set here; it changes only in togglePtt.
						mConnection.sendTcpMessage(MessageType.PttRequest, pttRequest);
					}
				}.start();
			}
		}
	}

	@Override
	public void togglePtt(boolean start, boolean force) {
		if (!canRequestOrTogglePtt() && !force)
			return;
		// A start while already granted is ignored; a stop always proceeds and plays the release
		// sound even if nothing was granted.
		if (start && mPtt.isGranted())
			return;
		if (start) {
			Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/ptt_granted.wav", System.getProperty("user.dir")), false);
		} else {
			Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/ptt_release.wav", System.getProperty("user.dir")), false);
		}

		// Every grant or release also clears any pending request.
		mPtt.setGranted(start);
		mPtt.setRequested(false);

		NorvivexProtocolHost norvivexProtocolHost = Globals.SERVICE.getHost();
		// The host, when present, is told only after the Ptt flags have changed.
		if (norvivexProtocolHost != null)
			norvivexProtocolHost.pttUpdate();
	}

	@Override
	public String getConnectedHost() {
		// Returns an empty string rather than null while disconnected.
		if (mConnection != null) {
			return mConnection.getHost();
		}
		return "";
	}

	@Override
	public boolean isCryptStateInitialized() {
		return mConnection == null ? false : mConnection.isCryptStateInitialized();
	}

	@Override
	public void sendMessage(final MessageType t, final MessageLite.Builder b) {
		// Each send gets its own thread; two sends go out in the order their threads win the
		// manager lock, which need not be the order of the calls.
		new SendMessage() {
			@Override
			public void process() {
				mConnection.sendTcpMessage(t, b);
			}
		}.start();
	}

	@Override
	public boolean isUdpUsed() {
		return mConnection.usingUdp;
	}

	@Override
	public void registerServerConfigObserver(NorvivexService.ServerConfigObserver observer) {
		mServerConfigObservers.put(observer, observer);
		// When connected, each current key is replayed as a change so the observer can read the
		// values through getConfig.
		if (mConnected) {
			for (String k : mServerConfig.keySet()) {
				observer.onServerConfigChanged(k);
			}
		}
	}

	@Override
	public void unregisterServerConfigObserver(NorvivexService.ServerConfigObserver observer) {
		mServerConfigObservers.remove(observer);
	}

	@Override
	public String getConfig(String key) {
		return mServerConfig.get(key);
	}

	@Override
	public String getConfigOrDefault(String key, String value) {
		return mServerConfig.getOrDefault(key, value);
	}

	@Override
	public void putConfig(String key, String value) {
		// Only sends a request; mServerConfig itself changes only through putConfigSilent.
		NorvivexProto.ServerRecord.Builder sr = NorvivexProto.ServerRecord.newBuilder().addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value));

		sendMessage(MessageType.ServerRecord, sr);
	}

	@Override
	public void removeConfig(String key) {
		// A KeyValue with a key and no value is what this method sends to remove a key.
		NorvivexProto.ServerRecord.Builder sr = NorvivexProto.ServerRecord.newBuilder().addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key));

		sendMessage(MessageType.ServerRecord, sr);
	}

	@Override
	public Set<String> keySet() {
		return mServerConfig.keySet();
	}

	@Override
	public int getServerId() {
		return this.serverId;
	}

	@Override
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	@Override
	public void putConfigSilent(String key, String value) {
		if (key == null)
			return;

		// The old value decides the notification: old "a" and new null notifies, old null and new
		// null does not, and old "a" and new "a" still notifies because the new value is non-null.
		String s = mServerConfig.get(key);
		if (value != null) {
			mServerConfig.put(key, value);
		} else {
			mServerConfig.remove(key);
		}

		// notify observers when a value is set or an existing one removed
		if ((s != null && !s.equals(value)) || (value != null)) {
			for (NorvivexService.ServerConfigObserver o : mServerConfigObservers.values()) {
				o.onServerConfigChanged(key);
			}
		}
	}

	@Override
	public void sendNotification(NotificationPriority priority, int destination, String text, Object... args) {
		GeoPoint loc = null;
		// If args hold several GeoPoints, the last one is used as the location.
		for (Object o : args) {
			if (o instanceof GeoPoint)
				loc = (GeoPoint) o;
		}

		// Destination is a bit mask: bit value 1 plays a sound and bit value 4 raises an OS
		// balloon, so 5 does both and 0 or 2 does neither.
		if (0 < (destination & 1)) {
			NotificationSoud sound = NotificationSoud.DUMMY;

			// select sound depending on notification priority by default
			switch (priority) {
			case NORMAL:
				sound = NotificationSoud.NORMAL;
				break;
			case WARNING:
				sound = NotificationSoud.WARNING;
				break;
			case EMERGENCY:
				sound = NotificationSoud.EMERGENCY;
				break;
			}

			// a sound passed in args overrides the default one
			for (Object o : args) {
				if (o instanceof NotificationSoud)
					sound = (NotificationSoud) o;
			}

			// play the sound
			switch (sound) {
			// NORMAL and WARNING play the same sample; DUMMY, kept for any priority not listed
			// above, plays nothing.
			case NORMAL:
				Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/new_sds.wav", System.getProperty("user.dir")), false);
				break;
			case WARNING:
				Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/new_sds.wav", System.getProperty("user.dir")), false);
				break;
			case EMERGENCY:
				Globals.SERVICE.getAudioEngine().playSampleInLoop(String.format("%s/sounds/alarm.wav", System.getProperty("user.dir")), false);
				break;
			}
		}

		if (0 < (destination & 4)) {
			// The balloon text is the message, a newline and the location's toString, or the
			// message with only a trailing newline when no GeoPoint was given.
			String baloonText = text + "\n" + (loc != null ? loc.toString() : "");
			NotificationOSManager.getInstance().increaseNotificationsCount(priority.toString(), baloonText);
		}
	}

	@Override
	public void sendNotificationAll(String type, HashMap<String, String> config, ServerNotificationCallback... calback) {
		sendNotificationInt(null, null, type, config, null, calback);
	}

	@Override
	public void sendNotification(List<User> u, List<Channel> c, String type, HashMap<String, String> config, ServerNotificationCallback... calback) {
		// Throws when both targets are null or empty; the All variants call sendNotificationInt
		// with no user or channel ids and skip this check.
		if ((u == null || u.isEmpty()) && (c == null || c.isEmpty())) {
			throw new RuntimeException("sendNotification no destination specified");
		}
		sendNotificationInt(u, c, type, config, null, calback);
	}

	@Override
	public void sendNotification(User u, String type, HashMap<String, String> config, ServerNotificationCallback... calback) {
		if (u == null) {
			throw new RuntimeException("sendNotification to null user");
		}
		List<User> us = new ArrayList<User>();
		us.add(u);
		sendNotificationInt(us, null, type, config, null, calback);
	}

	@Override
	public void sendNotification(Channel c, String type, HashMap<String, String> config, ServerNotificationCallback... calback) {
		if (c == null) {
			throw new RuntimeException("sendNotification to null channel");
		}
		List<Channel> cs = new ArrayList<Channel>();
		cs.add(c);

		sendNotificationInt(null, cs, type, config, null, calback);
	}

	@Override
	public void sendNotificationAll(String type, byte[] data, ServerNotificationCallback... calback) {
		sendNotificationInt(null, null, type, null, data, calback);
	}

	@Override
	public void sendNotification(List<User> u, List<Channel> c, String type, byte[] data, ServerNotificationCallback... calback) {
		if ((u == null || u.isEmpty()) && (c == null || c.isEmpty())) {
			throw new RuntimeException("sendNotification no destination specified");
		}
		sendNotificationInt(u, c, type, null, data, calback);
	}

	@Override
	public void sendNotification(User u, String type, byte[] data, ServerNotificationCallback... calback) {
		if (u == null) {
			throw new RuntimeException("sendNotification to null user");
		}
		List<User> us = new ArrayList<User>();
		us.add(u);
		sendNotificationInt(us, null, type, null, data, calback);
	}

	@Override
	public void sendNotification(Channel c, String type, byte[] data, ServerNotificationCallback... calback) {
		if (c == null) {
			throw new RuntimeException("sendNotification to null channel");
		}
		List<Channel> cs = new ArrayList<Channel>();
		cs.add(c);

		sendNotificationInt(null, cs, type, null, data, calback);
	}

	@Override
	public void registerServerNotificationListener(ServerNotificationListener l) {
		// Keyed by itself, like the observer maps.
		mServerNotificationListeners.put(l, l);
	}

	@Override
	public void unregisterServerNotificationListener(ServerNotificationListener l) {
		mServerNotificationListeners.remove(l);
	}

	@Override
	public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
		// Passes each server notification on to every registered listener.
		for (ServerNotificationListener l : mServerNotificationListeners.values()) {
			l.onServerNotificationReceived(type, config, userId);
		}
	}

	@Override
	public void onServerNotificationReceived(String type, byte[] data, int userId) {
		for (ServerNotificationListener l : mServerNotificationListeners.values()) {
			l.onServerNotificationReceived(type, data, userId);
		}
	}

	/**
	 * Hands the users a notification was sent to over to the callback
	 * registered for it, if any.
	 * 
	 * @param noId
	 * @param sentUsers
	 */
	public void onServerNotificationSent(long noId, List<User> sentUsers) {
		ServerNotificationCallback cb;
		synchronized (calbacks) {
			// Removed rather than read, so each callback fires at most once, and reports for
			// unknown or already reported ids are ignored.
			cb = calbacks.remove(noId);
		}
		if (cb != null)
			cb.onNotificationSent(sentUsers);
	}

	@Override
	public void onSettingsChanged(Settings s, int key) {
		// update user aliases
		for (Map.Entry<Integer, User> entry : mUsers.entrySet()) {
			User user = entry.getValue();
			if (user != null) {
				updateUseAlias(user);
			}
		}
	}

	private void updateUseAlias(User user) {
	}

	/**
	 * Base for background sends: each instance is a one-shot thread whose run holds the manager
	 * lock, so a send waits for onConnected, onReconnecting, onDisconnected and requestOrTogglePtt
	 * to finish, and process runs only while mConnected is true.
	 */
	public abstract class SendMessage extends Thread {
		@Override
		public void run() {
			synchronized (NorvivexServiceManager.this) {
				if (mConnected) {
					process();
				} else {
					LOGGER.error("Request send in dcted state");
				}
			}
		}

		public abstract void process();
	}

	private void sendNotificationInt(List<User> u, List<Channel> c, String type, HashMap<String, String> config, byte[] data, ServerNotificationCallback... calback) {
		long id;
		synchronized (calbacks) {
			id = ++idCounter;
		}

		NorvivexProto.Notification.Builder not = NorvivexProto.Notification.newBuilder().setId(id).setType(type);
		if (config != null) {
			// Each config entry becomes one KeyValue, added in the map's iteration order.
			for (String k : config.keySet()) {
				not.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(k).setValue(config.get(k)));
			}
		}

		if (data != null) {
			// ByteString.copyFrom copies the array, so later changes to data don't alter the
			// message.
			not.setData(ByteString.copyFrom(data));
		}

		if (u != null) {
			for (User usr : u) {
				LOGGER.info(String.format("User id added %d", usr.getId()));
				// add user
				not.addUserId(usr.getId());
			}
		}
		if (c != null) {
			for (Channel chn : c) {
				// add channel
				not.addChannelId(chn.getId());
			}
		}

		// Only the first callback is kept and any others are ignored; with none passed, no entry
		// is stored.
		if (calback.length > 0) {
			synchronized (calbacks) {
				calbacks.put(id, calback[0]);
			}
		}

		// build() here only produces the log text; the builder is what sendMessage receives.
		LOGGER.info(String.format("req sent %s", not.build().toString()));
		sendMessage(MessageType.Notification, not);
	}
}
