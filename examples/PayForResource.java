/*
 * Builds a Base Sepolia x402 broker, reading its wallet key under the X402_SEPOLIA prefix. It
 * prices the resource URL as a one-unit service and prints the result of settling the same quote
 * twice. Both settles share the quote's idempotency key, so, as the broker tests check, the second
 * returns AlreadySettled with the first transaction id and pays nothing.
 */
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.payment.Quote;
import com.zalsavan.payment.Service;
import com.zalsavan.payment.x402.EnvKeystoreWallet;
import com.zalsavan.payment.x402.Network;
import com.zalsavan.payment.x402.X402Config;
import com.zalsavan.payment.x402.X402PaymentBroker;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;
import java.util.Optional;

/**
 * Pays for one x402 resource: quote, settle, then settle again.
 * Usage: java -cp target/classes:$(cat target/classpath.txt) examples/PayForResource.java URL [FACILITATOR]
 * with the payer's key in X402_SEPOLIA_PRIVATE_KEY.
 */
public class PayForResource {

    public static void main(String[] args) {
        // With no arguments, the resource and the facilitator both default to a local server on
        // port 4021.
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:4021/weather";
        URI facilitator = URI.create(args.length > 1 ? args[1] : "http://127.0.0.1:4021/");
        // The config builder refuses a wallet whose network differs from network(), so both name
        // BASE_SEPOLIA.
        X402PaymentBroker broker = X402PaymentBroker.create(X402Config.builder()
                .wallet(EnvKeystoreWallet.fromEnv("X402_SEPOLIA", Network.BASE_SEPOLIA))
                .network(Network.BASE_SEPOLIA)
                .facilitator(facilitator)
                .build());
        // The broker finds the resource URL under this metadata key; without it quote throws
        // QuoteRejectedException.
        Service service = new Service("example", BigDecimal.ONE, Optional.empty(),
                Map.of(X402PaymentBroker.METADATA_RESOURCE_URL, url));

        Quote quote = broker.quote(new AgentPrincipal("example-payer", "1"),
                new AgentPrincipal("example-payee", "1"), service);
        System.out.println("price: " + quote.priceUSD() + " USD");
        System.out.println(broker.settle(quote));
        System.out.println(broker.settle(quote));
    }
}
