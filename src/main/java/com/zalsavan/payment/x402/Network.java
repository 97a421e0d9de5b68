package com.zalsavan.payment.x402;

import java.util.Locale;

/**
 * x402 network identifiers.
 *
 * <p>x402 uses string identifiers for networks because SVM has no
 * native chain-id concept and EVM tooling historically used EIP-155
 * ints. The SDK exposes the string identifiers as canonical IDs and
 * provides the EIP-155 int mapping for EVM networks only.
 */
public enum Network {

    /** Base mainnet. EIP-155 chain id 8453. Production path. */
    BASE_MAINNET("base-mainnet", 8453, Family.EVM),

    /**
     * Base Sepolia testnet. EIP-155 chain id 84532. Use for local
     * development + integration testing.
     */
    BASE_SEPOLIA("base-sepolia", 84532, Family.EVM),

    /**
     * Solana mainnet. No EIP-155 chain id (SVM uses base58 program
     * IDs). The enum slot exists so spec payloads parse cleanly.
     */
    SOLANA_MAINNET("solana-mainnet", 0, Family.SVM);

    private final String canonicalId;
    /**
     * Zero for SVM. TransferAuthorization.Builder rejects a chainId of zero or less, so it cannot
     * build an authorization for SVM.
     */
    private final int chainId;
    private final Family family;

    Network(String canonicalId, int chainId, Family family) {
        this.canonicalId = canonicalId;
        this.chainId = chainId;
        this.family = family;
    }

    /** @return the canonical string identifier used in x402 wire format. */
    public String canonicalId() {
        return canonicalId;
    }

    /** @return the EIP-155 chain id, or {@code 0} if not EVM. */
    public int chainId() {
        return chainId;
    }

    public Family family() {
        return family;
    }

    /**
     * Parse the canonical id back to a {@link Network}.
     *
     * @param id the string identifier (case-insensitive)
     * @return the matching network
     * @throws IllegalArgumentException if the id is null or unknown
     */
    public static Network ofCanonicalId(String id) {
        if (id == null) throw new IllegalArgumentException("network id is null");
        String normalised = id.toLowerCase(Locale.ROOT);
        for (Network n : values()) {
            // Input is lower-cased first, so "BASE-MAINNET" matches "base-mainnet". An unknown id
            // throws instead of returning null.
            if (n.canonicalId.equals(normalised)) return n;
        }
        throw new IllegalArgumentException("unknown x402 network: " + id);
    }

    /** Network family — drives signing scheme + address format. */
    public enum Family {
        /** EVM (Ethereum, Base, BSC, Polygon, etc.). */
        EVM,
        /** SVM (Solana). */
        SVM
    }
}
