// Stand-in for the Flutter embedding's reply to a method call (the host's part): exactly one of
// these is called for each call.
package reply;

public interface ChannelResult {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
