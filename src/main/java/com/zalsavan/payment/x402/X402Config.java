package com.zalsavan.payment.x402;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Caller-supplied configuration for the x402 client.
 *
 * <p>No private key acquisition in the SDK — the {@link Wallet} is
 * supplied by the consumer (KMS, HSM, local keystore, etc.).
 *
 * <p>{@link #builder()} is the convenient entry point; it wraps the
 * optional collaborators and delegates to the canonical constructor,
 * which validates inputs and fills defaults.
 *
 * @param wallet         SDK-spec signing wallet
 * @param network        target x402 network
 * @param facilitator    base URL of the x402 facilitator
 * @param quoteTtl       how long a quote stays valid
 *                        (default 60s)
 * @param maxSlippageBps maximum acceptable swap slippage in basis
 *                        points (default 50 = 0.5%)
 * @param httpClient     JDK {@link HttpClient}; consumers may
 *                        thread through their own for connection
 *                        pooling, timeouts, custom SSL trust
 * @param liabilitySink  optional liability sink; empty when absent
 * @param authorityScope optional authority scope; empty when absent
 */
public record X402Config(
        Wallet wallet,
        Network network,
        URI facilitator,
        Duration quoteTtl,
        BigDecimal maxSlippageBps,
        HttpClient httpClient,
        Optional<LiabilitySink> liabilitySink,
        Optional<AuthorityScope> authorityScope
) {

    public static final Duration DEFAULT_QUOTE_TTL = Duration.ofSeconds(60);
    /**
     * 50 basis points = 0.5%.
     */
    public static final BigDecimal DEFAULT_MAX_SLIPPAGE_BPS = BigDecimal.valueOf(50);

    public X402Config {
        // Wallet and network are null-checked before wallet.network() is called below.
        Objects.requireNonNull(wallet, "wallet");
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(facilitator, "facilitator");
        // Defence: wallet network must match config network —
        // fail-closed against accidental cross-chain sign requests.
        if (wallet.network() != network) {
            throw new IllegalArgumentException(
                    "wallet network (" + wallet.network()
                            + ") does not match config network (" + network + ")");
        }
        // Null means "use the default". Zero and negative values are errors, not defaults.
        if (quoteTtl == null) {
            quoteTtl = DEFAULT_QUOTE_TTL;
        } else if (quoteTtl.isNegative() || quoteTtl.isZero()) {
            throw new IllegalArgumentException(
                    "quoteTtl must be positive, got " + quoteTtl);
        }
        if (maxSlippageBps == null) {
            maxSlippageBps = DEFAULT_MAX_SLIPPAGE_BPS;
        } else if (maxSlippageBps.signum() < 0) {
            throw new IllegalArgumentException(
                    "maxSlippageBps must be non-negative, got " + maxSlippageBps);
        }
        if (httpClient == null) {
            // Without a supplied client, each config gets its own new default HttpClient.
            httpClient = HttpClient.newHttpClient();
        }
        // Tolerates a null Optional from direct constructor calls and normalises it to empty.
        liabilitySink = Objects.requireNonNullElse(liabilitySink, Optional.empty());
        authorityScope = Objects.requireNonNullElse(authorityScope, Optional.empty());
    }

    /** Fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Wallet wallet;
        private Network network;
        private URI facilitator;
        private Duration quoteTtl;
        private BigDecimal maxSlippageBps;
        private HttpClient httpClient;
        private LiabilitySink liabilitySink;
        private AuthorityScope authorityScope;

        private Builder() {}

        public Builder wallet(Wallet wallet) {
            this.wallet = wallet;
            return this;
        }

        public Builder network(Network network) {
            this.network = network;
            return this;
        }

        public Builder facilitator(URI facilitator) {
            this.facilitator = facilitator;
            return this;
        }

        public Builder quoteTtl(Duration quoteTtl) {
            this.quoteTtl = quoteTtl;
            return this;
        }

        public Builder maxSlippageBps(BigDecimal maxSlippageBps) {
            this.maxSlippageBps = maxSlippageBps;
            return this;
        }

        public Builder httpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder liabilitySink(LiabilitySink liabilitySink) {
            this.liabilitySink = liabilitySink;
            return this;
        }

        public Builder authorityScope(AuthorityScope authorityScope) {
            this.authorityScope = authorityScope;
            return this;
        }

        /**
         * The builder does no checks of its own. All validation and defaulting happen in the
         * canonical constructor.
         */
        public X402Config build() {
            return new X402Config(wallet, network, facilitator, quoteTtl,
                    maxSlippageBps, httpClient,
                    Optional.ofNullable(liabilitySink),
                    Optional.ofNullable(authorityScope));
        }
    }
}
