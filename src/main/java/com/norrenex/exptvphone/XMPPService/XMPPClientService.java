/*
 * Runs the phone's XMPP session as an Android service. A bound client calls login on the binder to
 * connect, authenticate, register roster and packet listeners and announce presence, then uses
 * sendCommand to build and send switch, query and acknowledgement IQ packets. Incoming presence
 * and IQ packets addressed to this account are passed from Smack's listener into mHandler.
 * mHandler updates the app's device list, seeks or launches PlayActivity through device-switch
 * HTTP calls, and answers with acknowledgement packets through the same binder. The connection,
 * roster, chat map and trial second counter are shared state set up by onCreate and login, so
 * login must succeed before roster or chat commands are used.
 */
package com.norrenex.exptvphone.XMPPService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.norrenex.exptvphone.HttpVOD;
import com.norrenex.exptvphone.PlayActivity;
import com.norrenex.exptvphone.TVAtHandApp;
import com.norrenex.exptvphone.model.Device;
import com.norrenex.exptvphone.model.ErrorMessage;
import com.norrenex.exptvphone.utils.DeviceSwitchHandler;
import com.norrenex.exptvphone.utils.HttpUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.filter.ToContainsFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Lives as long as the Android service: the XMPPConnection is built once in onCreate, reused by
 * every login call and disconnected in onDestroy.
 */
public class XMPPClientService extends Service {

	private final static String TAG = "myXMPPService";

	private final static String ANDROID_DEVICE_PREFIX = "AndroidPhone_";

	// command type used to communicate with this XMPPService
	private static final int XMPP_CMD_LAUNCHCHAT = 0;
	/**
	 * These numbers double as the type argument of myXMPPBinder.sendCommand; values 3 and 4 are
	 * client types compared with mClientType rather than commands.
	 */
	private static final int XMPP_CMD_CONNECT = 1;
	private static final int XMPP_CMD_PASSWD = 2;
	private static final int XMPP_CLIENTTYPE_MASTER = 3;
	private static final int XMPP_CLIENTTYPE_SLAVE = 4;
	private static final int XMPP_CMD_CHANGENAME = 5;
	private static final int XMPP_CMD_SCREENCHANGE = 6;
	public static final int XMPP_CMD_VOD_SWITCHPLAY = 7;
	public static final int XMPP_CMD_LINEAR_SWITCHPLAY = 8;
	private static final int XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NPT = 10;
	/**
	 * SUCCESS_NONE is 9 and SUCCESS_NPT is 10; sendCommand's case for 9 sends a bare
	 * SwitchPlayACK, while 10 adds the play position.
	 */
	private static final int XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NONE = 9;
	private static final int XMPP_CMD_VOD_SWITCHPLAY_ACK_FAILURE_NOCONTENT = 11;
	private static final int XMPP_CMD_VOD_SWITCHPLAY_ACK_FAILURE_DELIVERY = 12;
	/**
	 * Shares the value 9 with XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NONE, and NOCHANNEL shares 11
	 * with NOCONTENT, so sendCommand routes the linear acknowledgements through the VOD cases and
	 * they produce the same SwitchPlayACK packets.
	 */
	private static final int XMPP_CMD_LINEAR_SWITCHPLAY_ACK_SUCCESS_NONE = 9;
	private static final int XMPP_CMD_LINEAR_SWITCHPLAY_ACK_FAILURE_NOCHANNEL = 11;
	private static final int XMPP_CMD_LINEAR_SWITCHPLAY_ACK_FAILURE_DELIVERY = 14;
	public static final int XMPP_CMD_QUERY = 15;
	public static final int XMPP_CMD_INFOQUERY_ACK_LINEAR = 16;
	public static final int XMPP_CMD_INFOQUERY_ACK_VOD = 17;
	public static final int XMPP_CMD_INFOQUERY_ACK_ERROR = 18;
	/**
	 * Opening tags searched for in the raw child XML of incoming IQs; each value is read from just
	 * after the tag up to the next "</".
	 */
	private static final String XMPP_STRING_PUSH_CONTENTID = "<contentId>";
	private static final String XMPP_STRING_PUSH_STARTNPT = "<startNPT>";
	private static final String XMPP_STRING_PUSH_CHANNELID = "<channelId>";
	private static final String XMPP_STRING_INFOQUERY_TAG = "<info>";
	private static final String XMPP_STRING_PUSH_CHANNELURL = "<channelUrl>";
	private static final String XMPP_STRING_PUSH_CONTENTURL = "<contentUrl>";
	private static final String XMPP_STRING_PULL_CURRENTNPT = "<currentNPT>";
	private static final String XMPP_STRING_PULL_CONTENTURL = "<currentContentUrl>";
	private static final String XMPP_STRING_PULL_CHANNELURL = "<currentChannelUrl>";
	private static final String XMPP_STRING_PULL_CONTENTID = "<currentContentId>";
	private static final String XMPP_STRING_PULL_CHANNELID = "<currentChannelId>";
	/**
	 * Marks a pulled response carrying play info; only its presence is checked before looking for
	 * the current NPT tag.
	 */
	private static final String XMPP_STRING_ACK_RESPONSE_INFO = "<response><info>";
	private static final String XMPP_STRING_ACK_RESPTEXT = "<responseText>";
	private static final String XMPP_STRING_ACK_RESPCODE = "<responseCode>";
	private static final String XMPP_STRING_ACK_ERROR = "<error type=";

	/**
	 * Bounds both the connect and the authenticate loops in login; each loop runs at most six
	 * times, because the counter is compared with == before it grows past five.
	 */
	private static final int XMPP_LOGIN_RETRY_COUNT = 5;

