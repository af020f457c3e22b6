/*
 * Checks how MainActivity starts: the Fondo and SplashScreen plugins are registered with the
 * bridge, the web view loads the configured server URL with both scroll bars off, and after one
 * second on the main looper Vigia has evaluated its question script.
 */
package com.daltatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void arrancaLaTiendaConSusPluginsYElVigia() throws Exception {
    MainActivity actividad = Pagina.arrancar().get();
    WebView vista = Pagina.vista(actividad);

    assertNotNull(actividad.getBridge().getPlugin("Fondo"));
    assertNotNull(actividad.getBridge().getPlugin("SplashScreen"));
    assertEquals(CapConfig.loadDefault(actividad).getServerUrl(), shadowOf(vista).getLastLoadedUrl());
    assertFalse(vista.isVerticalScrollBarEnabled());
    assertFalse(vista.isHorizontalScrollBarEnabled());

    // One second of main-looper time lets Vigia's first scheduled question run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // PREGUNTA is private, so reflection reads it to compare with the last evaluated script.
    Field pregunta = Vigia.class.getDeclaredField("PREGUNTA");
    pregunta.setAccessible(true);
    assertEquals(pregunta.get(null), shadowOf(vista).getLastEvaluatedJavascript());
  }
}
