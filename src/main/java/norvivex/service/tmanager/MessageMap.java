package norvivex.service.tmanager;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps wire message types to protobuf parsers and back. Only the four types registered below are
 * known; the reverse map is built from the forward one, so register new types only in msgToObj.
 */
public class MessageMap {
    
    private static final Logger LOGGER = LogManager.getLogger(MessageMap.class.getName());
    
    private static Map<Manager.Message, Parser> msgToObj = new HashMap<Manager.Message, Parser>();
    private static Map<Class, Manager.Message> objToMsg;
    
    static {
        msgToObj.put(Manager.Message.MsgVersionReq, Manager.VersionReq.parser());
        msgToObj.put(Manager.Message.MsgVersion, Manager.Version.parser());
        msgToObj.put(Manager.Message.MsgHostReq, Manager.HostReq.parser());
        msgToObj.put(Manager.Message.MsgHost, Manager.Host.parser());
        
        objToMsg = new HashMap<Class, Manager.Message>();
        for (Manager.Message m : msgToObj.keySet().toArray(new Manager.Message[] {})) {
            // Keyed by the parser's class, because the reverse lookup below reaches the type
            // through getParserForType().
            objToMsg.put(msgToObj.get(m).getClass(), m);
        }
    }
    
	public static MessageLite getMsg(Manager.Message m, byte[] data) {
		if (msgToObj.containsKey(m)) {
			try {
				// Parse failures are logged and yield null, as does an unregistered or null type.
				return (MessageLite)msgToObj.get(m).parseFrom(data);
			} catch (Exception ex) {
				LOGGER.warn("error instantiating object" + ex);
				return null;
			}
		}
		return null;
	}
	
	public static Manager.Message getMsg(MessageLite msg) {
		// Looks up by parser class to match how objToMsg was keyed.
		Class clazz = msg.getParserForType().getClass();
		if (objToMsg.containsKey(clazz)) {
			return objToMsg.get(clazz);
		}
		return Manager.Message.MsgVersion;
	}
}
