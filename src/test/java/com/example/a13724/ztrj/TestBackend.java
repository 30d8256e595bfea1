/*
 * Gives the JVM's tests one shared handle on the backend: `start` sets up the admin function once,
 * and every other helper sends it a command word with string arguments and reads back a string.
 * `reset` should come first in a test, because the state lives on across tests. `waitFor` then
 * drives the main looper until the app's background calls have delivered their answers.
 */
package com.example.a13724.ztrj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests' way to the backend stand-in (stubs/backend): starts it once per JVM before the app's
 * first call, gives access to its state, and waits for the app's asynchronous answers.
 */
public final class TestBackend {
    /**
     * Takes a command and its arguments and returns the answer text, or null where the command
     * finds nothing. It is null until `start` runs, and it is never cleared afterwards.
     */
    private static BiFunction<String, String[], String> admin;

    private TestBackend() {
    }

    /** Starts the stand-in unless this JVM already runs it. */
    public static synchronized void start() {
        // The check runs inside a synchronized method, so two callers can never both start the
        // backend.
        if (admin == null) {
            try {
                admin = backend.Main.start();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in does not start", e);
            }
        }
    }

    private static String call(String command, String... args) {
        // Each command starts the backend on first use, so a test may call any helper without
        // calling `start` first.
        start();
        return admin.apply(command, args);
    }

    /** Puts the stand-in's state back to its seed (stubs/backend/seed.json), starting it if needed. */
    public static void reset() {
        call("reset");
    }

    /** The last SMS code "sent" to the mobile (the stand-in's outbox), or null. */
    public static String smsCode(String mobile) {
        return call("sms", mobile);
    }

    /** Logs the user of this mobile in on the server: UcWy/login's data (user_id, token, name, phone, head_img...). */
    public static JSONObject login(String mobile) throws JSONException {
        String data = call("login", mobile);
        // A mobile with no user gives null here, not an exception.
        return data == null ? null : new JSONObject(data);
    }

    /** A copy of the whole state: users, carts, orders, attempts, favourites, wrongs, watched, commissions, outbox... */
    public static JSONObject state() throws JSONException {
        return new JSONObject(call("state"));
    }

    /** The entries of one collection of the state whose field has the value, e.g. items("carts", "user_id", "1"). */
    public static List<JSONObject> items(String collection, String field, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state().getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            // `optString` gives "" for an absent field, so a value of "" also matches entries that
            // lack the field.
            if (all.getJSONObject(i).optString(field).equals(value)) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** Replaces one collection of the state with the given JSON, e.g. put("banks", "[]"). */
    public static void put(String collection, String json) {
        call("put", collection, json);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10_000);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs everything posted to the main looper, so callbacks that background threads
            // posted since the last pass happen before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is tested only after the condition, so an answer that comes on the last
            // pass still counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's answer did not come within " + timeoutMillis + " ms");
            }
            try {
                // The short sleep lets background threads make progress between passes without
                // spinning the CPU.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
