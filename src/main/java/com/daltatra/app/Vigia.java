package com.daltatra.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.getcapacitor.WebViewListener;

// Vigía de arranque. Pregunta a la página cada segundo cómo va la carga y
// quita la presentación cuando la tienda se ve; si se pasa el plazo o la
// página llega vacía, carga la página sin conexión.
public class Vigia extends WebViewListener {

  private static final String ETIQUETA = "Vigia";

  // Lo que se pregunta a la página, separado por espacios:
  //  host, si sigue data-arranque en <html>, readyState, nº de hijos del
  //  body y si todas las hojas de estilo tienen ya su sheet.
  private static final String PREGUNTA =
      "(function(){try{var d=document,h=d.documentElement,b=d.body,"
      + "l=d.querySelectorAll('link[rel=stylesheet]'),c=1;"
      + "for(var i=0;i<l.length;i++)if(!l[i].sheet)c=0;"
      + "return [location.host,h&&h.hasAttribute('data-arranque')?1:0,"
      + "d.readyState,b?b.childElementCount:0,c].join(' ')}catch(e){return ''}})()";

  private static final long CADA_MS          = 1000;  // cada cuánto mira
  private static final long TOPE_MS          = 30000; // plazo al empezar
  private static final long TOPE_CARGA_MS    = 25000; // plazo mínimo al empezar una carga
  private static final long ESPERA_ARRANQUE_MS = 4000;

  private final Bridge bridge;
  private final String tienda;          // host de la tienda
  private final String errorUrl;        // la página sin conexión
  private final String errorHost;

  private final Handler hilo = new Handler(Looper.getMainLooper());
  /**
   * Zero means not watching, and every method treats it as the off state.
   */
  private long tope = 0;          // uptimeMillis a partir del cual no seguimos vigilando
  private long pintableDesde = 0; // cuándo vimos la tienda pintable con data-arranque aún puesto

  public Vigia(Bridge bridge) {
    this.bridge = bridge;
    // The server URL takes precedence over the app URL, and only the host is kept for matching.
    String url = bridge.getServerUrl() != null ? bridge.getServerUrl() : bridge.getAppUrl();
    this.tienda = url != null ? Uri.parse(url).getHost() : null;
    this.errorUrl = bridge.getErrorUrl();
    this.errorHost = errorUrl != null ? Uri.parse(errorUrl).getHost() : null;
  }

  // Empieza a vigilar con el plazo normal.
  public void empezar() {
    esperar(TOPE_MS);
  }

  // Deja de vigilar y quita el sondeo pendiente.
  public void dejar() {
    tope = 0;
    pintableDesde = 0;
    hilo.removeCallbacks(mirar);
  }

  private void esperar(long espera) {
    // The deadline only grows. For example, at uptime 10,000 with tope 40,000, a page start asks
    // for 35,000 and tope stays at 40,000.
    long hasta = SystemClock.uptimeMillis() + espera;
    if (tope == 0) {
      // No se estaba vigilando: se arranca el sondeo.
      pintableDesde = 0;
      // Removing first keeps a single polling chain.
      hilo.removeCallbacks(mirar);
      hilo.postDelayed(mirar, CADA_MS);
    }
    // El plazo solo se alarga, nunca se acorta.
    tope = Math.max(tope, hasta);
  }

  @Override
  public void onPageStarted(WebView view) {
    esperar(TOPE_CARGA_MS);
  }

  // En cuanto se ve la página sin conexión, se quita la presentación.
  @Override
  public void onPageCommitVisible(WebView view, String url) {
    // The match is on the exact URL string.
    if (errorUrl != null && errorUrl.equals(url)) {
      listo("se ve la página sin conexión");
    }
  }

