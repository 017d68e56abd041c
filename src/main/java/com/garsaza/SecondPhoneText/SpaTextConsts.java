/*
 * Gathers the program's shared settings in one class of static fields: build and debug switches,
 * preference key strings, integer screen and request codes, theme names, class names for lookups
 * and labels for usage tracking. The class has no methods, and other classes read these fields
 * directly, so related names and values meet in one place. The static final primitives and strings
 * are compile-time constants that Java copies into each class that uses them, so changing one
 * means every user must be recompiled. The non-final static fields are read at run time and can be
 * reassigned by any code in the process.
 */
package com.garsaza.SecondPhoneText;

import com.garsaza.SecondPhoneText.ui.SpaTextDecoyHome;

/*
 * This class holds constants to tie the classes together and help keep related information together
 */
public class SpaTextConsts {
	
	/****
	 * Set to TRUE when building a female only demo
	 */
	public static final boolean femaleApp = false;
	/***
	 * Set to TRUE when building a Male Application version
	 */
	public static final boolean maleApp = false;
	
	/*
	 * Set to TRUE to enable detailed logging
	 */
	public static final boolean DEBUG_LOGGING_ENABLED = false;  // turn on debugging log entries
	/*
	 * Set to TRUE to enable detailed connection logging
	 */
	public static final boolean DEBUG_CONN = false;
	
	/**
	 * Like the other final boolean switches here, this is a compile-time constant, so the compiler
	 * may leave out code guarded by an if on a false value; turning a switch on needs a rebuild,
	 * not a runtime change.
	 */
	public static final boolean DEBUG_DB_VERSION = false;
	
	public static final boolean DEBUG_KITKAT = false;
	
	/**
	 * Independent of debugLevel below, since the two are separate constants and setting one leaves
	 * the other's value unchanged.
	 */
	public static final boolean DEBUG = false; // turns off logging
	/**
	 * The values rise with severity from 0 to 4, in the order the trailing comment lists the level
	 * names.
	 */
	public static final int debugLevel = 0;  // Set debug Log level 0=verbose, 1=debug, 2=info, 3=warn, 4=error
	
	public static final boolean DEBUG_SECURITY_QUESTION = false;
	
	/**
	 * Two related switches for the same feature; REDNOTE_DEMO is a separate flag, so either can be
	 * turned on alone.
	 */
	public static final boolean DEBUG_REDNOTE = false;
	public static final boolean DEBUG_REDNOTE_DEMO = false;
	
	// GCM Debugging
	public static final boolean DEBUG_GCM = false;
	
	/*
	 * Debug Ad Handler
	 */
	public static final boolean DEBUG_AD_HANDLER = false;
	
	/*
	 * Debug Ad Listener
	 */
	public static final boolean DEBUG_AD_LISTENER = false;
	
	/*
	 * Debug Ad Manager
	 */
	public static final boolean DEBUG_AD_MANAGER = false;
	
	/*
	 * Debug Ads
	 */
	public static final boolean DEBUG_ADS = false;
	
	
	/**
	 * Each of these per-area debug switches is false, and each is its own compile-time constant,
	 * so enabling one area does not affect the others.
	 */
	public static final boolean DEBUG_INSTALL_RECEIVER = false;
	
	public static final boolean DEBUG_SMILEY_PARSER = false;
	
	public static final boolean DEBUG_SDMM = false;
	
	public static final boolean DEBUG_OOME = false;
	
	public static final boolean DEBUG_HANGOUTS = false;
	
	public static final boolean DEBUG_TEXT_MSG_LIST = false;
	/**
	 * ****** Shortcut to manually test a licensed or non-licensed version
	 */
	public static final boolean licenseVerified = true;
	/**
	 * Paired with licenseVerified and fixed at compile time; the current pair, verified true and
	 * free false, is the licensed combination.
	 */
	public static final boolean freeVersion = false;
	
