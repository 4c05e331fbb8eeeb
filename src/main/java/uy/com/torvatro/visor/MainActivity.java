package uy.com.torvatro.visor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity whose only addition is registering TemaNativoPlugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // El plugin se registra antes de super.onCreate, donde se crea el bridge.
        registerPlugin(TemaNativoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