  // Atiende la respuesta a PREGUNTA.
  private void respuesta(String valor) {
    // Answers arrive asynchronously and can come after dejar, in which case they are dropped.
    if (tope == 0 || valor == null) return;
    // evaluateJavascript returns the string JSON-encoded, so the quotes are stripped. The script's
    // empty fallback gives fewer than five fields and is ignored.
    String[] p = valor.replace("\"", "").split(" ");
    if (p.length < 5) return;

    // La página sin conexión, cargada del todo.
    if (errorHost != null && errorHost.equalsIgnoreCase(p[0]) && "complete".equals(p[2])) {
      listo("la página sin conexión ya está cargada");
      return;
    }

    // Cualquier otro host que no sea el de la tienda se ignora.
    if (tienda == null || !tienda.equalsIgnoreCase(p[0])) return;

    boolean arrancada = "0".equals(p[1]);
    boolean completa = "complete".equals(p[2]);
    boolean vacia = "0".equals(p[3]);      // body sin nodos
    // Cargada del todo vale; a medias, solo si los estilos ya están.
    boolean pintableConFondo = completa
        || ("interactive".equals(p[2]) && "1".equals(p[4]));
    boolean veoTienda = !vacia && pintableConFondo;

    if (arrancada) {
      listo("la tienda arrancó");
      return;
    }
    // Página cargada del todo y aun así vacía.
    if (completa && vacia) {
      rendirse("la página llegó vacía (la descarga se cortó a medias)");
      return;
    }
    if (!veoTienda) return;
    long ahora = SystemClock.uptimeMillis();
    // The first sighting only starts the clock. It is not reset if later answers stop seeing the
    // store.
    if (pintableDesde == 0) {
      pintableDesde = ahora;
      return;
    }
    // For example, if first seen at 12,000, the splash is released by the first answer after
    // 16,000, about 17,000 with one-second polls.
    if (ahora - pintableDesde > ESPERA_ARRANQUE_MS) {
      listo("la tienda se puede ver pero no quitó el arranque");
    }
  }

  private void listo(String motivo) {
    Log.i(ETIQUETA, motivo);
    dejar();
    quitarArranque();
  }

  private void rendirse(String motivo) {
    Log.i(ETIQUETA, motivo + ": la página sin conexión");
    dejar();
    WebView vista = bridge.getWebView();
    // Without a WebView or error URL, watching stops and the splash stays.
    if (vista != null && errorUrl != null) {
      vista.stopLoading();
      vista.loadUrl(errorUrl);
      quitarArranque();
    }
  }

  // Oculta la presentación si el plugin SplashScreen está cargado.
  private void quitarArranque() {
    if (bridge.getPlugin("SplashScreen") == null) return;
    bridge.callPluginMethod("SplashScreen", "hide", new LlamadaMuda());
  }

  // Llamada interna que no devuelve nada a la página.
  private static final class LlamadaMuda extends PluginCall {
    LlamadaMuda() {
      // It is built with no message handler, so every result path is overridden to send nothing.
      super(null, "SplashScreen", CALLBACK_ID_DANGLING, "hide", new JSObject());
    }
    @Override public void successCallback(PluginResult result) {}
    @Override public void resolve() {}
    @Override public void resolve(JSObject data) {}
    @Override public void errorCallback(String msg) {}
    @Override public void reject(String msg, String code, Exception ex, JSObject data) {}
  }

  private final Runnable mirar = new Runnable() {
    @Override public void run() {
      // This guards against a run that was queued before dejar.
      if (tope == 0) return; // ya despachado
      // At timeout, a store seen paintable at least once counts as shown.
      if (SystemClock.uptimeMillis() > tope) {
        // Plazo vencido: si la tienda ya se veía se deja, si no, página sin conexión.
        if (pintableDesde != 0) {
          listo("se acabó el tiempo, pero la tienda ya se puede ver");
        } else {
          rendirse("se acabó el tiempo y la tienda no se puede ver");
        }
        return;
      }
      WebView vista = bridge.getWebView();
      if (vista != null) {
        vista.evaluateJavascript(PREGUNTA, resultado -> respuesta(resultado));
        // The next poll is queued without waiting for this answer, so answers can overlap.
        hilo.postDelayed(mirar, CADA_MS);
      }
    }
  };
}
