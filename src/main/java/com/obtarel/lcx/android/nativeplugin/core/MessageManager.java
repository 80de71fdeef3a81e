/*
 * Delivers a named method call with one string argument to the game object LCXNativePlugin; both
 * strings pass through unchanged.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the game through Unity's UnitySendMessage.
 */
public class MessageManager {
    /**
     * Name of the game object that receives the messages.
     */
    private static final String GAME_OBJECT = "LCXNativePlugin";

    public static void sendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
