package com.zalsavan.payment.x402;

import java.util.Optional;
import java.util.ServiceLoader;

/**
 * SDK-side wallet abstraction for x402 signing.
 *
 * <p>{@link Wallet} is a pure signing interface; key acquisition
 * lives entirely in the consumer. The wallet is a signing oracle,
 * not a key carrier. Production deployments wrap a KMS, HSM, or
 * hardware wallet behind this interface.
 *
 * <p>{@link #signTypedData} accepts a fully-formed
 * {@link EIP712TypedData} bundle (domain + struct hashes), not a
 * single struct hash. EIP-712 mandates a domain separator from
 * {@code (name, version, chainId, verifyingContract)} — letting the
 * SDK provide both halves is safer than asking each wallet
 * implementation to compute the domain separator under that exact
 * spec.
 *
 * <h3>Factory / service-loader pattern</h3>
 *
 * The SDK exposes no fixed key-loading API. Implementations register
 * themselves via {@link java.util.ServiceLoader}:
 *
 * <pre>{@code
 * // META-INF/services/com.zalsavan.payment.x402.Wallet$Factory
 * com.example.MyVaultWalletFactory
 * }</pre>
 *
 * <p>Callers then discover via {@link Factory#discover(String)}
 * OR pass an explicit factory instance. The {@code backendId} is
 * a free-form label like {@code "in-memory"}, {@code "vault"},
 * or {@code "ledger"} — the SDK does not enumerate or interpret
 * backend ids.
 *
 * @see EIP712TypedData
 * @see InMemoryWallet
 */
public interface Wallet {

    /**
     * @return the public-key wallet address in EVM hex form
     *         ({@code 0x}-prefixed).
     */
    String address();

    /**
     * @return the {@link Network} this wallet is bound to.
     *         {@link X402Config} rejects a wallet whose network
     *         differs from the configured one — fail-closed against
     *         accidental cross-chain signing.
     */
    Network network();

    /**
     * Sign an EIP-712 typed-data envelope.
     *
     * <p>The SDK computes both the EIP-712 domain separator and the
     * struct hash inside {@code TransferAuthorization} (see
     * {@code com.zalsavan.payment.x402.TransferAuthorization.toTypedData}),
     * passes them here as {@link EIP712TypedData}, and the wallet
     * implementation finalises the digest using its own crypto
     * primitives.
     *
     * @param td the computed domain separator + struct hash bundle
     * @return the 65-byte ECDSA signature for EVM, OR a 64-byte
     *         signature for SVM.
     */
    byte[] signTypedData(EIP712TypedData td);

    /**
     * Factory SPI — implementations register via {@link
     * java.util.ServiceLoader} so the SDK can instantiate them by
     * backend id without hard-coding any wallet library.
     */
    interface Factory {
        /**
         * @return a short backend id used as the discovery key —
         *         e.g. {@code "in-memory"}, {@code "vault"},
         *         {@code "ledger"}. The SDK does not interpret this
         *         string beyond matching it against the
         *         {@code backendId} argument to {@link
         *         #discover(String)}.
         */
        String backend();

        /**
         * Construct a {@link Wallet} for the given spec.
         *
         * @param spec the wallet specification (backend id +
         *         network + opaque backend attributes)
         * @return the constructed wallet
         */
        Wallet create(WalletSpec spec);

        /**
         * Discover the first installed {@link Factory}. Used by
         * consumers who want "give me whatever wallet is configured
         * via classpath" without an explicit choice.
         *
         * @return the discovered factory, or empty if none
         *         installed
         */
        static Optional<Factory> discover() {
            // Returns whichever provider ServiceLoader yields first. With several factories
            // installed, the choice depends on classpath order.
            return ServiceLoader.load(Factory.class).findFirst();
        }

        /**
         * Discover a factory matching {@code backendId}. Returns the
         * first match across all installed factories.
         *
         * @param backendId the {@link #backend()} string to match
         * @return the matched factory, or empty
         */
        static Optional<Factory> discover(String backendId) {
            // A null backendId yields empty, never an exception.
            if (backendId == null) return Optional.empty();
            // A fresh ServiceLoader on each call. Providers are instantiated lazily while
            // iterating, up to the first match.
            for (Factory f : ServiceLoader.load(Factory.class)) {
                // Exact, case-sensitive match. "In-Memory" does not match "in-memory".
                if (backendId.equals(f.backend())) return Optional.of(f);
            }
            return Optional.empty();
        }
    }
}
