/*
 * Builds request messages for a game server from the shared GameConfig state, sends them by HTTP
 * POST and queues each reply for later handling. sendRequest picks a URL builder by message type.
 * postRequest then has splitUrl break that URL into host, path and query, posts the query as the
 * body and reads the reply. enqueueMessage appends the reply to GameConfig.cache and
 * GameConfig.queue. The host, path and query fields are overwritten on every request, so one
 * instance must not run two requests at once, and the listener is notified before and after each
 * transfer, including on failure.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.game.GameConfig;
import ui.draw.GraphicsUtils;

public class HttpRequester {
    /**
     * Receives beginRequest and endRequest around each transfer and supplies the type tag for
     * queued replies.
     */
    Network listener;
    /**
     * Filled by splitUrl for each request. host is the text between the scheme and the third
     * slash, path starts at that slash and stops before '?', and query is what follows '?', or
     * empty when there is none.
     */
    String host;
    String path;
    String query;
    /**
     * Device profile string, read once; the value MIDP-2.0 makes postRequest route through
     * GameConfig.gateway.
     */
    String profile;
    /**
     * Last reply text, kept after sendRequest returns.
     */
    String response;

    public HttpRequester(Network listener) {
        this.host = "";
        this.query = "";
        this.profile = "";
        this.listener = listener;
        // Replaces the empty default set above with the runtime's profile property.
        this.profile = System.getProperty("microedition.profiles");
    }

    /**
     * Builds the URL for messageType, posts it and, if a reply came back, trims it and queues it.
     * Any exception inside the try leaves a message in GameConfig.hint, still calls endRequest so
     * the listener is not left mid-request, and sets the two GameConfig slot fields.
     */
    public void sendRequest(byte messageType) {
        String hintText = "";
        String errorMessage = "消息组织错误";
        // path briefly holds the whole URL; splitUrl inside postRequest overwrites it with the
        // path part.
        this.path = this.buildUrl(messageType);
        try {
            // From here on a failure is reported with the network transfer message.
            errorMessage = "网络传输错误";
            this.listener.beginRequest();
            this.response = this.postRequest(this.path);
            this.listener.endRequest();
            if (this.response != "") {
                this.response = this.response.trim();
                // The queued entry is tagged with the listener's messageType field, not with the
                // argument of this method.
                this.enqueueMessage(this.response, this.listener.messageType);
            }
        }
        catch (Exception e) {
            GameConfig.hint = errorMessage;
            this.listener.endRequest();
            GameConfig.alertNextSlot = 1;
            GameConfig.selectedSlot = 13;
        }
    }

    /**
     * Maps a message type to its builder's URL. Types 26 to 29 share buildIngameUrl, which tells
     * them apart itself, and any other type leaves the URL empty.
     */
    private String buildUrl(byte messageType) {
        String url = "";
        switch (messageType) {
            case 0:
                url = this.buildRegisterUrl();
                break;
            case 1:
                url = this.buildLoginUrl();
                break;
            case 3:
                url = this.buildServerStatusUrl();
                break;
            case 4:
                url = this.buildServerInfoUrl();
                break;
            case 5:
                url = this.buildRoomUrl();
                break;
            case 6:
                url = this.buildSitDownUrl();
                break;
            case 8:
                url = this.buildLeaveSeatUrl();
                break;
            case 17:
                url = this.buildRaiseHandUrl();
                break;
            case 18:
                url = this.buildLowerHandUrl();
                break;
            case 19:
                url = this.buildEnterTalkRoomUrl();
                break;
            case 20:
                url = this.buildBugleUrl();
                break;
            case 21:
                url = this.buildAddTalkMessageUrl();
                break;
            case 22:
                url = this.buildUpdateRoomUrl();
                break;
            case 23:
                url = this.buildFortuneListUrl();
                break;
            case 24:
                url = this.buildLevelListUrl();
                break;
            case 25:
                url = this.buildAliveUrl();
                break;
            case 26:
                url = this.buildIngameUrl(messageType);
                break;
            case 27:
                url = this.buildIngameUrl(messageType);
                break;
            case 28:
                url = this.buildIngameUrl(messageType);
                break;
            case 29:
                url = this.buildIngameUrl(messageType);
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Posts the query part of url to its host and path and returns the reply decoded as UTF-8, or
     * null when the status is not 200 or any step inside the try throws. The parameters travel
     * only in the body, because the opened URL holds the path without the '?' part.
     */
    private String postRequest(String url) {
        String responseBody = "";
        HttpConnection connection = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        // Must run first, since it fills the host, path and query fields used below.
        this.splitUrl(url);
        try {
            byte[] inputBuffer = null;
            int n = this.query.getBytes("iso-8859-1").length;
            // On MIDP-2.0 the connection goes to GameConfig.gateway with the real host in the
            // X-Online-Host header; otherwise it goes straight to the host.
            if (this.profile.equals("MIDP-2.0")) {
                url = new StringBuffer().append("http://").append(GameConfig.gateway).append(this.path).toString();
                // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions, so a
                // stalled link ends in the catch block.
                connection = (HttpConnection)Connector.open(url, 3, true);
                connection.setRequestProperty("X-Online-Host", this.host);
            } else {
                url = new StringBuffer().append("http://").append(this.host).append(this.path).toString();
                connection = (HttpConnection)Connector.open(url, 3, true);
            }
            connection.setRequestMethod("POST");
            outputStream = connection.openDataOutputStream();
            // writeUTF sends a two-byte length followed by the query in modified UTF-8, so the
            // body is length-prefixed rather than a plain form.
            outputStream.writeUTF(this.query);
            outputStream.flush();
            if (outputStream != null) {
                outputStream.close();
            }
            // Any status other than 200 closes what is open and returns null without reading a
            // body.
            if (connection.getResponseCode() != 200) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
                return null;
            }
            inputStream = connection.openDataInputStream();
            // the reply is read to its end; a failed read goes to the catch below
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int got; (got = inputStream.read(buffer)) != -1; ) {
                received.write(buffer, 0, got);
            }
            buffer = received.toByteArray();
            // the response ends at the first zero byte
            int end = 0;
            // For example, received bytes 65 66 0 67 give end 2, so the reply is the text AB and
            // everything from the zero onward is dropped; with no zero byte the whole buffer is
            // kept.
            for (; end < buffer.length && buffer[end] != 0; ++end) {
            }
            byte[] body = new byte[end];
            for (int k = 0; k < end; ++k) {
                body[k] = buffer[k];
            }
            buffer = null;
            responseBody = new String(body, "UTF-8");
            body = null;
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        catch (Exception e) {
            // Closing is best effort; a failure while closing is swallowed so the method still
            // returns null.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e1) {
            }
            return null;
        }
        return responseBody;
    }

    /**
     * Register message: user name, nickname and password each follow their length from padNumber
     * with width 2. Then come gender through padNumber, the head value with no length before it,
     * and a closing padNumber(0, 2).
     */
    private String buildRegisterUrl() {
        String register = new StringBuffer().append(GameConfig.serverUrl).append("register").toString();
        register = new StringBuffer().append(register).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.userName.length(), 2)).append(GameConfig.userName).append(GraphicsUtils.padNumber(GameConfig.defaultCell.nickname.length(), 2)).append(GameConfig.defaultCell.nickname).append(GraphicsUtils.padNumber(GameConfig.password.length(), 2)).append(GameConfig.password).append(GraphicsUtils.padNumber(GameConfig.defaultCell.gender, 2)).append(String.valueOf(GameConfig.defaultCell.head)).append(GraphicsUtils.padNumber(0, 2)).toString();
        return register;
    }

    private String buildLoginUrl() {
        String login = new StringBuffer().append(GameConfig.serverUrl).append("login").toString();
        // The client version length is appended as a plain number, not through padNumber, before
        // the version text; mode and the final 1 go through padNumber with width 2.
        login = new StringBuffer().append(login).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.userName.length(), 2)).append(GameConfig.userName).append(GraphicsUtils.padNumber(GameConfig.password.length(), 2)).append(GameConfig.password).append(GraphicsUtils.padNumber(GameConfig.mode, 2)).append(GameConfig.clientVersion.length()).append(GameConfig.clientVersion).append(GraphicsUtils.padNumber(1, 2)).toString();
        return login;
    }

    /**
     * Same endpoint as buildServerInfoUrl; only the trailing code, 2 here and 3 there, tells the
     * two requests apart.
     */
    private String buildServerStatusUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_server").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(2, 2)).toString();
        return region;
    }

    private String buildServerInfoUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_server").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(3, 2)).toString();
        return region;
    }

    /**
     * Adds GameConfig.roomIndex before the trailing code 4.
     */
    private String buildRoomUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_room").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(GameConfig.roomIndex, 2)).append(GraphicsUtils.padNumber(4, 2)).toString();
        return region;
    }

    private String emptyString() {
        return "";
    }

    /**
     * Every wz_table request carries the session and a trailing code; sitting down also sends
     * GameConfig.currentColumn ahead of code 5.
     */
    private String buildSitDownUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_table").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(GameConfig.currentColumn, 2)).append(GraphicsUtils.padNumber(5, 2)).toString();
        return region;
    }

    private String buildRaiseHandUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_table").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(7, 2)).toString();
        return region;
    }

    private String buildLeaveSeatUrl() {
        String table = new StringBuffer().append(GameConfig.serverUrl).append("wz_table").toString();
        table = new StringBuffer().append(table).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(6, 2)).toString();
        return table;
    }

    private String buildLowerHandUrl() {
        String table = new StringBuffer().append(GameConfig.serverUrl).append("wz_table").toString();
        table = new StringBuffer().append(table).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(8, 2)).toString();
        return table;
    }

    /**
     * Unlike the other builders, the caption comes before the session and no trailing code is
     * added.
     */
    private String buildBugleUrl() {
        String bugle = new StringBuffer().append(GameConfig.serverUrl).append("wz_bugle").toString();
        bugle = new StringBuffer().append(bugle).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.caption.length(), 2)).append(GameConfig.caption).append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).toString();
        return bugle;
    }

    private String buildEnterTalkRoomUrl() {
        String room = new StringBuffer().append(GameConfig.serverUrl).append("entertalkroom").toString();
        room = new StringBuffer().append(room).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(9, 2)).toString();
        return room;
    }

    /**
     * The pending chat text gets its own length prefix and sits between the session and code 11.
     */
    private String buildAddTalkMessageUrl() {
        String talk = new StringBuffer().append(GameConfig.serverUrl).append("addtalkroommessage").toString();
        talk = new StringBuffer().append(talk).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(GameConfig.pendingChat.length(), 2)).append(GameConfig.pendingChat).append(GraphicsUtils.padNumber(11, 2)).toString();
        return talk;
    }

    private String buildUpdateRoomUrl() {
        String room = new StringBuffer().append(GameConfig.serverUrl).append("updatetalkroom").toString();
        room = new StringBuffer().append(room).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(10, 2)).toString();
        return room;
    }

    private String buildFortuneListUrl() {
        String listmessage = new StringBuffer().append(GameConfig.serverUrl).append("cfortunelist").toString();
        listmessage = new StringBuffer().append(listmessage).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(15, 2)).toString();
        return listmessage;
    }

    private String buildLevelListUrl() {
        String region = new StringBuffer().append(GameConfig.serverUrl).append("wz_clevellist").toString();
        region = new StringBuffer().append(region).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(GraphicsUtils.padNumber(14, 2)).toString();
        return region;
    }

    /**
     * Keep-alive message: only the length-prefixed session, with no trailing code.
     */
    private String buildAliveUrl() {
        String query = new StringBuffer().append(GameConfig.serverUrl).append("bealive").toString();
        query = new StringBuffer().append(query).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).toString();
        return query;
    }

    /**
     * In-game message for types 26 to 29: the session with its length, a random number times 53,
     * one action digit chosen by type (5, 2, 7 or 9), and a second random number w.
     */
    private String buildIngameUrl(byte messageType) {
        String query = new StringBuffer().append("").append(GraphicsUtils.randomInt(GameConfig.random, 8) + 2).toString();
        String w = new StringBuffer().append(query).append(GraphicsUtils.randomInt(GameConfig.random, 10)).toString();
        int i = Integer.parseInt(w);
        // For example, if the two draws produce the text 34, i becomes 34 * 53 = 1802 and is
        // appended in decimal.
        i *= 53;
        query = new StringBuffer().append(GameConfig.serverUrl).append("wz_ingame").toString();
        w = new StringBuffer().append("").append(GraphicsUtils.randomInt(GameConfig.random, 9) + 1).toString();
        // w starts with one draw plus one, and four more draws are appended to it as text.
        for (byte j = 0; j < 4; j = (byte)(j + 1)) {
            w = new StringBuffer().append(w).append(GraphicsUtils.randomInt(GameConfig.random, 10)).toString();
        }
        Integer.parseInt(w);
        switch (messageType) {
            case 26:
                query = new StringBuffer().append(query).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(i).append(5).append(w).toString();
                break;
            case 27:
                query = new StringBuffer().append(query).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(i).append(2).append(w).toString();
                break;
            case 28:
                query = new StringBuffer().append(query).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(i).append(7).append(w).toString();
                // The footer text goes out with this message once and is then reset to the empty
                // string, so a later type 28 request adds nothing unless it is set again.
                if (GameConfig.footer != null) {
                    query = new StringBuffer().append(query).append(GameConfig.footer).toString();
                    GameConfig.footer = "";
                }
                break;
            case 29:
                query = new StringBuffer().append(query).append("?").append("m").append("=").append(GraphicsUtils.padNumber(GameConfig.sessionId.length(), 2)).append(GameConfig.sessionId).append(i).append(9).append(w).toString();
        }
        return query;
    }

    private void splitUrl(String url) {
        int index = 0;
        int length = -1;
        int flag = 0;
        int slash;
        // find the slash that ends the host part
        while ((slash = url.indexOf("/", index)) != -1) {
            index = slash + 1;
            if (++flag == 3) {
                break;
            }
        }
        // url needs at least three slashes; otherwise slash is -1 here and substring throws.
        this.host = url.substring(7, slash);
        String query = new StringBuffer().append("/").append(url.substring(slash + 1)).toString();
        // Only the first '?' splits path from query; any later one stays in the query.
        length = query.indexOf("?", 0);
        if (length == -1) {
            this.path = query;
            this.query = "";
        } else {
            this.path = query.substring(0, length);
            this.query = query.substring(length + 1);
        }
    }

    /**
     * Appends the reply to GameConfig.cache and its type as text to GameConfig.queue, one entry
     * each, so the two vectors stay aligned by index. A negative type or the empty literal adds
     * nothing.
     */
    public void enqueueMessage(String response, byte messageType) {
        if (response == "" || messageType < 0) {
            return;
        }
        GameConfig.cache.addElement(response);
        GameConfig.queue.addElement(String.valueOf(messageType));
    }
}
