/*
 * A plain stand-in for the set-top box at the other end of push / pull: a Smack 3.2.1 client that
 * signs in as <user>/<resource> (e.g. alice/STB_1) on the real XMPP server, answers an info query
 * with what it plays, acknowledges a play request, plays it and remembers it, and can itself push
 * to / pull from the phone. It speaks with the app's own companion packet classes.
 */
package stubs;

import com.norrenex.exptvphone.XMPPService.IQPacketProvider;
import com.norrenex.exptvphone.XMPPService.InfoQueryACKLinear;
import com.norrenex.exptvphone.XMPPService.InfoQueryACKVOD;
import com.norrenex.exptvphone.XMPPService.InforQueryIQPacket;
import com.norrenex.exptvphone.XMPPService.LinearSwitchIQPacket;
import com.norrenex.exptvphone.XMPPService.VODSwitchIQPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;

public class StbStub {
	public static final String DOMAIN = "chat.tvservice.example";
	private static final Pattern LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	private final XMPPConnection conn;
	// what the box plays now: a channel (npt null) or a VOD; url null = nothing
	private volatile String playUrl, playId, playNpt;
	private final BlockingQueue<Map<String, String>> playRequests = new LinkedBlockingQueue<Map<String, String>>();
	private final BlockingQueue<IQ> answers = new LinkedBlockingQueue<IQ>();

	public StbStub(String host, int port, String user, String password, String resource)
			throws XMPPException {
		// without it Smack answers the phone's SET IQs with feature-not-implemented
		ProviderManager.getInstance().addIQProvider("companion",
				"http://protocol.cisco.com/companion/1.0", new IQPacketProvider());
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		conn = new XMPPConnection(config);
		conn.connect();
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				handle((IQ) packet);
			}
		}, new PacketTypeFilter(IQ.class));
		conn.login(user, password, resource); // Smack sends the available presence here
	}

	/** The leaf elements (name -> text, as escaped in the XML) of a companion child. */
	public static Map<String, String> fields(IQ iq) {
		Map<String, String> m = new HashMap<String, String>();
		String xml = iq.getChildElementXML();
		if (xml != null) {
			for (Matcher x = LEAF.matcher(xml); x.find();)
				m.put(x.group(1), x.group(2));
		}
		return m;
	}

	private void handle(IQ iq) {
		if (iq.getType() == IQ.Type.RESULT || iq.getType() == IQ.Type.ERROR) {
			if (iq.getFrom() != null && iq.getFrom().contains("/")) // not the server's own answers
				answers.add(iq);
			return;
		}
		String xml = iq.getChildElementXML();
		if (iq.getType() != IQ.Type.SET || xml == null)
			return;
		IQ reply;
		if (xml.contains("<info>")) {
			if (playUrl == null) {
				// not the app's empty InfoQueryACKError: prosody drops an error IQ with no child
				reply = IQ.createErrorResponse(iq, new XMPPError(XMPPError.Condition.item_not_found));
			} else if (playNpt == null) {
				reply = new InfoQueryACKLinear(playUrl, playId);
			} else {
				reply = new InfoQueryACKVOD(playUrl, playId, playNpt, "1");
			}
		} else if (xml.contains("<play>")) {
			Map<String, String> req = fields(iq);
			if (req.containsKey("contentId"))
				playVod(req.get("contentUrl"), req.get("contentId"), req.get("startNPT"));
			else
				playChannel(req.get("channelUrl"), req.get("channelId"));
			playRequests.add(req);
			reply = IQ.createResultIQ(iq);
		} else {
			return;
		}
		if (reply.getType() != IQ.Type.ERROR)
			reply.setType(IQ.Type.RESULT);
		reply.setPacketID(iq.getPacketID());
		reply.setTo(iq.getFrom());
		conn.sendPacket(reply);
	}

	public void playChannel(String url, String channelId) {
		playNpt = null;
		playId = channelId;
		playUrl = url;
	}

	public void playVod(String url, String contentId, String npt) {
		playNpt = npt;
		playId = contentId;
		playUrl = url;
	}

	public String getPlayUrl() { return playUrl; }
	public String getPlayId() { return playId; }
	public String getPlayNpt() { return playNpt; }

	/** The next play request received (channelId / channelUrl or contentId / contentUrl / startNPT), or null. */
	public Map<String, String> nextPlayRequest(long timeoutMs) throws InterruptedException {
		return playRequests.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** The next RESULT / ERROR IQ received (answers to this box's requests), or null. */
	public IQ nextAnswer(long timeoutMs) throws InterruptedException {
		return answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public String pushChannel(String toJid, String url, String channelId) {
		return send(new LinearSwitchIQPacket(url, channelId), toJid);
	}

	/** npt null: a play request with no start position. */
	public String pushVod(String toJid, String url, String contentId, String npt) {
		return send(npt != null ? new VODSwitchIQPacket(url, contentId, npt) : new VODSwitchIQPacket(
				"<play><contentUrl>" + url + "</contentUrl><contentId>" + contentId + "</contentId></play>"), toJid);
	}

	public String queryInfo(String toJid) {
		return send(new InforQueryIQPacket(), toJid);
	}

	private String send(IQ iq, String toJid) {
		iq.setType(IQ.Type.SET);
		iq.setTo(toJid);
		conn.sendPacket(iq);
		return iq.getPacketID();
	}

	public String getJid() { return conn.getUser(); }

	public void stop() {
		conn.disconnect();
	}
}
