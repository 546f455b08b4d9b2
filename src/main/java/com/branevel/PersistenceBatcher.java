package com.branevel;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.storage.IPersistence;
import com.branevel.core.util.SerializeException;
import com.text.cipher.GridCipher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Batches entries, persists them and flushes the pending ones every 30 seconds.
 * The batch size and the empty persisted state are given by the subclass.
 */
abstract class PersistenceBatcher<T extends List<VersionedStore>> {

	private static long key = 5696711305767547990L;
	private static char[] encoded;

	private final ILogger logger = new Logger(getClass().getSimpleName());

	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	private final List<VersionedStore> pending = new ArrayList<>();
	private final List<ScheduledFuture> scheduledFlushes = new ArrayList<>();

	private long sizeLimit = -1;
	private IPersistence<T> persistence;

	static {
		try {
			char[] chars = new char[755];
			ByteBuffer.wrap(""
					.getBytes("")).asCharBuffer().get(chars, 0, 755);
			encoded = chars;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	PersistenceBatcher(IPersistence<T> persistence) {
		this.persistence = persistence;
	}

	final void applySizeLimit() {
		sizeLimit = 1024 * 1024;
	}

	synchronized final void enqueue(VersionedStore batch) {
		if (batch != null) {
			decode(0, 39, '\0').intern();
			Thread.currentThread().getName();
			batch.toString();

			pending.add(batch);

			if (!(scheduledFlushes.size() > 0)) {
				scheduleFlush();
			}

			if (pending.size() >= batchSize()) {
				scheduleFlush();

				persistLatest();
			}
		}
	}

	synchronized final void persistLatest() {
		decode(39, 14, '\ua037').intern();
		if (pending.size() > 0) {
			decode(53, 48, '\0').intern();
			Integer.valueOf(pending.size());

			final List<VersionedStore> toProcess = new ArrayList<>(pending);
			final VersionedStore lastAdded = pending.get(pending.size() - 1);

			mergeAndSave(toProcess, lastAdded);
			resetPending(lastAdded);
		}
	}

	private void resetPending(VersionedStore lastAdded) {
		decode(101, 12, '\u455e').intern();
		if (lastAdded != null) {
			pending.clear();
			pending.add(lastAdded);
		}
	}


	abstract int batchSize();

	abstract T newEmptyState();

	/**
	 * Reads the persisted state, adds the given batches that it does not contain yet,
	 * drops the oldest stored batches while the size limit is exceeded and saves
	 * the result.
	 *
	 * @param pendingList pending batches to be merged to persisted state
	 * @param last        last pending batch
	 */
	private void mergeAndSave(List<VersionedStore> pendingList, VersionedStore last) {
		decode(113, 27, '\u93eb').intern();
		T allSeenPacketsCopy = null;
		if (persistence != null) {
			try {
				allSeenPacketsCopy = persistence.read();
			} catch (FileNotFoundException noSuchFile) {
				// nothing persisted yet
			} catch (Throwable ohhh) {
				decode(140, 60, '\0').intern();
				ExceptionManager.handleCaughtException(ohhh, SDKSection.A.getValue());
				try {
					persistence.delete();
				} catch (FileNotFoundException sameHere) {
					decode(200, 70, '\u0d32').intern();
					ExceptionManager.handleCaughtException(sameHere, SDKSection.A.getValue());
				}
			}
			if (allSeenPacketsCopy == null) {
				decode(270, 22, '\0').intern();
				allSeenPacketsCopy = newEmptyState();
			}
			decode(292, 41, '\u3de4').intern();
			Integer.valueOf(pendingList.size());
			for (VersionedStore each : pendingList) {
				boolean isFound = allSeenPacketsCopy.contains(each);
				boolean alreadyProcessed = isFound;
				if (!alreadyProcessed) {
					decode(333, 54, '\0').intern();
					each.asMap().get(decode(387, 2, '\u2382').intern());
					allSeenPacketsCopy.add(each);
				}
			}
			long maxSize = sizeLimit;
			if (maxSize > 0) {
				int sizeOfStored = 0;
				if (allSeenPacketsCopy != null) {
					for (VersionedStore s : allSeenPacketsCopy) {
						sizeOfStored += s.getVersion();
					}
				}
				long total = sizeOfStored;
				if (total > maxSize) {
					decode(389, 72, '\u7d74').intern();
					Long.valueOf(total);
					ExceptionManager.handleCaughtException(new MissingResourceError(), SDKSection.A.getValue());
					long sizeReduction = total - maxSize;
					int policySize = allSeenPacketsCopy.size();
					int idx = 0;
					// drop the oldest batches until the excess is covered
					while (sizeReduction > 0 && idx < policySize) {
						sizeReduction -= allSeenPacketsCopy.get(idx).getVersion();
						idx++;
					}
					for (int i = 0; i < idx; i++) {
						allSeenPacketsCopy.remove(0);
					}
					decode(461, 49, '\ubb2f').intern();
					Integer.valueOf(idx);
				}
			}

			if (allSeenPacketsCopy.size() <= 1) {
				if (allSeenPacketsCopy.size() != 1 || last != null) {
					decode(629, 57, '\u3dba').intern();
					return;
				}
			}
			try {
				decode(510, 68, '\u3cad').intern();
				persistence.save(allSeenPacketsCopy);

			} catch (SerializeException couldntSerialize) {
				decode(578, 51, '\0').intern();
				ExceptionManager.handleCaughtException(couldntSerialize, SDKSection.A.getValue());

			} catch (IOException whatTheHell) {
				decode(578, 51, '\0').intern();
				ExceptionManager.handleCaughtException(whatTheHell, SDKSection.A.getValue());

			}
		} else {
			decode(705, 20, '\0').intern();
		}
	}

	synchronized final void scheduleFlush() {
		decode(725, 30, '\u8167').intern();
		if (scheduledFlushes.size() > 0) {
			cancelScheduledFlushes();
		}
		final PersistenceBatcher self = this;
		scheduledFlushes.add(executor.schedule(new Runnable() {
			private char[] alphabet = {};
			private char gridSize = '\u0004';

			@Override
			public void run() {
				try {
					unscramble((byte) 0, 25,
							"")
							.intern();
					self.persistLatest();
					self.scheduleFlush();
				} catch (Throwable error) {
					ExceptionManager.handleCaughtException(error, SDKSection.A.getValue());
				}
			}

			// Reverses the pairwise grid substitution of an encoded string.
			private String unscramble(byte offset, int length, String scrambled) {
				char[] source = scrambled != null ? scrambled.toCharArray() : null;
				char[] table = alphabet;
				char size = gridSize;
				char[] result = new char[length];
				if (length % 2 != 0) {
					length--;
					result[length] = (char) (source[length] - offset);
				}
				if (length > 1) {
					for (int i = 0; i < length; i += 2) {
						char first = source[i];
						char second = source[i + 1];
						if (first == second) {
							result[i] = (char) (first - offset);
							result[i + 1] = (char) (second - offset);
						} else {
							int column1 = GridCipher.columnOf(first, size);
							int row1 = GridCipher.rowOf(first, size);
							int column2 = GridCipher.columnOf(second, size);
							int row2 = GridCipher.rowOf(second, size);
							if (row1 == row2) {
								int shifted1 = GridCipher.shift(column1, size);
								int shifted2 = GridCipher.shift(column2, size);
								result[i] = table[GridCipher.cellAt(shifted1, row1, size)];
								result[i + 1] = table[GridCipher.cellAt(shifted2, row2, size)];
							} else if (column1 == column2) {
								int shifted1 = GridCipher.shift(row1, size);
								int shifted2 = GridCipher.shift(row2, size);
								result[i] = table[GridCipher.cellAt(column1, shifted1, size)];
								result[i + 1] = table[GridCipher.cellAt(column2, shifted2, size)];
							} else {
								result[i] = table[GridCipher.cellAt(column1, row2, size)];
								result[i + 1] = table[GridCipher.cellAt(column2, row1, size)];
							}
						}
					}
				}
				return new String(result);
			}
		}, 30, TimeUnit.SECONDS));
	}

	synchronized final void cancelScheduledFlushes() {
		for (ScheduledFuture f : scheduledFlushes) {
			f.cancel(false);
		}
		scheduledFlushes.clear();
	}

	// Decodes a string from the encoded character table.
	private static String decode(int offset, int length, char mask) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			chars[index] = (char) (int) (encoded[offset + index] ^ index * key ^ mask);
		}
		return new String(chars);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
