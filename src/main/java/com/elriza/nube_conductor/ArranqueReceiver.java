package com.elriza.nube_conductor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Vuelve a prender el vigilante al encender el celular o al actualizar la app,
 * si el conductor dejo el turno abierto y hay un token guardado.
 */
public final class ArranqueReceiver extends BroadcastReceiver {
  /**
   * Only boot and app-update broadcasts count. Anything else returns before prefs are read.
   */
  @Override public void onReceive(Context context, Intent intent) {
    String accion = intent.getAction();
    boolean prender = Intent.ACTION_BOOT_COMPLETED.equals(accion)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion);
    if (!prender) return;
    SharedPreferences prefs =
        context.getSharedPreferences(VigilanteService.PREFS, Context.MODE_PRIVATE);
    boolean enTurno = prefs.getBoolean("en_turno", false);
    String token = prefs.getString("token", "");
    // Restarts only when the shift is still open and a token is stored. "apagar" clears en_turno,
    // so a deliberate stop stays off after reboot.
    if (!enTurno || token == null || token.isEmpty()) return;
    Intent servicio = new Intent(context, VigilanteService.class).setAction(VigilanteService.ACTION_START);
    try {
      // From API 26 a background start must use startForegroundService. Any start failure is
      // swallowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(servicio);
      else context.startService(servicio);
    } catch (Exception ignored) {}
  }
}
