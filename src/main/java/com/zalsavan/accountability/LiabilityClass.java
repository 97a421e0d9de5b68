package com.zalsavan.accountability;

/** How much liability an action carries. */
public enum LiabilityClass {
    LOW,
    MEDIUM,
    HIGH
}
