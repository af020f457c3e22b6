package com.daltatra.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Pone el color de fondo detrás de las barras del sistema y el tono de sus
// iconos, dice cuánto miden las barras y gestiona los ajustes de avisos.
@CapacitorPlugin(name = "Fondo")
public class Fondo extends Plugin {

  @PluginMethod
  public void poner(PluginCall call) {
    // The color is parsed before switching threads, so a bad value rejects the call and the window
    // is left unchanged. A missing color falls back to white.
    final int color;
    try {
      color = Color.parseColor(call.getString("color", "#FFFFFF"));
    } catch (IllegalArgumentException e) {
      call.reject("Color no válido");
      return;
    }
    // A missing flag defaults to true, and an explicit null counts as false. True asks for dark
    // icons, meant for light bars.
    final boolean iconosOscuros = Boolean.TRUE.equals(call.getBoolean("iconosOscuros", true));

    // Window and decor view changes must run on the main thread. The call resolves only after they
    // are applied.
    getBridge().executeOnMainThread(() -> {
      Window ventana = getActivity().getWindow();
      ventana.getDecorView().setBackgroundColor(color);

      WindowInsetsControllerCompat ctrl =
          WindowCompat.getInsetsController(ventana, ventana.getDecorView());
      ctrl.setAppearanceLightStatusBars(iconosOscuros);
      ctrl.setAppearanceLightNavigationBars(iconosOscuros);

      call.resolve();
    });
  }

  // Alto de las barras del sistema arriba y abajo, en dp.
  @PluginMethod
  public void medidas(PluginCall call) {
    getBridge().executeOnMainThread(() -> {
      JSObject r = new JSObject();
      View raiz = getActivity().getWindow().getDecorView();
      // Insets are null until the decor view is attached. In that case the call resolves with an
      // empty object, so both keys may be absent.
      WindowInsetsCompat margenes = ViewCompat.getRootWindowInsets(raiz);
      if (margenes != null) {
        Insets barras = margenes.getInsets(WindowInsetsCompat.Type.systemBars());
        float densidad = getActivity().getResources().getDisplayMetrics().density;
        // Insets come in pixels and dividing by density gives dp. For example, 72 px at density
        // 3.0 is 24 dp.
        r.put("arriba", barras.top / densidad);
        r.put("abajo", barras.bottom / densidad);
      }
      call.resolve(r);
    });
  }

  // Si la app puede mandarte avisos.
  @PluginMethod
  public void avisosEncendidos(PluginCall call) {
    JSObject r = new JSObject();
    r.put("encendidos", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    call.resolve(r);
  }

  // Abre los ajustes de avisos de la app.
  @PluginMethod
  public void abrirAjustesAvisos(PluginCall call) {
    Intent ajustes;
    // ACTION_APP_NOTIFICATION_SETTINGS needs API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Directo a los avisos de esta app.
      ajustes = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    } else {
      // Antes de Android 8 se va a los datos de la app.
      ajustes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getContext().getPackageName()));
    }
    // This flag is required for startActivity from a context that is not an Activity.
    ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(ajustes);
      call.resolve();
    } catch (Exception e) {
      // Si no se puede abrir, se prueba con los ajustes generales de la app.
      try {
        getContext().startActivity(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
      } catch (Exception e2) {
        call.reject("No se pudieron abrir los ajustes");
      }
    }
  }
}
