/*
 * A marker interface, with no methods, for a data type's spec.
 */
package com.naver.kaleido;

public interface DataTypeSpec {
}
