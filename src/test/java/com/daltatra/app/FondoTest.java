/*
 * Tests the Fondo plugin from end to end through Pagina. Each test starts MainActivity, sends a
 * JSON call the way the page would, and checks both the JSON reply and its real effect: the window
 * background, the system bar icons, the notification manager or the activity that was started. The
 * helpers fondo and barras read the decor view and its insets controller back, so the assertions
 * look at the window and not at plugin state. The measurement test sets up system bars before the
 * activity exists, because Robolectric shows none by default.
 */
package com.daltatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FondoTest {

  private static int fondo(Window ventana) {
    // If the decor background is not a ColorDrawable, this cast throws ClassCastException, so the
    // test fails before any assertion runs.
    return ((ColorDrawable) ventana.getDecorView().getBackground()).getColor();
  }

  private static WindowInsetsControllerCompat barras(Window ventana) {
    // A light status or navigation appearance means dark icons, so iconosOscuros true should read
    // back as true here.
    return WindowCompat.getInsetsController(ventana, ventana.getDecorView());
  }

  @Test
  public void ponerCambiaElFondoYLosIconos() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();
    Window ventana = actividad.getWindow();

    JSONObject r = Pagina.llamar(actividad, "Fondo", "poner",
        "{\"color\":\"#102030\",\"iconosOscuros\":false}");
    assertTrue(r.getBoolean("success"));
    // "#102030" parses to red 0x10, green 0x20 and blue 0x30 with full alpha, which is the same
    // int that Color.rgb builds.
    assertEquals(Color.rgb(0x10, 0x20, 0x30), fondo(ventana));
    assertFalse(barras(ventana).isAppearanceLightStatusBars());
    assertFalse(barras(ventana).isAppearanceLightNavigationBars());

    // Sin color ni iconosOscuros: blanco con iconos oscuros.
    assertTrue(Pagina.llamar(actividad, "Fondo", "poner", "{}").getBoolean("success"));
    assertEquals(Color.WHITE, fondo(ventana));
    assertTrue(barras(ventana).isAppearanceLightStatusBars());
    assertTrue(barras(ventana).isAppearanceLightNavigationBars());
  }

  @Test
  public void ponerRechazaUnColorNoValidoSinTocarLaVentana() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();
    // A known colour is set first, so the last check can prove that the rejected call left the
    // background unchanged.
    Pagina.llamar(actividad, "Fondo", "poner", "{\"color\":\"#102030\"}");

    JSONObject r = Pagina.llamar(actividad, "Fondo", "poner", "{\"color\":\"azulado\"}");
    assertFalse(r.getBoolean("success"));
    assertEquals("Color no válido", r.getJSONObject("error").getString("message"));
    assertEquals(Color.rgb(0x10, 0x20, 0x30), fondo(actividad.getWindow()));
  }

  // Robolectric no pone barras del sistema: se le dan una de estado (24 dp) y
  // una de navegación de tres botones (48 dp). SystemUi no es pública.
  private static void ponerBarrasDelSistema() throws Exception {
    Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
    Field estado = ui.getField("STANDARD_STATUS_BAR");
    Field navegacion = ui.getField("THREE_BUTTON_NAVIGATION");
    Method deLaPantalla = ui.getMethod("systemUiForDefaultDisplay");
    Method poner = ui.getMethod("setBehavior", estado.getType(), navegacion.getType());
    // getField and getMethod reach these public members, but the declaring class is not accessible
    // from this package, so the reflective calls still need setAccessible.
    AccessibleObject.setAccessible(
        new AccessibleObject[] {estado, navegacion, deLaPantalla, poner}, true);
    // Both members are static, so null is the receiver: the default display's SystemUi gets the
    // status bar and the three-button navigation bar.
    poner.invoke(deLaPantalla.invoke(null), estado.get(null), navegacion.get(null));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void medidasDaLasBarrasEnDp() throws Exception {
    // This runs before the activity is built, so the window gets the bars from its first layout.
    ponerBarrasDelSistema();
    MainActivity actividad = Pagina.arrancar().get();

    JSONObject r = Pagina.llamar(actividad, "Fondo", "medidas", "{}").getJSONObject("data");
    // xxhdpi makes one dp equal three pixels, so getting 24 and 48 back shows that medidas
    // converts pixels to dp; the 0.01 tolerance allows for floating-point division.
    assertEquals(24, r.getDouble("arriba"), 0.01);
    assertEquals(48, r.getDouble("abajo"), 0.01);
  }

  @Test
  public void avisosEncendidosDiceSiHayAvisos() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();
    NotificationManager avisos = actividad.getSystemService(NotificationManager.class);

    // Both states are checked in turn, so a plugin that always answered the same value would fail.
    shadowOf(avisos).setNotificationsEnabled(false);
    assertFalse(Pagina.llamar(actividad, "Fondo", "avisosEncendidos", "{}")
        .getJSONObject("data").getBoolean("encendidos"));
    shadowOf(avisos).setNotificationsEnabled(true);
    assertTrue(Pagina.llamar(actividad, "Fondo", "avisosEncendidos", "{}")
        .getJSONObject("data").getBoolean("encendidos"));
  }

  @Test
  public void abrirAjustesAvisosAbreLosDeLaApp() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();

    assertTrue(Pagina.llamar(actividad, "Fondo", "abrirAjustesAvisos", "{}").getBoolean("success"));
    // Robolectric records the intent instead of starting anything, so the next started activity is
    // the one that abrirAjustesAvisos asked for.
    Intent abierto = shadowOf(actividad).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, abierto.getAction());
    // The package extra must be the app's own id, so the settings screen is the one for this app.
    assertEquals("com.daltatra.app", abierto.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void abrirAjustesAvisosRechazaSiNoSePuedenAbrir() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();
    // Sin ninguna pantalla de ajustes, startActivity falla las dos veces.
    shadowOf(actividad.getApplication()).checkActivities(true);

    // With checkActivities on, startActivity throws when no activity resolves the intent, so the
    // plugin must turn that failure into an error reply.
    JSONObject r = Pagina.llamar(actividad, "Fondo", "abrirAjustesAvisos", "{}");
    assertFalse(r.getBoolean("success"));
    assertEquals("No se pudieron abrir los ajustes", r.getJSONObject("error").getString("message"));
  }
}