	/*
	 * Change this value to turn off InMobi interstitial ad fetches
	 */
	public static final boolean DEBUG_INMOBI = false;
	
	/**
	 * The debug splash value is 1100 minus 900, a shorter alternative to SPLASHTIME on the next
	 * line; both are longs with no unit stated here.
	 */
	public static final long DEBUG_SPLASHTIME = 200;
	public static final long SPLASHTIME = 1100;
	
	/**
	 * Fixed at false at compile time, like the switches above.
	 */
	public static final boolean NEW_REDNOTE = false;
	
	public static final boolean DEBUG_LICENSE = false;
	
	/*
	 * Change boolean to true to test Android Debugging when opening Decoy Main Activity
	 */
	public static final boolean DEBUG_DISPLAY_ACTIVITY_ON_START = false;
	
	/*
	 * Shared Preference Entries
	 */
	public static final String uuid = "UUID";
	/**
	 * Like every string in this group, this is a key whose exact text finds the stored data.
	 * Changing a value leaves data saved under the old text unreachable, while renaming only the
	 * Java constant has no such effect.
	 */
	public static final String newInstall = "NewInstall";
	/**
	 * The stored key is "log_entry", which differs from logKey's "logEntry" further down, so the
	 * two name separate entries.
	 */
	public static final String logEntry = "log_entry";  
	public static final String contactInstFlg = "dispContactInst";
	public static final String receivedMsgCnt = "receivedMsgCnt";
	public static final String blockedMsgCnt = "blockedMsgCnt";
	public static final String rnReceiveMsgCnt = "rnReceiveMsgCnt";
	public static final String accountTS = "AccountTS";
	public static final String warnHangouts = "warn_hangouts";
	public static final String warnKitKat = "warn_kitkat";
	public static final String warnHangoutsInstalled = "warn_hangouts_installed";
	public static final String warnInstall = "warn_install";
	public static final String warnPackage = "warn_package";
	/**
	 * The key for message order; the two values below have the same spelling as the SQL sort
	 * keywords DESC and ASC.
	 */
	public static final String MSG_ORDER = "MsgOrder";
	public static final String MSG_DESC_ORDER = "DESC";
	public static final String MSG_ASC_ORDER = "ASC";
	//Used to turn off phone number warning Toast message when phone number is not required
	public static final String phoneNumberEnable = "phone_number_enable";
	public static final String eMsgEnable = "emsg_enable";  
	/**
	 * Three distinct codes, 0, 1 and 2, declared next to the eMsgEnable key; any added code must
	 * use a value not already taken here.
	 */
	public static final int EMSG_NOT_SETUP = 0;
	public static final int EMSG_USE_ANY_NETWORK = 1;
	public static final int EMSG_WIFI_ONLY = 2;
	public static final String actContactSetupEMsgChk = "act_contact_setup_e_message_check";
	/**
	 * Each confirm key is followed by two value strings, a Yes and a No, and all six strings are
	 * distinct.
	 */
	public static final String confirmSendKey = "confirmSend";
	public static final String confirmSendYes = "confirmSendYes";
	public static final String confirmSendNo = "confirmSendNo";
	public static final String confirmDeliveryKey = "confirmDelivery";
	public static final String confirmDeliveryYes = "confirmDeliveryYes";
	public static final String confirmDeliveryNo = "confirmDeliveryNo";
	public static final String spaIdSetup = "spaIdSetup";
	public static final String spaTextHmtNetworkOptionsChecked = "spa_text_hmt_network_options_checked";
	public static final String networkOptionsScreen = "network_options_screen";
	public static final String networkPresenceScreen = "network_presence_screen";
	public static final String updateOrConfirmNetworkOptions = "update_or_confirm_network_options";
	public static final String meUserId = "me_user";  //Used with Me X Me User registration
	public static final String userPhoneNum = "user_phone_number";
	public static final String registered = "registered";
	public static final String smsDisable = "sms_disable";
	public static final String informedConsent1 = "informedConsent1";
	public static final String informedConsent2 = "informedConsent2";
	/**
	 * The stored key is the long value string, which does not match the constant's name; lookups
	 * depend only on the value.
	 */
	public static final String setupEmessagingDisplayClose = "contacts_list_ad_close_btn_spa_text_contact_list_press";
	public static final String timeoutEnable = "timeout_enable";
	public static final String timeoutDuration = "timeout_duration";
	public static final String timeoutScreen = "timeout_screen";
	/**
	 * Three sizes that step down by 2: 16, 14, 12. The TEXT_LRG, TEXT_MED and TEXT_SM strings
	 * below use the same large, medium and small split.
	 */
	public static final int txt_lrg = 16;
	public static final int txt_med = 14;
	public static final int txt_sml = 12;
	public static final String logKey = "logEntry";
	/**
	 * The key under which a text-size choice is kept, separate from the three size numbers above.
	 */
	public static final String TXT_SIZE = "TextSize";
	public static final String privacyNoticeStatus = "privacyNoticeStatus";
	public static final String DB_FILE = "DBFile";
	public static final String SCAN_FILE = "ScanFile";
	public static final String FLAGS_FILE = "FlagsFile";
	public static final String SCAN_TYPE = "ScanType";
	/**
	 * The stored key text is "need_scan". Code should refer to the constant rather than retype
	 * either word.
	 */
	public static final String scanDone = "need_scan";
	public static final String TEXT_LRG = "TxtLrg";
	public static final String TEXT_MED = "TxtMed";
	public static final String TEXT_SM = "TxtSml";
	public static final String licenseChecks = "num_license_chks";  // Used to track number times callService invoked
	/**
	 * These three hold readable phrases with spaces and a slash rather than key-style tokens.
	 */
	public static final String homeButtonLogDescr = "Play/About/Settings Button Pressed";
	public static final String homeLogDescr = "Home Page Access";
	public static final String authLogDescr = "Login Attempt";
	

