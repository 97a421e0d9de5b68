// Stand-in for an x402 paid resource and its facilitator, for trying and testing the library on this
// machine: no chain, no real facilitator. It prices every path it serves, and checks a payment the way
// a facilitator would before it answers, but it moves no money; its transaction id is a hash.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavan.payment.x402.EIP712TypedData;
import com.zalsavan.payment.x402.Network;
import com.zalsavan.payment.x402.PaymentRequirement;
import com.zalsavan.payment.x402.TransferAuthorization;
import com.zalsavan.payment.x402.Web3jWallet;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.web3j.crypto.Hash;

/**
 * x402 resource server bound to 127.0.0.1. Arguments, each optional, in order: port (4021), price
 * in atomic USDC units (1500000), payTo, asset (the verifying contract), token name (USDC), token
 * version (2), network (base-sepolia).
 */
public final class X402ResourceServer {

    private static final int MAX_TIMEOUT_SECONDS = 60;

    private final ObjectMapper json = new ObjectMapper();
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    private final BigInteger price;
    private final String payTo;
    private final String asset;
    private final String tokenName;
    private final String tokenVersion;
    private final Network network;
    private final HttpServer server;

    private X402ResourceServer(String[] args) throws IOException {
        price = new BigInteger(arg(args, 1, "1500000"));
        payTo = arg(args, 2, "0x1111111111111111111111111111111111111111");
        asset = arg(args, 3, "0x036CbD53842c5426634e7929541eC2318f3dCF7e");
        tokenName = arg(args, 4, "USDC");
        tokenVersion = arg(args, 5, "2");
        network = Network.ofCanonicalId(arg(args, 6, "base-sepolia"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(arg(args, 0, "4021"))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with the same arguments as {@link #main}. */
    public static X402ResourceServer start(String... args) throws IOException {
        return new X402ResourceServer(args);
    }

    public static void main(String[] args) throws IOException {
        X402ResourceServer server = start(args);
        System.out.println("x402 stand-in resource server on " + server.uri() + " — Ctrl-C stops it");
    }

    /** @return the base URI, such as {@code http://127.0.0.1:4021/} */
    public URI uri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String header = exchange.getRequestHeaders().getFirst("X-PAYMENT");
            byte[] decoded = null;
            String error = "X-PAYMENT header is required";
            if (header != null) {
                try {
                    decoded = Base64.getDecoder().decode(header.trim());
                    error = verify(json.readTree(decoded));
                } catch (IllegalArgumentException | IOException e) {
                    error = "malformed X-PAYMENT: " + e.getMessage();
                }
            }
            if (error != null) {
                reply(exchange, 402, paymentRequired(exchange, error), null);
                return;
            }
            // The transaction id is the Keccak-256 hash of the decoded X-PAYMENT bytes, not a
            // settled transfer, so the same header always gives the same id.
            Map<String, Object> settlement = Map.of("success", true,
                    "transaction", "0x" + HexFormat.of().formatHex(Hash.sha3(decoded)),
                    "network", network.canonicalId());
            String receipt = Base64.getEncoder().encodeToString(json.writeValueAsBytes(settlement));
            reply(exchange, 200, json.writeValueAsString(Map.of(
                    "resource", exchange.getRequestURI().toString(), "paid", price.toString())), receipt);
        }
    }

    /** @return why the payment is refused, or null when it is good */
    private String verify(JsonNode payment) {
        // The payer's balance and other on-chain state are never read here, unlike an x402
        // facilitator, which also checks that the payer holds enough of the asset before
        // accepting.
        if (!PaymentRequirement.SCHEME_EXACT.equals(payment.path("scheme").asText())) {
            return "unsupported scheme '" + payment.path("scheme").asText() + "'";
        }
        if (!network.canonicalId().equals(payment.path("network").asText())) {
            return "wrong network '" + payment.path("network").asText() + "'";
        }
        JsonNode auth = payment.path("payload").path("authorization");
        String from = auth.path("from").asText().toLowerCase(Locale.ROOT);
        // Spent nonces are kept only in usedNonces in this process's memory and are forgotten when
        // it restarts, unlike EIP-3009, where the token contract records each used nonce on chain.
        String nonce = auth.path("nonce").asText();
        BigInteger validAfter = new BigInteger(auth.path("validAfter").asText());
        BigInteger validBefore = new BigInteger(auth.path("validBefore").asText());
        BigInteger nowSeconds = BigInteger.valueOf(Instant.now().getEpochSecond());
        if (!payTo.equalsIgnoreCase(auth.path("to").asText())) {
            return "payment is to " + auth.path("to").asText() + ", not " + payTo;
        }
        if (!price.equals(new BigInteger(auth.path("value").asText()))) {
            return "value " + auth.path("value").asText() + " is not the price " + price;
        }
        if (validBefore.compareTo(nowSeconds) <= 0 || validAfter.compareTo(nowSeconds) > 0) {
            return "authorization is not valid now";
        }
        EIP712TypedData typedData = TransferAuthorization.builder()
                .from(from)
                .to(auth.path("to").asText())
                .value(price)
                .validAfter(validAfter)
                .validBefore(validBefore)
                .nonce(HexFormat.of().parseHex(nonce.replaceFirst("^0x", "")))
                .tokenName(tokenName)
                .tokenVersion(tokenVersion)
                .chainId(network.chainId())
                .verifyingContract(asset)
                .build()
                .toTypedData();
        String signer;
        try {
            signer = Web3jWallet.recoverAddress(HexFormat.of().parseHex(
                    payment.path("payload").path("signature").asText().replaceFirst("^0x", "")), typedData);
        } catch (IllegalArgumentException e) {
            signer = null;
        }
        if (!from.equals(signer)) {
            return "signature does not recover " + from;
        }
        // EIP-3009 nonces are single-use per payer.
        return usedNonces.add(from + nonce) ? null : "nonce " + nonce + " was already used by " + from;
    }

    private String paymentRequired(HttpExchange exchange, String error) throws IOException {
        Map<String, Object> requirement = Map.of(
                "scheme", PaymentRequirement.SCHEME_EXACT,
                "network", network.canonicalId(),
                "maxAmountRequired", price.toString(),
                "resource", uri().resolve(exchange.getRequestURI()).toString(),
                "description", "paid resource " + exchange.getRequestURI().getPath(),
                "mimeType", "application/json",
                "payTo", payTo,
                "asset", asset,
                "maxTimeoutSeconds", MAX_TIMEOUT_SECONDS,
                "extra", Map.of("name", tokenName, "version", tokenVersion));
        return json.writeValueAsString(Map.of("x402Version", 1, "error", error, "accepts", List.of(requirement)));
    }

    private static void reply(HttpExchange exchange, int status, String body, String paymentResponse)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (paymentResponse != null) {
            exchange.getResponseHeaders().set("X-PAYMENT-RESPONSE", paymentResponse);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }
}
