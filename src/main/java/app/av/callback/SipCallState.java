package app.av.callback;

/**
 * States of one SIP call; HOLD means this side put the call on hold, HELD that the far side did,
 * and DOUBLE_HOLD both.
 */
public enum SipCallState {

    SIP_CALL_INCOMING,                /* New incoming call, still not answered */
    SIP_CALL_TRYING,                  /* UAS: Processing the invite request, UAC: send the invite request */
    SIP_CALL_RINGING,                 /* Ringing   */
    SIP_CALL_UAS_CONNECTED,           /* Connected, lets start the mediaSession */
    SIP_CALL_UAC_CONNECTED,           /* Connected,UAC lets wait for ACK */
    SIP_CALL_HOLD,                    /* On hold, Agent put the call on hold */
    SIP_CALL_HELD,                    /* On hold, received hold re-Invite */
    SIP_CALL_DOUBLE_HOLD,             /* Both on hold */
    SIP_CALL_FAILURE,                 /*Any failure during connection */
    SIP_CALL_CLOSED                   /* Call closed */

}
