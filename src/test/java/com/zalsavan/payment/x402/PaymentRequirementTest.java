/*
 * Tests how PaymentRequirement reads an x402 payment requirement from JSON and judges whether a
 * broker's network can pay it, and how Network parses its ids. A plain Jackson ObjectMapper does
 * the reading, so field-name handling and required fields come from PaymentRequirement itself.
 */
package com.zalsavan.payment.x402;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class PaymentRequirementTest {

    private final ObjectMapper json = new ObjectMapper();

    @Test
    void readsCamelAndSnakeCaseJson() throws Exception {
        PaymentRequirement camel = json.readValue("""
                {"scheme":"exact","network":"base-sepolia","maxAmountRequired":"1500000",
                 "resource":"http://127.0.0.1/r","payTo":"0x1111111111111111111111111111111111111111",
                 "asset":"0x036CbD53842c5426634e7929541eC2318f3dCF7e","maxTimeoutSeconds":60,
                 "extra":{"name":"USDC","version":"2"},"outputSchema":{}}""", PaymentRequirement.class);
        // The snake_case form has no extra object, so the token name falls back to "USD Coin" and
        // the version to "2", while the camelCase form's extra supplies "USDC".
        PaymentRequirement snake = json.readValue("""
                {"scheme":"exact","network":"base-sepolia","max_amount_required":"1500000",
                 "pay_to":"0x1111111111111111111111111111111111111111",
                 "asset":"0x036CbD53842c5426634e7929541eC2318f3dCF7e","max_timeout_seconds":60}""",
                PaymentRequirement.class);
        assertEquals(BigInteger.valueOf(1_500_000), camel.maxAmountAsBigInteger());
        assertEquals(camel.payTo(), snake.payTo());
        assertEquals(60, snake.maxTimeoutSeconds());
        assertEquals("USDC", camel.tokenName());
        assertEquals("USD Coin", snake.tokenName());
        assertEquals("2", snake.tokenVersion());
    }

    @Test
    void refusesMissingFieldsAndNonDecimalAmounts() {
        // This JSON has every field but the timeout, so a missing maxTimeoutSeconds fails the
        // read.
        assertThrows(JsonMappingException.class, () -> json.readValue(
                "{\"scheme\":\"exact\",\"network\":\"base-sepolia\",\"maxAmountRequired\":\"1\","
                        + "\"payTo\":\"0x1\",\"asset\":\"0x2\"}", PaymentRequirement.class));
        // A fractional amount is accepted at construction and fails only when converted to
        // BigInteger.
        assertThrows(NumberFormatException.class,
                () -> requirement("exact", "base-sepolia", "1.5").maxAmountAsBigInteger());
    }

    @Test
    void handlesOnlyExactOnTheSameEvmNetwork() {
        // Scheme and network compare case-insensitively, and the requirement must name the
        // broker's own network.
        assertTrue(requirement("EXACT", "Base-Sepolia", "1").isHandled(Network.BASE_SEPOLIA));
        assertFalse(requirement("exact", "base-sepolia", "1").isHandled(Network.BASE_MAINNET));
        assertFalse(requirement("upto", "base-sepolia", "1").isHandled(Network.BASE_SEPOLIA));
        // A non-EVM network is not handled even when it equals the network passed in.
        assertFalse(requirement("exact", "solana-mainnet", "1").isHandled(Network.SOLANA_MAINNET));
    }

    @Test
    void networksParseByCanonicalId() {
        // Ids parse case-insensitively; an unknown id or a null throws IllegalArgumentException
        // rather than returning null.
        assertEquals(Network.BASE_MAINNET, Network.ofCanonicalId("BASE-MAINNET"));
        assertEquals(84532, Network.ofCanonicalId("base-sepolia").chainId());
        assertThrows(IllegalArgumentException.class, () -> Network.ofCanonicalId("base"));
        assertThrows(IllegalArgumentException.class, () -> Network.ofCanonicalId(null));
    }

    /**
     * Builds a requirement directly, bypassing JSON, with short fixed address-like strings, a 60
     * timeout and nulls in the remaining positions.
     */
    private static PaymentRequirement requirement(String scheme, String network, String amount) {
        return new PaymentRequirement(scheme, network, amount, null, null, null, "0x1", "0x2", 60, null);
    }
}
