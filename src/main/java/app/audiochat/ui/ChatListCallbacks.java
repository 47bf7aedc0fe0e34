/*
 * Declares what a chat-list listener must answer: connection state, back presses, pending request
 * codes, and update and event callbacks.
 */
package app.audiochat.ui;

import app.login.ChatListenerBase;

public interface ChatListCallbacks extends ChatListenerBase
{
    public boolean isConnected();
    public boolean handleBackPressed();
    public boolean isAwaitingResult(int requestCode);
    public void onUpdate(int what, int handle, int reason, Object info);
    public void onEvent(int what);
}
