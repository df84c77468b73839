/*
 * Checks that an authentication's owner type equals the given user type.
 */
package com.naver.kaleido;

class AuthValidator {
	static boolean checkAuthType(UserType ownerType, Authentication authentication) {
		return authentication.getOwnerType() == ownerType;
	}
}