	/**
	 * File-name and key strings for the install record, kept alongside the AUTH_STATUS key.
	 */
	public static final String INSTALL_FILE = "InstallFile";
	public static final String installTS = "InstallTS";  
	public static final String AUTH_STATUS = "AuthStatus";  
	
	// Entries for C2DM
	public static final String REG_ID = "regId";
	/**
	 * Two more identifier keys stored alongside REG_ID.
	 */
	public static final String deviceID = "deviceId";
	public static final String serialID = "serialId";
	
	// Entries for Decoy Login Choice
	public static final String decoyLoginButtonEnabled = "decoyLoginButtonEnabled";
	/**
	 * The decoy and real login buttons share the default text "Login", so with no custom text set
	 * the two default captions are identical.
	 */
	public static final String decoyLoginButtonCustomTxt = "decoyLoginButtonTxt";
	public static final String decoyLoginButtonDefaultTxt = "Login";
	public static final String realLoginButtonCustomTxt = "realLoginButtonTxt";
	public static final String realLoginButtonDefaultTxt = "Login";
	/**
	 * The embedded newline splits this caption over two lines wherever the text is shown as-is.
	 */
	public static final String realLoginButtonDefaultDecoyTxt = "Update\nSubscription";
	public static final String realLoginButtonInvisible = "realLoginButtonInvisible";
	/**
	 * A value string, not a key; it sits beside the realLoginButtonInvisible key.
	 */
	public static final String realLoginInvisibleDemo = "DemoInvisible";
	public static final String decoyLoginWebsiteLocation = "decoyLoginWebLoc";
	public static final String decoyLoginGotoWebsite = "decoyLoginGotoWebsite";
	public static final String decoyLoginGotoTextMessages = "decoyLoginGotoTextMessages";
	/**
	 * Security question, answer, enable, invisible and case settings each have their own key, and
	 * all of them are distinct.
	 */
	public static final String securityQuestionKey = "securityQuestion";
	public static final String securityAnswerKey = "securityAnswer";
	public static final String securityQuestionEnabled = "securityQuestionEnable";
	public static final String securityQuestionInvisibleKey = "securityInvisible";
	public static final String securityQuestionCaseKey = "securityCase";
	/**
	 * Password and wipe texts use separate keys, so storing one never overwrites the other.
	 */
	public static final String passwordKey = "passwordTxt";
	public static final String wipeKey = "wipeTxt";
	
