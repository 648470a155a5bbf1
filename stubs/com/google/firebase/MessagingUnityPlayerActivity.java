// Stand-in for Firebase's Unity messaging activity, which no registry serves: a plain Unity activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Adds nothing, whereas Firebase's class forwards message intents.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
