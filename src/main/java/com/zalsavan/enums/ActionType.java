package com.zalsavan.enums;

/** Kinds of action an agent takes. */
public enum ActionType {
    /** A call to a web service. */
    WEB_SERVICE
}
