package com.privotec.publishingsdk.core;

/**
 * State of a connector's last operation; Ready means it succeeded.
 */
public enum ConnectorStatus {
    Ready,
    /**
     * Set while a request is in flight.
     */
    Downloading,
    Failed,
    /**
     * Only for HTTP 404; other failures give Failed.
     */
    NotFound
}
