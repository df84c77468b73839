/*
 * The public kinds of data type; INTCNT is the only one.
 */
package com.naver.kaleido;

public enum DataType {
	INTCNT
}
