package com.jalvetec.util;

import java.io.Serializable;

/**
 * A command carried by a Payload.
 */
public interface Command extends Serializable {
}
