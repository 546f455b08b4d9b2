package com.branevel;

import com.branevel.core.storage.IPersistence;

import java.util.ArrayList;

/** Batches versioned stores into a persisted list. */
abstract class PersistedListSource extends PersistenceBatcher<ArrayList<VersionedStore>> {
    PersistedListSource(IPersistence<ArrayList<VersionedStore>> persistence) {
        super(persistence);
    }
}
