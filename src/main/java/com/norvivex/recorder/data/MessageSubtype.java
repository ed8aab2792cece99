/*
 * Maps each kind of message to a fixed four-character code and to a localized display label. Codes
 * read as text are turned back into constants by getByValue, which falls back to Default when no
 * code matches. getLabel looks up the label text in Globals.STRINGS_BUNDLE on each call, choosing
 * one key per constant.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;

public enum MessageSubtype {
        Default("DFLT"),
        Email("EMEM"),
        ConnectionEstablished("CEST"),
        EmergencySOS("EMSS"),
        EmergencyManDown("EMMD"),
        EmergencyNoMotion("EMNM"),
        EmergencyPeriodicCheck("EMPC"),
        EmergencyImpact("EMIM"),
        EmergencyBatteryWarning("EMBW"),
        EmergencyBatteryAlarm("EMBA"),
        EmergencyConnectionLost("EMCL"),
        MaximumStayTimerElapsed("MSTE"),
        PassingIn("PAIN"),
        PassingOut("POUT"),
        Connection("CONN"),
        EmptyZone("EMZN");

        /**
         * Four-character code of the constant; no two constants share a code, so getByValue can
         * map a code back to exactly one constant.
         */
        private final String value;


        MessageSubtype(String value) {
                this.value= value;
        }

        public String getValue() {
                return value;
        }


        /**
         * Reads from the shared bundle on every call rather than caching, so the label follows
         * whatever bundle Globals holds at that moment. If a key is absent from the bundle,
         * ResourceBundle.getString throws MissingResourceException.
         */
        public String getLabel() {
                switch (this) {
                        case Default:
                                return Globals.STRINGS_BUNDLE.getString("s_default");
                        case Email:
                                return Globals.STRINGS_BUNDLE.getString("e_email");
                        case ConnectionEstablished:
                                return Globals.STRINGS_BUNDLE.getString("e_connection_established");
                        case EmergencySOS:
                                return Globals.STRINGS_BUNDLE.getString("e_sos");
                        case EmergencyManDown:
                                return Globals.STRINGS_BUNDLE.getString("e_mandown");
                        case EmergencyNoMotion:
                                return Globals.STRINGS_BUNDLE.getString("e_no_motion");
                        case EmergencyPeriodicCheck:
                                return Globals.STRINGS_BUNDLE.getString("e_per_check");
                        case EmergencyImpact:
                                return Globals.STRINGS_BUNDLE.getString("e_impact");
                        case EmergencyBatteryWarning:
                                return Globals.STRINGS_BUNDLE.getString("e_battery_warning");
                        case EmergencyBatteryAlarm:
                                return Globals.STRINGS_BUNDLE.getString("e_battery_alarm");
                        case EmergencyConnectionLost:
                                return Globals.STRINGS_BUNDLE.getString("e_connection_lost");
                        case MaximumStayTimerElapsed:
                                return Globals.STRINGS_BUNDLE.getString("e_max_stay");
                        case PassingIn:
                                return Globals.STRINGS_BUNDLE.getString("e_passing_in");
                        case PassingOut:
                                return Globals.STRINGS_BUNDLE.getString("e_passing_out");
                        case Connection:
                                return Globals.STRINGS_BUNDLE.getString("e_connection");
                        case EmptyZone:
                                return Globals.STRINGS_BUNDLE.getString("e_empty_zone");
                        default:
                                return Globals.STRINGS_BUNDLE.getString("e_unknown");
                }
        }


        /**
         * Scans all constants in declaration order and compares codes with equals, so matching is
         * exact and case-sensitive: "EMSS" gives EmergencySOS, while "emss" gives Default. The
         * comparison is called on the constant's own code, so a null argument does not throw and
         * also yields Default.
         */
        public static MessageSubtype getByValue(String value) {
                for (var messageSubtype : values())
                        if (messageSubtype.getValue().equals(value))
                                return messageSubtype;
                // Unknown input lands on the same constant as the real code "DFLT", so callers
                // cannot tell the two apart from the result.
                return MessageSubtype.Default;
        }
}
