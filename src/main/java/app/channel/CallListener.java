/*
 * Callback pair that receives a ChannelCall when requested and when cancelled.
 */
package app.channel;

import channel.ChannelCall;

public interface CallListener {
  void onCallRequested(ChannelCall call);
  void onCallCancelled(ChannelCall call);
}
