// Stands in for the taxi company's P1TM REST backend (HTTPS on port 8082, /P1TM/rest/...) and for Google
// Directions (port 80, /maps/api/directions/json), which cannot be reached here. It works from
// in-memory state seeded from stubs/p1tm/datos.json and answers with the bodies the app's ws/
// classes parse: plain true/false, a bare integer, or JSON.
package p1tm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.imageio.ImageIO;

/**
 * Unlike Google's Directions service, which plans routes along roads, the port-80 side draws
 * straight lines through the points it is given and reads nothing but their coordinates.
 */
public class ServidorP1TM {

    private static final String TAG = "ServidorP1TM";
    private static final String DATOS = "stubs/p1tm/datos.json";
    private static final String COOKIE = "P1TMSESION";

    private static boolean iniciado = false;
    private static volatile boolean caido = false;
    private static JsonObject db;
    private static final Map<Integer, Map<String, byte[]>> imagenes = new HashMap<>();

    private record Resp(int code, byte[] body, String tipo) {}

    /**
     * Loads the seed data and starts both servers on the address that the hosts setting gives the
     * backend's names (127.0.0.1 in stubs/hosts); a second call does nothing.
     */
    public static synchronized void iniciar() {
        if (iniciado) return;
        cargar();
        try {
            InetAddress ip = InetAddress.getByName("api.taxiapp.example");
            // TLS with the JVM's default context: its key is the javax.net.ssl.keyStore that the build makes.
            HttpsServer p1tm = HttpsServer.create(new InetSocketAddress(ip, 8082), 0);
            p1tm.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            p1tm.createContext("/P1TM/rest/", ServidorP1TM::atender);
            p1tm.setExecutor(Executors.newCachedThreadPool(ServidorP1TM::hilo));
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread t = hilo(p1tm::start);
            t.start();
            t.join();
            ServerSocket ss = new ServerSocket(80, 50, ip);
            hilo(() -> {
                while (true) {
                    try {
                        Socket s = ss.accept();
                        hilo(() -> atenderGoogle(s)).start();
                    } catch (Exception ex) {
                        System.out.println(TAG + ": " + ex);
                    }
                }
            }).start();
            System.out.println(TAG + ": escuchando en " + ip.getHostAddress() + ":8082 y :80");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        iniciado = true;
    }

    /** Goes back to the seed data: rides, sessions, messages, panics and stored images. */
    public static synchronized void reiniciar() {
        cargar();
        imagenes.clear();
        caido = false;
    }

    /** While true the backend answers every call with 503, as a server that is down. */
    public static void setCaido(boolean c) {
        caido = c;
    }

    /** The live state (the seed data plus what the calls changed); read it under this class's lock. */
    public static synchronized JsonObject estado() {
        return db;
    }

    /** The parts (foto_1, foto_2) uploaded by insertarImagenesPanico for a panic code, or null. */
    public static synchronized Map<String, byte[]> imagenesPanico(int co_pantax) {
        return imagenes.get(co_pantax);
    }

    private static Thread hilo(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- seed data

    private static void cargar() {
        try {
            db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATOS)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo leer " + DATOS, ex);
        }
        fechas(db, System.currentTimeMillis());
        for (JsonElement e : db.getAsJsonArray("carreras")) {
            JsonObject c = e.getAsJsonObject();
            c.add("cliente", buscar("clientes", "co_person", c.get("cliente").getAsInt()).deepCopy());
        }
        db.add("cookies", new JsonObject());
        db.add("recepciones", new JsonObject());
    }

    /** Turns relative times into epoch ms: x_min = minutes from now; x_mes = [months from this month, day, hour, minute]. */
    private static void fechas(JsonElement e, long ahora) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) fechas(x, ahora);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) {
                JsonElement v = o.get(k);
                String base = k.substring(0, Math.max(0, k.length() - 4));
                if (k.endsWith("_min")) {
                    o.remove(k);
                    o.addProperty(base, ahora + v.getAsLong() * 60000L);
                } else if (k.endsWith("_mes")) {
                    JsonArray a = v.getAsJsonArray();
                    ZonedDateTime z = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
                            .plusMonths(a.get(0).getAsInt()).withDayOfMonth(a.get(1).getAsInt())
                            .withHour(a.get(2).getAsInt()).withMinute(a.get(3).getAsInt());
                    o.remove(k);
                    o.addProperty(base, Math.min(z.toInstant().toEpochMilli(), ahora - 60000L));
                } else {
                    fechas(v, ahora);
                }
            }
        }
    }

    // ---------------------------------------------------------------- P1TM

    private static void atender(HttpExchange ex) {
        Resp r;
        if (caido) {
            enviar(ex, codigo(503));
            return;
        }
        try {
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            String[] raw = ex.getRequestURI().getRawPath().substring("/P1TM/rest/".length()).split("/");
            // Padded with nulls, so a missing segment reads as null (a number as -1) instead of failing.
            String[] s = new String[Math.max(raw.length, 16)];
            for (int i = 0; i < raw.length; i++) s[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
            synchronized (ServidorP1TM.class) {
                r = responder(ex, s, cuerpo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Resp(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        System.out.println(TAG + ": " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + r.code());
        enviar(ex, r);
    }

    private static void enviar(HttpExchange ex, Resp r) {
        try {
            ex.getResponseHeaders().set("Content-Type", r.tipo());
            if (r.code() == 204 || r.code() == 401) {
                ex.sendResponseHeaders(r.code(), -1);
            } else {
                ex.sendResponseHeaders(r.code(), r.body().length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body());
                }
            }
        } catch (Exception e) {
            System.out.println(TAG + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static Resp ok(Object o) {
        String tipo = o instanceof JsonElement ? "application/json" : "text/plain";
        return new Resp(200, String.valueOf(o).getBytes(StandardCharsets.UTF_8), tipo + "; charset=UTF-8");
    }

    private static Resp codigo(int code) {
        return new Resp(code, new byte[0], "text/plain");
    }

    private static Resp responder(HttpExchange ex, String[] s, byte[] cuerpo) throws Exception {
        String k = s[0] + "/" + s[1];
        Integer usu = usuarioAutenticado(ex);
        if (Arrays.asList("inicio", "persona", "imagen", "estadistica", "aviso", "corpor", "taxista", "carrera").contains(s[0])
                && usu == null) return codigo(401);
        long ahora = System.currentTimeMillis();
        JsonObject c, t, o;
        switch (k) {
            case "dispositivo/obtenerCodigoDispositivo": {
                o = new JsonObject();
                o.addProperty("co_dispos", nuevo("dispositivos", "co_dispos"));
                o.addProperty("imei", s[2]);
                o.addProperty("serie", s[3]);
                o.addProperty("co_so", s[4]);
                o.addProperty("no_versio", s[5]);
                o.addProperty("gcmid", s[6]);
                db.getAsJsonArray("dispositivos").add(o);
                return ok(o.get("co_dispos"));
            }
            case "login/iniciarSesionAnonima": {
                if (buscar("dispositivos", "co_dispos", n(s[2])) == null) return ok(0);
                o = new JsonObject();
                o.addProperty("co_sesion", nuevo("sesiones", "co_sesion"));
                o.addProperty("co_dispos", n(s[2]));
                o.addProperty("co_usuari", 0);
                o.addProperty("activa", true);
                o.addProperty("latitud", d(s[3]));
                o.addProperty("longitud", d(s[4]));
                db.getAsJsonArray("sesiones").add(o);
                return ok(o.get("co_sesion"));
            }
            case "login/iniciarSesionTaxista": {
                JsonObject ses = buscar("sesiones", "co_sesion", n(s[2]));
                t = taxistaDeCrd(s[3]);
                if (t == null || ses == null || !ses.get("activa").getAsBoolean()) {
                    o = new JsonObject();
                    o.addProperty("co_usuari", 0);
                    return ok(o);
                }
                ses.addProperty("co_usuari", t.get("co_usuari").getAsInt());
                darCookie(ex, t.get("co_usuari").getAsInt());
                return ok(usuario(t));
            }
            case "login/cerrarSesion": {
                JsonObject ses = buscar("sesiones", "co_sesion", n(s[2]));
                if (ses == null || !ses.get("activa").getAsBoolean()) return ok(false);
                ses.addProperty("activa", false);
                JsonObject cookies = db.getAsJsonObject("cookies");
                for (String tk : new ArrayList<>(cookies.keySet()))
                    if (cookies.get(tk).getAsInt() == ses.get("co_usuari").getAsInt()) cookies.remove(tk);
                return ok(true);
            }
            case "gcm/actualizarGcmId": {
                JsonObject dis = buscar("dispositivos", "co_dispos", n(s[2]));
                if (dis == null) return ok(false);
                dis.addProperty("gcmid", s[3]);
                return ok(true);
            }
            case "gcm/actualizarRecepcioPush":
                db.getAsJsonObject("recepciones").addProperty(s[3], Long.parseLong(s[4]));
                return ok(buscar("dispositivos", "co_dispos", n(s[2])) != null);
            case "inicio/obtenerDataTaxista": {
                JsonObject q = JsonParser.parseString(s[5]).getAsJsonObject();
                JsonObject ses = buscar("sesiones", "co_sesion", n(s[2]));
                t = buscar("taxistas", "co_usuari", usu);
                o = new JsonObject();
                if (ses == null || !ses.get("activa").getAsBoolean()) {
                    o.addProperty("result", "ERROR");
                    o.addProperty("men_error", "La sesion no es valida");
                    return ok(o);
                }
                if (n(s[4]) != usu) {
                    o.addProperty("result", "ERROR");
                    o.addProperty("men_error", "El usuario no corresponde a la credencial");
                    return ok(o);
                }
                ses.addProperty("co_usuari", usu);
                o.addProperty("result", "OK");
                JsonObject dis = buscar("dispositivos", "co_dispos", n(s[3]));
                if (flag(q, "gcmid")) o.add("gcmid", dis == null ? null : dis.get("gcmid"));
                if (flag(q, "ve_usuari")) o.add("ve_usuari", t.get("ve_usuari"));
                if (flag(q, "usuari")) o.add("usuari", usuario(t));
                if (flag(q, "nu_mennoleidos")) o.addProperty("nu_mennoleidos", noLeidos(usu));
                if (flag(q, "co_caract")) o.addProperty("co_caract", activa(persona(t)));
                return ok(o);
            }
            case "persona/actualizarPassword": {
                t = buscar("taxistas", "co_usuari", n(s[2]));
                if (t == null || !t.get("pw_md5").getAsString().equalsIgnoreCase(clave(s[4]))) return ok(false);
                t.addProperty("pw_md5", clave(s[3]));
                return ok(true);
            }
            case "imagen/obtenerArcadj":
                return imagen(n(s[2]), n(s[3]));
            case "estadistica/obtenerEstadistica":
                return ok(estadistica(ahora));
            case "aviso/obtenerMensajesTaxista": {
                JsonArray a = new JsonArray();
                for (JsonObject m : lista("mensajes", "co_usuari", n(s[2]))) a.add(m);
                return ok(a);
            }
            case "aviso/actualizarLeidaTaxista":
                o = buscar("mensajes", "id_mensaj", n(s[2]));
                if (o != null) o.addProperty("il_revisa", true);
                return ok(o != null);
            case "corpor/obtenerPopupCorpor":
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || !flag(c, "il_corite") || !c.has("corite")) return codigo(204);
                return ok(c.get("corite"));
            case "corpor/insertarDatosCorite":
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || !c.has("corite")) return ok(false);
                for (JsonElement e : c.getAsJsonArray("corite"))
                    if (e.getAsJsonObject().get("co_corite").getAsInt() == n(s[3])) {
                        e.getAsJsonObject().addProperty("va_corite", texto(s[4]) == null ? "" : s[4]);
                        return ok(true);
                    }
                return ok(false);
            case "taxista/enviarPosicionTaxista2": {
                t = taxistaPorPersona(n(s[3]));
                o = new JsonObject();
                if (t == null) return ok(o);
                persona(t).add("posicion", JsonParser.parseString(s[2]));
                int ca = activa(persona(t));
                if (ca > 0) o.addProperty("ca", ca);
                return ok(o);
            }
            case "taxista/enviarPosicionTaxistaCarrera2":
                c = buscar("carreras", "co_carrer", n(s[3]));
                o = new JsonObject();
                if (c == null) return ok(o);
                c.add("pos_taxista", JsonParser.parseString(s[2]));
                o.add("ce", c.get("co_estcar"));
                if (c.get("co_taxist").getAsInt() > 0) o.add("ct", c.get("co_taxist"));
                return ok(o);
            case "taxista/enviarPosicionTaxistaPanico":
                o = buscar("panicos", "co_panico", n(s[3]));
                if (o == null || o.get("co_taxist").getAsInt() != n(s[4])) return ok(false);
                o.add("pos_taxista", JsonParser.parseString(s[2]));
                return ok(true);
            case "taxista/cambiarDisponibilidad":
                t = taxistaPorPersona(n(s[2]));
                if (t == null || (n(s[3]) != 1 && n(s[3]) != 2)) return ok(false);
                persona(t).addProperty("ti_estado", n(s[3]));
                return ok(true);
            case "taxista/registrarJornada": {
                t = taxistaPorPersona(n(s[2]));
                if (t == null) return ok(false);
                boolean ini = Boolean.parseBoolean(s[3]);
                persona(t).addProperty("il_jornad", ini);
                persona(t).addProperty("ti_estado", ini ? 1 : 2);
                return ok(true);
            }
            case "taxista/obtenerContabilidad":
                if (taxistaPorPersona(n(s[2])) == null) return codigo(204);
                return ok(contabilidad(n(s[2])));
            case "taxista/obtenerCuentas":
                o = buscar("cuentas", "co_person", n(s[2]));
                return o == null ? codigo(204) : ok(o);
            case "taxista/insertarPanico":
                o = new JsonObject();
                o.addProperty("co_panico", nuevo("panicos", "co_panico"));
                o.addProperty("co_person", n(s[2]));
                o.addProperty("co_sesion", n(s[5]));
                o.add("posicion", latlon(d(s[3]), d(s[4])));
                o.addProperty("co_taxist", 0);
                o.addProperty("il_finali", false);
                db.getAsJsonArray("panicos").add(o);
                return ok(o.get("co_panico"));
            case "taxista/insertarImagenesPanico": {
                Map<String, byte[]> partes = partes(cuerpo, ex.getRequestHeaders().getFirst("Content-Type"));
                byte[] cod = partes.remove("co_pantax");
                if (cod == null || buscar("panicos", "co_panico", n(new String(cod, StandardCharsets.UTF_8).trim())) == null)
                    return ok(false);
                imagenes.computeIfAbsent(n(new String(cod, StandardCharsets.UTF_8).trim()), x -> new HashMap<>()).putAll(partes);
                return ok(true);
            }
            case "taxista/actualizarValeCarrera": {
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || c.get("co_taxist").getAsInt() != n(s[3])) return ok(false);
                o = vale(c);
                if (n(s[4]) > 0) o.addProperty("co_taxval", n(s[4]));
                String[] campos = {"va_tarifa", "im_parque", "im_espera", "im_peajes", "im_despla"};
                for (int i = 0; i < campos.length; i++) o.addProperty(campos[i], Math.max(0, d(s[5 + i])));
                return ok(true);
            }
            case "taxista/obtenerValeCarrera":
                c = buscar("carreras", "co_carrer", n(s[2]));
                return c == null ? codigo(204) : ok(vale(c));
            case "carrera/registrarTaxistaCarrera":
            case "carrera/registrarTaxistaCarreraLlamada": {
                c = buscar("carreras", "co_carrer", n(s[2]));
                t = taxistaPorPersona(n(s[3]));
                // A phone-call ride (il_llamada) is taken only through registrarTaxistaCarreraLlamada, any other only without it.
                if (c == null || t == null || flag(c, "il_llamada") != s[1].endsWith("Llamada")) return ok(false);
                int asignado = c.get("co_taxist").getAsInt();
                if (asignado == n(s[3])) return ok(true);
                if (asignado != 0 || c.get("co_estcar").getAsInt() > 2) return ok(false);
                c.addProperty("co_taxist", n(s[3]));
                boolean reserva = c.has("fe_reserv") && c.get("fe_reserv").getAsLong() > ahora;
                c.addProperty("co_estcar", reserva ? 8 : 3);
                if (!reserva) persona(t).addProperty("ti_estado", 3);
                return ok(true);
            }
            case "carrera/esperaCliente":
                return ok(cambiar(n(s[2]), 4, 3, 8));
            case "carrera/abordoCliente": {
                boolean b = cambiar(n(s[2]), 5, 3, 4, 8);
                if (b) buscar("carreras", "co_carrer", n(s[2])).addProperty("fe_abordo", ahora);
                return ok(b);
            }
            case "carrera/llegadaDestino": {
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || c.get("co_estcar").getAsInt() != 5 || parada(c, n(s[3])) == null) return ok(false);
                c.addProperty("or_llegad", n(s[3]));
                return ok(true);
            }
            case "carrera/finalizarCarrera": {
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || c.get("co_estcar").getAsInt() != 5) return ok(c != null && c.get("co_estcar").getAsInt() == 6);
                c.addProperty("co_estcar", 6);
                c.addProperty("fe_carrer", ahora);
                c.add("pos_final", latlon(d(s[3]), d(s[4])));
                double tarifa = c.get("va_tarifa").getAsDouble();
                c.addProperty("va_comisi", Math.round(tarifa * db.getAsJsonObject("tarifa").get("comision").getAsDouble() * 100) / 100.0);
                long ini = c.has("fe_abordo") ? c.get("fe_abordo").getAsLong() : ahora;
                c.addProperty("no_tiempo", String.valueOf(Math.max(1, (ahora - ini) / 60000)));
                liberar(c);
                return ok(true);
            }
            case "carrera/cancelarCarrera":
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || c.get("co_estcar").getAsInt() == 6) return ok(false);
                c.addProperty("co_estcar", 7);
                liberar(c);
                return ok(true);
            case "carrera/obtenerCarrera3":
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null) return codigo(204);
                o = c.deepCopy();
                t = taxistaPorPersona(c.get("co_taxist").getAsInt());
                if (t != null) o.add("taxista", persona(t));
                return ok(o);
            case "carrera/registrarSubCarrera":
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c == null || n(s[3]) < 1) return ok(false);
                registrarParada(c, s);
                return ok(true);
            case "carrera/obtenerResumen":
                c = buscar("carreras", "co_carrer", n(s[2]));
                return c == null ? codigo(204) : ok(resumen(c));
            case "carrera/obtenerPrecioCalculado": {
                JsonObject tf = db.getAsJsonObject("tarifa");
                double precio = tf.get("base").getAsDouble() + tf.get("km").getAsDouble() * Math.max(0, n(s[3])) / 1000.0;
                precio = Math.round(precio * 10) / 10.0;
                c = buscar("carreras", "co_carrer", n(s[2]));
                if (c != null) c.addProperty("va_tarifa", precio);
                return ok(String.format(Locale.US, "%.2f", precio));
            }
            case "carrera/obtenerCarrerasPorFecha": {
                t = buscar("taxistas", "co_usuari", n(s[2]));
                JsonArray a = new JsonArray();
                if (t == null) return ok(a);
                ZonedDateTime hoy = ZonedDateTime.now();
                int ano = n(s[3]) > 0 && n(s[4]) > 0 ? n(s[3]) : hoy.getYear();
                int mes = n(s[3]) > 0 && n(s[4]) > 0 ? n(s[4]) : hoy.getMonthValue();
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject x : lista("carreras", "co_taxist", persona(t).get("co_person").getAsInt())) {
                    if (x.get("co_estcar").getAsInt() != 6) continue;
                    ZonedDateTime f = Instant.ofEpochMilli(x.get("fe_carrer").getAsLong()).atZone(ZoneId.systemDefault());
                    if (f.getYear() == ano && f.getMonthValue() == mes) l.add(x);
                }
                l.sort((x, y) -> Long.compare(y.get("fe_carrer").getAsLong(), x.get("fe_carrer").getAsLong()));
                for (JsonObject x : l) a.add(resumen(x));
                return ok(a);
            }
            case "carrera/registrarTaxistaCarreraPanico": {
                o = buscar("panicos", "co_panico", n(s[2]));
                if (o == null || taxistaPorPersona(n(s[3])) == null || o.get("il_finali").getAsBoolean()) return ok(false);
                int asignado = o.get("co_taxist").getAsInt();
                if (asignado != 0 && asignado != n(s[3])) return ok(false);
                o.addProperty("co_taxist", n(s[3]));
                return ok(true);
            }
            case "carrera/obtenerPanico":
                for (JsonObject p : lista("panicos", "co_taxist", n(s[2]))) {
                    if (p.get("il_finali").getAsBoolean()) continue;
                    o = new JsonObject();
                    o.add("co_panico", p.get("co_panico"));
                    o.add("posicion", p.get("posicion"));
                    JsonObject quien = taxistaPorPersona(p.get("co_person").getAsInt());
                    if (quien != null) o.add("cliente", persona(quien));
                    return ok(o);
                }
                return codigo(204);
            case "carrera/finalizarCarreraPanico":
                o = buscar("panicos", "co_panico", n(s[2]));
                if (o == null || o.get("il_finali").getAsBoolean() || o.get("co_taxist").getAsInt() != n(s[3])) return ok(false);
                o.addProperty("il_finali", true);
                o.addProperty("il_atenci", Boolean.parseBoolean(s[4]));
                return ok(true);
            case "carrera/obtenerReservas": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject x : lista("carreras", "co_taxist", n(s[2])))
                    if (x.get("co_estcar").getAsInt() == 8 && x.has("fe_reserv") && x.get("fe_reserv").getAsLong() > ahora) l.add(x);
                l.sort((x, y) -> Long.compare(x.get("fe_reserv").getAsLong(), y.get("fe_reserv").getAsLong()));
                JsonArray a = new JsonArray();
                for (JsonObject x : l) {
                    JsonObject r = resumen(x);
                    o = new JsonObject();
                    o.add("co_carrer", x.get("co_carrer"));
                    o.add("fe_reserv", x.get("fe_reserv"));
                    o.add("di_carori", r.get("di_carori"));
                    o.add("di_cardes", r.get("di_cardes"));
                    a.add(o);
                }
                return ok(a);
            }
            default:
                return codigo(404);
        }
    }

    // ---------------------------------------------------------------- credentials and sessions

    /** The driver (co_usuari) of a valid x-auth-credential header (which also gets a cookie) or session cookie. */
    private static Integer usuarioAutenticado(HttpExchange ex) {
        String crd = ex.getRequestHeaders().getFirst("x-auth-credential");
        if (crd != null) {
            JsonObject t = taxistaDeCrd(crd);
            if (t == null) return null;
            darCookie(ex, t.get("co_usuari").getAsInt());
            return t.get("co_usuari").getAsInt();
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String linea : cookies) {
                for (String par : linea.split(";")) {
                    String[] kv = par.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && db.getAsJsonObject("cookies").has(kv[1]))
                        return db.getAsJsonObject("cookies").get(kv[1]).getAsInt();
                }
            }
        }
        return null;
    }

    private static void darCookie(HttpExchange ex, int co_usuari) {
        String token = UUID.randomUUID().toString().replace("-", "");
        db.getAsJsonObject("cookies").addProperty(token, co_usuari);
        ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + token + "; Path=/P1TM");
    }

    /** hex -> AES/ECB/PKCS5Padding with the crd key -> "user-md5(password)", checked against the stored drivers. */
    private static JsonObject taxistaDeCrd(String crd) {
        try {
            byte[] b = new byte[crd.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(crd.substring(2 * i, 2 * i + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(db.get("crd_clave").getAsString().getBytes(StandardCharsets.US_ASCII), "AES"));
            String texto = new String(cipher.doFinal(b), StandardCharsets.UTF_8);
            int guion = texto.lastIndexOf('-');
            if (guion < 0) return null;
            for (JsonElement e : db.getAsJsonArray("taxistas")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("no_usuari").getAsString().equals(texto.substring(0, guion))
                        && t.get("pw_md5").getAsString().equalsIgnoreCase(texto.substring(guion + 1)))
                    return t;
            }
        } catch (Exception ex) {
            System.out.println(TAG + ": crd invalido: " + ex);
        }
        return null;
    }

    /** A password as stored: lower-case hex MD5 (a value that already is one is kept). */
    private static String clave(String pw) throws Exception {
        if (pw.matches("[0-9a-fA-F]{32}")) return pw.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(pw.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---------------------------------------------------------------- state helpers

    private static int n(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception ex) {
            return -1;
        }
    }

    private static double d(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ex) {
            return -1;
        }
    }

    private static boolean flag(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static List<JsonObject> lista(String arr, String k, int v) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(arr)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(k) && o.get(k).getAsInt() == v) l.add(o);
        }
        return l;
    }

    private static JsonObject buscar(String arr, String k, int v) {
        List<JsonObject> l = lista(arr, k, v);
        return l.isEmpty() ? null : l.get(0);
    }

    private static int nuevo(String arr, String k) {
        int max = 0;
        for (JsonElement e : db.getAsJsonArray(arr)) max = Math.max(max, e.getAsJsonObject().get(k).getAsInt());
        return max + 1;
    }

    private static JsonObject persona(JsonObject t) {
        return t.getAsJsonObject("persona");
    }

    private static JsonObject taxistaPorPersona(int co_person) {
        for (JsonElement e : db.getAsJsonArray("taxistas"))
            if (persona(e.getAsJsonObject()).get("co_person").getAsInt() == co_person) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject usuario(JsonObject t) {
        JsonObject u = new JsonObject();
        u.add("co_usuari", t.get("co_usuari"));
        u.add("no_usuari", t.get("no_usuari"));
        u.add("persona", persona(t).deepCopy());
        u.getAsJsonObject("persona").remove("posicion");
        return u;
    }

    private static int noLeidos(int co_usuari) {
        int k = 0;
        for (JsonObject m : lista("mensajes", "co_usuari", co_usuari)) if (!m.get("il_revisa").getAsBoolean()) k++;
        return k;
    }

    /** The driver's active ride: states 3, 4, 5, or a booking (8) whose time has come; 0 if none. */
    private static int activa(JsonObject persona) {
        long ahora = System.currentTimeMillis();
        for (JsonObject c : lista("carreras", "co_taxist", persona.get("co_person").getAsInt())) {
            int e = c.get("co_estcar").getAsInt();
            if (e == 3 || e == 4 || e == 5 || (e == 8 && c.has("fe_reserv") && c.get("fe_reserv").getAsLong() <= ahora))
                return c.get("co_carrer").getAsInt();
        }
        return 0;
    }

    /** Moves a ride to estado when it is in one of desde (or already there). */
    private static boolean cambiar(int co_carrer, int estado, int... desde) {
        JsonObject c = buscar("carreras", "co_carrer", co_carrer);
        if (c == null) return false;
        int e = c.get("co_estcar").getAsInt();
        if (e == estado) return true;
        for (int x : desde) {
            if (x == e) {
                c.addProperty("co_estcar", estado);
                return true;
            }
        }
        return false;
    }

    /** After a ride ends the driver is available again if on shift. */
    private static void liberar(JsonObject c) {
        JsonObject t = taxistaPorPersona(c.get("co_taxist").getAsInt());
        if (t != null && persona(t).get("ti_estado").getAsInt() == 3)
            persona(t).addProperty("ti_estado", flag(persona(t), "il_jornad") ? 1 : 2);
    }

    private static JsonObject latlon(double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("latitud", lat);
        o.addProperty("longitud", lon);
        return o;
    }

    private static JsonObject parada(JsonObject c, int orden) {
        for (JsonElement e : c.getAsJsonArray("l_paradas"))
            if (e.getAsJsonObject().get("orden").getAsInt() == orden) return e.getAsJsonObject();
        return null;
    }

    /** registrarSubCarrera/{co}/{orden}/{olat}/{olon}/{dlat}/{dlon}/{di_ori}/{di_des}/{fav_o}/{fav_d}/{ref_o}/{ref_d} */
    private static void registrarParada(JsonObject c, String[] s) {
        JsonObject p = parada(c, n(s[3]));
        if (p == null) {
            p = new JsonObject();
            c.getAsJsonArray("l_paradas").add(p);
        }
        p.addProperty("orden", n(s[3]));
        for (int i = 0; i < 2; i++) {
            String lado = i == 0 ? "ini" : "des";
            JsonObject dir = new JsonObject();
            dir.addProperty("avenida", texto(s[8 + i]));
            dir.addProperty("referencia", texto(s[12 + i]));
            p.add("dir_" + lado, dir);
            p.add("latlng_" + lado, latlon(d(s[4 + 2 * i]), d(s[5 + 2 * i])));
            if (n(s[10 + i]) > 0) p.addProperty("dirfav_" + lado, n(s[10 + i]));
        }
        int max = 0;
        for (JsonElement e : c.getAsJsonArray("l_paradas")) max = Math.max(max, e.getAsJsonObject().get("orden").getAsInt());
        for (JsonElement e : c.getAsJsonArray("l_paradas"))
            e.getAsJsonObject().addProperty("il_desfin", e.getAsJsonObject().get("orden").getAsInt() == max);
    }

    private static String texto(String s) {
        return "null".equals(s) ? null : s;
    }

    private static String direccion(JsonObject p, String lado) {
        if (p == null || !p.has("dir_" + lado)) return null;
        JsonObject d = p.getAsJsonObject("dir_" + lado);
        String av = d.has("avenida") && !d.get("avenida").isJsonNull() ? d.get("avenida").getAsString() : "";
        String nu = d.has("numero") && !d.get("numero").isJsonNull() ? " " + d.get("numero").getAsString() : "";
        return av + nu;
    }

    private static String campo(JsonObject p, String lado, String k) {
        if (p == null || !p.has("dir_" + lado)) return null;
        JsonElement e = p.getAsJsonObject("dir_" + lado).get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** CarreraResumen of a ride. */
    private static JsonObject resumen(JsonObject c) {
        JsonArray ps = c.getAsJsonArray("l_paradas");
        JsonObject ini = parada(c, 1);
        JsonObject fin = null;
        for (JsonElement e : ps) if (fin == null || e.getAsJsonObject().get("orden").getAsInt() > fin.get("orden").getAsInt()) fin = e.getAsJsonObject();
        JsonObject r = new JsonObject();
        r.add("co_carrer", c.get("co_carrer"));
        r.addProperty("numero_paradas", ps.size());
        r.add("estado_carrera", c.get("co_estcar"));
        r.addProperty("no_disini", campo(ini, "ini", "distrito"));
        r.addProperty("no_disfin", campo(fin, "des", "distrito"));
        r.addProperty("di_carori", direccion(ini, "ini"));
        r.addProperty("di_cardes", direccion(fin, "des"));
        r.addProperty("no_refori", campo(ini, "ini", "referencia"));
        r.addProperty("no_refdes", campo(fin, "des", "referencia"));
        JsonObject t = taxistaPorPersona(c.get("co_taxist").getAsInt());
        r.add("co_taxista", c.get("co_taxist"));
        if (t != null) {
            JsonObject p = persona(t), v = p.getAsJsonObject("vehiculo");
            r.addProperty("no_taxist", p.get("no_nombre").getAsString() + " " + p.get("no_apepat").getAsString());
            r.add("no_plaveh", v.get("co_plaveh"));
            r.add("no_marca", v.get("no_marcas"));
            r.add("no_modelo", v.get("no_modelo"));
        }
        r.add("no_tiempo", c.get("no_tiempo"));
        r.addProperty("va_tarifa", String.format(Locale.US, "%.2f", c.get("va_tarifa").getAsDouble()));
        JsonObject cli = c.getAsJsonObject("cliente");
        r.add("co_cliente", cli.get("co_person"));
        r.addProperty("no_cliente", cli.get("no_nombre").getAsString() + " " + cli.get("no_apepat").getAsString());
        r.add("fe_carrer", c.get("fe_carrer"));
        r.addProperty("il_califi", flag(c, "il_califi"));
        r.add("ti_pagcar", c.get("ti_pagcar"));
        if (c.has("va_comisi")) r.addProperty("va_comisi", String.format(Locale.US, "%.2f", c.get("va_comisi").getAsDouble()));
        r.addProperty("il_migrad", false);
        return r;
    }

    /** ContabilidadTaxista from the driver's finished rides: cash (ti_pagcar 1) and credit (2). */
    private static JsonObject contabilidad(int co_person) {
        int[] ca = new int[3];
        double[] suma = new double[3], comi = new double[3];
        for (JsonObject c : lista("carreras", "co_taxist", co_person)) {
            int tp = c.get("ti_pagcar").getAsInt();
            if (c.get("co_estcar").getAsInt() != 6 || tp < 1 || tp > 2) continue;
            ca[tp]++;
            suma[tp] += c.get("va_tarifa").getAsDouble();
            comi[tp] += c.has("va_comisi") ? c.get("va_comisi").getAsDouble() : 0;
        }
        JsonObject o = new JsonObject();
        String[] tipo = {null, "efectivo", "credito"};
        for (int i = 1; i <= 2; i++) {
            o.addProperty("ca_carrer_" + tipo[i], ca[i]);
            o.addProperty("va_sumtot_" + tipo[i], redondo(suma[i]));
            o.addProperty("va_comisi_" + tipo[i], redondo(comi[i]));
        }
        // Cash: the driver holds the fares and owes the commission. Credit: the company owes the fares less commission.
        o.addProperty("va_cobpag_efectivo", redondo(-comi[1]));
        o.addProperty("va_cobpag_credito", redondo(suma[2] - comi[2]));
        return o;
    }

    private static double redondo(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static JsonObject vale(JsonObject c) {
        if (!c.has("vale")) {
            JsonObject v = new JsonObject();
            v.addProperty("co_taxval", 700 + c.get("co_carrer").getAsInt() % 100);
            v.add("va_tarifa", c.get("va_tarifa"));
            for (String k : new String[]{"im_parque", "im_espera", "im_peajes", "im_despla"}) v.addProperty(k, 0.0);
            c.add("vale", v);
        }
        return c.getAsJsonObject("vale");
    }

    /** Per zone: waiting rides and bookings from the held rides (by origin district); green when taxis cover them. */
    private static JsonObject estadistica(long ahora) {
        JsonArray zonas = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("zonas")) {
            JsonObject z = e.getAsJsonObject().deepCopy();
            int carr = 0, res = 0;
            for (JsonElement x : db.getAsJsonArray("carreras")) {
                JsonObject c = x.getAsJsonObject();
                int est = c.get("co_estcar").getAsInt();
                if (!z.get("no_tarzon").getAsString().equals(campo(parada(c, 1), "ini", "distrito"))) continue;
                boolean reserva = c.has("fe_reserv") && c.get("fe_reserv").getAsLong() > ahora;
                if (reserva && (est <= 2 || est == 8)) res++;
                else if (!reserva && est <= 2) carr++;
            }
            z.addProperty("ca_carrer", carr);
            z.addProperty("ca_reserv", res);
            z.addProperty("tipo_estado", z.get("ca_taxist").getAsInt() >= carr + res ? 1 : 2);
            zonas.add(z);
        }
        JsonObject o = new JsonObject();
        o.addProperty("fe_estadistica", ahora);
        o.add("l_zonas", zonas);
        return o;
    }

    /** A square PNG of the given height, its colour taken from the id. */
    private static Resp imagen(int id, int alto) throws Exception {
        int h = Math.max(8, Math.min(alto > 0 ? alto : 64, 512));
        BufferedImage img = new BufferedImage(h, h, BufferedImage.TYPE_INT_RGB);
        Color col = Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < h; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, col.getRGB());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return new Resp(200, bos.toByteArray(), "image/png");
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> partes(byte[] cuerpo, String tipo) {
        Map<String, byte[]> m = new HashMap<>();
        if (tipo == null || !tipo.contains("boundary=")) return m;
        String limite = tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] sep = ("\r\n--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        byte[] t = new byte[cuerpo.length + 2];
        t[0] = '\r';
        t[1] = '\n';
        System.arraycopy(cuerpo, 0, t, 2, cuerpo.length);
        Pattern nombre = Pattern.compile("name=\"([^\"]*)\"");
        int p = indice(t, sep, 0);
        while (p >= 0 && p + sep.length + 1 < t.length && t[p + sep.length] != '-') {
            int cab = indice(t, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p + sep.length);
            int fin = cab < 0 ? -1 : indice(t, sep, cab + 4);
            if (fin < 0) break;
            Matcher mt = nombre.matcher(new String(t, p + sep.length, cab - p - sep.length, StandardCharsets.ISO_8859_1));
            if (mt.find()) m.put(mt.group(1), Arrays.copyOfRange(t, cab + 4, fin));
            p = fin;
        }
        return m;
    }

    private static int indice(byte[] t, byte[] buscado, int desde) {
        for (int i = desde; i <= t.length - buscado.length; i++) {
            int j = 0;
            while (j < buscado.length && t[i + j] == buscado[j]) j++;
            if (j == buscado.length) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- Google Directions (port 80)

    /**
     * A plain socket server: the app sends the waypoints with a raw "|", which the JDK's HttpServer
     * refuses as a bad URI. It also serves DownloadHelper's image URL.
     */
    private static void atenderGoogle(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String linea = in.readLine();
            while (true) {
                String h = in.readLine();
                if (h == null || h.isEmpty()) break;
            }
            String[] partes = linea == null ? new String[0] : linea.split(" ");
            String ruta = partes.length > 1 ? partes[1] : "";
            int q = ruta.indexOf('?');
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String par : ruta.substring(q + 1).split("&")) {
                    String[] kv = par.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1].replace("|", "%7C"), StandardCharsets.UTF_8) : "");
                }
                ruta = ruta.substring(0, q);
            }
            Resp r;
            // Only origin, waypoints and destination are read here. Every other query parameter is
            // ignored, including the key that Google's service requires, so a request without one
            // is not refused.
            if (ruta.equals("/maps/api/directions/json")) r = ok(ruta(params));
            else if (ruta.equals("/app/workflow2/view_load4.jsp")) r = imagen(n(params.get("file")), 128);
            else r = codigo(404);
            System.out.println(TAG + ": GET " + ruta + " -> " + r.code());
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + r.code() + (r.code() == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + r.tipo()
                    + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(r.body());
            os.flush();
        } catch (Exception ex) {
            System.out.println(TAG + ": " + ex);
        }
    }

    private static double[] punto(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** A straight-line route through origin, waypoints and destination: one leg per stretch, two steps per leg. */
    private static JsonObject ruta(Map<String, String> params) {
        // Google's responses also carry a top-level status and, per leg, fields such as distance,
        // duration and start and end locations. This stub gives only routes, legs, steps and each
        // step's polyline. When the points cannot be read, it returns an empty routes array with
        // no status.
        JsonObject res = new JsonObject();
        JsonArray routes = new JsonArray();
        res.add("routes", routes);
        List<double[]> pts = new ArrayList<>();
        try {
            // Google's service also accepts place names or addresses, and waypoints prefixed with
            // optimize:true or via:. Here any point that is not plain lat,lng fails to parse and
            // yields an empty routes array.
            pts.add(punto(params.get("origin")));
            if (params.containsKey("waypoints"))
                for (String w : params.get("waypoints").split("\\|")) if (!w.trim().isEmpty()) pts.add(punto(w));
            pts.add(punto(params.get("destination")));
        } catch (Exception ex) {
            return res;
        }
        JsonArray legs = new JsonArray();
        // Google's steps follow the streets and vary in number. Here every leg has exactly two
        // steps, each a straight segment meeting at the midpoint. For example, 0,0 to 2,4 is split
        // at 1,2.
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1), m = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
            JsonArray steps = new JsonArray();
            steps.add(paso(a, m));
            steps.add(paso(m, b));
            JsonObject leg = new JsonObject();
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        routes.add(route);
        return res;
    }

    private static JsonObject paso(double[] a, double[] b) {
        JsonObject st = new JsonObject(), poly = new JsonObject();
        poly.addProperty("points", polilinea(List.of(a, b)));
        st.add("polyline", poly);
        return st;
    }

    /** Google's encoded polyline: deltas in 1e-5 degrees, zig-zag signed, 5-bit chunks plus 63. */
    private static String polilinea(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long plat = 0, plng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - plat, lng - plng}) {
                long z = v < 0 ? ~(v << 1) : v << 1;
                while (z >= 0x20) {
                    sb.append((char) ((0x20 | (z & 0x1f)) + 63));
                    z >>= 5;
                }
                sb.append((char) (z + 63));
            }
            plat = lat;
            plng = lng;
        }
        return sb.toString();
    }
}
