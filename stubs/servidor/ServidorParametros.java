// Stand-in for the parameters server the app downloads violin.json from: a small HTTP server on
// loopback that serves the violin.json and the image kept in its folder.
package servidor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves, on a free port of 127.0.0.1, every file of its folder by name, whatever the path before
 * it. In violin.json the text {servidor} becomes the server's own address, so the image it names
 * is fetched from here too.
 */
public class ServidorParametros {
    /** The folder of this file, with violin.json and cross.png. */
    public static final File CARPETA = new File("stubs/servidor");

    private final HttpServer servidor;

    private ServidorParametros(File carpeta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", intercambio -> {
            String ruta = intercambio.getRequestURI().getPath();
            File fichero = new File(carpeta, ruta.substring(ruta.lastIndexOf('/') + 1));
            byte[] cuerpo;
            if (!fichero.isFile()) {
                intercambio.sendResponseHeaders(404, -1);
                intercambio.close();
                return;
            }
            cuerpo = Files.readAllBytes(fichero.toPath());
            if (fichero.getName().endsWith(".json")) {
                cuerpo = new String(cuerpo, StandardCharsets.UTF_8).replace("{servidor}", url()).getBytes(StandardCharsets.UTF_8);
                intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                intercambio.getResponseHeaders().set("Content-Type", "image/png");
            }
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
    }

    /** Starts a server for the files of the folder. */
    public static ServidorParametros arranca(File carpeta) throws IOException {
        return new ServidorParametros(carpeta);
    }

    /** Example: http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** The address the app's "url_servidor" setting takes. */
    public String urlParametros() {
        return url() + "/apps_config/json/violin.json";
    }

    public void para() {
        servidor.stop(0);
    }
}
