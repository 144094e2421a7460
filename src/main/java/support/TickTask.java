/*
 * Polls the trips server on a repeating schedule kept on the service's handler, while each HTTP
 * request runs on the service's executor. The URL and token are read at every run, so a new token
 * applies from the next tick. Results reach the rest of the app through the static lastCheckMillis
 * and lastError and the service's pendingMessage. A trip is handed back onto the handler to start
 * the alert.
 */
package support;

import com.elriza.nube_conductor.R;
import com.elriza.nube_conductor.VigilanteService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The watch loop: while the service runs, each run asks the trips server once, off the main
 * thread, and posts itself again after the given seconds.
 */
public final class TickTask implements Runnable {
  private final int seconds;
  private final VigilanteService service;

  public TickTask(int seconds, VigilanteService service) {
    this.seconds = seconds;
    this.service = service;
  }

  @Override public void run() {
    // This early return ends the loop: once running is false nothing is posted again.
    if (!VigilanteService.running) return;
    String url = service.getString(R.string.servidor) + "/viaje";
    String token = service.token;
    service.executor.execute(() -> check(url, token));
    // Rescheduling follows the hand-off and does not wait for the answer, so a slow server (up to
    // 5 s to connect plus 5 s to read) never delays the next tick.
    service.handler.postDelayed(this, seconds * 1000L);
  }

  /**
   * 200 carries a trip's text, 204 means no trip. Any answer counts as a check for getStatus.
   */
  private void check(String url, String token) {
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(5000);
      con.setReadTimeout(5000);
      con.setRequestProperty("Authorization", "Bearer " + token);
      int code = con.getResponseCode();
      // This is set before the code is judged, so 204 and error codes also count as a check.
      // Exceptions thrown before this line leave the time unchanged.
      VigilanteService.lastCheckMillis = System.currentTimeMillis();
      if (code == 200) {
        String text;
        try (InputStream in = con.getInputStream()) {
          // InputStream.readAllBytes exists on Android only from API 33.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
          text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        // A 200 with an empty body starts no alert.
        if (text.isEmpty()) return;
        service.pendingMessage = text;
        service.handler.post(() -> {
          // running is checked again because the shift may have ended while the request was in
          // flight.
          if (VigilanteService.running) service.startAlert("Nuevo viaje", service.pendingMessage);
        });
      } else if (code != 204) {
        VigilanteService.lastError = "servidor: HTTP " + code;
      }
    } catch (Exception e) {
      VigilanteService.lastError = "servidor: " + e;
    }
  }
}
