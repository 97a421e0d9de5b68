package com.zalsavan.payment.x402;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

/**
 * EIP-712 typed-data envelope for EIP-3009 {@code
 * TransferWithAuthorization} — the structured message that USDC
 * consumes to bind a payment to a specific (token, chain, recipient,
 * amount, validity-window, nonce) tuple.
 *
 * <p>{@link #toTypedData()} computes the EIP-712 domain separator
 * and struct hash, returning a {@link EIP712TypedData} ready for
 * {@link Wallet#signTypedData(EIP712TypedData)}. Inside the SDK we
 * use Web3j's {@link Hash#sha3(byte[])} (Keccak-256, the EVM hash
 * function) because EIP-712 mandates Keccak-256, not SHA-256.
 *
 * <p>{@link EIP712TypedData} carries raw bytes; the Wallet
 * implementation packs the {@code 0x1901} prefix.
 */
public final class TransferAuthorization {

    /**
     * EIP-712 type hash of the {@code EIP712Domain} struct.
     */
    static final byte[] EIP712_DOMAIN_TYPE_HASH = Hash.sha3(
            "EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)"
                    .getBytes(StandardCharsets.UTF_8));

    /**
     * EIP-3009 type hash for the
     * {@code TransferWithAuthorization} message.
     */
    static final byte[] TRANSFER_WITH_AUTH_TYPE_HASH = Hash.sha3(
            ("TransferWithAuthorization("
                    + "address from,"
                    + "address to,"
                    + "uint256 value,"
                    + "uint256 validAfter,"
                    + "uint256 validBefore,"
                    + "bytes32 nonce"
                    + ")").getBytes(StandardCharsets.UTF_8));

    private final String from;
    private final String to;
    private final BigInteger value;
    private final BigInteger validAfter;
    private final BigInteger validBefore;
    private final byte[] nonce;
    private final String tokenName;
    private final String tokenVersion;
    private final int chainId;
    private final String verifyingContract;

