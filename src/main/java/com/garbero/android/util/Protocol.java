/*
 * String keys and values for the library's protocol, grouped into nested holder classes: MC for
 * message fields and their type, group and level values, HC with its subclasses LC and IC for the
 * login and identify commands, SC for server status codes, and CC for fields common to commands.
 * Nothing here has behaviour, and the classes with private constructors cannot be instantiated.
 * Version.toTree writes its fields under CC keys, so changing a string here changes the keys such
 * code produces.
 */
package com.garbero.android.util;

public final class Protocol {
	
	private Protocol() { }
	
	/**
	 * Message constants: the upper-case TYPE_, GROUP_ and LEVEL_ strings are field contents, while
	 * the lower-case strings further down are field names.
	 */
	public static final class MC {
		
		private MC() { }
		
		// message types
		public static final String TYPE_DEBUG   = "DEBUG";
		public static final String TYPE_ASSERT  = "ASSERT";
		public static final String TYPE_CRASH   = "CRASH";
		public static final String TYPE_METHOD  = "METHOD";
		public static final String TYPE_PROBLEM = "PROBLEM";
		
        public static final String GROUP_ISSUE     = "ISSUE";
        public static final String GROUP_LOG       = "LOG";
        public static final String GROUP_CONDITION = "CONDITION";
        
        // message levels
        public static final String LEVEL_FATAL   = "FATAL";
        public static final String LEVEL_ERROR   = "ERROR";
        public static final String LEVEL_WARNING = "WARNING";
        public static final String LEVEL_INFO    = "INFO";
        public static final String LEVEL_VERBOSE = "VERBOSE";
        
        /**
         * TYPES lists only ASSERT, CRASH and PROBLEM, in that order. Calling intern() on a literal
         * returns the same pooled instance, so each array entry is identical (==) to its constant,
         * and the same holds for GROUPS and LEVELS.
         */
        public static final String[] TYPES  = { TYPE_ASSERT.intern(),  TYPE_CRASH.intern(),  TYPE_PROBLEM.intern() };
        public static final String[] GROUPS = { GROUP_ISSUE.intern(), GROUP_LOG.intern(), GROUP_CONDITION.intern() };
        public static final String[] LEVELS = { LEVEL_FATAL.intern(), LEVEL_ERROR.intern(), LEVEL_WARNING.intern(), LEVEL_INFO.intern(),
        	LEVEL_VERBOSE.intern() };
		
		// message properties
		public static final String MESSAGES     = "messages";
		public static final String OVERLAY_URLS = "overlay_urls";
		public static final String UPLOAD_URLS  = "upload_urls";
		public static final String GROUP        = "group";
		public static final String DATA         = "data";
		public static final String TYPE         = "type";
		public static final String LEVEL        = "level";
		public static final String TAG          = "tag";
		public static final String MESSAGE      = "message";
		public static final String TEST_CYCLE   = "ut_test_cycle_id";
		
		// attachment types
		public static final String ATTACHMENT_OVERLAY    = "overlay";
		public static final String ATTACHMENT_SCREENSHOT = "screenshot";
		
		// message data types
		public static final String ISSUE_ID        = "issue_id";
		public static final String DEBUG_INFO      = "debug_info";
		public static final String NUM_ATTACHMENTS = "num_attachments";
		public static final String PACKET_ID       = "packet_id";
		
	}
	
	// keys shared by the login and identify commands
	private static class HC {
		
		/**
		 * Outside Protocol these keys are reached through LC or IC, which extend this private
		 * class and so inherit every constant below alongside their own.
		 */
		public static final String APP_KEY              = "application_key";
		public static final String MODE                 = "mode";
		/**
		 * The upper-case MODE_ and PERM_ strings are written like the MC value constants, unlike
		 * the lower-case keys around them.
		 */
		public static final String MODE_QA              = "QA_MODE";
		public static final String MODE_MARKET          = "MARKET_MODE";
		public static final String MODE_SILENT          = "SILENT_MODE";
		public static final String APP_VERSION          = "application_version";
		public static final String CURRENT_VERSION      = "current_version";
		public static final String LIBRARY_VERSION      = "library_version";
		public static final String CHANGELOG            = "changelog";
		public static final String BOOTSTRAP            = "bootstrap";
        public static final String UPDATE               = "update";
        public static final String LINK                 = "link";
        public static final String PERMISSIONS          = "permissions";
        public static final String PERM_FULL            = "FULL";
        public static final String PERM_DONT_LOG        = "DONT_LOG";
        public static final String PERM_NONE            = "NONE";
        public static final String LOG_LEVEL            = "logging_level";
        public static final String LOG_EMULATOR         = "log_emulator";
        public static final String CONDITION_FILTER     = "condition_filter";
        public static final String CONFIGURATION        = "configuration";

	}
	
	// login command
	public static final class LC extends HC {
		
		private LC() { }
		
		/**
		 * LC declares its own EMAIL, and IC declares another with the same string, so LC.EMAIL and
		 * IC.EMAIL are equal even though neither comes from HC.
		 */
		public static final String EMAIL            = "email";
		public static final String PASSWORD         = "password";
		public static final String APP_PLATFORM_ID  = "app_platform_id";
		public static final String UT_TEST_CYCLES   = "ut_test_cycles";
		public static final String INITIAL_CONDITION = "initial_condition";

	}
	
	// identify command
	public static final class IC extends HC {
		
		private IC() { }
		
		/**
		 * IC.NAME and CC.NAME are both "name", so either constant resolves to the same key.
		 */
		public static final String USERS   = "users";
		public static final String NAME    = "name";
		public static final String EMAIL   = "email";
		public static final String AVATAR  = "avatar";
			
	}
	
	// server codes
	public static final class SC {
		
		private SC() { }
		
        /**
         * Each code's string equals its constant name, so a received status string can be compared
         * directly with these constants.
         */
        public static final String OK                      = "OK";
        public static final String BAD_APPLICATION         = "BAD_APPLICATION";
        public static final String BAD_LIBRARY             = "BAD_LIBRARY";
        public static final String BAD_CONDITION           = "BAD_CONDITION";
        public static final String BAD_CREDENTIALS         = "BAD_CREDENTIALS";
        public static final String BAD_SESSION             = "BAD_SESSION";
        public static final String BAD_REQUEST             = "BAD_REQUEST";
        public static final String BAD_TIMESTAMP           = "BAD_TIMESTAMP";
        public static final String BAD_MODE                = "BAD_MODE";
        public static final String INTERNAL_ERROR          = "INTERNAL_ERROR";
        public static final String BAD_ENVIRONMENT         = "BAD_ENVIRONMENT";
        public static final String APPLICATION_INACTIVE    = "APPLICATION_INACTIVE";
        public static final String TOO_MANY_DEVICES        = "TOO_MANY_DEVICES";
		
	}
	
	// command codes
	public static final class CC {
		
		private CC() { }
		
		/**
		 * Version.toTree writes a version under NUMBER and NAME, while Version.fromJSONObject
		 * reads the same two strings as literals rather than through these constants.
		 */
		public static final String NUMBER      	 = "number";
		public static final String NAME        	 = "name";
		public static final String SESSION_KEY 	 = "session_key";
		public static final String TIMESTAMP   	 = "timestamp";
		public static final String STATUS      	 = "status";

	}
	
}
