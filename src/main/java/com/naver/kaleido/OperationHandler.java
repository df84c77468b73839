/*
 * A marker interface, with no methods, for remote-operation handlers.
 */
package com.naver.kaleido;

public interface OperationHandler {
}
