// Stand-in for the OPPO HeyTap push SDK, which is not served here.
package com.heytap.msp.push.service;

/** The same data message service, for the older push service's messages. */
public abstract class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
