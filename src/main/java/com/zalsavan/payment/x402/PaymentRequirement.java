package com.zalsavan.payment.x402;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Single payment option as advertised by the server in the
 * {@code accepts} array of an x402 payment-required response.
 *
 * <p>Field shape mirrors the spec-defined {@code PaymentRequirements}
 * type. {@code maxAmountRequired} is a STRING (decimal micro-units of
 * the asset) per spec — converting to a numeric type would silently
 * truncate large amounts.
 *
 * <p>The {@code extra} field carries the spec-required {@code name}
 * + {@code version} (USDC EIP-712 domain params) and any additional
 * adopter-defined keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentRequirement(
        String scheme,
        String network,
        // Accepts both camelCase and snake_case on the wire.
        @JsonAlias({"maxAmountRequired", "max_amount_required"})
        String maxAmountRequired,
        String resource,
        String description,
        String mimeType,
        @JsonAlias({"payTo", "pay_to"})
        String payTo,
        String asset,
        @JsonAlias({"maxTimeoutSeconds", "max_timeout_seconds"})
        int maxTimeoutSeconds,
        Map<String, String> extra
) {

    /** scheme name for the x402 "exact" payment scheme. */
    public static final String SCHEME_EXACT = "exact";

    /**
     * Compact canonical constructor. Validates required fields
     * up-front so we catch malformed payloads early.
     */
    public PaymentRequirement {
        // Null checks come before the blank checks, so a null field reports NullPointerException,
        // not IllegalArgumentException.
        Objects.requireNonNull(scheme, "scheme");
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(maxAmountRequired, "maxAmountRequired");
        Objects.requireNonNull(payTo, "payTo");
        Objects.requireNonNull(asset, "asset");
        if (scheme.isBlank()) throw new IllegalArgumentException("scheme is blank");
        if (network.isBlank()) throw new IllegalArgumentException("network is blank");
        if (maxAmountRequired.isBlank()) throw new IllegalArgumentException("maxAmountRequired is blank");
        if (payTo.isBlank()) throw new IllegalArgumentException("payTo is blank");
        if (asset.isBlank()) throw new IllegalArgumentException("asset is blank");
        // Zero is rejected. This includes the 0 an int field takes when it is absent from the
        // payload.
        if (maxTimeoutSeconds <= 0) {
            throw new IllegalArgumentException("maxTimeoutSeconds must be positive, got " + maxTimeoutSeconds);
        }
        // The stored map is immutable and detached from the caller's map. Map.copyOf throws on
        // null keys or values.
        extra = extra != null ? Map.copyOf(extra) : Map.of();
    }

    /**
     * @return true if the SDK supports this requirement (scheme is
     *         "exact", the target network is EVM, AND this
     *         requirement's network matches the target network).
     */
    public boolean isHandled(Network targetNetwork) {
        Objects.requireNonNull(targetNetwork, "targetNetwork");
        // Scheme is matched case-insensitively, so "EXACT" is handled.
        if (!SCHEME_EXACT.equalsIgnoreCase(scheme)) return false;
        // Only EVM is supported: the EIP-3009 sign path assumes EVM
        // addressing, so non-EVM families must not pass through.
        if (targetNetwork.family() != Network.Family.EVM) {
            return false;
        }
        // Only the payload side is lower-cased. The enum's canonical ids are already lowercase.
        return targetNetwork.canonicalId().equals(network.toLowerCase(Locale.ROOT));
    }

    /**
     * Convenience accessor for the USDC EIP-712 token name as
     * required by spec field {@code extra.name}.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String tokenName() {
        // An absent "name" falls back to "USD Coin". This value feeds the EIP-712 domain
        // separator, so a wrong name yields a signature the token contract rejects.
        return extra.getOrDefault("name", "USD Coin");
    }

    /**
     * Convenience accessor for the USDC EIP-712 token version as
     * required by spec field {@code extra.version}.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String tokenVersion() {
        return extra.getOrDefault("version", "2");
    }

    /**
     * Parse {@code maxAmountRequired} as a {@link BigInteger}.
     * Throws {@link NumberFormatException} for any non-decimal
     * input — callers MUST fail-closed on this exception.
     */
    public BigInteger maxAmountAsBigInteger() {
        // Parses base 10 and accepts a leading sign, e.g. "1000000" → 1000000 and "-5" → -5.
        // "1.5", "" or embedded spaces throw.
        return new BigInteger(maxAmountRequired);
    }

    // The aliases are repeated on the accessors alongside the record components.
    @JsonAlias({"maxAmountRequired", "max_amount_required"})
    public String maxAmountRequired() {
        return maxAmountRequired;
    }

    @JsonAlias({"payTo", "pay_to"})
    public String payTo() {
        return payTo;
    }

    @JsonAlias({"maxTimeoutSeconds", "max_timeout_seconds"})
    public int maxTimeoutSeconds() {
        return maxTimeoutSeconds;
    }
}
