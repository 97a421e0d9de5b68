/*
 * Tests X402Config's defaults and the limits its builder enforces.
 */
package com.zalsavan.payment.x402;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class X402ConfigTest {

    /**
     * These three settings are enough for build() to succeed; every other value gets a default.
     */
    private static X402Config.Builder builder() {
        return X402Config.builder()
                .wallet(InMemoryWallet.forTesting("0xabc", Network.BASE_SEPOLIA))
                .network(Network.BASE_SEPOLIA)
                .facilitator(URI.create("http://localhost:4020"));
    }

    @Test
    void fillsDefaults() {
        X402Config config = builder().build();
        // Quotes live 60 seconds and slippage is 50 basis points unless set. An HTTP client is
        // created, while the liability sink and the authority scope stay empty.
        assertEquals(Duration.ofSeconds(60), config.quoteTtl());
        assertEquals(BigDecimal.valueOf(50), config.maxSlippageBps());
        assertNotNull(config.httpClient());
        assertTrue(config.liabilitySink().isEmpty());
        assertTrue(config.authorityScope().isEmpty());
    }

    @Test
    void refusesCrossNetworkWalletAndBadLimits() {
        // A BASE_MAINNET network with a BASE_SEPOLIA wallet is refused, as are a zero or negative
        // quote TTL and negative slippage; zero slippage is kept.
        assertThrows(IllegalArgumentException.class, () -> builder().network(Network.BASE_MAINNET).build());
        assertThrows(IllegalArgumentException.class, () -> builder().quoteTtl(Duration.ZERO).build());
        assertThrows(IllegalArgumentException.class, () -> builder().quoteTtl(Duration.ofSeconds(-1)).build());
        assertThrows(IllegalArgumentException.class, () -> builder().maxSlippageBps(BigDecimal.valueOf(-1)).build());
        assertEquals(BigDecimal.ZERO, builder().maxSlippageBps(BigDecimal.ZERO).build().maxSlippageBps());
    }
}
