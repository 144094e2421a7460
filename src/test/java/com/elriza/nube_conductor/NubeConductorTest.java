/*
 * Tests MainActivity's channel methods, VigilanteService and ArranqueReceiver under Robolectric,
 * doing Android's part by hand. Starts the app requests are pulled from the shadow application and
 * delivered with onStartCommand, and the main looper and the service's executor are run
 * explicitly. A local HttpServer on port 8765 answers as the trips server and records each
 * Authorization header it gets.
 */
package com.elriza.nube_conductor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import channel.ChannelCall;
import reply.ChannelResult;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NubeConductorTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final AudioManager am = app.getSystemService(AudioManager.class);
  private final SharedPreferences prefs =
      app.getSharedPreferences(VigilanteService.PREFS, Context.MODE_PRIVATE);
  private MainActivity activity;
  private HttpServer server;
  private final List<String> auths = new ArrayList<>();

  /**
   * VigilanteService keeps its state in static fields that outlive service instances, so each test
   * clears them first.
   */
  @Before public void setUp() {
    VigilanteService.running = false;
    VigilanteService.ringing = false;
    VigilanteService.lastError = "";
    VigilanteService.lastCheckMillis = 0;
    // Without this media info the alert's sound fails to prepare, which
    // aFailedAlertStepLeavesItsTrimmedReason relies on by resetting it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
        Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.pito)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After public void tearDown() {
    // Stopping frees port 8765 for the next test that serves.
    if (server != null) server.stop(0);
  }

  /** Sends one channel call as the Flutter UI does and answers its reply as text. */
  private String call(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    // keyValues alternate key and value: call("llamar", "telefono", "123") gives {telefono=123}.
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    // A one-element array lets the anonymous result hand back the reply. It is read right after
    // the call, so a reply given later returns null.
    String[] reply = new String[1];
    MainActivity.handleMethodCall(activity, new ChannelCall(method, args), new ChannelResult() {
      @Override public void success(Object result) { reply[0] = "success " + result; }
      // Only the code is kept, which is what the failure test compares with NUBE.
      @Override public void error(String code, String message, Object details) { reply[0] = code; }
      @Override public void notImplemented() { reply[0] = "notImplemented"; }
    });
    return reply[0];
  }

  /** Hands the next service start the app asked for to a new VigilanteService, as Android does. */
  private VigilanteService startService() {
    Intent intent = shadowOf(app).getNextStartedService();
    VigilanteService service = Robolectric.buildService(VigilanteService.class, intent).create().get();
    service.onStartCommand(intent, 0, 1);
    return service;
  }

  private void serve(int status, String body) throws Exception {
    // The tests expect the service to query this address, so the port and path must match where
    // its query goes.
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/viaje", ex -> {
      auths.add(ex.getRequestHeaders().getFirst("Authorization"));
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // -1 tells HttpServer there is no body, as a 204 or an empty answer needs.
      ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
  }

  /** Runs the due tick, waits for its query, then runs what the query posted. */
  private void tick(VigilanteService service) throws Exception {
    // This first idle runs the tick already due on the main looper, which hands the query to the
    // executor.
    shadowOf(getMainLooper()).idle();
    // Waiting on an empty task queued behind the query is how the test knows the query has
    // finished. This relies on the executor running tasks one at a time in order.
    service.executor.submit(() -> { }).get();
    // This runs what the query posted back, such as the alert.
    shadowOf(getMainLooper()).idle();
  }

  private static String title(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  @Test public void prenderStartsTheShiftAndNoTokenReusesTheSavedOne() {
    assertEquals("success null", call("prender", "token", "abc"));
    VigilanteService service = startService();
    assertTrue(VigilanteService.running);
    assertEquals("En turno", title(shadowOf(service).getLastForegroundNotification()));
    assertEquals("abc", prefs.getString("token", ""));
    assertTrue(prefs.getBoolean("en_turno", false));

    // With en_turno cleared by hand, prender without a token still finds "abc" in prefs, and
    // en_turno stays false.
    prefs.edit().putBoolean("en_turno", false).apply();
    call("prender");
    VigilanteService again = startService();
    assertEquals("abc", again.token);
    assertFalse(prefs.getBoolean("en_turno", false));
  }

  @Test public void aTripFromTheServerRingsWithItsText() throws Exception {
    serve(200, "Recoger en Calle 10");
    call("prender", "token", "abc");
    VigilanteService service = startService();
    tick(service);
    // The token goes out as a Bearer header, once for the single tick.
    assertEquals(List.of("Bearer abc"), auths);
    assertTrue(VigilanteService.ringing);
    assertEquals("Recoger en Calle 10",
        shadowOf(nm).getNotification(4102).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // After a check the seconds since the last query are 0 or more. With no check they are -1, as
    // the estado test shows.
    assertTrue(((long) activity.getStatus().get("segundosDesdeConsulta")) >= 0);
    assertTrue(service.player.isPlaying());
    // The alert raises the alarm stream to its maximum.
    assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
        am.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test public void theTickGoesOnAfterAFailedQueryAndStopsWhenNotRunning() throws Exception {
    serve(500, "");
    call("prender", "token", "abc");
    VigilanteService service = startService();
    tick(service);
    assertEquals("servidor: HTTP 500", VigilanteService.lastError);
    assertFalse(VigilanteService.ringing);
    // Even after a 500 the next tick is still scheduled.
    assertTrue(service.handler.hasCallbacks(service.tickRunnable));

    // The pending tick is removed and then run once with running false. This shows the early
    // return: no new query and nothing posted.
    service.handler.removeCallbacks(service.tickRunnable);
    VigilanteService.running = false;
    service.tickRunnable.run();
    service.executor.submit(() -> { }).get();
    assertEquals(1, auths.size());
    assertFalse(service.handler.hasCallbacks(service.tickRunnable));
  }

  @Test public void theCallarButtonSilencesAndBringsBackTheShift() throws Exception {
    // Volume 2 is what silencing must put back.
    am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    call("prender", "token", "abc");
    VigilanteService service = startService();
    service.startAlert("Nuevo viaje", "Calle 10");
    // The second alert must not save the already raised volume, which the restore to 2 below
    // proves.
    service.startAlert("Nuevo viaje", "Calle 11");
    Notification.Action callar = shadowOf(nm).getNotification(4102).actions[0];
    assertEquals("Callar", callar.title.toString());
    // The button's PendingIntent starts the service with ACTION_SILENCE, and the test delivers
    // that start by hand.
    callar.actionIntent.send();
    Intent silence = shadowOf(app).getNextStartedService();
    assertEquals(VigilanteService.ACTION_SILENCE, silence.getAction());
    service.onStartCommand(silence, 0, 2);
    assertFalse(VigilanteService.ringing);
    assertNull(service.player);
    assertNull(shadowOf(nm).getNotification(4102));
    assertEquals("En turno", title(shadowOf(nm).getNotification(4101)));
    assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
    // The saved volume is restored once only.
    am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    assertEquals("success null", call("callar"));
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
    assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
    // While a shift runs, silencing leaves the service alive.
    assertFalse(shadowOf(service).isStoppedBySelf());
  }

  @Test public void probarRingsAsATestAndCallarThenStopsTheService() {
    // probar rings without opening a shift, so once silenced nothing keeps the service and it
    // stops itself.
    assertEquals("success null", call("probar"));
    VigilanteService service = startService();
    assertTrue(VigilanteService.ringing);
    assertFalse(VigilanteService.running);
    assertEquals("Probando el pito", title(shadowOf(nm).getNotification(4102)));
    assertEquals("", VigilanteService.lastError);
    call("callar");
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void aFailedAlertStepLeavesItsTrimmedReason() {
    // Clearing the shadow player's media info makes preparing the sound fail, which takes the
    // error path.
    ShadowMediaPlayer.resetStaticState();
    VigilanteService service = Robolectric.buildService(VigilanteService.class).create().get();
    service.startAlert("Nuevo viaje", "Calle 10");
    // The reason begins with the failed step's name and ends with a period, and the alert
    // notification is still posted.
    assertTrue(VigilanteService.lastError, VigilanteService.lastError.startsWith("sonido: "));
    assertTrue(VigilanteService.lastError.endsWith("."));
    assertEquals("Nuevo viaje", title(shadowOf(nm).getNotification(4102)));
  }

  @Test public void apagarClosesTheShiftAndStopsOnlyARunningService() {
    call("prender", "token", "abc");
    VigilanteService service = startService();
    assertEquals("success null", call("apagar"));
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(VigilanteService.running);
    assertFalse(prefs.getBoolean("en_turno", true));
    // With no service running, a second apagar requests no start.
    call("apagar");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void estadoAnswersElevenFieldsInOrder() {
    VigilanteService.running = true;
    String reply = call("estado");
    // The fields must come out in this order. -1 means no query yet, and android=35 is the SDK
    // this test runs under.
    assertTrue(reply, reply.startsWith("success {corriendo=true, sonando=false, error=, "
        + "notificaciones=true, bateria=false, pantallaCompleta=false, volumenAlarma="));
    assertTrue(reply, reply.contains(", segundosDesdeConsulta=-1, android=35, modelo="));
    assertEquals(11, activity.getStatus().size());
  }

  @Test public void permissionAndSettingsCallsOpenWhatIsMissing() {
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    call("pedirNotificaciones");
    // With the permission already granted, pedirNotificaciones requests nothing.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    call("pedirBateria");
    // Without the battery exemption, pedirBateria opens the system request for this package. Once
    // exempt, it opens nothing.
    Intent battery = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:com.elriza.nube_conductor", battery.getDataString());
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    call("pedirBateria");
    assertNull(shadowOf(app).getNextStartedActivity());

    // With the permission denied, the same call now asks for it.
    call("pedirNotificaciones");
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    call("pedirPantallaCompleta");
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        shadowOf(app).getNextStartedActivity().getAction());

    call("abrirAjustesNotificaciones");
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("com.elriza.nube_conductor", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test public void llamarDialsTheDigits() {
    assertEquals("success null", call("llamar", "telefono", "(300) 123-4567"));
    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:3001234567", dial.getDataString());
    // Arabic-Indic digits are kept too, so any Unicode digit counts, and null gives an empty
    // string.
    assertEquals("\u0663\u0660\u06601234567", MainActivity.extractDigits("\u0663\u0660\u0660 123-4567"));
    assertEquals("", MainActivity.extractDigits(null));
  }

  @Test public void whatsappPutsColombiasCodeBeforeAMobileOnly() {
    assertEquals("success null", call("whatsapp", "telefono", "300 123 4567", "texto", "Ya voy & listo"));
    // 57 goes before a 10-digit number starting with 3. An existing +57 isn't doubled, and a
    // number starting with 6 is left as it is. The text is percent-encoded with %20 for spaces,
    // and a missing texto leaves text empty.
    assertEquals("https://wa.me/573001234567?text=Ya%20voy%20%26%20listo",
        shadowOf(app).getNextStartedActivity().getDataString());
    call("whatsapp", "telefono", "+57 300-123-4567");
    assertEquals("https://wa.me/573001234567?text=", shadowOf(app).getNextStartedActivity().getDataString());
    call("whatsapp", "telefono", "6011234567");
    assertEquals("https://wa.me/6011234567?text=", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test public void otherMethodsAreNotImplementedAndFailuresAnswerNube() {
    assertEquals("notImplemented", call("volar"));
    // A Long where a String is expected makes the handler fail, which answers with error code
    // NUBE.
    assertEquals("NUBE", call("llamar", "telefono", 3001234567L));
  }

  @Test public void bootRestartsTheWatcherOnlyWithAnOpenShiftAndAToken() {
    prefs.edit().putBoolean("en_turno", true).putString("token", "abc").apply();
    ArranqueReceiver receiver = new ArranqueReceiver();
    // An unrelated broadcast starts nothing.
    receiver.onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    assertNull(shadowOf(app).getNextStartedService());
    // A real boot broadcast reaches the registered receiver and not this instance.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(getMainLooper()).idle();
    VigilanteService service = startService();
    assertTrue(VigilanteService.running);
    assertEquals("abc", service.token);

    // An empty token blocks a restart on package replacement, and a closed shift blocks one on
    // boot.
    prefs.edit().putString("token", "").apply();
    receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    prefs.edit().putBoolean("en_turno", false).putString("token", "abc").apply();
    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
