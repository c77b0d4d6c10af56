/*
 * Three request kinds, named after HTTP methods.
 */
package io.prover.common.transport.base;

public enum RequestType {
    Get, Post, Put
}
