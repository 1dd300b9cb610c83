package com.weltatro.totp;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): starts MainActivity in Robolectric with the keystore stand-in
 * installed, plays the Dart side for the calls in -Dstart.calls ("channel method [json]", separated
 * by ";"; channel device, ai_notifications or passkey_provider) and prints each reply and every
 * call the app sent to Dart. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Dart dart = Dart.start();
        for (String line : System.getProperty("start.calls", "device getAppInstallInfo").split(";")) {
            String[] parts = line.trim().split("\\s+", 3);
            String channel = "com.weltatro.totp/" + parts[0];
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            Dart.Reply reply = dart.call(channel, parts[1], arguments);
            System.out.println(parts[0] + " " + parts[1] + " -> " + (reply.notImplemented ? "notImplemented"
                    : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : String.valueOf(reply.value)));
        }
        Thread.sleep(500);
        for (String channel : new String[]{Dart.DEVICE, Dart.PUSH, Dart.PASSKEY}) {
            for (MethodCall call : dart.sent(channel)) {
                System.out.println("to Dart on " + channel + ": " + call.method + " " + call.arguments);
            }
        }
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