	private static final String TVATHAND_ACCOUNT_TRIAL = "xxxyyyyzzzzuuuu";
	private static final String TVATHAND_ACCOUNT_VALID = "000000000000";
	/**
	 * Seconds the trial account has been logged in. It is loaded from FileCache at login, raised
	 * once per second by the counter thread, and written back by onDestroy or
	 * connectionClosedOnError; volatile because that thread and binder callers both touch it.
	 */
	private volatile int mSecCount = 0;
	/**
	 * login refuses the trial account once the stored count reaches 60, so a trial user gets about
	 * sixty logged-in seconds in total across sessions.
	 */
	private static final int TVATHAND_TRIAL_SECCOUNT = 60;
	private static final int TVATHAND_ONE_SECOND = 1000;

	/**
	 * Compared only in XMPP_CMD_LAUNCHCHAT, where a slave client never opens chats.
	 */
	private int mClientType = XMPP_CLIENTTYPE_MASTER;

	private MessageListener mChatListener;
	private ChatManager mChatManager;
	/**
	 * Maps a roster user's JID to its Chat; getDeviceList and entriesAdded insert null values as
	 * placeholders, and XMPP_CMD_LAUNCHCHAT replaces a null with a new chat.
	 */
	private Map<String, Chat> mDevMap;
	private Roster mRoster;

	private String mDeviceName;
	private String mNickName;
	private String mAccount;
	private String mPasswd;
	private String mJID;

	private String mServerName;

	/**
	 * Created once in onCreate and shared by every login call; disconnected only in onDestroy.
	 */
	private XMPPConnection mConn;

	TVAtHandApp myApp;

	/**
	 * Created in onCreate on the service's main thread, so packets forwarded from Smack's listener
	 * are handled on the main thread, where toasts and activity starts are made.
	 */
	private Handler mHandler;

	/**
	 * Set in onDestroy so the trial second counter thread stops at its next check.
	 */
	private volatile boolean mThreadDisable = false;

	private String mMessageBody;

	private String RESOURCE_PREFIX_STB = "STB_";

