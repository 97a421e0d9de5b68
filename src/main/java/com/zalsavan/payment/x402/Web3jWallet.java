package com.zalsavan.payment.x402;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

/**
 * EVM signing wallet backed by Web3j {@link ECKeyPair}. Implements
 * real EIP-712 typed-data signing for x402 EIP-3009
 * {@code TransferWithAuthorization} structures.
 *
 * <p><b>Scope:</b> EVM networks only (Base mainnet, Base Sepolia).
 *
 * <p><b>Security:</b>
 * <ul>
 *   <li>The private key is held inside {@link ECKeyPair} — Web3j
 *       does not provide a {@code char[]}-zeroing path. For
 *       production, use KMS / HSM / enclave backends behind the
 *       {@link Wallet} interface.</li>
 *   <li>The wallet is a signing oracle: the SDK never sees raw
 *       key material after {@link #fromPrivateKey} returns.</li>
 *   <li>The EIP-712 digest is computed with Keccak-256 (EVM spec
 *       requires Keccak-256, NOT SHA-256) and then signed with
 *       secp256k1 ECDSA.</li>
 * </ul>
 *
 * <p><b>Test/reference use:</b> For unit tests and reference
 * scenarios that don't need real on-chain verification, use
 * {@link InMemoryWallet} instead — it produces deterministic
 * signatures without key material.
 */
public final class Web3jWallet implements Wallet {

    /** EIP-712 domain prefix: {@code 0x1901}. */
    private static final byte[] EIP712_PREFIX = new byte[]{0x19, 0x01};

    private final ECKeyPair keyPair;
    private final String address;
    private final Network network;

    private Web3jWallet(ECKeyPair keyPair, Network network) {
        this.keyPair = keyPair;
        this.network = network;
        // Stored lower-cased without an EIP-55 checksum, so comparisons against other lower-cased
        // addresses can use String.equals.
        this.address = "0x" + Keys.getAddress(keyPair).toLowerCase(Locale.ROOT);
    }

    /**
     * Create a Web3jWallet from a raw private key hex string.
     *
     * @param privateKeyHex the private key as hex string (with or without 0x prefix)
     * @param network       the target EVM network
     * @return a new Web3jWallet ready for EIP-712 signing
     * @throws IllegalArgumentException if the key is invalid
     */
    public static Web3jWallet fromPrivateKey(String privateKeyHex, Network network) {
        Objects.requireNonNull(privateKeyHex, "privateKeyHex");
        Objects.requireNonNull(network, "network");
        // Rejected before key parsing, so an SVM network fails without touching key material.
        if (network.family() != Network.Family.EVM) {
            throw new IllegalArgumentException(
                    "Web3jWallet only supports EVM networks, got " + network);
        }
        // The hex is parsed as an unsigned magnitude. An all-zero key gives zero and is rejected
        // below.
        BigInteger key = Numeric.toBigInt(privateKeyHex);
        if (key.signum() <= 0) {
            throw new IllegalArgumentException("privateKey must be positive");
        }
        return new Web3jWallet(ECKeyPair.create(key), network);
    }

    @Override
    public String address() {
        return address;
    }

    @Override
    public Network network() {
        return network;
    }

    /**
     * Sign an EIP-712 typed-data envelope using real Keccak-256 +
     * secp256k1 ECDSA. Produces a 65-byte signature
     * ({@code r[32] || s[32] || v[1]}) per EVM spec.
     *
     * <p>The signing digest is computed as:
     * {@code Keccak-256(0x1901 || domainSeparator || structHash)}
     *
     * @param td the EIP-712 typed data
     * @return a 65-byte ECDSA signature (r || s || v)
     */
    @Override
    public byte[] signTypedData(EIP712TypedData td) {
        Objects.requireNonNull(td, "td");

        // EIP-712 digest: Keccak-256(0x1901 || domainSeparator || structHash)
        ByteBuffer buf = ByteBuffer.allocate(2 + 32 + 32);
        buf.put(EIP712_PREFIX);
        buf.put(td.domainSeparator());
        buf.put(td.structHash());
        byte[] digest = Hash.sha3(buf.array());

        // Sign the already-hashed digest with secp256k1 (no re-hashing)
        Sign.SignatureData sig = Sign.signMessage(digest, keyPair, false);

        // Convert to 65-byte format: r[32] || s[32] || v[1]
        byte[] out = new byte[65];
        // These copies assume Web3j returns r and s as 32-byte arrays. v is its single header
        // byte.
        System.arraycopy(sig.getR(), 0, out, 0, 32);
        System.arraycopy(sig.getS(), 0, out, 32, 32);
        out[64] = sig.getV()[0];
        return out;
    }

    /**
     * Recover the signer address from a 65-byte ECDSA signature and
     * the EIP-712 typed data that was signed.
     *
     * <p>Useful for post-signing verification (checking "does this
     * signature come from my wallet?") before submitting to
     * facilitator.
     *
     * @param signature the 65-byte signature (r || s || v)
     * @param td        the EIP-712 typed data that was signed
     * @return the recovered signer address ({@code 0x}-prefixed)
     * @throws IllegalArgumentException on malformed signature
     */
    public static String recoverAddress(byte[] signature, EIP712TypedData td) {
        Objects.requireNonNull(signature, "signature");
        Objects.requireNonNull(td, "td");
        // Checked before slicing, so a short array cannot cause an index error further down.
        if (signature.length != 65) {
            throw new IllegalArgumentException(
                    "signature must be 65 bytes, got " + signature.length);
        }

        // Recompute EIP-712 digest
        ByteBuffer buf = ByteBuffer.allocate(2 + 32 + 32);
        buf.put(EIP712_PREFIX);
        buf.put(td.domainSeparator());
        buf.put(td.structHash());
        byte[] digest = Hash.sha3(buf.array());

        // Extract r, s, v from signature
        byte[] r = Arrays.copyOfRange(signature, 0, 32);
        byte[] s = Arrays.copyOfRange(signature, 32, 64);
        byte v = signature[64];

        Sign.SignatureData sigData = new Sign.SignatureData(v, r, s);

        // Any failure during recovery is rethrown as IllegalArgumentException with the cause
        // attached.
        try {
            BigInteger pubKey = Sign.signedMessageHashToKey(digest, sigData);
            // Lower-cased like address(), so a caller can compare the result with wallet.address()
            // using equals.
            return "0x" + Keys.getAddress(pubKey).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Failed to recover address from signature", e);
        }
    }
}
