/*
 * Keeps the library's settings in static fields read through package-private getters; from
 * outside, only the server address and the in-memory storage flag can be changed. Because the
 * fields are static, one setting holds for every client in the JVM.
 */
package com.naver.kaleido;

/**
 * The library's settings.
 */
public class Config {
	private static int maxDataKeyLength = 256;
	private static int obsoleteEpoch = 2;

	static int getMaxDataKeyLength() {
		return maxDataKeyLength;
	}

	static int getObsoleteEpoch() {
		return obsoleteEpoch;
	}

	public static class Kaleido {
		private static String serverHost = "127.0.0.1";
		private static int serverPort = 8080;
		private static Integer timeout = 5000; // ms
		private static int minPullOperationSize = 1;
		private static int maxPullOperationSize = 10000;
		private static int maxLocalBuffer = 1000;
		/**
		 * 1024 * 1024 is 1048576 bytes.
		 */
		private static Integer capacityLimit = 1024 * 1024; // bytes
		private static boolean inMemoryStorage = false;

		public static void setServer(String host, int port) {
			serverHost = host;
			serverPort = port;
		}

		static String getServerUrl() {
			return "http://" + serverHost + ":" + serverPort;
		}

		public static void setInMemoryStorage(boolean inMemory) {
			inMemoryStorage = inMemory;
		}

		static boolean getInMemoryStorage() {
			return inMemoryStorage;
		}

		static Integer getTimeout() {
			return timeout;
		}

		static int getMinPullOperationSize() {
			return minPullOperationSize;
		}

		static int getMaxPullOperationSize() {
			return maxPullOperationSize;
		}

		static int getMaxLocalBuffer() {
			return maxLocalBuffer;
		}

		static Integer getCapacityLimit() {
			return capacityLimit;
		}
	}
}
