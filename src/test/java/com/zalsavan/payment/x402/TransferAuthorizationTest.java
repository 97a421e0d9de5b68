/*
 * Checks TransferAuthorization against fixed expected bytes: its EIP-712 domain separator and
 * struct hash, the signature Web3jWallet makes for a known key, and recovery of the signer's
 * address from that signature. It also checks that the builder and the wallet refuse malformed
 * input.
 */
package com.zalsavan.payment.x402;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.HexFormat;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class TransferAuthorizationTest {

    /**
     * Test-only key; ADDRESS is the lowercase address the wallet must derive from it, compared
     * exactly.
     */
    static final String KEY = "0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318";
    static final String ADDRESS = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23";

    /**
     * Returns a fresh, valid builder on each call, so each bad case below changes exactly one
     * field.
     */
    static TransferAuthorization.Builder vector() {
        return TransferAuthorization.builder()
                .from(ADDRESS)
                .to("0x1111111111111111111111111111111111111111")
                .value(BigInteger.valueOf(1_500_000))
                .validAfter(BigInteger.ZERO)
                .validBefore(BigInteger.valueOf(2_000_000_000L))
                .nonce(new byte[32])
                .tokenName("USDC")
                .tokenVersion("2")
                .chainId(84532)
                .verifyingContract("0x036CbD53842c5426634e7929541eC2318f3dCF7e");
    }

    static byte[] hex(String s) {
        // Drops the 0x prefix, which HexFormat does not accept.
        return HexFormat.of().parseHex(s.substring(2));
    }

    @Test
    void typedDataAndSignatureMatchAnIndependentEip712Implementation() {
        EIP712TypedData td = vector().build().toTypedData();
        assertArrayEquals(hex("0x71f17a3b2ff373b803d70a5a07c046c1a2bc8e89c09ef722fcb047abe94c9818"),
                td.domainSeparator());
        assertArrayEquals(hex("0xadbd25cc9651141de986446df96b2d48049f4e59f7e2986c1c6c9705a940f89e"),
                td.structHash());

        Web3jWallet wallet = Web3jWallet.fromPrivateKey(KEY, Network.BASE_SEPOLIA);
        assertEquals(ADDRESS, wallet.address());
        // Compared byte for byte, so signing must give the same 65 bytes every time for this key
        // and typed data; recovery below must lead back to ADDRESS.
        byte[] signature = wallet.signTypedData(td);
        assertArrayEquals(hex("0xd0ca6c7d7a7869b2ad637b30ac43d1e3759200ff3c393ffce1a7c2e1bf33557a"
                + "21dcf7d7c89bb8555a6b478d9781fdb7ce413767bd4c7901da3b7dc426a43c0f1c"), signature);
        assertEquals(ADDRESS, Web3jWallet.recoverAddress(signature, td));
    }

    @Test
    void builderRefusesMalformedInput() {
        // Each case must fail at build(): a too-short address, a non-hex character, a non-address
        // string, a negative value, a validBefore of zero, a 31-byte nonce and a zero chain id.
        for (UnaryOperator<TransferAuthorization.Builder> bad : List.<UnaryOperator<TransferAuthorization.Builder>>of(
                b -> b.to("0x1234"),
                b -> b.from("0x2c7536e3605d9c16a7a3d7b1898e529396a65cZZ"),
                b -> b.verifyingContract("not an address at all, not an address at all"),
                b -> b.value(BigInteger.valueOf(-1)),
                b -> b.validBefore(BigInteger.ZERO),
                b -> b.nonce(new byte[31]),
                b -> b.chainId(0))) {
            assertThrows(IllegalArgumentException.class, () -> bad.apply(vector()).build());
        }
    }

    @Test
    void walletRefusesNonEvmNetworksAndRecoveryRefusesShortSignatures() {
        assertThrows(IllegalArgumentException.class,
                () -> Web3jWallet.fromPrivateKey(KEY, Network.SOLANA_MAINNET));
        // A 64-byte signature is refused; recovery takes the 65-byte form the wallet produces.
        assertThrows(IllegalArgumentException.class,
                () -> Web3jWallet.recoverAddress(new byte[64], vector().build().toTypedData()));
    }
}
