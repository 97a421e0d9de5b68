package com.zalsavan.payment.x402;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * Deterministic in-memory {@link Wallet} for tests and reference
 * scenarios. Signs EIP-712 typed data with a SHA-256-derived
 * signature so downstream code paths exercise the same shapes that
 * production wallets produce (65-byte signature on EVM, 64-byte on
 * SVM) without any real key material.
 *
 * <p><b>WARNING</b>: This wallet produces signatures that cannot be
 * verified by any on-chain facilitator. It exists so that tests can
 * run the full client → facilitator → result loop without holding
 * private keys. Do NOT use in adopter code paths that produce real
 * signatures.
 *
 * <p>Determinism: {@link #signTypedData(EIP712TypedData)} hashes
 * {@code (address || domainSeparator || structHash)} through
 * SHA-256, then expands to the family-specific signature length.
 * Same inputs always produce the same signature.
 */
public final class InMemoryWallet implements Wallet {

    public static final String BACKEND_ID = "in-memory";

    private static final int EVM_SIGNATURE_BYTES = 65;
    private static final int SVM_SIGNATURE_BYTES = 64;

    private final String address;
    private final Network network;

    private InMemoryWallet(String address, Network network) {
        // Lower-cased so that mixed-case forms of the same address yield the same signature,
        // because the address bytes feed the seed.
        this.address = Objects.requireNonNull(address, "address").toLowerCase(Locale.ROOT);
        this.network = Objects.requireNonNull(network, "network");
        // Checked after lower-casing, so "0X" is also accepted. Only the prefix is checked here.
        if (!this.address.startsWith("0x")) {
            throw new IllegalArgumentException("address must start with 0x: " + address);
        }
    }

    /**
     * Constructor for tests. Production code should use a real
     * wallet implementation.
     *
     * @param address hex address with {@code 0x} prefix
     * @param network bound network for the wallet
     */
    public static InMemoryWallet forTesting(String address, Network network) {
        return new InMemoryWallet(address, network);
    }

    @Override public String address() { return address; }
    @Override public Network network() { return network; }

    @Override
    public byte[] signTypedData(EIP712TypedData td) {
        Objects.requireNonNull(td, "td");
        // Any non-EVM family gets the 64-byte length.
        int outLen = (network.family() == Network.Family.EVM)
                ? EVM_SIGNATURE_BYTES
                : SVM_SIGNATURE_BYTES;
        // SHA-256(address || domainSeparator || structHash)
        byte[] seed = sha256Concat(
                address.getBytes(),
                td.domainSeparator(),
                td.structHash());
        // Expand by re-hashing: out = seed || sha256(seed) || sha256(sha256(seed)) || ...
        // until we reach outLen.
        byte[] out = new byte[outLen];
        // EVM (65 bytes): 32 bytes of seed, then 32 of sha256(seed), then 1 byte of the third
        // block. SVM (64 bytes): exactly two blocks.
        int filled = 0;
        byte[] block = seed;
        while (filled < outLen) {
            int copyLen = Math.min(block.length, outLen - filled);
            System.arraycopy(block, 0, out, filled, copyLen);
            filled += copyLen;
            // Skips the extra hash once the output is full. For 64 bytes no third block is ever
            // computed.
            if (filled < outLen) {
                block = sha256Concat(block);
            }
        }
        return out;
    }

    private static byte[] sha256Concat(byte[]... parts) {
        try {
            // A fresh MessageDigest on each call, because instances keep state and are not
            // thread-safe. SHA-256 is required on every Java platform, so the catch is not
            // expected to fire.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
