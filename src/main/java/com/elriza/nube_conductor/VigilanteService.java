/*
 * Runs a foreground service that holds a partial wake lock while the driver is on shift, and
 * raises an alarm made of a looping sound on the alarm stream at maximum volume, repeated
 * vibration, and a full-screen notification whose Callar action sends ACTION_SILENCE back to this
 * service. onStartCommand routes the four actions. START stores or reloads the token, enters
 * foreground mode, and posts tickRunnable on the main-looper handler only when running was false.
 * startAlert and stopAlert work as a pair: startAlert saves the previous alarm volume and sets
 * ringing, and stopAlert restores that volume and clears ringing and testing. MainActivity reads
 * the volatile statics to report status and to choose which commands to send.
 */
package com.elriza.nube_conductor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import support.NotificationChannels;
import support.TickTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * El vigilante de viajes. Corre como servicio en primer plano con un wake lock.
 * Cuando entra un viaje prende el pito al máximo en el canal de alarma, vibra
 * y muestra un aviso de pantalla completa con el botón "Callar".
 */
public final class VigilanteService extends Service {

  /**
   * Preferences file shared with MainActivity and ArranqueReceiver. It holds en_turno and token.
   */
  public static final String PREFS = "nube_vigilante";
  public static final String CHANNEL_TURNO = "nube_turno_nativo_v1";
  public static final String CHANNEL_VIAJE = "nube_viaje_nativo_v1";
  /**
   * NOTIF_TURNO is the foreground notification id, and startAlert and stopAlert repost it.
   * NOTIF_VIAJE is the alert notification, which stopAlert cancels.
   */
  private static final int NOTIF_TURNO = 4101;
  private static final int NOTIF_VIAJE = 4102;

  /**
   * onStartCommand handles these actions; any other or null action goes down the START path.
   */
  public static final String ACTION_START = "com.elriza.nube_conductor.PRENDER";
  public static final String ACTION_STOP = "com.elriza.nube_conductor.APAGAR";
  public static final String ACTION_SILENCE = "com.elriza.nube_conductor.CALLAR";
  public static final String ACTION_TEST = "com.elriza.nube_conductor.PROBAR";

  /**
   * These fields are static and volatile so MainActivity can read the service's latest values
   * without a reference to the service. They last only as long as the process. A lastCheckMillis
   * of 0 means never set, which getStatus reports as -1.
   */
  public static volatile boolean running = false;
  public static volatile boolean ringing = false;
  public static volatile String lastError = "";
  public static volatile long lastCheckMillis = 0;

  public final Handler handler = new Handler(Looper.getMainLooper());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public MediaPlayer player;
  public PowerManager.WakeLock wakeLock;
  /**
   * -1 means no volume is stored. startAlert saves only while it is negative, so a second alert
   * keeps the original volume. stopAlert restores it and resets it to -1.
   */
  public int savedVolume = -1;
  public String token = "";
  // Si se esta probando el pito desde el boton.
  public boolean testing = false;
  public String pendingMessage;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null Intent, as on a sticky restart by the system, or a null action falls through to the
    // START path, which reloads the saved token.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (action == null) action = ACTION_START;
    switch (action) {
      case ACTION_STOP:
        // STOP silences without reposting the shift notice, removes the pending tick, and clears
        // en_turno so ArranqueReceiver will not restart the service. It then releases the wake
        // lock and removes the foreground notification before stopSelf.
        stopAlert(false);
        running = false;
        handler.removeCallbacks(tickRunnable);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("en_turno", false).apply();
        try { if (wakeLock != null) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        return START_NOT_STICKY;
      case ACTION_SILENCE:
        // Foreground mode comes first because the command may reach a freshly created service.
        // stopAlert(running) reposts "En turno" only while on shift.
        startForegroundMode();
        stopAlert(running);
        // When silenced off shift, for example after a test with the watcher off, the service
        // tears itself down instead of staying in the foreground.
        if (!running) {
          try { if (wakeLock != null) wakeLock.release(); } catch (Exception ignored) {}
          wakeLock = null;
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelf();
          return START_NOT_STICKY;
        }
        return START_STICKY;
      case ACTION_TEST:
        // A test changes neither token nor running, so it rings even when the watcher is off.
        // testing marks the alert as a test until stopAlert clears it.
        startForegroundMode();
        testing = true;
        startAlert("Probando el pito", "Asi suena cuando entra un viaje");
        return START_STICKY;
      default:
        break;
    }
    // A non-empty token from the Intent replaces the stored one and sets en_turno. Otherwise the
    // saved token is reused, or an empty string if none is saved, as on a boot start where
    // ArranqueReceiver sends no token.
    String newToken = intent == null ? null : intent.getStringExtra("token");
    if (newToken != null && !newToken.isEmpty()) {
      token = newToken;
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putString("token", newToken).putBoolean("en_turno", true).apply();
    } else {
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String saved = prefs.getString("token", "");
      token = saved == null ? "" : saved;
    }
    startForegroundMode();
    // tickRunnable is posted only when running goes from false to true, so repeated START commands
    // do not queue extra ticks.
    if (!running) {
      running = true;
      handler.post(tickRunnable);
    }
    return START_STICKY;
  }

