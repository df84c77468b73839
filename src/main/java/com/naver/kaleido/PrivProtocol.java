package com.naver.kaleido;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * The messages between client and server. Each request is posted as one JSON body to the path
 * "/" + its class name; the reply is one JSON body of the request's reply class.
 */
class PrivProtocol {
	/**
	 * Uids are JSON strings; an operation is its getAsJsonObject() plus "params", the base64 of
	 * its binary form.
	 */
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.registerTypeAdapter(PrivUid.Dtuid.class, new JsonSerializer<PrivUid.Dtuid>() {
				@Override
				public JsonElement serialize(PrivUid.Dtuid src, Type type, JsonSerializationContext context) {
					return new JsonPrimitive(src.toString());
				}
			})
			.registerTypeAdapter(PrivUid.Dtuid.class, new JsonDeserializer<PrivUid.Dtuid>() {
				@Override
				public PrivUid.Dtuid deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
					return PrivUid.Dtuid.fromString(json.getAsString());
				}
			})
			.registerTypeHierarchyAdapter(PrivOperations.Operation.class, new JsonSerializer<PrivOperations.Operation>() {
				@Override
				public JsonElement serialize(PrivOperations.Operation op, Type type, JsonSerializationContext context) {
					JsonObject obj = op.getAsJsonObject();
					obj.addProperty("params", Base64.getEncoder().encodeToString(op.getSnapshot()));
					return obj;
				}
			})
			.registerTypeHierarchyAdapter(PrivOperations.Operation.class, new JsonDeserializer<PrivOperations.Operation>() {
				@Override
				public PrivOperations.Operation deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
					JsonObject obj = json.getAsJsonObject();
					PrivOperations.Operation op = PrivOperationType.OperationType.fromCode(obj.get("type").getAsInt()).newOperation();
					op.setOpId(new OperationId(obj.get("clientNum").getAsInt(), obj.get("seq").getAsInt(),
							obj.get("lamport").getAsLong(), obj.get("epoch").getAsShort()));
					op.setDataState(FullDataState.valueOf(obj.get("state").getAsString()));
					op.setSnapshot(Base64.getDecoder().decode(obj.get("params").getAsString()));
					return op;
				}
			})
			.create();

	abstract static class Request {
		String path() {
			return "/" + getClass().getSimpleName();
		}

		abstract Class<?> replyType();

		@Override
		public String toString() {
			return getClass().getSimpleName() + GSON.toJson(this);
		}
	}

	abstract static class Reply {
		@Override
		public String toString() {
			return getClass().getSimpleName() + GSON.toJson(this);
		}
	}

	static class ClientCreate extends Request {
		PrivUid.Dtuid cuid;
		byte syncType;

		ClientCreate(PrivUid.Dtuid cuid, byte syncType) {
			this.cuid = cuid;
			this.syncType = syncType;
		}

		@Override
		Class<?> replyType() {
			return ClientCreateReply.class;
		}
	}

	/**
	 * code 1 is OK; -101 an invalid sync agent, -102 an authentication that does not match.
	 */
	static class ClientCreateReply extends Reply {
		byte code;
		int clientNum;
		PrivUid.Dtuid owner;
		long createTime;

		int getClientNum() {
			return clientNum;
		}
	}

	static class ClientActivate extends Request {
		int clientNum;
		PrivUid.Dtuid cuid;
		byte syncType;

		ClientActivate(int clientNum, PrivUid.Dtuid cuid, byte syncType) {
			this.clientNum = clientNum;
			this.cuid = cuid;
			this.syncType = syncType;
		}

		@Override
		Class<?> replyType() {
			return ClientActivateReply.class;
		}
	}

	/**
	 * code 1: the server has the client; -1 invalid sync agent, -2 unknown client, -3 cuid not
	 * matched, -4 owner not matched.
	 */
	static class ClientActivateReply extends Reply {
		int code;
	}

	static class ClientPushPull extends Request {
		int clientNum;
		int pushPullId;
		List<PrivOpQueuePack.OpQueuePack> opQueuePacks;

		ClientPushPull(int clientNum, int pushPullId, List<PrivOpQueuePack.OpQueuePack> opQueuePacks) {
			this.clientNum = clientNum;
			this.pushPullId = pushPullId;
			this.opQueuePacks = opQueuePacks;
		}

		@Override
		Class<?> replyType() {
			return ClientPushPullReply.class;
		}
	}

	static class ClientPushPullReply extends Reply {
		List<PrivOpQueuePack.OpQueuePack> opQueuePacks;
	}

	/**
	 * The data types changed on the server (key or dtuid, and the server's checkpoint), pushed
	 * over socket.io as base64 of this JSON.
	 */
	static class ServerPushOnly extends Reply {
		List<PrivOpQueuePack.OpQueuePack> opQueuePackMap;

		static ServerPushOnly decodeBase64(String message) {
			return GSON.fromJson(new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8), ServerPushOnly.class);
		}

		String encodeBase64() {
			return Base64.getEncoder().encodeToString(GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
		}
	}

	static class ClientUserQuery extends Request {
		int clientNum;
		String userId;
		boolean makeIfNotExist;

		ClientUserQuery(int clientNum, String userId, boolean makeIfNotExist) {
			this.clientNum = clientNum;
			this.userId = userId;
			this.makeIfNotExist = makeIfNotExist;
		}

		@Override
		Class<?> replyType() {
			return UserQueryResult.class;
		}
	}

	static class SessionIOUrlRequest extends Request {
		int clientNum;

		SessionIOUrlRequest(int clientNum) {
			this.clientNum = clientNum;
		}

		@Override
		Class<?> replyType() {
			return SessionIOUrlReply.class;
		}
	}

	/**
	 * code 200 is OK; the socket.io url, the webhook id and the auth token of the session.
	 */
	static class SessionIOUrlReply extends Reply {
		int code;
		String url;
		String webHookId;
		String auth;

		int getCode() { return code; }
		String getUrl() { return url; }
		String getWebHookId() { return webHookId; }
		String getAuth() { return auth; }
	}
}