	// Password recovery entries
	public static final String passwordRecoveryEnabled = "passwordRecoveryEnabled";
	/**
	 * Recovery splits into an email branch, with address and confirmation keys, and a reset
	 * branch, with question and answer keys. Each branch also has its own enable key.
	 */
	public static final String passwordRecoveryEmailEnabled = "passwordRecoveryEmailEnabled";
	public static final String passwordRecoveryEmail = "passwordRecoveryEmail";
	public static final String passwordRecoveryEmailConfirm = "passwordRecoveryEmailConfirm";
	public static final String passwordRecoveryResetEnabled = "passwordRecoveryResetEnabled";
	public static final String passwordRecoveryResetQuestion = "passwordRecoveryResetQuestion";
	public static final String passwordRecoveryResetAnswer = "passwordRecoveryResetAnswer";
	
	/**
	 * Unlike the final flags above, this is a mutable static field. Any class may reassign it at
	 * run time, and the new value is seen process-wide; nothing here saves it, so it starts as
	 * true again in a new process.
	 */
	public static boolean decoyLoginButton = true;
	
	/**
	 * Mutable at run time like decoyLoginButton, with a starting value of false.
	 */
	public static boolean showInstructions = false;
	
	// Show Upgrade Option 1
	public static boolean showUpgradeOption1 = false;
	/**
	 * Also mutable; separate from showUpgradeOption1 above, so the two can hold different values.
	 */
	public static boolean showUpgradeButton = false;
	
	/**
	 * The free limit is 5 and the licensed limit is 500, one hundred times larger.
	 */
	public static final int freeVersionContacts = 5;
	public static final int licensedVerContacts = 500;
	
	/**
	 * Integer codes for screens and requests, with values 1 to 7 and 10 to 44. A new code should
	 * take a value not already listed, because two names with one value cannot be told apart when
	 * compared.
	 */
	public final static int CONFIG = 1;
	public final static int PASSWORD = 2;
	public final static int  LOGENTRY = 3;
	public final static int SPLASHSCREEN = 4;
	public final static int INITPWD = 5;
	public final static int LOGLIST = 6;
	public final static int ABOUTUS = 7;
	public final static int SECRETMSGSETUP = 11;
	public final static int TEXTTHREAD = 10;
	public final static int CONTACTSETUP = 12;
	public final static int CONTACTSELECT = 13;
	public final static int UPGRADE = 14;
	public final static int SHORTCUT = 15;
	public final static int PROMOINST = 15;
	public final static int CONTACTLIST = 16;
	public final static int DEF_TEXTMSGS = 17;
	public final static int FAKE_MESSAGES = 18;
	public final static int CONTACTCALL = 19;
	public final static int CONTACTLOGSELECT = 20;
	public final static int SCAN = 21;
	public final static int WIPE = 22;
	public final static int SETTINGS = 23;
	public final static int CUSTOM_NOTIFICATION = 24;
	public final static int DEFAULT_NOTIFICATION = 25;
	public final static int OPTIONS = 26;
	public final static int INSTRUCTIONS = 27;
	public final static int REDNOTE = 28;
	public final static int HOMESCREEN = 29;
	public final static int MAINSCREEN = 30;
	public final static int LOGINSCREEN = 31;
	/**
	 * Declared as static final rather than final static, which makes no difference; these are
	 * still compile-time int constants.
	 */
	public static final int SECURITY_QUESTION = 32;	
	public static final int PASSWORD_RESET = 33;
	public static final int INIT_INSTRUCTIONS = 34;
	public static final int DECOY_LOGIN_DEMO = 35;
	public static final int PASSWORD_RECOVERY_DEMO = 36;
	public static final int REDNOTE_DEMO = 37;
	public static final int REDNOTE_TRYIT = 38;
	public static final int REDNOTE_SELECT = 39;
	public static final int REDNOTE_MESSAGE = 40;
	public static final int COMPOSE = 41;
	public final static int ABOUT_PRIVACY = 42;
	public final static int SDMM_INFO = 43;
	public static final int EMSG_SETUP_SCREEN = 44;
	