  /**
   * Posted by onStartCommand; STOP and onDestroy remove it from the handler.
   */
  public final TickTask tickRunnable = new TickTask(2, this);

  /**
   * A refused foreground start is caught and recorded in lastError instead of crashing, and a
   * successful start clears lastError. From API 34 the special-use foreground type is passed
   * explicitly.
   */
  public final void startForegroundMode() {
    NotificationChannels.createChannels(this);
    Notification n = buildNotification("En turno", "Esperando viajes");
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIF_TURNO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIF_TURNO, n);
      }
      lastError = "";
    } catch (Exception e) {
      lastError = "Android no dejo arrancar el vigilante: " + e.getMessage();
    }
    // The wake lock is created once, is not reference-counted, and is acquired without a timeout.
    // Repeated calls therefore never stack acquisitions, and a single release frees it.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nube:vigilante");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }

  public final Notification buildNotification(String title, String text) {
    // Only Android 8 (O) and later accept a channel id in the builder. The content intent reopens
    // MainActivity.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_TURNO) : new Notification.Builder(this))
        .setContentTitle(title).setContentText(text)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true).setContentIntent(activityIntent(1)).build();
  }

  public final void startAlert(String title, String text) {
    // ringing is set before any step so that status shows the alert even if every step fails. Each
    // step has its own try, so one failure does not skip the rest, and each failure is appended to
    // errores.
    ringing = true;
    StringBuilder errores = new StringBuilder();
    // Vibrar en patrón repetido con el vibrador del sistema.
    try {
      // The first value is a 0 ms delay, and the rest alternate on and off times in ms. Repeat
      // index 0 loops the whole pattern until stopAlert calls cancel().
      long[] patron = { 0, 700, 300, 700, 300, 1100 };
      Vibrator v = getVibrator();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).build();
        v.vibrate(VibrationEffect.createWaveform(patron, 0), attrs);
      } else {
        v.vibrate(patron, 0);
      }
    } catch (Exception e) { errores.append("vibracion: ").append(e.getMessage()).append(". "); }
    // Sonido: MediaPlayer en el canal de alarma, con el volumen de alarma al
    // máximo; el volumen anterior se guarda para devolverlo al callar.
    try {
      AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
      int maximo = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      int actual = am.getStreamVolume(AudioManager.STREAM_ALARM);
      // Example: an alarm volume of 3 out of a maximum of 7 saves 3 and raises the volume to 7. A
      // second alert then reads 7 but keeps savedVolume at 3.
      if (savedVolume < 0) savedVolume = actual;
      if (actual < maximo) {
        try { am.setStreamVolume(AudioManager.STREAM_ALARM, maximo, 0); }
        catch (Exception ignored) {}
      }
      // A player left from an earlier alert is released first, so two alerts never play at once.
      try { if (player != null) player.release(); } catch (Exception ignored) {}
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      Uri sonido = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pito);
      mp.setDataSource(this, sonido);
      mp.setLooping(true);
      // prepare() is synchronous here. setLooping keeps the sound going until stopAlert stops it.
      mp.prepare();
      mp.start();
      player = mp;
    } catch (Exception e) { errores.append("sonido: ").append(e.getMessage()).append(". "); }
    // Aviso con pantalla completa
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      Intent callIntent = new Intent(this, VigilanteService.class).setAction(ACTION_SILENCE);
      // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later.
      PendingIntent callPending = PendingIntent.getService(this, 2, callIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Action silence = new Notification.Action.Builder(null, "Callar", callPending).build();
      Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(this, CHANNEL_VIAJE) : new Notification.Builder(this))
          .setContentTitle(title).setContentText(text)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setCategory(Notification.CATEGORY_ALARM)
          .setPriority(Notification.PRIORITY_MAX)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setOngoing(true).setAutoCancel(false)
          .setContentIntent(activityIntent(3))
          .setFullScreenIntent(activityIntent(4), true)
          .addAction(silence);
      // The alert uses its own id so stopAlert can cancel it without removing the foreground shift
      // notification.
      nm.notify(NOTIF_VIAJE, builder.build());
    } catch (Exception e) { errores.append("aviso: ").append(e.getMessage()).append(". "); }
    // Recorta los espacios (también los de Unicode) de las dos puntas.
    String mensaje = errores.toString();
    // The loop scans forward until it finds a non-blank character, then moves fin back from the
    // end. Example: "sonido: x. " becomes "sonido: x.". With no failures, fin is -1, the loop
    // never runs and substring(0, 0) is empty. An all-blank string pushes inicio past fin, which
    // also gives an empty result.
    int inicio = 0;
    int fin = mensaje.length() - 1;
    boolean inicioHallado = false;
    while (inicio <= fin) {
      char ch = mensaje.charAt(inicioHallado ? fin : inicio);
      boolean blanco = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
      if (!inicioHallado) {
        if (!blanco) {
          inicioHallado = true;
        } else {
          inicio++;
        }
      } else {
        if (!blanco) break;
        fin--;
      }
    }
    lastError = mensaje.substring(inicio, fin + 1);
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // The foreground notification takes the alert's title and text, and stopAlert(true) later
      // puts "En turno" back.
      nm.notify(NOTIF_TURNO, buildNotification(title, text));
    } catch (Exception ignored) {}
  }

  /**
   * Safe to call when nothing is playing, since every release is null-checked or guarded.
   * showShiftNotice only decides whether "En turno" is posted again.
   */
  public final void stopAlert(boolean showShiftNotice) {
    ringing = false;
    testing = false;
    // stop and release are guarded separately, so release still runs if stop throws.
    try { if (player != null) player.stop(); } catch (Exception ignored) {}
    try { if (player != null) player.release(); } catch (Exception ignored) {}
    player = null;
    try { getVibrator().cancel(); } catch (Exception ignored) {}
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.cancel(NOTIF_VIAJE);
    } catch (Exception ignored) {}
    if (savedVolume >= 0) {
      try {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
      } catch (Exception ignored) {}
      savedVolume = -1;
    }
    if (showShiftNotice) {
      try {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIF_TURNO, buildNotification("En turno", "Esperando viajes"));
      } catch (Exception ignored) {}
    }
  }

  public final Vibrator getVibrator() {
    // VibratorManager exists only from Android 12 (S). Older versions read VIBRATOR_SERVICE
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
      return vm.getDefaultVibrator();
    }
    return (Vibrator) getSystemService(VIBRATOR_SERVICE);
  }

  /**
   * Call sites pass distinct request codes (1, 3, 4) because otherwise equal Intents would share
   * one PendingIntent. SINGLE_TOP reuses a MainActivity that is already on top instead of stacking
   * another one.
   */
  public final PendingIntent activityIntent(int code) {
    Intent intent = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, code, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override public void onDestroy() {
    // Does the same cleanup as STOP but leaves en_turno unchanged, so after a destroy the shift
    // flag still lets ArranqueReceiver restart the service. shutdownNow stops the executor.
    running = false;
    handler.removeCallbacks(tickRunnable);
    stopAlert(false);
    try { if (wakeLock != null) wakeLock.release(); } catch (Exception ignored) {}
    wakeLock = null;
    executor.shutdownNow();
    super.onDestroy();
  }
}
