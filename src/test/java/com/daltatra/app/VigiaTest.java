/*
 * Drives Vigia's timing by moving main-looper time with pasar and feeding the page's answers with
 * contestar. Each test then checks whether the splash still blocks drawing and which URL the web
 * view loaded last. Each test gets a fresh activity plus the server and error URLs read from the
 * bridge, so expectations compare against the bridge's own addresses. contestar answers only the
 * most recent question, so a pasar that lets Vigia ask must come before it.
 */
package com.daltatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VigiaTest {

  private ActivityController<MainActivity> app;
  private WebView vista;
  private String tienda;
  private String sinConexion;

  @Before
  public void arrancar() {
    app = Pagina.arrancar();
    vista = Pagina.vista(app.get());
    tienda = app.get().getBridge().getServerUrl();
    sinConexion = app.get().getBridge().getErrorUrl();
  }

  private void pasar(int segundos) {
    // Main-looper time moves first so that timed questions fire, then esperar drains the work they
    // post to other threads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    Pagina.esperar();
  }

  // La página contesta la última pregunta; evaluateJavascript da el texto en JSON.
  private void contestar(String valor) {
    shadowOf(vista).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + valor + "\"");
    Pagina.esperar();
  }

  // La presentación sigue mientras no deja dibujar el contenido.
  private boolean conArranque() {
    // dispatchOnPreDraw returns true when a listener cancels the draw, which is how a splash that
    // is still shown appears here.
    return app.get().findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
  }

  @Test
  public void laTiendaArrancadaQuitaElArranqueEnSeguida() {
    pasar(1);
    assertTrue(conArranque());
    contestar("tienda.example 0 complete 3 1");
    assertFalse(conArranque());
  }

  @Test
  public void laTiendaVisibleConDataArranqueEsperaMasDeCuatroSegundos() {
    pasar(1);
    contestar("tienda.example 1 interactive 2 1");
    // Four seconds after the first answer of this kind the splash remains, and one second later
    // the same answer removes it, so the wait is longer than four seconds.
    pasar(4);
    contestar("tienda.example 1 interactive 2 1");
    assertTrue(conArranque());
    pasar(1);
    contestar("tienda.example 1 interactive 2 1");
    assertFalse(conArranque());
  }

  @Test
  public void laTiendaCompletaYVaciaLlevaALaPaginaSinConexion() {
    pasar(1);
    contestar("tienda.example 1 complete 0 1");
    assertEquals(sinConexion, shadowOf(vista).getLastLoadedUrl());
    assertFalse(conArranque());
  }

  @Test
  public void alVencerElPlazoSinVerLaTiendaLlevaALaPaginaSinConexion() {
    pasar(1);
    // A medias y sin estilos no se puede ver.
    contestar("tienda.example 1 interactive 2 0");
    pasar(27);
    // Una carga que empieza a los 28 s alarga el plazo hasta los 53 s.
    shadowOf(vista).getWebViewClient().onPageStarted(vista, tienda, null);
    // 28 + 24 = 52 s, which is under the extended 53 s, so the store is still loaded; two more
    // seconds take it past the limit.
    pasar(24);
    assertEquals(tienda, shadowOf(vista).getLastLoadedUrl());
    pasar(2);
    assertEquals(sinConexion, shadowOf(vista).getLastLoadedUrl());
    assertFalse(conArranque());
  }

  @Test
  public void alVencerElPlazoConLaTiendaVistaQuitaElArranque() {
    pasar(28);
    // The only answer arrives late and shows the store, so running past the limit keeps the store
    // URL and only removes the splash.
    contestar("tienda.example 1 complete 3 1");
    pasar(3);
    assertEquals(tienda, shadowOf(vista).getLastLoadedUrl());
    assertFalse(conArranque());
  }

  @Test
  public void laPaginaSinConexionVisibleQuitaElArranque() {
    // A commit for the store URL leaves the splash in place; only the error page's commit removes
    // it, with no answer needed.
    shadowOf(vista).getWebViewClient().onPageCommitVisible(vista, tienda);
    Pagina.esperar();
    assertTrue(conArranque());
    shadowOf(vista).getWebViewClient().onPageCommitVisible(vista, sinConexion);
    Pagina.esperar();
    assertFalse(conArranque());
  }

  @Test
  public void laPaginaSinConexionCargadaQuitaElArranque() {
    pasar(1);
    // With localhost as the host in the answer, this test expects the splash to go at once, as for
    // the offline page.
    contestar("localhost 0 complete 1 1");
    assertFalse(conArranque());
  }

  @Test
  public void alDestruirseNoPreguntaMas() {
    pasar(1);
    app.destroy();
    // A marker script is evaluated by hand after destroy; if Vigia asked again during the next two
    // seconds, its question would replace the marker as the last evaluated script.
    vista.evaluateJavascript("marca", null);
    pasar(2);
    assertEquals("marca", shadowOf(vista).getLastEvaluatedJavascript());
  }
}