	/**
	 * At 100 this sits well above the highest screen code, 44, so it cannot collide with any of
	 * them.
	 */
	public static final int HOMEBTN_PRESSED = 100;
	
	/**
	 * A key, like the preference entries above, not a version number itself.
	 */
	public static final String APP_VERSION = "appVersion";
	
	public static final String TEST_CONTACT = "TestContact";
	
	/**
	 * The value here is "RednoteDemo", a different string from rnStartDemo's "StartDemo" further
	 * down.
	 */
	public static final String REDNOTE_VIEW_DEMO = "RednoteDemo";
	
	// Information for Authentication Background Process Handoff	
	  public static final String PREFS_NAME = "AuthPrefFile";
	  /**
	   * The code 0 sits beside PREFS_NAME, a file-name string, and has no link to the screen codes
	   * that start at 1.
	   */
	  public static final int AUTHENTICATE = 0;
	
	// Login Authentication Timeout
	  public static final long AUTH_TIME = 300000L; // 300000 equals 5 minutes

	// Theme Choice
	  public static final String THEME_SELECT = "Theme";
	  /**
	   * Theme names are stored and compared by their exact text, so changing a value orphans any
	   * saved choice that used the old text.
	   */
	  public static final String BLUE_THEME = "Blue";
	  public static final String GREEN_THEME = "Green";
	  public static final String PINK_THEME = "Pink";
	  public static final String DARK_THEME = "Dark";
	  /**
	   * The light theme is stored as "White", not "Light"; the tracking label gatThemeLight below
	   * uses "Theme-White" to match.
	   */
	  public static final String LIGHT_THEME = "White";
	  public static final String STANDARD_THEME = "Standard";
	  
	  /**
	   * Each classic variant is its plain theme name with a "Classic" prefix, keeping all twelve
	   * strings distinct.
	   */
	  public static final String CLASSIC_BLUE_THEME = "ClassicBlue";
	  public static final String CLASSIC_GREEN_THEME = "ClassicGreen";
	  public static final String CLASSIC_PINK_THEME = "ClassicPink";
	  public static final String CLASSIC_DARK_THEME = "ClassicDark";
	  public static final String CLASSIC_LIGHT_THEME = "ClassicWhite";
	  public static final String CLASSIC_STANDARD_THEME = "ClassicStandard";
	  
	  /**
	   * Same text as STANDARD_THEME, so a default value equals the standard theme when compared as
	   * a string.
	   */
	  public static final String DEFAULT_THEME = "Standard";
	  
	
	// Available Handles validations
	  public static final int AVAILABLE_HMT_USERS = 1;
	  /**
	   * Three distinct codes, 1 to 3, for the handle checks listed under this heading.
	   */
	  public static final int AVAILABLE_OTHER_USER_ADD = 2;
	  public static final int AVAILABLE_USER_ADD = 3;
	  /**
	   * A String, unlike the platform's int Activity.RESULT_OK. Its text includes a capital letter
	   * and a final period, which any exact comparison must match.
	   */
	  public static final String RESULT_OK = "Handle available.";
	  
	// Number of failed password attempts before Accountability or Emergency Wipe options invoked
	  public final static int MAX_PASSWORD_ATTEMPTS = 2;
	  
