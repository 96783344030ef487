/*
 * Stand-in for a key vault and its sign-in service, used by the tests and named in the README. It
 * is no real vault: an HTTP server on loopback (the JDK's) that holds the keys of a key store
 * file and does the RSA work of a vault with them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * A key vault on a loopback port over the RSA keys of a PKCS12 key store: the key of alias a is
 * {@code http://127.0.0.1:PORT/keys/a/1}, which a column master key names as its KEY_PATH. It
 * answers what a client of a vault asks:
 * <ul>
 * <li>a key request without a valid token: 401 with the Bearer challenge that names the
 * sign-in service ({@code http://127.0.0.1:PORT/tenant}) and the resource;</li>
 * <li>{@code POST /tenant/oauth2/token} (client_credentials with the client id and secret it was
 * started with): an access token;</li>
 * <li>{@code GET key}: the public key (n, e);</li>
 * <li>{@code POST key/verify} (RS256 over a SHA-256 digest) and {@code POST key/decrypt}
 * (RSA-OAEP), done with the key.</li>
 * </ul>
 * Start it with {@code java -cp stubs-1.0-SNAPSHOT.jar standin.KeyVaultStandin PORT KEYSTORE
 * PASSWORD CLIENT_ID CLIENT_SECRET}, or from a test with {@link #start}.
 */
public final class KeyVaultStandin implements Closeable {
    /** DER prefix of a SHA-256 DigestInfo, which RS256 signs. */
    private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer http;
    private final KeyStore keys;
    private final char[] password;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private KeyVaultStandin(int port, String keyStoreFile, char[] password, String clientId, String clientSecret)
            throws IOException, GeneralSecurityException {
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, password);
        }
        this.password = password.clone();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/tenant/oauth2/token", this::token);
        http.createContext("/keys/", this::key);
    }

    /** Starts a vault on the loopback port (0 picks a free one) over the keys of the key store. */
    public static KeyVaultStandin start(int port, String keyStoreFile, char[] password, String clientId,
            String clientSecret) throws IOException, GeneralSecurityException {
        KeyVaultStandin vault = new KeyVaultStandin(port, keyStoreFile, password, clientId, clientSecret);
        vault.http.start();
        return vault;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The URL of the key of this alias, the KEY_PATH of a column master key. */
    public String keyUrl(String alias) {
        return base() + "/keys/" + alias + "/1";
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The sign-in service: a token for the client id and secret this vault was started with. */
    private void token(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(x), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(x.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            reply(x, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(x, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"resource\":\"" + form.get("resource")
                + "\",\"access_token\":\"" + token + "\"}");
    }

    /** /keys/ALIAS/VERSION[/verify|/decrypt]. */
    private void key(HttpExchange x) throws IOException {
        byte[] body = body(x);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            x.getResponseHeaders().set("WWW-Authenticate",
                    "Bearer authorization=\"" + base() + "/tenant\", resource=\"" + base() + "\"");
            reply(x, 401, "{\"error\":{\"code\":\"Unauthorized\"}}");
            return;
        }
        String[] path = x.getRequestURI().getPath().split("/");
        String alias = path.length > 2 ? path[2] : "";
        String operation = path.length > 4 ? path[4] : "";
        try {
            if (!keys.isKeyEntry(alias)) {
                reply(x, 404, "{\"error\":{\"code\":\"KeyNotFound\"}}");
                return;
            }
            RSAPublicKey publicKey = (RSAPublicKey) keys.getCertificate(alias).getPublicKey();
            Map<String, String> request = new HashMap<>();
            Matcher m = JSON_STRING.matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                request.put(m.group(1), m.group(2));
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            if (operation.isEmpty() && "GET".equals(x.getRequestMethod())) {
                reply(x, 200, "{\"key\":{\"kid\":\"" + keyUrl(alias) + "\",\"kty\":\"RSA\",\"n\":\""
                        + encoder.encodeToString(unsigned(publicKey.getModulus())) + "\",\"e\":\""
                        + encoder.encodeToString(unsigned(publicKey.getPublicExponent())) + "\"}}");
            } else if (operation.equals("verify") && "RS256".equals(request.get("alg"))) {
                Signature rsa = Signature.getInstance("NONEwithRSA");
                rsa.initVerify(publicKey);
                rsa.update(SHA256_DIGEST_INFO);
                rsa.update(decoder.decode(request.get("digest")));
                reply(x, 200, "{\"value\":" + rsa.verify(decoder.decode(request.get("value"))) + "}");
            } else if (operation.equals("decrypt") && "RSA-OAEP".equals(request.get("alg"))) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) keys.getKey(alias, password));
                byte[] plain = rsa.doFinal(decoder.decode(request.get("value")));
                reply(x, 200, "{\"kid\":\"" + keyUrl(alias) + "\",\"value\":\"" + encoder.encodeToString(plain) + "\"}");
                Arrays.fill(plain, (byte) 0);
            } else {
                reply(x, 400, "{\"error\":{\"code\":\"BadParameter\"}}");
            }
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            reply(x, 400, "{\"error\":{\"code\":\"BadParameter\",\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
        }
    }

    /** The magnitude of a positive number without the sign byte toByteArray may add. */
    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] body(HttpExchange x) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) {
            in.transferTo(b);
        }
        return b.toByteArray();
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java -cp stubs-1.0-SNAPSHOT.jar standin.KeyVaultStandin PORT KEYSTORE PASSWORD CLIENT_ID CLIENT_SECRET");
            System.exit(2);
        }
        KeyVaultStandin vault = start(Integer.parseInt(args[0]), args[1], args[2].toCharArray(), args[3], args[4]);
        System.out.println("standin: key vault stand-in listening on " + vault.base() + "; keys at " + vault.keyUrl("ALIAS"));
    }
}
