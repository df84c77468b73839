/*
 * A user is either anonymous or logged in.
 */
package com.naver.kaleido;

enum UserType {
	ANONYMOUS, LOGIN
}