    private TransferAuthorization(Builder b) {
        this.from = b.from;
        this.to = b.to;
        this.value = b.value;
        this.validAfter = b.validAfter;
        this.validBefore = b.validBefore;
        // Copied again so the instance shares no array with the builder or the caller.
        this.nonce = Arrays.copyOf(b.nonce, b.nonce.length);
        this.tokenName = b.tokenName;
        this.tokenVersion = b.tokenVersion;
        this.chainId = b.chainId;
        this.verifyingContract = b.verifyingContract;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String from() { return from; }
    public String to() { return to; }
    public BigInteger value() { return value; }
    public BigInteger validAfter() { return validAfter; }
    public BigInteger validBefore() { return validBefore; }
    /**
     * Returns a copy, so callers cannot change the nonce that goes into structHash().
     */
    public byte[] nonce() { return Arrays.copyOf(nonce, nonce.length); }

    /**
     * Compute the EIP-712 typed-data envelope for this authorization.
     * Domain + struct hashes use Keccak-256 per EIP-712 spec.
     */
    public EIP712TypedData toTypedData() {
        return new EIP712TypedData(domainSeparator(), structHash());
    }

    byte[] domainSeparator() {
        // EIP-712 domain encoding (each field 32 bytes):
        //   - typeHash (32) -- already a hash, 32 bytes
        //   - hash(name) (32)
        //   - hash(version) (32)
        //   - chainId (32) -- uint256
        //   - address verifyingContract (32, left-padded)
        ByteBuffer buf = ByteBuffer.allocate(5 * 32);
        buf.put(EIP712_DOMAIN_TYPE_HASH);
        buf.put(Hash.sha3(tokenName.getBytes(StandardCharsets.UTF_8)));
        buf.put(Hash.sha3(tokenVersion.getBytes(StandardCharsets.UTF_8)));
        // chainId is always positive here, because the builder enforces it. Example: 8453 = 0x2105
        // encodes as 30 zero bytes, then 0x21 0x05.
        buf.put(toUint256(BigInteger.valueOf(chainId)));
        buf.put(toAddress(verifyingContract));
        return Hash.sha3(buf.array());
    }

    byte[] structHash() {
        // EIP-3009 struct encoding (each field 32 bytes):
        //   - typeHash (32)
        //   - address from (32, left-padded)
        //   - address to (32, left-padded)
        //   - uint256 value (32)
        //   - uint256 validAfter (32)
        //   - uint256 validBefore (32)
        //   - bytes32 nonce (32)
        ByteBuffer buf = ByteBuffer.allocate(7 * 32);
        buf.put(TRANSFER_WITH_AUTH_TYPE_HASH);
        buf.put(toAddress(from));
        buf.put(toAddress(to));
        buf.put(toUint256(value));
        buf.put(toUint256(validAfter));
        buf.put(toUint256(validBefore));
        buf.put(toBytes32(nonce));
        return Hash.sha3(buf.array());
    }

    private static byte[] toUint256(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        // BigInteger.toByteArray returns minimal big-endian two's-
        // complement, possibly with a sign byte. For non-negative
        // values it may carry a leading 0x00 sign byte to keep the
        // sign bit clear. We strip-pad to a fixed-size 32-byte
        // big-endian buffer, keeping the low-order 32 bytes when
        // the encoding is longer.
        if (raw.length > 32) {
            System.arraycopy(raw, raw.length - 32, out, 0, 32);
        } else {
            // Left-pads with zeros. Non-negative values are guaranteed for value by the builder.
            System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        }
        return out;
    }

    private static byte[] toAddress(String hex) {
        // Web3j's parser accepts input with or without the 0x prefix.
        byte[] addressBytes = Numeric.hexStringToByteArray(hex);
        if (addressBytes.length != 20) {
            // Builder.requireEvmAddress already validates length
            // before construction. This is defence-in-depth — we
            // fail loudly instead of silently truncating an address.
            throw new IllegalArgumentException(
                    "address must be 20 bytes (40 hex chars), got " + addressBytes.length);
        }
        // EIP-712 mandates address left-padded to 32 bytes.
        byte[] out = new byte[32];
        // The 20 address bytes occupy positions 12–31, and the first 12 stay zero.
        System.arraycopy(addressBytes, 0, out, 32 - 20, 20);
        return out;
    }

    private static byte[] toBytes32(byte[] raw) {
        if (raw.length != 32) {
            throw new IllegalArgumentException("bytes32 must be 32 bytes, got " + raw.length);
        }
        // A copy, so nothing written into the buffer aliases the stored nonce.
        return Arrays.copyOf(raw, 32);
    }

    /** Builder for {@link TransferAuthorization}. */
    public static final class Builder {
        private String from;
        private String to;
        private BigInteger value;
        /**
         * Defaults to zero, meaning valid from the start of time. validBefore has no default and
         * must be set.
         */
        private BigInteger validAfter = BigInteger.ZERO;
        private BigInteger validBefore;
        private byte[] nonce;
        private String tokenName;
        private String tokenVersion;
        /**
         * Stays 0 unless set, which build() rejects.
         */
        private int chainId;
        private String verifyingContract;

        private Builder() {}

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public Builder value(BigInteger value) {
            this.value = value;
            return this;
        }

        public Builder validAfter(BigInteger validAfter) {
            this.validAfter = validAfter;
            return this;
        }

        public Builder validBefore(BigInteger validBefore) {
            this.validBefore = validBefore;
            return this;
        }

        public Builder nonce(byte[] nonce) {
            // A null nonce throws here, not at build().
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            return this;
        }

        public Builder tokenName(String tokenName) {
            this.tokenName = tokenName;
            return this;
        }

        public Builder tokenVersion(String tokenVersion) {
            this.tokenVersion = tokenVersion;
            return this;
        }

        public Builder chainId(int chainId) {
            this.chainId = chainId;
            return this;
        }

        public Builder verifyingContract(String verifyingContract) {
            this.verifyingContract = verifyingContract;
            return this;
        }

        public TransferAuthorization build() {
            Objects.requireNonNull(from, "from");
            Objects.requireNonNull(to, "to");
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(validBefore, "validBefore");
            Objects.requireNonNull(nonce, "nonce");
            Objects.requireNonNull(tokenName, "tokenName");
            Objects.requireNonNull(tokenVersion, "tokenVersion");
            Objects.requireNonNull(verifyingContract, "verifyingContract");
            if (value.signum() < 0) {
                throw new IllegalArgumentException("value cannot be negative");
            }
            if (nonce.length != 32) {
                throw new IllegalArgumentException("nonce must be 32 bytes");
            }
            if (chainId <= 0) {
                throw new IllegalArgumentException("chainId must be positive");
            }
            // Strictly greater: validBefore equal to validAfter leaves an empty window and is
            // rejected.
            if (validBefore.compareTo(validAfter) <= 0) {
                throw new IllegalArgumentException("validBefore must be after validAfter");
            }
            // Validate that addresses are EVM-shaped (0x + 40 hex
            // chars). Catches obviously wrong inputs (truncated,
            // free-text, typos) at construction time instead of
            // silently producing an unverifiable struct hash.
            requireEvmAddress(from, "from");
            requireEvmAddress(to, "to");
            requireEvmAddress(verifyingContract, "verifyingContract");
            return new TransferAuthorization(this);
        }

        private static void requireEvmAddress(String hex, String fieldName) {
            // Accepts both "0x" and "0X", as well as no prefix at all. Mixed-case hex is accepted,
            // and no checksum is checked.
            String stripped = (hex.startsWith("0x") || hex.startsWith("0X"))
                    ? hex.substring(2)
                    : hex;
            if (stripped.length() != 40) {
                throw new IllegalArgumentException(
                        fieldName + " must be a 20-byte EVM address (0x + 40 hex chars), got '"
                                + hex + "'");
            }
            for (int i = 0; i < stripped.length(); i++) {
                char c = stripped.charAt(i);
                boolean isHex = (c >= '0' && c <= '9')
                        || (c >= 'a' && c <= 'f')
                        || (c >= 'A' && c <= 'F');
                if (!isHex) {
                    throw new IllegalArgumentException(
                            fieldName + " contains non-hex character '" + c + "'");
                }
            }
        }
    }
}
