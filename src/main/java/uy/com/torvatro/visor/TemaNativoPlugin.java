package uy.com.torvatro.visor;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Alinea las barras de sistema de Android con el tema de la app.
 */
@CapacitorPlugin(name = "TemaNativo")
public class TemaNativoPlugin extends Plugin {

    // Ultimo color pedido, para reaplicarlo si cambia la configuracion
    // (rotacion, paso a modo oscuro, etc.).
    private Integer colorActual = null;
    private boolean oscuroActual = false;

    @PluginMethod
    public void aplicar(PluginCall call) {
        String colorStr = call.getString("color", "#ffffff");
        // equals stops a null value from being unboxed, and null counts as light.
        boolean oscuro = Boolean.TRUE.equals(call.getBoolean("oscuro", false));

        final int color;
        try {
            // Accepts #RRGGBB, #AARRGGBB or a color name, so "#ffffff" gives 0xFFFFFFFF. Invalid
            // or empty text rejects the call and keeps the previous theme.
            color = Color.parseColor(colorStr.trim());
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            call.reject("Color no valido: " + colorStr);
            return;
        }

        // The values are stored before the UI hop, so a configuration change repaints with these
        // values.
        colorActual = color;
        oscuroActual = oscuro;

        getActivity().runOnUiThread(() -> {
            pintar();
            // The call resolves only after painting, so the caller's promise settles with the bars
            // already changed.
            call.resolve();
        });
    }

    // Reaplica el ultimo tema cuando cambia la configuracion; post() lo
    // corre en el hilo de UI a traves del DecorView.
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        if (colorActual != null) {
            getActivity().getWindow().getDecorView().post(this::pintar);
        }
    }

    private void pintar() {
        // There is nothing to paint until aplicar has succeeded once.
        if (colorActual == null) return;
        Window ventana = getActivity().getWindow();
        View decor = ventana.getDecorView();

        decor.setBackgroundColor(colorActual);

        // Desde Android 10 se apaga el contraste que el sistema impone a la
        // barra de navegacion, para que se vea el color propio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ventana.setNavigationBarContrastEnforced(false);
        }

        // Iconos/texto oscuros cuando el fondo es claro y al reves.
        WindowInsetsControllerCompat barras =
                WindowCompat.getInsetsController(ventana, decor);
        barras.setAppearanceLightStatusBars(!oscuroActual);
        barras.setAppearanceLightNavigationBars(!oscuroActual);
    }
}
