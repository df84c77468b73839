/*
 * Builds data type implementations from a type and an identity, and makes detached copies of them.
 */
package com.naver.kaleido;

class PrivDataFactory {
	static class DataFactory {
		static PrivKaleidoData.KaleidoDataTypeImpl create(PrivDataType.FullDataType type, PrivUid.Dtuid dtuid, String key, int clientNum,
				PrivDataProperty.DataProperty prop) {
			// Every type falls to default, so each one, INTCNT included, builds a KaleidoIntCnt.
			switch (type) {
			default:
				return new KaleidoIntCnt(dtuid, key, clientNum, prop);
			}
		}

		// a copy apart from any client: same identity, state, snapshot and checkpoint
		static PrivKaleidoData.KaleidoDataTypeImpl clone(PrivKaleidoData.KaleidoDataTypeImpl impl) {
			// The property goes through its JSON bytes, so Gson builds a separate property object
			// for the copy.
			PrivKaleidoData.KaleidoDataTypeImpl copy = create(impl.getFullType(), impl.getDtuid(), impl.getKey(), impl.getClientNum(),
					PrivDataProperty.DataProperty.fromBytes(impl.getProperty().toBytes(), false));
			copy.setFullTypeSpec(impl.getFullTypeSpec());
			copy.setFullState(impl.getFullState());
			// OperationId and CheckPoint are copied, so the clone's counters move apart from the
			// original's.
			copy.setOpId(impl.getOpId().copy());
			copy.setCheckPoint(impl.getCheckPoint().clone());
			copy.setSnapshot(impl.getSnapshot());
			return copy;
		}
	}
}
