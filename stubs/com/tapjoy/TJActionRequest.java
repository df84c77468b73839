// Stand-in for a Tapjoy action request (no action is ever requested here).
package com.tapjoy;

public interface TJActionRequest {
}
