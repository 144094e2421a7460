// Stand-in for the Flutter embedding's method call (the host's part, not served by any registry):
// the method name and its arguments, as the Flutter UI sends them over the channel.
package channel;

import java.util.Map;

public final class ChannelCall {
  public final String method;
  private final Map<String, Object> arguments;

  public ChannelCall(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null when absent. */
  public Object argument(String key) {
    // Flutter's MethodCall.argument also reads JSON objects and throws ClassCastException for
    // other argument types.
    return arguments == null ? null : arguments.get(key);
  }
}
