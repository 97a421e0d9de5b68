package com.zalsavan.payment;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Something an agent pays for.
 *
 * @param name             name of the service
 * @param quantity         how much of it is bought
 * @param expectedPriceUSD the price the caller expects, if any
 * @param metadata         broker-specific keys, such as the resource URL
 */
public record Service(
        String name,
        BigDecimal quantity,
        Optional<BigDecimal> expectedPriceUSD,
        Map<String, String> metadata
) {

    public Service {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(quantity, "quantity");
        expectedPriceUSD = Objects.requireNonNullElse(expectedPriceUSD, Optional.empty());
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }
}
