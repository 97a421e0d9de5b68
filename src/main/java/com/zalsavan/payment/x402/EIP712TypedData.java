package com.zalsavan.payment.x402;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Computed EIP-712 typed-data digest in raw-bytes form, ready for
 * wallet consumption.
 *
 * <p>EIP-712 hashing produces a 32-byte domain separator and a 32-byte
 * struct hash. Web3j and most other Java wallets need both, packed
 * into a 66-byte blob prefixed with {@code 0x1901} for the final
 * digest. This record carries the unprefixed components; the wallet
 * does the final concatenation.
 *
 * <p>Carrying both halves explicitly means the wallet never has to
 * guess the domain separator.
 *
 * @param domainSeparator 32 bytes — built from chain id, verifying contract, name, version
 * @param structHash      32 bytes — EIP-712 struct hash of the
 *                         {@code TransferWithAuthorization(...)} struct
 *                         for this payment
 */
public record EIP712TypedData(byte[] domainSeparator, byte[] structHash) {
    /**
     * Both hashes must be exactly this long; the wallet packs them as 2 + 32 + 32 bytes.
     */
    public static final int HASH_LENGTH_BYTES = 32;

    public EIP712TypedData {
        // The length check must come before the copies below, because Arrays.copyOf pads or
        // truncates to the length it is given. Without the check a 31-byte input would be silently
        // zero-padded.
        if (domainSeparator == null || domainSeparator.length != HASH_LENGTH_BYTES) {
            throw new IllegalArgumentException(
                    "domainSeparator must be " + HASH_LENGTH_BYTES
                            + " bytes, got "
                            + (domainSeparator == null ? "null" : domainSeparator.length));
        }
        if (structHash == null || structHash.length != HASH_LENGTH_BYTES) {
            throw new IllegalArgumentException(
                    "structHash must be " + HASH_LENGTH_BYTES
                            + " bytes, got "
                            + (structHash == null ? "null" : structHash.length));
        }
        // Defensive copies on the way in so caller mutation cannot
        // change the stored hashes.
        domainSeparator = Arrays.copyOf(domainSeparator, HASH_LENGTH_BYTES);
        structHash = Arrays.copyOf(structHash, HASH_LENGTH_BYTES);
    }

    @Override
    public byte[] domainSeparator() {
        // Returns a copy on every call, so callers cannot alter the stored hash through the
        // returned array.
        return Arrays.copyOf(domainSeparator, HASH_LENGTH_BYTES);
    }

    @Override
    public byte[] structHash() {
        return Arrays.copyOf(structHash, HASH_LENGTH_BYTES);
    }

    @Override
    public String toString() {
        // Prints both hashes in full as lowercase hex.
        HexFormat hex = HexFormat.of();
        return "EIP712TypedData[domainSeparator=0x" + hex.formatHex(domainSeparator)
                + ", structHash=0x" + hex.formatHex(structHash) + "]";
    }
}
