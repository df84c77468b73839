package com.naver.kaleido;

class BaseRunnableDelivery {
	private final OperationHandler handler;

	BaseRunnableDelivery(OperationHandler handler) {
		this.handler = handler;
	}

	// no handler, nothing to deliver
	boolean off() {
		return handler == null;
	}
}