	// Blocked Contact Constants  
	  public static String blockUnknownCalls = "blockUnknown";  
	  /**
	   * Each block key has a NoVM variant, giving four distinct non-final key strings that code
	   * could reassign at run time.
	   */
	  public static String blockUnknownCallsNoVM = "blockUnknownNoVM";
	  public static String blockPrivateCalls = "blockPrivate";  
	  public static String blockPrivateCallsNoVM = "blockPrivateNoVM";
	  
	  /**
	   * These strings begin with a minus sign, so they never equal a digits-only phone number, and
	   * "-1" and "-2" keep unknown and private apart.
	   */
	  public static String unknownNumber = "-1";
	  public static String privateNumber = "-2";
	  
	  
	/**
	 * The trailing slash lets a file name be appended directly to form a full path.
	 */
	public static final String dbPathName = "/data/data/com.garsaza.SecondPhoneGameSolLic/databases/";
	
	/*
	 * Class Name for Intent Class Lookup
	 */
	public static final String homescreenClass = "com.garsaza.SecondPhoneGameSolLic.SpaTextDecoyHome";
	/**
	 * A class literal checked at compile time, unlike the string class names nearby, which fail
	 * only when looked up at run time if no such class exists. The field is non-final, so code can
	 * repoint it.
	 */
	public static Class homeClass = SpaTextDecoyHome.class;
	
	/**
	 * A class name held as a string, so the compiler does not check that the class exists.
	 */
	public static final String rednoteClass = "com.garsaza.SecondPhoneGameSolLic.RednoteStartDemo";
	/**
	 * Short key strings used with the rednote class name; a sender and a receiver must use the
	 * same constant for each value to be found.
	 */
	public static final String rnStartDemo = "StartDemo";
	public static final String rnSent = "MessageSent";
	public static final String rnPhoneNumber = "PhoneNumber";
	public static final String rnContactName = "ContactName";
	public static final String rnMessage = "RNMessage";
	public static final String RDNT_STR = "rdnt";
	public static final String rnURL = "rnURL";
	public static final String rnExitDemo = "ExitDemo";
	
	/*
	 * Home Category used by the Splash Screen Intent Filter
	 */
	public static final String homeCat = "android.intent.category.HOME";
	
	/*
	 * Solitaire License flag
	 */
	public static boolean solitaireLicense = true;  // Checked from splash screen
	
	/**
	 * The base ends with a slash, so a short code appended directly forms the whole address.
	 */
	public static final String BITLY_URL = "http://bit.ly/";
	
	/*
	 * Constants for customized notifications
	 */
	public static final String NOTIFY_SCREEN = "NotifyScreen";
	/**
	 * The key for the notification target screen, followed by four distinct strings for contacts,
	 * home, login and doing nothing.
	 */
	public static final String NOTIFY_CONTACTS_SCREEN = "ContactsScreen";
	public static final String NOTIFY_HOME_SCREEN = "HomeScreen";
	public static final String NOTIFY_LOGIN_SCREEN = "LoginScreen";
	public static final String NOTIFY_DO_NOTHING = "DoNothing";
	/**
	 * Message, icon, ticker and title each pair a USE_DEF flag key with a DEF value key. Text has
	 * only the flag key.
	 */
	public static final String NOTIFY_USE_DEF_MSG = "UseDefMsg";
	public static final String NOTIFY_DEF_MSG = "DefMsg";
	public static final String NOTIFY_USE_DEF_ICON = "UseDefNotifyIcon";
	public static final String NOTIFY_DEF_ICON = "DefNotifyIcon";
	public static final String NOTIFY_USE_DEF_TEXT = "UseDefText";
	public static final String NOTIFY_USE_DEF_TICKER = "UseDefTicker";
	public static final String NOTIFY_DEF_TICKER = "DefTicker";
	public static final String NOTIFY_USE_DEF_TITLE = "UseDefTitle";
	public static final String NOTIFY_DEF_TITLE = "DefTitle";
	
