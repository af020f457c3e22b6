/*
 * arrancar returns a started MainActivity controller, and vista returns its bridge web view.
 * llamar posts a Capacitor message to the androidBridge interface and then parses the reply.
 * esperar must follow every post, because plugins answer on other threads; once it returns, the
 * reply is the last script the web view evaluated.
 */
package com.daltatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Ayuda de las pruebas: arranca MainActivity y hace de página, que llama a
// los plugins por androidBridge y contesta la pregunta del vigía.
final class Pagina {

  private Pagina() {}

  static ActivityController<MainActivity> arrancar() {
    // Sustituto del equipo: Robolectric no tiene WebView instalado y
    // Capacitor mira su versión al arrancar.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0";
    // This must be set before setup, because the version check runs while the activity is being
    // created.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView vista(MainActivity actividad) {
    return actividad.getBridge().getWebView();
  }

  // Los plugins corren en el hilo de Capacitor y contestan en el principal.
  static void esperar() {
    // Every looper is drained, then the main one again, so work that a background plugin posts to
    // the main looper after its first idle still runs.
    for (Looper hilo : ShadowLooper.getAllLoopers()) shadowOf(hilo).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Llama a un método de un plugin como la página y da lo que le vuelve.
  static JSONObject llamar(MainActivity actividad, String plugin, String metodo, String opciones)
      throws Exception {
    MessageHandler puente =
        (MessageHandler) shadowOf(vista(actividad)).getJavascriptInterface("androidBridge");
    // The callbackId is always 1 and only the last evaluated script is read, so calls must be made
    // one at a time.
    puente.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + metodo + "\",\"options\":" + opciones + "}");
    esperar();
    String js = shadowOf(vista(actividad)).getLastEvaluatedJavascript();
    // The reply is a JavaScript call whose argument is the JSON result; taking the text between
    // the first '(' and the last ')' keeps any parentheses inside the JSON intact.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
