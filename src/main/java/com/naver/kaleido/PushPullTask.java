package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data types a sync pushes and pulls: one pack each per request.
 */
class PushPullTask {
	static final Logger log = LoggerFactory.getLogger(PushPullTask.class);
	private final ClientId cid;
	// by identity: a data type's hash changes with its dtuid on attach
	private final Set<PrivKaleidoData.KaleidoDataTypeImpl> datatypes
			= Collections.newSetFromMap(new IdentityHashMap<PrivKaleidoData.KaleidoDataTypeImpl, Boolean>());
	private int pushPullId = 0;
	// by request: each data type packed, with its seq then
	private final Map<Integer, Map<PrivKaleidoData.KaleidoDataTypeImpl, Integer>> packed
			= new HashMap<Integer, Map<PrivKaleidoData.KaleidoDataTypeImpl, Integer>>();

	PushPullTask(ClientId cid) {
		this.cid = cid;
	}

	synchronized void addUpdatedDatatype(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		datatypes.add(impl);
	}

	synchronized void removeDatatypes(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		datatypes.remove(impl);
	}

	synchronized boolean contains(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		return datatypes.contains(impl);
	}

	synchronized void finish() {
		datatypes.clear();
	}

	// a data type that can send nothing more (deleted, or waiting on a key conflict) leaves the task
	synchronized PrivProtocol.ClientPushPull createPushPullRequest() {
		List<PrivOpQueuePack.OpQueuePack> packs = new ArrayList<PrivOpQueuePack.OpQueuePack>();
		Map<PrivKaleidoData.KaleidoDataTypeImpl, Integer> seqs = new IdentityHashMap<PrivKaleidoData.KaleidoDataTypeImpl, Integer>();
		for (PrivKaleidoData.KaleidoDataTypeImpl impl : new ArrayList<PrivKaleidoData.KaleidoDataTypeImpl>(datatypes)) {
			// the seq before packing: an operation made meanwhile keeps the data type here
			int seq = impl.getSeq();
			PrivOpQueuePack.OpQueuePack pack = impl.createOpQueuePack();
			if (pack == null)
				datatypes.remove(impl);
			else {
				packs.add(pack);
				seqs.put(impl, seq);
			}
		}
		packed.put(++pushPullId, seqs);
		return new PrivProtocol.ClientPushPull(cid.getNum(), pushPullId, packs);
	}

	// an answered request takes out what it delivered, unless the data type has operated since
	synchronized void receiveReply(int pushPullId) {
		log.debug("{}push-pull {} answered", new LogUtils.LogHeader(cid), pushPullId);
		Map<PrivKaleidoData.KaleidoDataTypeImpl, Integer> seqs = packed.remove(pushPullId);
		if (seqs == null)
			return;
		for (Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, Integer> entry : seqs.entrySet()) {
			if (entry.getKey().getSeq() == entry.getValue())
				datatypes.remove(entry.getKey());
		}
	}
}
