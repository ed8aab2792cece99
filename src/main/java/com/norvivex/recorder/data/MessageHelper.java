/*
 * Writes and splits the "subtype: text" form used for event message text. createMessageText puts
 * the subtype value, a colon and a space before the text, and parseMessageText undoes this by
 * fixed offsets.
 */
package com.norvivex.recorder.data;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageHelper {
  public static String createMessageText(String text, MessageSubtype subtype) {
    return String.format("%s: %s", subtype.getValue(), text);
  }

  /**
   * Six covers the four-character subtype plus ": ", so both offsets assume a subtype value of
   * exactly four characters.
   */
  private static final int HEADER_LENGTH = 6;
  private static final int SUBTYPE_LENGTH = 4;

  public static Map<String, String> parseMessageText(String messageText) {
    Map<String, String> map = new HashMap<>();
    // Blank input or input shorter than six characters gives an empty body and the Default
    // subtype; exactly six characters gives an empty body with the parsed subtype.
    if (StringUtils.isNotBlank(messageText) && messageText.length() >= HEADER_LENGTH) {
      String text = messageText.substring(HEADER_LENGTH, messageText.length());
      String subtype = messageText.substring(0, SUBTYPE_LENGTH);
      map.put("text", text);
      map.put("subtype", subtype);
    }
    else {
      map.put("text", "");
      map.put("subtype", MessageSubtype.Default.getValue());
    }
    return map;
  }
}