	/*
	 * Google Tracking Variables
	 */
	public static String gat_Button = "Button";
	/**
	 * The tracking labels are non-final statics, so they are read at run time rather than copied
	 * into callers, and any code could change one.
	 */
	public static String gat_Error = "Error";
	public static String gat_MenuItem = "Menu";
	public static String gat_Message = "Message";
	public static String gat_Info = "Info";
	public static String gat_Options = "Options";
	public static String gat_Rednote = "Rednote";
	public static String gat_SDMM = "SDMM";
	public static String gat_Click = "Click";
	public static String gat_License = "License";
	public static String gat_Warning = "Warning";
	public static String gat_Update = "Update";
	public static String gat_Ads = "Ads";
	public static String gat_PageInfo = "PageInfo";
	public static String gat_MsgInfo = "MsgInfo";
	/**
	 * The rednote labels use a shorter "rn" prefix, while gat_Rednote above spells out the full
	 * word.
	 */
	public static String gat_RednoteMenu = "rnMenu";
	public static String gat_RednoteSelect = "rnSelect";
	public static String gat_RednoteScreen = "rnScreen";
	public static String gat_RednoteMsg = "rnMessage";
	public static String gat_SDMMIntro = "SDMMInfo";
	
	/**
	 * Two more tracking names, one for a clip id and one for a mood code.
	 */
	public static String gatRnClip = "ClipID";
	public static String gatRnMood = "MoodCd";
	
	/**
	 * The numbers 01 to 04 inside these labels keep the four demo screens in step order when
	 * sorted as text.
	 */
	public static String gatScreenStartDemo = "Screen01_StartDemo";
	public static String gatScreenTryIt = "Screen02_TryIt";
	public static String gatScreenSelect = "Screen03_Select";
	public static String gatScreenMessage = "Screen04_Message";
	
	/**
	 * Sent and received rednote events get separate labels, with a further label for the count of
	 * received messages.
	 */
	public static String gatSendRednoteMessage = "rnSentMsgScreen";
	public static String gatSendRednote = "rnSent";
	public static String gatReceiveRednote = "rnReceive";
	public static String gatReceivedRednoteMsgCnt = "ReceiveRednoteMsg";

	/**
	 * Separate labels for a warning, an install and a notice, so each can be tracked on its own.
	 */
	public static String gatHangouts = "Hangouts";
	public static String gatHangoutsInstall = "HangoutsInstall";
	public static String gatKitKatNotice = "KitKatNotify";
	
	/**
	 * Two labels for the SDMM feature: one for viewing and one for setting it as the default.
	 */
	public static String gatViewSdmm = "ViewSDMM";
	public static String gatSetSdmmDefault = "SetSdmmAsDefault";
	
	/*
	 * GA tracking variables for Target Page - Page Info
	 */
	public static String gatAdAveRequestTime = "AdAveRequestTime";
	/**
	 * Ad and page metrics: request time, request count, impressions and clicks, plus page time,
	 * view count and average time.
	 */
	public static String gatAdRequests = "AdRequests";
	public static String gatAdImpressions = "AdImpressions";
	public static String gatAdClick = "AdClick";
	public static String gatPageTime = "PageTime";
	public static String gatPageView = "PageView";
	public static String gatPageAveTime = "AvePageTime"; 
	public static String gatLocationFound = "LocData";
	public static String gatInterstitialAdDisplayed = "InterstitialDisplayed";

	/**
	 * Contact labels cover blocking, hidden logs and other per-contact settings, and the three
	 * Mode labels cover stealth, quiet and normal.
	 */
	public static String gatHangoutsWarning = "HangoutsWarning";
	public static String gatContactCallBlocked = "CallBlocked";
	public static String gatContactTextBlocked = "TextBlocked";
	public static String gatContactHideLogs = "HideCallLogs";
	public static String gatContactForbidden = "Forbidden";
	public static String gatContactSPA = "SPAChecked";
	public static String gatContactGingerbread = "GingerbreadCallBlockMsg";
	public static String gatModeStealth = "Mode-Stealth";
	public static String gatModeQuiet = "Mode-Quiet";
	public static String gatModeNormal = "Mode-Normal";
	public static String gatContactListWarn = "SMS-Warn";
	public static String gatContactListLongHold = "ContactList-LongHold";
	public static String gatContactListHelp = "ContactList-Help";
	
