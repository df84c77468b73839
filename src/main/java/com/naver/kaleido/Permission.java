/*
 * The permissions a user can be given: read, or read and write.
 */
package com.naver.kaleido;

public enum Permission {
	READ, READ_WRITE
}
