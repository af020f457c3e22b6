package com.daltatra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private Vigia vigia;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Se registra antes de que arranque el puente.
    registerPlugin(Fondo.class);
    super.onCreate(savedInstanceState);

    // Sin barrita de scroll en los bordes.
    getBridge().getWebView().setVerticalScrollBarEnabled(false);
    getBridge().getWebView().setHorizontalScrollBarEnabled(false);

    // Un vigía con plazo: si la tienda no llega a verse a tiempo, se muestra
    // la página sin conexión en vez de dejar la pantalla en blanco.
    vigia = new Vigia(getBridge());
    // It is added as a listener so that each page start extends the deadline through
    // onPageStarted.
    getBridge().addWebViewListener(vigia);

    // Empieza a vigilar desde ya.
    vigia.empezar();
  }

  @Override
  public void onDestroy() {
    // This is null if onCreate ended before the assignment. dejar cancels the pending poll so it
    // cannot run after the activity is gone.
    if (vigia != null) vigia.dejar();
    super.onDestroy();
  }
}
