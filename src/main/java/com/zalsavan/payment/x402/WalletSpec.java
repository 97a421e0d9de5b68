package com.zalsavan.payment.x402;

import java.util.Map;
import java.util.Objects;

/**
 * Backend-agnostic wallet specification consumed by {@link
 * Wallet.Factory#create(WalletSpec)}.
 *
 * <p>SDK does not interpret {@link #attributes()} — the matched
 * {@link Wallet.Factory} parses them into backend-specific config.
 *
 * @param backend     backend id matching {@link Wallet.Factory#backend()}
 * @param network     target x402 network
 * @param attributes  backend-specific opaque attributes
 */
public record WalletSpec(
        String backend,
        Network network,
        Map<String, String> attributes
) {

    public WalletSpec {
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(network, "network");
        // Null becomes an empty map. The copy is immutable, and Map.copyOf throws on null keys or
        // values.
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
    }

    /** Convenience accessor — null if the attribute is absent. */
    public String attr(String key) {
        // Returns null for an absent key rather than throwing.
        return attributes.get(key);
    }
}
