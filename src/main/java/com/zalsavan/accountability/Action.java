package com.zalsavan.accountability;

import com.zalsavan.enums.ActionType;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * An action an agent took.
 *
 * @param type        kind of action
 * @param name        name of the action, such as {@code x402.settle}
 * @param target      what the action was aimed at, if anything
 * @param parameters  the action's parameters
 * @param description human-readable summary
 */
public record Action(
        ActionType type,
        String name,
        Optional<String> target,
        Map<String, Object> parameters,
        String description
) {

    public Action {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(name, "name");
        target = Objects.requireNonNullElse(target, Optional.empty());
        parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
        Objects.requireNonNull(description, "description");
    }
}
