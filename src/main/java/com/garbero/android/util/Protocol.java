/*
 * Holds the fixed string keys and values used in the JSON exchanged with the service, grouped into
 * nested constant holders that cannot be instantiated. LC and IC extend HC, so the shared keys
 * declared there can be reached through either of them even though HC itself is private.
 */
package com.garbero.android.util;

public final class Protocol {

    private Protocol() {}

    /**
     * Adds the platform id, email, initial condition and password keys to those inherited from HC.
     */
    public static final class LC extends HC {

        public static final String APP_PLATFORM_ID = "app_platform_id";

        public static final String EMAIL = "email";

        public static final String INITIAL_CONDITION = "initial_condition";

        public static final String PASSWORD = "password";

        private LC() {}
    }

    /**
     * Adds the avatar, email, name and users keys to those inherited from HC. EMAIL has the same
     * value as LC.EMAIL.
     */
    public static final class IC extends HC {

        public static final String AVATAR = "avatar";

        public static final String EMAIL = "email";

        public static final String NAME = "name";

        public static final String USERS = "users";

        private IC() {}

    }

    /**
     * Declares the keys that LC and IC share. The MODE_ and PERM_ constants hold upper-case
     * values, while the rest hold lower-case field names.
     */
    private static class HC {

        public static final String APP_KEY = "application_key";

        public static final String APP_VERSION = "application_version";

        public static final String BOOTSTRAP = "bootstrap";

        public static final String CHANGELOG = "changelog";

        public static final String CONDITION_FILTER = "condition_filter";

        public static final String CONFIGURATION = "configuration";

        public static final String CURRENT_VERSION = "current_version";

        public static final String LIBRARY_VERSION = "library_version";

        public static final String LINK = "link";

        public static final String LOG_EMULATOR = "log_emulator";

        public static final String LOG_LEVEL = "logging_level";

        public static final String MODE = "mode";

        public static final String MODE_MARKET = "MARKET_MODE";

        public static final String MODE_QA = "QA_MODE";

        public static final String MODE_SILENT = "SILENT_MODE";

        public static final String PERMISSIONS = "permissions";

        public static final String PERM_DONT_LOG = "DONT_LOG";

        public static final String PERM_FULL = "FULL";

        public static final String PERM_NONE = "NONE";

        public static final String UPDATE = "update";

    }

    /**
     * Holds message keys together with the fixed upper-case values listed for group, level and
     * type.
     */
    public static final class MC {

        public static final String ATTACHMENT_SCREENSHOT = "screenshot";

        public static final String DATA = "data";

        public static final String DEBUG_INFO = "debug_info";

        public static final String GROUP = "group";

        public static final String GROUP_CONDITION = "CONDITION";

        public static final String GROUP_ISSUE = "ISSUE";

        public static final String GROUP_LOG = "LOG";

        /**
         * String literals are already interned in Java, so each entry is the same String instance
         * as the matching GROUP_ constant and can be compared with == as well as equals.
         */
        public static final String[] GROUPS = new String[] { "ISSUE".intern(), "LOG".intern(), "CONDITION".intern() };

        public static final String ISSUE_ID = "issue_id";

        public static final String LEVEL = "level";

        public static final String LEVEL_ERROR = "ERROR";

        public static final String LEVEL_FATAL = "FATAL";

        public static final String LEVEL_INFO = "INFO";

        /**
         * Ordered from FATAL at index 0 to VERBOSE at index 4, which differs from the order in
         * which the single LEVEL_ constants are declared.
         */
        public static final String[] LEVELS = new String[] { "FATAL".intern(), "ERROR".intern(), "WARNING".intern(),
                "INFO".intern(), "VERBOSE".intern() };

        public static final String LEVEL_VERBOSE = "VERBOSE";

        public static final String LEVEL_WARNING = "WARNING";

        public static final String MESSAGE = "message";

        public static final String MESSAGES = "messages";

        public static final String TAG = "tag";

        public static final String TYPE = "type";

        public static final String TYPE_ASSERT = "ASSERT";

        public static final String TYPE_CRASH = "CRASH";

        public static final String TYPE_DEBUG = "DEBUG";

        public static final String TYPE_METHOD = "METHOD";

        public static final String TYPE_PROBLEM = "PROBLEM";

        /**
         * Lists only ASSERT, CRASH and PROBLEM, so a lookup in this array does not find TYPE_DEBUG
         * or TYPE_METHOD.
         */
        public static final String[] TYPES = new String[] { "ASSERT".intern(), "CRASH".intern(), "PROBLEM".intern() };

        public static final String UPLOAD_URLS = "upload_urls";

        private MC() {}

    }

    /**
     * Holds the name, number, session key, status and timestamp keys.
     */
    public static final class CC {

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String SESSION_KEY = "session_key";

        public static final String STATUS = "status";

        public static final String TIMESTAMP = "timestamp";

        private CC() {}
    }

    /**
     * Holds upper-case status words, and each constant's value equals its own name.
     */
    public static final class SC {

        public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";

        public static final String BAD_APPLICATION = "BAD_APPLICATION";

        public static final String BAD_CONDITION = "BAD_CONDITION";

        public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";

        public static final String BAD_LIBRARY = "BAD_LIBRARY";

        public static final String BAD_MODE = "BAD_MODE";

        public static final String BAD_REQUEST = "BAD_REQUEST";

        public static final String BAD_SESSION = "BAD_SESSION";

        public static final String BAD_TIMESTAMP = "BAD_TIMESTAMP";

        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

        public static final String OK = "OK";

        public static final String TOO_MANY_DEVICES = "TOO_MANY_DEVICES";

        private SC() {}
    }
}
