/*
 * Runs a scripted session. Each line of the calls file is either a host event or a channel call
 * passed to MainActivity.handleMethodCall, and after every line telefono() delivers pending
 * service starts and prints what changed. One VigilanteService instance is kept across lines, as
 * Android keeps a running service. It is created on the first start intent and dropped when it
 * stops itself or when the phone restarts.
 */
package com.elriza.nube_conductor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import channel.ChannelCall;
import reply.ChannelResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, not a test: plays the host's part (the Flutter UI and the phone) under Robolectric.
 * Reads channel calls from the file named by -Dllamadas, one a line: metodo|clave=valor|...
 * Host events: esperar|segundos=N, tocar|boton=Callar, reiniciar.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private VigilanteService vigilante;
  private int startId;
  /**
   * The notification text printed last. telefono prints only when the current list differs from
   * it, so unchanged notifications are not repeated.
   */
  private String avisos = "";

  /**
   * Replies are only printed, so the session output shows, per call, success with its value, the
   * error code and message, or notImplemented.
   */
  private final ChannelResult respuesta = new ChannelResult() {
    @Override public void success(Object result) { System.out.println("  success: " + result); }
    @Override public void error(String code, String message, Object details) {
      System.out.println("  error: " + code + " " + message);
    }
    @Override public void notImplemented() { System.out.println("  notImplemented"); }
  };

  @Test public void correr() throws Exception {
    // The shadow player must have media info registered for the alert sound's URI, or preparing it
    // fails. Here that info is a 1000 ms sound.
    Uri sonido = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.pito);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sonido),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String linea : Files.readAllLines(Paths.get(System.getProperty("llamadas")))) {
      if (linea.isBlank()) continue;
      System.out.println("> " + linea);
      // The pipe is escaped because split takes a regex: "esperar|segundos=3" gives [esperar,
      // segundos=3].
      String[] partes = linea.split("\\|");
      Map<String, Object> args = new HashMap<>();
      for (int i = 1; i < partes.length; i++) {
        // Limit 2 keeps any further "=" inside the value, and a part without "=" maps to an empty
        // string. Every value stays a String.
        String[] par = partes[i].split("=", 2);
        args.put(par[0], par.length > 1 ? par[1] : "");
      }
      switch (partes[0]) {
        case "esperar":
          // Time passes on the phone and for the server's answers alike.
          for (int i = 0; i < 10 * Integer.parseInt((String) args.get("segundos")); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
          }
          break;
        case "tocar":
          for (Notification n : shadowOf(nm).getAllNotifications()) {
            // actions is null on notifications without buttons.
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
              // Every action with a matching title is fired, across all posted notifications.
              if (a.title.toString().equals(args.get("boton"))) a.actionIntent.send();
            }
          }
          break;
        case "reiniciar":
          // The service is dropped without stopping itself and notifications are cleared. Then the
          // boot broadcast decides whether the watcher starts again.
          if (vigilante != null) vigilante.onDestroy();
          vigilante = null;
          nm.cancelAll();
          avisos = "";
          System.out.println("  (el celular se reinicia)");
          app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
          break;
        default:
          // Any other first word is a channel method name, and its arguments are the parsed pairs.
          MainActivity.handleMethodCall(activity, new ChannelCall(partes[0], args), respuesta);
      }
      telefono();
    }
  }

  /** Does what the phone does after each line, and prints what it shows. */
  private void telefono() {
    shadowOf(getMainLooper()).idle();
    Intent i;
    // Drains every start the app requested, in order. Later starts reach the same instance as
    // further onStartCommand calls with a rising startId.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (vigilante == null) vigilante = Robolectric.buildService(VigilanteService.class, i).create().get();
      vigilante.onStartCommand(i, 0, ++startId);
      // A service that called stopSelf is destroyed here, so the next start builds a fresh one.
      if (shadowOf(vigilante).isStoppedBySelf()) {
        vigilante.onDestroy();
        vigilante = null;
        System.out.println("  servicio detenido");
      }
    }
    // Idling again runs what the service posted before activities and notifications are read.
    shadowOf(getMainLooper()).idle();
    while ((i = shadowOf(app).getNextStartedActivity()) != null) {
      System.out.println("  abre: " + i.getAction() + " " + (i.getData() != null ? i.getData() : ""));
    }
    StringBuilder ahora = new StringBuilder();
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      ahora.append("  aviso: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
          .append(" - ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (n.actions != null) for (Notification.Action a : n.actions) ahora.append(" [").append(a.title).append("]");
      ahora.append('\n');
    }
    // An empty list prints "(sin avisos)" only once, when the notifications first disappear.
    if (!ahora.toString().equals(avisos)) System.out.print(ahora.length() == 0 ? "  (sin avisos)\n" : ahora);
    avisos = ahora.toString();
  }
}
