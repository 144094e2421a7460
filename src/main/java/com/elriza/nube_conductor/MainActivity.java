/*
 * Dispatches native channel calls by method name: prender, apagar, callar and probar become
 * Intents for VigilanteService through sendServiceCommand, while the other cases open system
 * settings, request permissions, or launch the dialer or a wa.me link. The service's static
 * running, ringing, lastError and lastCheckMillis fields decide which commands are sent and fill
 * the map that estado returns. Each case ends in r.success, an unknown method gets notImplemented,
 * and any exception thrown inside a case is reported as error code NUBE with its message.
 */
package com.elriza.nube_conductor;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import channel.ChannelCall;

import reply.ChannelResult;

import java.util.LinkedHashMap;

import data.StatusField;

import maps.MapSizes;

import base.FlutterBaseActivity;

/**
 * Atiende las llamadas del canal nativo: el vigilante (prender, apagar, callar,
 * probar, estado), batería, notificaciones, pantalla completa, ajustes y
 * lanzamiento de llamada/WhatsApp.
 */
public final class MainActivity extends FlutterBaseActivity {

  public static void handleMethodCall(MainActivity activity, ChannelCall c, ChannelResult r) {
    try {
      switch (c.method) {
        case "prender": {
          // A missing token is sent as an empty string, and the service treats empty like absent
          // and reloads the token saved in preferences. A foreground start is requested because
          // the service may not be running yet.
          String token = (String) c.argument("token");
          activity.sendServiceCommand(VigilanteService.ACTION_START, token != null ? token : "", true);
          r.success(null);
          break;
        }
        case "apagar": {
          // en_turno is cleared here even when no stop command is sent, so ArranqueReceiver will
          // not restart the watcher after a reboot or an app update.
          activity.getSharedPreferences(VigilanteService.PREFS, MODE_PRIVATE)
              .edit().putBoolean("en_turno", false).apply();
          // The stop is sent only while the service reports running, because a startService call
          // would otherwise create a stopped service just to stop it.
          if (VigilanteService.running) {
            activity.sendServiceCommand(VigilanteService.ACTION_STOP, null, false);
          }
          r.success(null);
          break;
        }
        case "callar": {
          // Silence is also sent when only ringing is set, as during a test with the watcher off.
          // The service's SILENCE branch then decides whether to shut itself down.
          if (VigilanteService.running || VigilanteService.ringing) {
            activity.sendServiceCommand(VigilanteService.ACTION_SILENCE, null, false);
          }
          r.success(null);
          break;
        }
        case "probar": {
          // Si el vigilante no corre, hay que arrancarlo en primer plano.
          activity.sendServiceCommand(VigilanteService.ACTION_TEST, null, !VigilanteService.running);
          r.success(null);
          break;
        }
        case "estado": {
          r.success(activity.getStatus());
          break;
        }
        case "pedirBateria": {
          PowerManager pm = (PowerManager) activity.getSystemService(POWER_SERVICE);
          // The system prompt opens only when the app is not already exempt. success is returned
          // at once, not after the user decides.
          if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(i);
          }
          r.success(null);
          break;
        }
        case "pedirNotificaciones": {
          // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
          // versions request nothing. The request result is not awaited.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
              activity.requestPermissions(
                  new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 77);
            }
          }
          r.success(null);
          break;
        }
        case "pedirPantallaCompleta": {
          // canUseFullScreenIntent exists only from API 34. The settings screen opens only while
          // full-screen intents are denied.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            if (nm != null && !nm.canUseFullScreenIntent()) {
              Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                  Uri.parse("package:" + activity.getPackageName()));
              activity.startActivity(i);
            }
          }
          r.success(null);
          break;
        }
        case "abrirAjustesNotificaciones": {
          Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
          activity.startActivity(i);
          r.success(null);
          break;
        }
        case "llamar": {
          // Non-digits are stripped, so "+57 300-123" dials tel:57300123. A null telefono gives an
          // empty tel: URI.
          String phone = extractDigits((String) c.argument("telefono"));
          activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
          r.success(null);
          break;
        }
        case "whatsapp": {
          // Example: "300 123 4567" becomes 3001234567, which has ten digits and starts with 3, so
          // it is sent as 573001234567. "+57 300 123 4567" already has 12 digits and is left
          // unchanged.
          String phone = extractDigits((String) c.argument("telefono"));
          // Celular colombiano de 10 dígitos sin indicativo: se le agrega el 57.
          if (phone.length() == 10 && phone.startsWith("3")) phone = "57" + phone;
          // A missing texto becomes empty, and Uri.encode escapes spaces and symbols so the
          // message stays intact as the text query parameter.
          String texto = (String) c.argument("texto");
          if (texto == null) texto = "";
          Uri uri = Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(texto));
          activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
          r.success(null);
          break;
        }
        default: r.notImplemented();
      }
    } catch (Exception e) {
      // A ClassCastException from a non-String argument, or an ActivityNotFoundException when no
      // app handles an Intent, ends here as a NUBE error.
      r.error("NUBE", e.getMessage(), null);
    }
  }

  /**
   * Keeps, in order, every character for which Character.isDigit is true, which includes non-ASCII
   * digits. A null input yields an empty string.
   */
  public static String extractDigits(String raw) {
    if (raw == null) raw = "";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      char ch = raw.charAt(i);
      if (Character.isDigit(ch)) out.append(ch);
    }
    return out.toString();
  }

  /**
   * The token extra is added only when it is non-null. startForegroundService is used only when
   * the caller asks for it and the device runs Android 8 (O) or later; every other case uses plain
   * startService.
   */
  public final void sendServiceCommand(String action, String token, boolean startForegroundService) {
    Intent intent = new Intent(this, VigilanteService.class).setAction(action);
    if (token != null) intent.putExtra("token", token);
    if (startForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }

  /**
   * Keys are Spanish names and values come from the service statics, permission checks, the alarm
   * stream and Build. LinkedHashMap keeps the insertion order of the fields array.
   */
  public final LinkedHashMap getStatus() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    boolean fullScreenAllowed = true;
    // Below API 34 full-screen intents need no separate grant, so the value stays true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      fullScreenAllowed = nm.canUseFullScreenIntent();
    }
    // -1 means lastCheckMillis was never set. 5 500 ms elapsed reports 5, since the division
    // truncates.
    long secondsSinceCheck = VigilanteService.lastCheckMillis == 0
        ? -1 : (System.currentTimeMillis() - VigilanteService.lastCheckMillis) / 1000;
    StatusField[] fields = {
        new StatusField("corriendo", VigilanteService.running),
        new StatusField("sonando", VigilanteService.ringing),
        new StatusField("error", VigilanteService.lastError),
        new StatusField("notificaciones", nm.areNotificationsEnabled()),
        new StatusField("bateria", pm.isIgnoringBatteryOptimizations(getPackageName())),
        new StatusField("pantallaCompleta", fullScreenAllowed),
        new StatusField("volumenAlarma", am.getStreamVolume(AudioManager.STREAM_ALARM)),
        new StatusField("volumenAlarmaMax", am.getStreamMaxVolume(AudioManager.STREAM_ALARM)),
        new StatusField("segundosDesdeConsulta", secondsSinceCheck),
        new StatusField("android", Build.VERSION.SDK_INT),
        new StatusField("modelo", Build.MANUFACTURER + " " + Build.MODEL)
    };
    LinkedHashMap<Object, Object> status = new LinkedHashMap<>(MapSizes.capacity(fields.length));
    // The map is filled in array order, so its keys appear in the same order as the fields above.
    for (StatusField field : fields) {
      status.put(field.key, field.value);
    }
    return status;
  }
}
