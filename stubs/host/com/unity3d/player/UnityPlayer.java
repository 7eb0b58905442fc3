package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: UnitySendMessage prints
 * each message on one line and keeps it, in order, for the example and the tests.
 */
public class UnityPlayer {
    private static final List<String[]> messages = new ArrayList<>();

    /**
     * Unlike the engine, which calls methodName on the named scene object, nothing here is
     * delivered.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, methodName, message});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " "
                + String.valueOf(message).replace("\n", "\\n"));
    }

    /** Every message received so far, each as {gameObject, methodName, message}. */
    public static List<String[]> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
