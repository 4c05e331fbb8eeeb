/*
 * Robolectric tests that start MainActivity and drive the TemaNativo plugin through the same
 * bridge message the web app sends, then check the window background color and the system bar
 * appearance flags. The setup method builds a fresh activity and bridge for each test. The aplicar
 * helper posts a message, runs the loopers until they are idle, and collects the JavaScript sent
 * back so it can tell success from a rejection message.
 */
package uy.com.torvatro.visor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebResourceRequest;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private Bridge bridge;

    @Before
    public void arrancar() {
        // The shadow's current WebView package is set before setup(), because setup() is when the
        // activity builds its bridge and web view.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    @Test
    public void arrancaConElPluginYSirveLaApp() throws Exception {
        assertNotNull(bridge.getPlugin("TemaNativo"));
        // Adding a slash to the last loaded URL requests the app root, and the assertion below
        // expects the page served there to be the app's HTML.
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl() + "/";
        // getUrl returns the root URL and every other request method gets an empty map.
        Object pedido = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : Map.of());
        byte[] html = bridge.getLocalServer().shouldInterceptRequest((WebResourceRequest) pedido).getData().readAllBytes();
        assertTrue(new String(html).contains("<title>Visor</title>"));
    }

    @Test
    public void aplicarPintaLaVentanaYLasBarras() {
        // The spaces around the hex color are accepted. Dark mode gives appearance 0, while empty
        // options give white and 24, meaning light bars.
        assertEquals("ok ff102030 0", aplicar("color:' #102030 ',oscuro:true"));
        assertEquals("ok ffffffff 24", aplicar(""));
    }

    @Test
    public void unColorNoValidoSeRechazaYQuedaElTemaAnterior() {
        // navy becomes ff000080. Both rejected colors, including the empty one, leave it
        // unchanged, and then an eight-digit hex keeps its alpha of 80.
        aplicar("color:navy,oscuro:true");
        assertEquals("Color no valido: azulado ff000080 0", aplicar("color:azulado"));
        assertEquals("Color no valido:  ff000080 0", aplicar("color:''"));
        assertEquals("ok 80ff0000 24", aplicar("color:'#80ff0000'"));
    }

    @Test
    public void unCambioDeConfiguracionRepintaElUltimoTema() {
        aplicar("color:'#102030'");
        // The color from before the change must survive the night-mode configuration change.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        assertEquals("ff102030 24", tema());
    }

    // Llama a aplicar como el JS de la app: lo que llega a la web view y el tema.
    private String aplicar(String opciones) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{callbackId:1,pluginId:TemaNativo,methodName:aplicar,options:{" + opciones + "}}");
        // Loopers on other threads are idled first. Main looper tasks then run one at a time,
        // because getLastEvaluatedJavascript keeps only the latest script.
        ShadowLooper.getAllLoopers().stream().filter(l -> !l.isCurrentThread()).forEach(l -> shadowOf(l).idle());
        String js = "";
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            js += shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        }
        // On failure the regex keeps only the message field, for example "Color no valido:
        // azulado".
        return (js.contains("\"success\":true") ? "ok" : js.replaceAll("(?s).*\"message\":\"(.*?)\".*", "$1")) + " " + tema();
    }

    // Fondo y apariencia de las barras (8 + 16: iconos oscuros).
    private String tema() {
        Window ventana = controller.get().getWindow();
        // The background is printed as ARGB hex, followed by the decimal appearance bitmask.
        return Integer.toHexString(((ColorDrawable) ventana.getDecorView().getBackground()).getColor()) + " "
                + ventana.getInsetsController().getSystemBarsAppearance();
    }
}
