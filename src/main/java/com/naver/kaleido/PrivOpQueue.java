package com.naver.kaleido;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class PrivOpQueue {
	/**
	 * Operations in seq order. With a capacity, the oldest are dropped beyond it.
	 */
	static class OpQueue extends LinkedList<PrivOperations.Operation> {
		private int capacity = 0;

		OpQueue() {
		}

		OpQueue(int capacity) {
			this.capacity = capacity;
		}

		OpQueue(LinkedList<PrivOperations.Operation> ops) {
			super(ops);
		}

		void append(PrivOperations.Operation op) {
			add(op);
			if (capacity > 0 && size() > capacity)
				removeFirst();
		}

		List<PrivOperations.Operation> asList() {
			return this;
		}

		// drops the operations up to seq
		void removeBy(int seq) {
			Iterator<PrivOperations.Operation> it = iterator();
			while (it.hasNext()) {
				if (it.next().getSeq() <= seq)
					it.remove();
			}
		}

		/**
		 * The operations from seq on, or null when the queue does not hold them all (empty, or
		 * its first operation comes after seq).
		 */
		OpQueue getNewOpQueueFromSeq(int seq) {
			if (isEmpty() || getFirst().getSeq() > seq)
				return null;
			OpQueue queue = new OpQueue();
			for (PrivOperations.Operation op : this) {
				if (op.getSeq() >= seq)
					queue.add(op);
			}
			return queue;
		}
	}
}