	/**
	 * Five numbered image labels, 1 to 5, one for each SDMM image.
	 */
	public static String gatSDMMImg1 = "SDMM_Img1";
	public static String gatSDMMImg2 = "SDMM_Img2";
	public static String gatSDMMImg3 = "SDMM_Img3";
	public static String gatSDMMImg4 = "SDMM_Img4";
	public static String gatSDMMImg5 = "SDMM_Img5";
	
	/**
	 * Each label is "Theme-" plus the stored theme text, including "White" for the light theme.
	 */
	public static String gatThemePink = "Theme-Pink";
	public static String gatThemeStandard = "Theme-Standard";
	public static String gatThemeBlue = "Theme-Blue";
	public static String gatThemeGreen = "Theme-Green";
	public static String gatThemeDark = "Theme-Dark";
	public static String gatThemeLight = "Theme-White";

	/**
	 * The classic versions add a "Classic" prefix, matching the stored CLASSIC theme names.
	 */
	public static String gatClassicThemePink = "ClassicTheme-Pink";
	public static String gatClassicThemeStandard = "ClassicTheme-Standard";
	public static String gatClassicThemeBlue = "ClassicTheme-Blue";
	public static String gatClassicThemeGreen = "ClassicTheme-Green";
	public static String gatClassicThemeDark = "ClassicTheme-Dark";
	public static String gatClassicThemeLight = "ClassicTheme-White";
	
	/**
	 * Text list and thread actions. The three size labels match the small, medium and large text
	 * sizes above.
	 */
	public static String gatTextListHelp = "TextList-Help";
	public static String gatTextListCall = "TextList-Call";
	public static String gatMsgOrderDesc = "MsgDesc";
	public static String gatMsgOrderAsc = "MsgAsc";
	public static String gatTxtSizeSml = "TextSmall";
	public static String gatTxtSizeMed = "TextMed";
	public static String gatTxtSizeLrg = "TextLrg";
	public static String gatTextListLongHold = "TextList-LongHold";
	public static String gatTxtExport = "TextThread-Export";
	
	/**
	 * Labels for sent, received and blocked messages, kept apart from the rednote send and receive
	 * labels.
	 */
	public static String gatSendMsg = "SendMsg";
	public static String gatReceiveMsg = "ReceiveMsg";
	public static String gatBlockedMsg = "BlockedMsg";

	/**
	 * Call and message actions started from the compose screen get separate labels.
	 */
	public static String gatComposeCall = "ComposeScreenCall";
	public static String gatComposeMsg = "ComposeScreenMsg";
	
	
	
	/**
	 * Password labels separate setup from use: initial password, wipe, reset and recovery setup
	 * events, plus the reset-used and recover-used events.
	 */
	public static String gatInitPassword = "Password-NewInstall";
	public static String gatWipeSetup = "WipeSetup";
	public static String gatSetPassword = "SetPassword";
	public static String gatResetPasswordEnabled = "ResetPasswordEnabled";
	public static String gatRecoverPasswordEmailEnabled = "RecoverPasswordEmailEnabled";
	public static String gatViewRecovery = "RecoveryOptionsView";
	public static String gatViewPasswordDemo = "ViewPasswordDemo";
	public static String gatDecoyLoginSetup = "DecoyLoginSetup";
	public static String gatPasswordResetUsed = "PasswordResetUsed";
	public static String gatPasswordRecoverUsed = "PasswordRecoverUsed";
	public static String gatPasswordRecoveryViewed = "PasswordRecoveryViewed";
	
	

}
