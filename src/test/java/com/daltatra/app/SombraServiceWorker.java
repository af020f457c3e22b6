/*
 * A Robolectric shadow that replaces the static ServiceWorkerController.getInstance with an
 * anonymous controller that does nothing.
 */
package com.daltatra.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Sustituto del equipo para las pruebas: Robolectric no tiene proveedor de
// WebView y ServiceWorkerController.getInstance() falla; este da un
// controlador que no hace nada. Lo registra robolectric.properties.
@Implements(ServiceWorkerController.class)
public class SombraServiceWorker {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    // Each call builds a new controller; its settings come back null and the client passed in is
    // discarded.
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
