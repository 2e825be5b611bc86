package com.norritec.mybroadcast;

public interface OnMessage {
    /**
     * Called on the main thread.
     */
    void OnMessage(AppMessage message);
}
