package com.evbetix.androidutility;

/**
 * Handed in by the Unity game (an AndroidJavaProxy there); shareImage reports through it.
 */
public interface MessageCallback {
    void onCompletion(boolean success, String message);
}