	ProviderManager provider;
	/**
	 * Write cursor shared by getFriendList and getDeviceList; each resets it to 0 before filling
	 * the caller's array.
	 */
	private int friendIndex;
	/**
	 * Roster snapshot cached by getFriendList or getDeviceList; deleteRosterItem searches this
	 * snapshot, so one of those must have run first.
	 */
	private Collection<RosterEntry> rosters;
	/**
	 * Indexed by the DeviceSwitchHandler result code to pick a hint key: a result of 3 looks up
	 * "E5303". Index 0 belongs to the success code and is never looked up.
	 */
	String[] errCode = { "", "E5301", "E5302", "E5303", "E5304", "E5305",
			"E5306" };
	/**
	 * retry_cnt counts attempts inside one login call; roster_retry counts successful logins, so
	 * the chat manager and connection listener are set up only on the first.
	 */
	private int retry_cnt;
	private int roster_retry;
	/**
	 * Set when an incoming SET IQ contains an info element, and cleared after the info query has
	 * been answered.
	 */
	private boolean bBeingPulled = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG,
				"------------------------onBind()------------------------");
		// Every bind returns the same binder instance, so all clients share one XMPP session.
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mMessageBody = "";
		// Turns on Smack's packet debug output for connections created afterwards, including
		// mConn.
		Connection.DEBUG_ENABLED = true;
		retry_cnt = 0;
		roster_retry = 0;
		// The main-thread policy only logs disk and network access, while the VM policy below ends
		// the process when a leaked SQLite object is found.
		StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(tp);
		StrictMode.VmPolicy vmp = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build();
		StrictMode.setVmPolicy(vmp);

		myApp = (TVAtHandApp) getApplication();
		// Connects to the host in system property xmpp.host, or the given default, on the standard
		// XMPP client port 5222, with the app's XMPP server name as service name.
		ConnectionConfiguration config = new ConnectionConfiguration(
				System.getProperty("xmpp.host", "xmpp-server.example"), 5222, myApp.getXMPPServerName());
		config.setSASLAuthenticationEnabled(true);
		// SecurityMode.enabled uses TLS when the server offers it but does not require it.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// No initial presence is sent on login; login sends its own available presence only after
		// its listeners are registered.
		config.setSendPresence(false);
		mConn = new XMPPConnection(config);

		mChatListener = null;
		mChatManager = null;
		mDevMap = null;
		mThreadDisable = false;
		friendIndex = 0;
		// mDevMap is replaced with an empty map here, after the null reset above.
		mDevMap = new HashMap<String, Chat>();

		bBeingPulled = false;

		provider = ProviderManager.getInstance();
		// Registers IQPacketProvider for IQs whose child element is companion in this namespace,
		// so such incoming IQs are parsed by it.
		provider.addIQProvider("companion", "http://protocol.cisco.com/companion/1.0",
                new IQPacketProvider());

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Presence from this app's own resource is dropped, and presence from another user
				// name removes that device whatever its type. For the same user, available adds
				// and unavailable removes, and other presence types change nothing.
				if (msg.obj instanceof Presence) {
					Presence presence = (Presence) msg.obj;
					String from = presence.getFrom();
					if (StringUtils.parseResource(from).equals(
							myApp.getResourceSegment())) {
						// ignore my own resource
						return;
					} else {
						Device updatedDevice = new Device(from);
						if (!(StringUtils.parseName(from).equalsIgnoreCase(myApp
								.getUserName()))) {
							myApp.updateDeviceList(updatedDevice, TVAtHandApp.DEVLST_ACTION_REMOVE);
						} else {
							if (presence.getType() == Presence.Type.available) {
								myApp.updateDeviceList(updatedDevice, TVAtHandApp.DEVLST_ACTION_ADD);
							} else if (presence.getType() == Presence.Type.unavailable) {
								myApp.updateDeviceList(updatedDevice, TVAtHandApp.DEVLST_ACTION_REMOVE);
							}

						}
					}
				} else if (msg.obj instanceof IQ) {
					IQ iq = (IQ) msg.obj;
					String contentUrl;
					// SET IQs are push requests from another device: a contentId asks for VOD, a
					// channelId for a live channel, and an info element for a report of what is
					// playing.
					if (iq.getType() == IQ.Type.SET ) {
						String contentId = null;
						String nptValue = null;
						String channelId = null;
						int startIdx, endIdx;
						// A field is cut from the raw child XML: for "<contentId>abc</contentId>"
						// the value runs from just after the opening tag to the first "</" after
						// it, giving "abc"; a tag with no "</" after it leaves the field null.
						String str = iq.getChildElementXML();
						Log.i(TAG, "str =" + str + "\n");
						startIdx = str.indexOf(XMPP_STRING_PUSH_CONTENTID);
						if (startIdx != -1) {
							endIdx = str.indexOf("</", startIdx);
							if (endIdx != -1) {
								contentId = str.substring(startIdx
										+ XMPP_STRING_PUSH_CONTENTID.length(),
										endIdx);
							}
						}
						startIdx = str.indexOf(XMPP_STRING_PUSH_STARTNPT);
						if (startIdx != -1) {
							endIdx = str.indexOf("</", startIdx);
							if (endIdx != -1) {
								nptValue = str
										.substring(startIdx
												+ XMPP_STRING_PUSH_STARTNPT
														.length(), endIdx);
							}
						} else {
							nptValue = "0"; // no start position: from the start
						}
						startIdx = str.indexOf(XMPP_STRING_PUSH_CHANNELID);
						if (startIdx != -1) {
							endIdx = str.indexOf("</", startIdx);
							if (endIdx != -1) {
								channelId = str
										.substring(startIdx
												+ XMPP_STRING_PUSH_CHANNELID
														.length(), endIdx);
							}
						}
						startIdx = str.indexOf(XMPP_STRING_INFOQUERY_TAG);
						if (startIdx != -1) {
							endIdx = str.indexOf("</", startIdx);
							if (endIdx != -1) {
								// Only the presence of the info tag matters; its content is not
								// read.
								bBeingPulled = true;
							}
						}

						// Filled by the HttpUtils device-switch call; its result and play URL are
						// read right after the call returns.
						DeviceSwitchHandler dev_handler = new DeviceSwitchHandler();

						// A content id wins over a channel id and an info request. When it equals
						// the content already playing, both possible player views are just sought
						// to the new position instead of restarting playback.
						if (contentId != null) {
							// switch vod content on this master
							if (contentId.equals(myApp.mCurrentContentId)) {
								HttpVOD httpVOD = (HttpVOD) myApp
										.getActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_HTTPVOD);
								PlayActivity playActivity = (PlayActivity) myApp
										.getActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_PLAYACTIVITY);
								if (httpVOD != null) {
									// Integer.decode also accepts a 0x prefix and reads a leading
									// 0 as octal; a non-numeric value throws
									// NumberFormatException.
									httpVOD.getPlayViewInstance().seekTo(
											Integer.decode(nptValue));
								}
								if (playActivity != null) {
									playActivity.getPlayViewInstance().seekTo(
											Integer.decode(nptValue));
								}

							} else {
								// Asks the server to switch this content to the phone at position
								// nptValue; a result of 0 means success, and any other value
								// indexes errCode and respCodeString.
								HttpUtils
										.vodDeviceSwitch(
												"6",
												myApp.getPhoneDeviceId(), myApp
														.getUserName(),
												contentId, nptValue, "", "", "",
												dev_handler);
								int ret = dev_handler.getResult();
								if (ret == 0) {
									contentUrl = dev_handler.getPlayUrl();
									try {
										// Drops the query string, so "path?x=1" becomes "path".
										// With no "?" indexOf gives -1, substring throws, and the
										// catch keeps the URL whole.
										int iIndex = contentUrl.indexOf("?");
										contentUrl = contentUrl.substring(0,
												iIndex);
									} catch (Exception ex) {
									}
									// The acknowledgement reuses the request's packet ID so the
									// sender can match it, and carries nptValue back.
									serviceBinder.sendCommand(
											XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NPT,
											iq.getPacketID(), iq.getFrom(),
											nptValue, null);
									// Extras order read by PlayActivity under
									// "<package>.PlayActivity.extras": play URL, id, start
									// position, play type.
									String extras[] = new String[4];
									extras[0] = contentUrl;
									extras[1] = contentId;
									extras[2] = nptValue;
									extras[3] = TVAtHandApp.PLAY_TYPE_VOD;

									launchActivity(getPackageName()
											+ ".PlayActivity", extras, false);
								} else {
									// The failure carries respCodeString[ret] as code and the hint
									// message for errCode[ret] as text; sendCommand turns 11 into
									// a SwitchPlayACK with that code and message.
									serviceBinder
											.sendCommand(
													XMPP_CMD_VOD_SWITCHPLAY_ACK_FAILURE_NOCONTENT,
													iq.getPacketID(), iq
															.getFrom(),
													myApp.respCodeString[ret],
													TVAtHandApp.hintInformation
															.get(errCode[ret])
															.getMessage());
								}
							}
						} else if (channelId != null) {
							// switch linear channel on this master
							if (channelId.equals(myApp.mCurrentChannelId)) {
								// Same channel already playing: only a toast is shown on the
								// PlayActivity instance, and no acknowledgement is sent.
								Context hvContext = myApp
										.getActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_PLAYACTIVITY);
								Toast.makeText(hvContext,
										"切过来的内容和当前播放内容相同", Toast.LENGTH_LONG)
										.show();
							} else {
								// Channels have no start position, so no NPT is passed here and
								// PlayActivity gets "0".
								HttpUtils
										.liveDeviceSwitch(
												"6",
												myApp.getPhoneDeviceId(), myApp
														.getUserName(),
												channelId, "", "", "",
												dev_handler);
								int ret = dev_handler.getResult();
								if (ret == 0) {
									contentUrl = dev_handler.getPlayUrl();
									// Value 9 reaches the VOD SUCCESS_NONE case in sendCommand,
									// which sends an empty SwitchPlayACK with the request's packet
									// ID.
									serviceBinder.sendCommand(
											XMPP_CMD_LINEAR_SWITCHPLAY_ACK_SUCCESS_NONE,
											iq.getPacketID(), iq.getFrom(),
											null, null);
									String extras[] = new String[4];
									extras[0] = contentUrl;
									extras[1] = channelId;
									extras[2] = "0";
									extras[3] = TVAtHandApp.PLAY_TYPE_LINEAR;

									launchActivity(getPackageName()
											+ ".PlayActivity", extras, false);
								} else {
									serviceBinder
											.sendCommand(
													XMPP_CMD_LINEAR_SWITCHPLAY_ACK_FAILURE_NOCHANNEL,
													iq.getPacketID(),
													iq.getFrom(),
													myApp.respCodeString[ret],
													TVAtHandApp.hintInformation
															.get(errCode[ret])
															.getMessage());
								}
							}
						} else if (bBeingPulled) {
							// Reports what this phone plays: VOD when a content URL is set, else
							// live when a channel URL is set, else an error IQ.
							int position = 0, position_vod = 0, position_hv = 0;
							if (myApp.mCurrentContentUrl != null) {
								HttpVOD httpVOD = (HttpVOD) myApp
										.getActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_HTTPVOD);
								PlayActivity playActivity = (PlayActivity) myApp
										.getActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_PLAYACTIVITY);
								if (httpVOD != null) {
									position_vod = httpVOD
											.getPlayViewInstance()
											.getCurrentPosition();
								}
								if (playActivity != null) {
									position_hv = playActivity
											.getPlayViewInstance()
											.getCurrentPosition();
								}
								// Prefers the HttpVOD player's position; the PlayActivity position
								// is used when that one is 0 or HttpVOD is absent, so 0 and 4200
								// give 4200.
								if (position_vod != 0) {
									position = position_vod;
								} else {
									position = position_hv;
								}

								// For info acknowledgements parm4 is the recipient and no packet
								// ID is set, unlike the switch acknowledgements, where parm1
								// carries the ID.
								serviceBinder
										.sendCommand(
												XMPP_CMD_INFOQUERY_ACK_VOD,
												myApp.mCurrentContentUrl,
												myApp.mCurrentContentId,
												Integer.toString(position),
												iq.getFrom());
							} else if (myApp.mCurrentChannelUrl != null) {
								serviceBinder.sendCommand(
										XMPP_CMD_INFOQUERY_ACK_LINEAR,
										myApp.mCurrentChannelUrl,
										myApp.mCurrentChannelId, null,
										iq.getFrom());
							} else {
								serviceBinder
										.sendCommand(
												XMPP_CMD_INFOQUERY_ACK_ERROR,
												null, null, null,
												iq.getFrom());
							}
							bBeingPulled = false;
						}
					} else if (iq.getType() == IQ.Type.RESULT) {
						// RESULT IQs answer this phone's own requests: a pulled current content or
						// channel starts local playback, and a response code is shown as a toast.
						String responseCode = null;
						String responseText = null;
						String currentContentId = null;
						String currentNPT = null;
						String currentChannelId = null;
						String str, err;
						int startIdx, endIdx;

						String reseponseChild = iq.getChildElementXML();
						if (reseponseChild != null) {
							str = reseponseChild;
							Log.i(TAG, "str =" + str + "\n");
							// Only the first match of this chain is parsed: current content id,
							// else current channel id, else response code, else a response info
							// holding only a current NPT.
							startIdx = str.indexOf(XMPP_STRING_PULL_CONTENTID);
							if (startIdx != -1) {
								endIdx = str.indexOf("</", startIdx);
								if (endIdx != -1) {
									currentContentId = str
											.substring(
													startIdx
															+ XMPP_STRING_PULL_CONTENTID
																	.length(),
													endIdx);
								}
							} else {
								startIdx = str
										.indexOf(XMPP_STRING_PULL_CHANNELID);
								if (startIdx != -1) {
									endIdx = str.indexOf("</", startIdx);
									if (endIdx != -1) {
										currentChannelId = str
												.substring(
														startIdx
																+ XMPP_STRING_PULL_CHANNELID
																		.length(),
														endIdx);
									}
								} else {
									startIdx = str
											.indexOf(XMPP_STRING_ACK_RESPCODE);
									if (startIdx != -1) {
										endIdx = str.indexOf("</", startIdx);
										if (endIdx != -1) {
											responseCode = str
													.substring(
															startIdx
																	+ XMPP_STRING_ACK_RESPCODE
																			.length(),
															endIdx);
										}
									} else {
										startIdx = str
												.indexOf(XMPP_STRING_ACK_RESPONSE_INFO);
										if (startIdx != -1) {
											startIdx = str
													.indexOf(XMPP_STRING_PULL_CURRENTNPT);
											if (startIdx != -1) {
												endIdx = str.indexOf("</",
														startIdx);
												if (endIdx != -1) {
													currentNPT = str.substring(
															startIdx
																	+ XMPP_STRING_PULL_CURRENTNPT
																			.length(),
															endIdx);
												}
											}
										}
									}
								}
							}
							if (currentContentId != null) // VOD device switching
															// by query
							{
								// The NPT is read here because the chain above skips it once a
								// content id is found; it stays null when the tag is missing and
								// is passed on as null.
								startIdx = str.indexOf(XMPP_STRING_PULL_CURRENTNPT);
								if (startIdx != -1) {
									endIdx = str.indexOf("</", startIdx);
									if (endIdx != -1) {
										currentNPT = str.substring(startIdx
																+ XMPP_STRING_PULL_CURRENTNPT
																		.length(),
												endIdx);
									}
								}

								DeviceSwitchHandler dev_handler = new DeviceSwitchHandler();
								// Unlike the SET branch, the result code is not checked: playback
								// starts whenever a play URL comes back.
								HttpUtils.vodDeviceSwitch("6", 
										myApp.getPhoneDeviceId(),
										myApp.getUserName(),
										currentContentId, currentNPT, "", "",
										"", dev_handler);
								contentUrl = dev_handler.getPlayUrl();
								if (contentUrl != null) {
									try {
										int iIndex = contentUrl.indexOf("?");
										contentUrl = contentUrl.substring(0,
												iIndex);
									} catch (Exception ex) {
									}
									String extras[] = new String[4];
									extras[0] = contentUrl;
									extras[1] = currentContentId;
									extras[2] = currentNPT;
									extras[3] = TVAtHandApp.PLAY_TYPE_VOD;

									launchActivity(getPackageName()
											+ ".PlayActivity", extras, false);
								}
							} else if (currentChannelId != null) // Live TV
																	// device
																	// switching
							{
								DeviceSwitchHandler dev_handler = new DeviceSwitchHandler();
								HttpUtils
										.liveDeviceSwitch(
												"6",
												myApp.getPhoneDeviceId(), myApp
														.getUserName(),
												currentChannelId, "", "", "",
												dev_handler);
								contentUrl = dev_handler.getPlayUrl();
								if (contentUrl != null) {
									String extras[] = new String[4];
									extras[0] = contentUrl;
									extras[1] = currentChannelId;
									extras[2] = "0";
									extras[3] = TVAtHandApp.PLAY_TYPE_LINEAR;

									launchActivity(getPackageName()
											+ ".PlayActivity", extras, false);
								}
							} else if (responseCode != null) // response with a
																// code: show its
																// text
							{
								// The response text is searched anywhere in the child XML,
								// independent of where the code was found.
								startIdx = str.indexOf(XMPP_STRING_ACK_RESPTEXT);
								if (startIdx != -1) {
									endIdx = str.indexOf("</", startIdx);
									if (endIdx != -1) {
										responseText = str
												.substring(
														startIdx
																+ XMPP_STRING_ACK_RESPTEXT
																		.length(),
														endIdx);
									}
								}
								ErrorMessage hint = TVAtHandApp.hintInformation
										.get(responseText);
								// a text that is no hint code (another phone's answer carries
								// the hint's own text) is shown as it is
								err = hint != null ? hint.getMessage() : responseText;
								Toast.makeText(getApplicationContext(), err,
										Toast.LENGTH_SHORT).show();
							}
						}
					} else if (iq.getType() == IQ.Type.ERROR) {
						// ERROR IQs produce only a generic toast, and only when the IQ has child
						// XML.
						String reseponseChild = iq
								.getChildElementXML();
						if (reseponseChild != null) {
							String str = reseponseChild;
							int startIdx, endIdx;
							startIdx = str.indexOf(XMPP_STRING_ACK_ERROR);
							if (startIdx != -1) {
								endIdx = str.indexOf(">", startIdx);
								if (endIdx != -1) {
									String errorTag = str
											.substring(
													startIdx
															+ XMPP_STRING_ACK_ERROR
																	.length(),
													endIdx);
								}
							}
							Toast.makeText(getApplicationContext(),
									"<<<<<<<<<error in XMPP>>>>>>>>>>>>>",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
	}

	/**
	 * Starts an activity by class name from the service context, which needs
	 * FLAG_ACTIVITY_NEW_TASK; cmd is stored under obj + ".extras" and bFlag under obj + ".flag",
	 * and cmd may be null.
	 */
	public void launchActivity(String obj, String cmd[], boolean bFlag) {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), obj);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(obj + ".extras", cmd);
		intent.putExtra(obj + ".flag", bFlag);
		startActivity(intent);
	}

	/**
	 * Passes a received chat message bundle to XMPPClientActivity in the XMPP subpackage, started
	 * with FLAG_ACTIVITY_NEW_TASK because the caller is a service.
	 */
	public void sendUpToActivity(Bundle b) {
		Intent i_activity = new Intent();
		ComponentName xmppActivity = new ComponentName(getPackageName(),
				getPackageName() + ".XMPP.XMPPClientActivity");
		i_activity.setComponent(xmppActivity);
		i_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i_activity.putExtras(b);
		startActivity(i_activity);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.e(TAG,
				"==================XMPPClientService::onStartCommand()===============================");
		// START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed,
		// without promising a new onStartCommand call.
		return Service.START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag ends the trial counter thread, and the current count is then saved for the next
		// trial login.
		mThreadDisable = true;
		FileCache.writeFileInfo(getApplicationContext(), mSecCount);
		mConn.disconnect(); // closes the socket and drops the packet listeners
		Log.e(TAG, "onDestroy()");
	}

	class MyConnectionListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			// Sends an unavailable presence only while still authenticated, so the account's other
			// devices see this phone go offline.
			if (mConn.isAuthenticated()) {
				Presence presence = new Presence(Presence.Type.unavailable);
				presence.setStatus("offline");
				mConn.sendPacket(presence);
			}
		}

		/**
		 * On a lost connection a trial user goes to HomeActivity and anyone else to LoginActivity,
		 * both with no extras.
		 */
		@Override
		public void connectionClosedOnError(Exception e) {
			// connection is lost, go back to the home or login screen
			if (myApp.isTrialUser()) {
				launchActivity(getPackageName() + ".HomeActivity", null, false);
			} else {
				launchActivity(getPackageName() + ".LoginActivity", null, false);
			}

			// if the account is trial account, we must record the time we
			// have already used.
			if (myApp.getUserName().equals(TVATHAND_ACCOUNT_TRIAL)) {
				FileCache.writeFileInfo(getApplicationContext(), mSecCount);
			}
		}

		@Override
		public void reconnectingIn(int seconds) {

		}

		@Override
		public void reconnectionSuccessful() {

		}

		@Override
		public void reconnectionFailed(Exception e) {

		}

	}

	/**
	 * One binder instance, returned by every onBind and also used by mHandler to send
	 * acknowledgements.
	 */
	private myXMPPBinder serviceBinder = new myXMPPBinder();

	/**
	 * Methods run on the caller's thread and need a successful login first, since mRoster and
	 * mChatManager are set only there.
	 */
	public class myXMPPBinder extends Binder implements IXMPPClientService {
		@Override
		public void sendCommand(int type, String parm1, String parm2,
				String parm3, String parm4) {
			// the main thread calls this to make the background service
			// send iq packets or update the roster
			String newPassWd;
			String oldName;
			String newName;
			// The meaning of parm1 to parm4 depends on type; unknown types reach default and do
			// nothing.
			switch (type) {
			case XMPP_CMD_CHANGENAME:
				try {
					// The old entry is looked up as account\oldName@service and the new one
					// created as account@service/newName; separate try blocks let a failed removal
					// still create the new entry.
					if (parm1 != null) {
						oldName = mAccount + "\\" + parm1 + "@"
								+ mConn.getServiceName();
						if (mRoster.contains(oldName)) {
							mRoster.removeEntry(mRoster.getEntry(oldName));
						}
					}
				} catch (XMPPException e) {
					e.printStackTrace();
				}

				try {
					newName = mAccount + "@" + mConn.getServiceName() + "/"
							+ parm2;
					mRoster.createEntry(newName, null, null);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
				break;
			case XMPP_CMD_PASSWD:
				newPassWd = parm1;
				try {
					// Changes the password of the logged-in account through the server's account
					// manager.
					mConn.getAccountManager().changePassword(newPassWd);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
				break;
			// parm1 is the category, parm2 the content URL, parm3 the start NPT and parm4 the
			// target JID; as a SET, the target handles it as a push.
			case XMPP_CMD_VOD_SWITCHPLAY:
				String category = parm1;
				String contentUrl = parm2;
				String npt = parm3;
				String toJID = parm4;
				VODSwitchIQPacket packet = new VODSwitchIQPacket(category,
						contentUrl, npt);
				packet.setType(Type.SET);
				packet.setTo(toJID);
				mConn.sendPacket(packet);
				break;
			// parm1 is the channel URL, parm2 the channel id and parm4 the target JID; parm3 is
			// ignored.
			case XMPP_CMD_LINEAR_SWITCHPLAY:
				String channelUrl = parm1;
				String channelId = parm2;
				String toLinearJID = parm4;
				LinearSwitchIQPacket LSpacket = new LinearSwitchIQPacket(
						channelUrl, channelId);
				LSpacket.setType(Type.SET);
				LSpacket.setTo(toLinearJID);
				mConn.sendPacket(LSpacket);
				break;
			// Also reached by XMPP_CMD_LINEAR_SWITCHPLAY_ACK_SUCCESS_NONE, which has the same
			// value; parm1 is the request's packet ID and parm2 the requester.
			case XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NONE:
				String packetID = parm1;
				String to = parm2;
				SwitchPlayACK ackPacket = new SwitchPlayACK();
				ackPacket.setType(Type.RESULT);
				ackPacket.setPacketID(packetID);
				ackPacket.setTo(to);
				mConn.sendPacket(ackPacket);
				Log.i(TAG, "<<<<<<<<<<<<<<<<send feedback>>>>>>>>>>>>>>>>>>>>>>>>>");
				break;
			case XMPP_CMD_VOD_SWITCHPLAY_ACK_SUCCESS_NPT:

				String packetID2 = parm1;
				String to2 = parm2;
				String npt2 = parm3;
				SwitchPlayACKNPT ackPacketNPT = new SwitchPlayACKNPT(npt2);
				ackPacketNPT.setType(Type.RESULT);
				ackPacketNPT.setPacketID(packetID2);
				ackPacketNPT.setTo(to2);
				mConn.sendPacket(ackPacketNPT);
				break;
			// Also reached by the linear NOCHANNEL failure, value 11; parm3 and parm4 are the
			// response code and text that the requester shows.
			case XMPP_CMD_VOD_SWITCHPLAY_ACK_FAILURE_NOCONTENT:
				String packetID3 = parm1;
				String to3 = parm2;
				String code = parm3;
				String msg = parm4;
				SwitchPlayACK ackPacketError = new SwitchPlayACK(code, msg);
				ackPacketError.setType(Type.RESULT);
				ackPacketError.setPacketID(packetID3);
				ackPacketError.setTo(to3);
				mConn.sendPacket(ackPacketError);
				break;
			// A SET query with only parm4 as target; the answer comes back as a RESULT IQ handled
			// in mHandler.
			case XMPP_CMD_QUERY:
				InforQueryIQPacket QueryPacket = new InforQueryIQPacket();
				QueryPacket.setType(Type.SET);
				toLinearJID = parm4;
				QueryPacket.setTo(toLinearJID);
				mConn.sendPacket(QueryPacket);
				break;
			case XMPP_CMD_INFOQUERY_ACK_LINEAR:
				InfoQueryACKLinear LinearPacket = new InfoQueryACKLinear(
						parm1, parm2);
				LinearPacket.setType(Type.RESULT);
				LinearPacket.setTo(parm4);
				mConn.sendPacket(LinearPacket);
				break;
			case XMPP_CMD_INFOQUERY_ACK_VOD:
				InfoQueryACKVOD ACKPacket = new InfoQueryACKVOD(parm1, parm2,
						parm3, null);
				ACKPacket.setType(Type.RESULT);
				ACKPacket.setTo(parm4);
				mConn.sendPacket(ACKPacket);
				break;
			// Sent as an ERROR IQ, so the asking phone's handler shows its generic XMPP error
			// toast.
			case XMPP_CMD_INFOQUERY_ACK_ERROR:
				InfoQueryACKError ACKErrorPacket = new InfoQueryACKError();
				ACKErrorPacket.setType(Type.ERROR);
				ACKErrorPacket.setTo(parm4);
				mConn.sendPacket(ACKErrorPacket);
				break;
			// Opens at most one chat per JID, only when this client is not a slave and the map
			// holds no chat for it; mChatManager must have been set by login.
			case XMPP_CMD_LAUNCHCHAT: {
				if ((mClientType != XMPP_CLIENTTYPE_SLAVE)
						&& (mDevMap.get(parm1) == null)) {
					Chat chat = mChatManager.createChat(parm1, mChatListener);
					mDevMap.put(parm1, chat);
				}
				break;
			}
			default:
			}

		}

		@Override
		public int getDeviceCount() {
			// Counts all roster entries, not only devices that are online.
			return mRoster.getEntryCount();
		}

		/**
		 * Returns the part before the first backslash, or the whole string: "tv\box@srv" gives
		 * "tv".
		 */
		private String getNickName(String user) {
			int index = user.indexOf('\\');
			String name = index == -1 ? user : user.substring(0, index);
			return name;
		}

		@Override
		public void addRosterItem(String friend, String name) {
			try {
				mRoster.createEntry(friend, name, null);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void deleteRosterItem(String friend) {
			RosterEntry entry;
			RosterEntry theRemoved = null;
			// Searches the cached rosters snapshot; the last matching entry wins, and when none
			// matches, theRemoved stays null and is passed to removeEntry as it is.
			for (Iterator<RosterEntry> i = rosters.iterator(); i.hasNext();) {
				entry = i.next();
				if (entry.getUser().equals(friend))
					theRemoved = entry;
			}
			try {
				mRoster.removeEntry(theRemoved);
			} catch (XMPPException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Fills three slots per roster entry (name, JID, then online or offline), so the caller's
		 * array needs at least three times the entry count.
		 */
		@Override
		public void getFriendList(String[] friendList) {
			rosters = mRoster.getEntries();
			RosterEntry entry;
			Presence pre;
			String name;
			String obj;
			friendIndex = 0;
			for (Iterator<RosterEntry> i = rosters.iterator(); i.hasNext();) {
				entry = i.next();
				name = entry.getName();
				obj = entry.getUser();
				friendList[friendIndex++] = name;
				friendList[friendIndex++] = obj;
				pre = mRoster.getPresence(obj);
				if (pre.isAvailable()) {
					friendList[friendIndex++] = "online";
				} else {
					friendList[friendIndex++] = "offline";
				}
			}

		}

		/**
		 * Fills two slots per entry (nickname, JID), so the array needs twice the entry count;
		 * JIDs not yet in mDevMap are added with no chat.
		 */
		@Override
		public void getDeviceList(String[] deviceList) {
			rosters = mRoster.getEntries();

			String name;

			RosterEntry entry;
			System.out.println("my friend list：=======================");
			friendIndex = 0;
			for (Iterator<RosterEntry> i = rosters.iterator(); i.hasNext();) {
				entry = i.next();
				String user = entry.getUser();
				name = getNickName(user);

				if (mDevMap.isEmpty() || !mDevMap.containsKey(user))
					mDevMap.put(user, null);
				deviceList[friendIndex++] = name;
				deviceList[friendIndex++] = user;
			}
			System.out.println("my friend list：=======================");
		}

		@Override
		public XMPPConnection getConnection() {
			return mConn;
		}

		@Override
		public String login(String acc, String passwd, String deviceID) {
			// Returns a status text: the success text, a hint message, Smack's exception message,
			// or a fixed failure or expiry text.
			String errStr = "登录成功";
			mAccount = acc;

			// Only the trial account loads its used seconds; any other account starts at 0 and so
			// always passes the limit check below.
			if (acc.equals(TVATHAND_ACCOUNT_TRIAL)) {
				mSecCount = FileCache.getFileInfo(getApplicationContext());
			} else {
				mSecCount = 0;
			}

			if (mSecCount < TVATHAND_TRIAL_SECCOUNT) {
				retry_cnt = 0;
				// A connect that throws returns the E5103 hint at once. Otherwise the loop tries
				// until connected, at most six times, and the test below then reports E5103.
				while (mConn.isConnected() == false) {
					try {
						mConn.connect();
					} catch (XMPPException e) {
						e.printStackTrace();
						errStr = TVAtHandApp.hintInformation.get("E5103")
								.getMessage();
						return errStr;
					}
					if (retry_cnt++ == XMPP_LOGIN_RETRY_COUNT) {
						break;
					}
				}
				if (retry_cnt >= XMPP_LOGIN_RETRY_COUNT) {
					errStr = TVAtHandApp.hintInformation.get("E5103")
							.getMessage();
				} else {
					retry_cnt = 0;
					// to verify if the <user, passwd> is acceptable
					while (mConn.isAuthenticated() == false) {
						// Up to six login attempts with resource ANDROID_DEVICE_PREFIX plus
						// deviceID; an XMPPException's message becomes the result, other
						// exceptions are only logged, and authentication state decides the
						// outcome.
						try {
							mConn.login(acc, passwd, ANDROID_DEVICE_PREFIX + deviceID);
							errStr = "登录成功"; // an earlier attempt's error is over
						} catch (XMPPException e) {
							e.printStackTrace();
							errStr = e.getMessage();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (retry_cnt++ == XMPP_LOGIN_RETRY_COUNT) {
							break;
						}
					}
					if (!mConn.isAuthenticated()) {
						errStr = "无法登录XMPP服务器";
					} else {
						// chat manager
						if (mConn.isAuthenticated()) {
							// Only the first successful login in this service's life creates the
							// chat listener and the connection listener; later logins keep them.
							if (roster_retry++ < 1) {
								mChatManager = mConn.getChatManager();
								mChatListener = new MessageListener() {

									@Override
									public void processMessage(Chat chat,
											org.jivesoftware.smack.packet.Message message) {
										// A chat message is passed on as a bundle with type
										// "command" and the message body as its command.
										mMessageBody = message.getBody();
										Bundle b = new Bundle();
										b.putString("type", "command");
										b.putString("command", mMessageBody);
										sendUpToActivity(b);
									}

								};
								MyConnectionListener cListener = new MyConnectionListener();
								mConn.addConnectionListener(cListener);
							}
						}

						// The roster listener, subscription mode and packet listener below are
						// registered on every login that gets this far.
						mRoster = mConn.getRoster();
						if (mRoster != null) {
							mRoster.addRosterListener(new RosterListener() {

								@Override
								public void entriesAdded(
										Collection<String> addies) {
									for (String it : addies) {
										System.out
												.println("the added address: "
														+ it);
										mDevMap.put(it, null);
									}
								}

								@Override
								public void entriesUpdated(
										Collection<String> addies) {
									for (String it : addies) {
										System.out
												.println("the updated address: "
														+ it);
									}
								}

								@Override
								public void entriesDeleted(
										Collection<String> addies) {
									for (String it : addies) {
										System.out
												.println("the deleted address: "
														+ it);
										mDevMap.remove(it);
									}
								}

								@Override
								public void presenceChanged(Presence presence) {
									String jid = presence.getFrom();

								}

							});

							// accept_all makes Smack approve every subscription request
							// automatically.
							mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
						}

						PacketFilter filter;
						// Accepts presence and SET, ERROR or RESULT IQs whose recipient contains
						// this account's bare JID; anything else, such as GET IQs, never reaches
						// mHandler.
						OrFilter filter2 = new OrFilter(
								new PacketTypeFilter(Presence.class),
								new IQTypeFilter(Type.SET));
						filter2.addFilter(new IQTypeFilter(Type.ERROR));
						filter2.addFilter(new IQTypeFilter(Type.RESULT));
						filter = new AndFilter(filter2, new ToContainsFilter(
								myApp.getJidWithoutResource()));

						PacketListener myListener = new PacketListener() {

							@Override
							public void processPacket(Packet packet) {
								// Hands the packet to the main thread as msg.obj; handleMessage
								// does not look at what.
								Message message = mHandler.obtainMessage(0,
										packet);
								mHandler.sendMessage(message);

							}

						};
						mConn.addPacketListener(myListener, filter);

						if (mConn.isAuthenticated()) {
							// The first presence this session sends, since automatic presence is
							// off; it makes this phone visible to the account's other devices.
							Presence myPresence = new Presence(
									Presence.Type.available);
							myPresence.setFrom(myApp.getJid());
							myPresence.setStatus("waiting....");
							mConn.sendPacket(myPresence);
							if (acc.equals(TVATHAND_ACCOUNT_TRIAL)) {
								// count the trial account's seconds in use, in this session only
								final String session = mConn.getConnectionID();
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Counts about one second per loop and stops when the
										// service is destroyed, the session loses authentication,
										// or the connection ID changes after a reconnect.
										while (!mThreadDisable && mConn.isAuthenticated()
												&& session.equals(mConn.getConnectionID())) {
											try {
												Thread.sleep(TVATHAND_ONE_SECOND);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											mSecCount++;
										}
									}
								}).start();
							}
						}
					}
				}
			} else {
				// The trial account's stored count has reached the limit, so no connection is
				// tried.
				errStr = "体验帐号已过期";
			}
			return errStr;
		}

		@Override
		public String getServerName() {
			return mServerName;
		}
	}

}
