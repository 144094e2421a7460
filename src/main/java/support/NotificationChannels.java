/*
 * Registers a quiet low-importance channel for the shift and a high-importance channel for trips,
 * under the ids VigilanteService defines. Before API 26 it returns at once, because those versions
 * have no channels and post without one.
 */
package support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elriza.nube_conductor.VigilanteService;

/**
 * The channels the watcher posts on. Channels exist from API 26, and creating one again is harmless.
 */
public final class NotificationChannels {
  private NotificationChannels() {}

  public static void createChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // "En turno" stays in the status bar without sound.
    nm.createNotificationChannel(new NotificationChannel(
        VigilanteService.CHANNEL_TURNO, "En turno", NotificationManager.IMPORTANCE_LOW));
    // A trip shows over the lock screen.
    NotificationChannel viaje = new NotificationChannel(
        VigilanteService.CHANNEL_VIAJE, "Viajes", NotificationManager.IMPORTANCE_HIGH);
    // VISIBILITY_PUBLIC lets the full trip text show on a locked screen instead of a hidden
    // placeholder.
    viaje.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(viaje);
  }
}
