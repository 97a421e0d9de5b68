/*
 * Tests the three ways a Wallet is obtained. EnvKeystoreWallet reads a prefixed key variable
 * through a lookup function, InMemoryWallet makes fake signatures, and Wallet.Factory
 * implementations are discovered by backend id through service registration.
 */
package com.zalsavan.payment.x402;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WalletTest {

    /** Registered in src/test/resources/META-INF/services as a caller's factory would be. */
    public static final class TestFactory implements Wallet.Factory {
        @Override
        public String backend() {
            return "test-env";
        }

        @Override
        public Wallet create(WalletSpec spec) {
            // Passes the spec's attribute map as the variable lookup, so the key comes from the
            // attributes rather than from the process environment.
            return EnvKeystoreWallet.fromEnv(spec.attr("prefix"), spec.network(), spec.attributes()::get);
        }
    }

    @Test
    void envKeystoreWalletReadsThePrefixedVariable() {
        // The prefix is upper-cased and joined with _PRIVATE_KEY, and the value is trimmed, so the
        // padded key still yields ADDRESS.
        Web3jWallet wallet = EnvKeystoreWallet.fromEnv("x402_sepolia", Network.BASE_SEPOLIA,
                Map.of("X402_SEPOLIA_PRIVATE_KEY", " " + TransferAuthorizationTest.KEY + "\n")::get);
        assertEquals(TransferAuthorizationTest.ADDRESS, wallet.address());
        assertEquals(Network.BASE_SEPOLIA, wallet.network());

        // An absent variable and a whitespace-only one both raise MissingEnvVarException.
        assertThrows(EnvKeystoreWallet.MissingEnvVarException.class,
                () -> EnvKeystoreWallet.fromEnv("X402", Network.BASE_MAINNET, Map.<String, String>of()::get));
        assertThrows(EnvKeystoreWallet.MissingEnvVarException.class,
                () -> EnvKeystoreWallet.fromEnv("X402", Network.BASE_MAINNET, Map.of("X402_PRIVATE_KEY", "  ")::get));
    }

    @Test
    void inMemoryWalletIsDeterministicWithFamilyLengths() {
        EIP712TypedData td = TransferAuthorizationTest.vector().build().toTypedData();
        // Signatures depend only on the address, compared case-insensitively, and on the network
        // family: 65 bytes on an EVM network, 64 on Solana. An address without 0x is refused.
        InMemoryWallet evm = InMemoryWallet.forTesting("0xABCDEF", Network.BASE_SEPOLIA);
        byte[] signature = evm.signTypedData(td);
        assertEquals(65, signature.length);
        assertArrayEquals(signature, InMemoryWallet.forTesting("0xabcdef", Network.BASE_SEPOLIA).signTypedData(td));
        assertFalse(Arrays.equals(signature,
                InMemoryWallet.forTesting("0xabcdee", Network.BASE_SEPOLIA).signTypedData(td)));
        assertEquals(64, InMemoryWallet.forTesting("0xabcdef", Network.SOLANA_MAINNET).signTypedData(td).length);
        assertThrows(IllegalArgumentException.class, () -> InMemoryWallet.forTesting("abcdef", Network.BASE_SEPOLIA));
    }

    @Test
    void factoryIsDiscoveredByBackendIdAndBuildsTheWallet() {
        assertTrue(Wallet.Factory.discover().isPresent());
        // Backend ids match case-sensitively, and null yields empty instead of throwing.
        assertTrue(Wallet.Factory.discover("Test-Env").isEmpty());
        assertTrue(Wallet.Factory.discover(null).isEmpty());
        Wallet.Factory factory = Wallet.Factory.discover("test-env").orElseThrow();
        // The prefix DEV makes the wallet read DEV_PRIVATE_KEY from these same attributes.
        Wallet wallet = factory.create(new WalletSpec("test-env", Network.BASE_SEPOLIA,
                Map.of("prefix", "DEV", "DEV_PRIVATE_KEY", TransferAuthorizationTest.KEY)));
        assertEquals(TransferAuthorizationTest.ADDRESS, wallet.address());
    }
}
