// Stand-in for the shop server's /olsapk/chat/ controller (see ShopServer).
package com.peldetor.olshop.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.peldetor.olshop.stub.ShopServer.reply;

/**
 * Chat rooms (see ShopState.room): the store's Informasi room is public, a CS or order room only
 * its customer's. Texts are kept and returned URL-encoded, as the app sends them. Pages run
 * newest first, older pages by last_id (a content_id).
 */
class ChatApi {

    private static final String NO_SESSION = "Silahkan login dulu";

    private final ShopState state;

    ChatApi(ShopState state) {
        this.state = state;
    }

    void register(Map<String, ShopServer.Handler> routes) {
        routes.put("olsapk/chat/chat_content_load_first", this::loadFirst);
        routes.put("olsapk/chat/chat_content_load_older", this::loadOlder);
        routes.put("olsapk/chat/chat_content_delete", this::delete);
        routes.put("olsapk/chat/chat_cs_add_text", request -> add(request, "CS", false));
        routes.put("olsapk/chat/chat_cs_add_image", request -> add(request, "CS", true));
        routes.put("olsapk/chat/chat_order_add_text", request -> add(request, "ORDER", false));
        routes.put("olsapk/chat/chat_order_add_image", request -> add(request, "ORDER", true));
        routes.put("olsapk/chat/chat_inbox_list", this::inboxList);
        routes.put("olsapk/chat/chat_inbox_search", this::inboxSearch);
        routes.put("olsapk/chat/chat_inbox_info", this::inboxInfo);
        routes.put("olsapk/chat/chat_inbox_delete", this::inboxDelete);
    }

    /** The room when the request may read it: the info room always, the others by their customer. */
    private String[] readable(ShopServer.Request request, String roomUxid) throws JSONException {
        String[] room = state.room(roomUxid);
        if (room == null || room[0].equals("INFO")) {
            return room;
        }
        return request.user != null && request.user.getString("usr_uxid").equals(room[2]) ? room : null;
    }

    /** The newest page; opening the room marks the user's inbox entry read. */
    private JSONObject loadFirst(ShopServer.Request request) throws JSONException {
        String roomUxid = request.get("content_room_uxid");
        if (readable(request, roomUxid) == null) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Room tidak ditemukan");
        }
        JSONObject inbox = ShopState.find(state.inboxs, "inbox_room_uxid", roomUxid);
        if (inbox != null && request.user != null && inbox.getString("_usr_uxid").equals(request.user.getString("usr_uxid"))) {
            inbox.put("inbox_read", "1");
        }
        return reply("status", "success", "contents", ShopState.page(state.roomContents(roomUxid), 0, request.base));
    }

    /** The page of messages older than last_id. */
    private JSONObject loadOlder(ShopServer.Request request) throws JSONException {
        String roomUxid = request.get("content_room_uxid");
        if (readable(request, roomUxid) == null) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Room tidak ditemukan");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject content : state.roomContents(roomUxid)) {
            if (content.getDouble("content_id") < request.number("last_id")) {
                rows.add(content);
            }
        }
        return reply("status", "success", "contents", ShopState.page(rows, 0, request.base));
    }

    /** Deletes one of the user's own messages. */
    private JSONObject delete(ShopServer.Request request) throws JSONException {
        if (request.user == null) {
            return reply("status", "failed", "message", NO_SESSION);
        }
        JSONObject content = ShopState.find(state.contents, "content_uxid", request.get("content_uxid"));
        if (content == null) {
            return reply("status", "failed", "message", "Pesan tidak ditemukan");
        }
        if (!content.getString("content_from").equals(request.user.getString("usr_username"))) {
            return reply("status", "failed", "message", "Hanya pesan sendiri yang bisa dihapus");
        }
        state.contents.remove(content);
        state.refreshInbox(content.getString("content_room_uxid"));
        return reply("status", "success", "message", "Pesan dihapus");
    }

    /** The user writes text, or sends the image file, into their own room of the kind (CS or ORDER). */
    private JSONObject add(ShopServer.Request request, String kind, boolean image) throws JSONException {
        if (request.user == null) {
            return reply("status", "failed", "message", NO_SESSION);
        }
        String roomUxid = request.get("room_uxid");
        String[] room = readable(request, roomUxid);
        if (room == null || !room[0].equals(kind)) {
            return reply("status", "failed", "message", "Room tidak ditemukan");
        }
        String text = "";
        String imagePath = "";
        if (image) {
            ShopServer.Upload upload = request.files.get("image");
            if (upload == null || upload.data.length == 0) {
                return reply("status", "failed", "message", "Gambar tidak ada");
            }
            imagePath = state.putImage("chat", upload);
        } else {
            text = request.get("text");
            if (text.trim().isEmpty()) {
                return reply("status", "failed", "message", "Pesan kosong");
            }
        }
        JSONObject content = state.addMessage(roomUxid, request.user, text, imagePath, ShopState.now());
        return reply("status", "success", "content_info", request.out(content));
    }

    /** The user's inbox entries, latest activity first. */
    private List<JSONObject> inbox(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = request.user == null ? new ArrayList<JSONObject>()
                : ShopState.where(state.inboxs, "_usr_uxid", request.user.getString("usr_uxid"));
        rows.sort(ShopState.byNumber("inbox_timestamp").thenComparing(ShopState.byNumber("inbox_id")).reversed());
        return rows;
    }

    private JSONObject inboxList(ShopServer.Request request) throws JSONException {
        return reply("inboxs", ShopState.page(inbox(request), request.number("last_count"), request.base));
    }

    /** The keyword against the title and the (decoded) last message. */
    private JSONObject inboxSearch(ShopServer.Request request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject inbox : inbox(request)) {
            if (ShopState.matches(request.get("search"), inbox.getString("inbox_title"), ShopState.decode(inbox.getString("inbox_text")))) {
                rows.add(inbox);
            }
        }
        return reply("inboxs", ShopState.page(rows, request.number("last_count"), request.base));
    }

    /** The user's entry as it is now, or "false" when it is gone. */
    private JSONObject inboxInfo(ShopServer.Request request) throws JSONException {
        JSONObject inbox = ShopState.find(inbox(request), "inbox_uxid", request.get("inbox_uxid"));
        return reply("inbox_info", inbox == null ? "false" : request.out(inbox));
    }

    /** Removes the user's entry; the room's next message brings it back. */
    private JSONObject inboxDelete(ShopServer.Request request) throws JSONException {
        JSONObject inbox = ShopState.find(inbox(request), "inbox_uxid", request.get("inbox_uxid"));
        if (inbox == null) {
            return reply("status", "failed", "message", request.user == null ? NO_SESSION : "Inbox tidak ditemukan");
        }
        state.inboxs.remove(inbox);
        return reply("status", "success", "message", "Inbox dihapus");
    }
}
