/*
 * Holds one log record: a timestamp in milliseconds and the message bytes in the platform default
 * charset; a null message is stored as the text "null".
 */
package app.logging;

public class LogMessage {

  public long logTime;
  public byte[] message;

  public LogMessage(String message) {
    this(System.currentTimeMillis(), message);
  }

  public LogMessage(long millis, String message) {
    logTime = millis;
    if (message == null) {
      this.message = "null".getBytes();
    } else {
      this.message = message.getBytes();
    }
  }

  public static LogMessage create(String message) {
    return new LogMessage(message);
  }

  public byte[] getMessage() {
    return message;
  }

  public long getLogTime() {
    return logTime;
  }
}
