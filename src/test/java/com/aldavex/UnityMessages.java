/*
 * Collects what was sent to Unity by reading Robolectric's log entries under the tag "Unity",
 * oldest first. last returns null when nothing was sent, which PermissionRequestsTest relies on.
 */
package com.aldavex;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that the UnityPlayer stand-in has sent to Unity in this test, oldest first.
 */
public final class UnityMessages {
    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static String last() {
        List<String> messages = all();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
