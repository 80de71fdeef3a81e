/*
 * Unlike Unity, no engine runs here: UnitySendMessage and quit only print a line.
 */
package com.unity3d.player;

import android.content.Context;

/**
 * Stand-in for the Unity engine's player (not served by any registry): the game itself is not
 * here, so a message sent to it is printed as it would reach the named game object.
 */
public class UnityPlayer {
    private final Context context;

    public UnityPlayer(Context context) {
        this.context = context;
    }

    /**
     * Shuts the player down; the stand-in has no engine to stop.
     */
    public void quit() {
        System.out.println("UnityPlayer.quit: " + context.getClass().getSimpleName());
    }

    /**
     * What reaches the game: the method of the game object, with its message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
